/*
 * Full status record for a device, with a key and a license flag, that OSC3.getData fills from a
 * JSON reply and that toJSON writes back as flat text.
 */
package components.common.widget;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class WidgetDataFull {
	public String key;
	public String serial;
	public String deviceId;
	public int tonerStatusValue;
	public String tonerStatusMessageShort = "";
	public String tonerStatusMessageLong = "";
	public int serviceStatusValue;
	public String serviceStatusMessageShort = "";
	public String serviceStatusMessageLong = "";
	/**
	 * Defaults to true, so a reply that omits the flag leaves it true.
	 */
	public boolean hasLicense = true;

	/**
	 * Follows the same rules as WidgetDataDepr.toJSON, adding a quoted key first and an unquoted
	 * boolean last. For example, hasLicense false ends the text with "hasLicense":false}, and a
	 * null key is written as "key":"null".
	 */
	public String toJSON() {
		StringBuffer jsonBuffer = new StringBuffer();
		jsonBuffer.append("{");
		jsonBuffer.append("\"key\":\"" + key + "\",");
		jsonBuffer.append("\"serial\":\"" + serial + "\",");
		jsonBuffer.append("\"deviceId\":\"" + deviceId + "\",");
		jsonBuffer.append("\"tonerStatusValue\":" + tonerStatusValue + ",");
		jsonBuffer.append("\"tonerStatusMessageShort\":\"" + tonerStatusMessageShort + "\",");
		jsonBuffer.append("\"tonerStatusMessageLong\":\"" + tonerStatusMessageLong + "\",");
		jsonBuffer.append("\"serviceStatusValue\":" + serviceStatusValue + ",");
		jsonBuffer.append("\"serviceStatusMessageShort\":\"" + serviceStatusMessageShort + "\",");
		jsonBuffer.append("\"serviceStatusMessageLong\":\"" + serviceStatusMessageLong + "\",");
		jsonBuffer.append("\"hasLicense\":" + hasLicense + "");
		jsonBuffer.append("}");
		return jsonBuffer.toString();
	}
}
