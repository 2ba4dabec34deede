/*
 * Maps the token endpoint's JSON response. The creation time is kept in a timestamp that is left
 * out of JSON and XML mapping. isExpired counts from that time.
 */
package components.common.mail.oauth;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown=true)
public class OAuthToken {
	
	public String token_type;
	public String scope;
	public int expires_in;
	public int ext_expires_in;
	public String access_token;
	
	@XmlTransient
	@JsonIgnore
	public Timestamp timestamp = new Timestamp(new Date().getTime());
	
	/**
	 * Treats the token as expired 100 seconds early. With expires_in=3599 it is valid for 3499
	 * seconds after creation. A missing expires_in reads as 0, so the token counts as expired at
	 * once.
	 */
	public boolean isExpired() {
		Calendar cal1 = Calendar.getInstance();
		Calendar cal2 = Calendar.getInstance();
		cal1.setTime(timestamp);
		cal1.add(Calendar.SECOND, expires_in-100);
		if(cal2.before(cal1)) {
			return false;
		}
		return true;
	}
}
