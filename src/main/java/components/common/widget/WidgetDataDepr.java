/*
 * Holds combined toner and service status for one device and writes it by hand as a flat JSON
 * object, which OSC3.sendData posts as the request body.
 */
package components.common.widget;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement
@Deprecated
public class WidgetDataDepr {
	/**
	 * Marked XmlTransient, yet toJSON still writes it, as it does deviceId.
	 */
	@XmlTransient
	public String serial;
	@XmlTransient
	public String deviceId;
	/**
	 * Written unquoted by toJSON as a JSON number, as is serviceStatusValue.
	 */
	@XmlElement(required = true)
	public int tonerStatusValue;
	@XmlElement(required = true)
	public String tonerStatusMessageShort = "";
	@XmlElement(required = true)
	public String tonerStatusMessageLong = "";
	@XmlElement(required = true)
	public int serviceStatusValue;
	@XmlElement(required = true)
	public String serviceStatusMessageShort = "";
	@XmlElement(required = true)
	public String serviceStatusMessageLong = "";
	
	/**
	 * Builds the text by plain concatenation: strings go inside quotes and ints stay bare. For
	 * example, serial "A1" with deviceId null gives "serial":"A1","deviceId":"null", so a null
	 * field becomes the quoted word null. The last field has no trailing comma before the closing
	 * brace.
	 */
	public String toJSON() {
		StringBuffer jsonBuffer = new StringBuffer();
		jsonBuffer.append("{");
		jsonBuffer.append("\"serial\":\"" + serial + "\",");
		jsonBuffer.append("\"deviceId\":\"" + deviceId + "\",");
		jsonBuffer.append("\"tonerStatusValue\":" + tonerStatusValue + ",");
		jsonBuffer.append("\"tonerStatusMessageShort\":\"" + tonerStatusMessageShort + "\",");
		jsonBuffer.append("\"tonerStatusMessageLong\":\"" + tonerStatusMessageLong + "\",");
		jsonBuffer.append("\"serviceStatusValue\":" + serviceStatusValue + ",");
		jsonBuffer.append("\"serviceStatusMessageShort\":\"" + serviceStatusMessageShort + "\",");
		jsonBuffer.append("\"serviceStatusMessageLong\":\"" + serviceStatusMessageLong + "\"");
		jsonBuffer.append("}");
		return jsonBuffer.toString();
					
	}
}
