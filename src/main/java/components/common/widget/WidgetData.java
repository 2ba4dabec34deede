/*
 * Base for the widget data classes, holding device identity fields that are all marked
 * XmlTransient, so JAXB output omits them; unknown JSON properties are ignored when reading.
 */
package components.common.widget;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement
public class WidgetData implements Serializable {

	private static final long serialVersionUID = 1L;

	

	@XmlTransient
	public String serial;
	@XmlTransient
	public String deviceId;
	@XmlTransient
	public String deviceIp;
	@XmlTransient
	public String deviceHostName;
	@XmlTransient
	public String deviceDnsName;
}
