/*
 * Holds the JSON error body returned by the token endpoint. Unknown properties are ignored, and
 * the timestamp is converted by an adapter. Both renderings skip null fields. toString separates
 * fields with ", " for logs. toStringBR uses "<br> " and turns error_uri into a link that opens in
 * a new window, for HTML display; O365Client uses it as the message of the exception's cause.
 */
package components.common.mail.oauth;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Arrays;
import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown=true)
public class OAuthError {
	public String error;
	public String error_description;
	public String[] error_codes;
	@XmlJavaTypeAdapter(OAuthTinestampAdapter.class)
	public Date timestamp;
	public String trace_id;
	public String correlation_id;
	public String error_uri;
	
	@Override
	public String toString() {
		// A separator follows every field except error_uri. With only error="invalid_client" set,
		// the result is "OAuthError [error=invalid_client, ]".
		return "OAuthError ["
				+ (error != null ? "error=" + error + ", " : "")
				+ (error_description != null ? "error_description=" + error_description + ", " : "")
				+ (error_codes != null ? "error_codes=" + Arrays.toString(error_codes) + ", " : "")
				+ (timestamp != null ? "timestamp=" + timestamp + ", " : "")
				+ (trace_id != null ? "trace_id=" + trace_id + ", " : "")
				+ (correlation_id != null ? "correlation_id=" + correlation_id + ", " : "")
				+ (error_uri != null ? "error_uri=" + error_uri : "") + "]";
	}
	

	public String toStringBR() {
		return "OAuthError ["
				+ (error != null ? "error=" + error + "<br> " : "")
				+ (error_description != null ? "error_description=" + error_description + "<br> " : "")
				+ (error_codes != null ? "error_codes=" + Arrays.toString(error_codes) + "<br> " : "")
				+ (timestamp != null ? "timestamp=" + timestamp + "<br> " : "")
				+ (trace_id != null ? "trace_id=" + trace_id + "<br> " : "")
				+ (correlation_id != null ? "correlation_id=" + correlation_id + "<br> " : "")
				+ (error_uri != null ? "error_uri=<a href=\"" + error_uri + "\" target=\"_blank\">" + error_uri + "</a>" : "") + "]";
	}

	
}
