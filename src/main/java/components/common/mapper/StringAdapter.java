/*
 * JAXB adapter: marshalling turns null, empty or control-character-led strings into empty text;
 * unmarshalling returns the string unchanged.
 */
package components.common.mapper;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class StringAdapter  extends XmlAdapter<String, String> {

	@Override
	public String marshal(String v) throws Exception {
		if(v == null) return "";
		if(v.getBytes().length == 0) return "";
		// A first byte from 0 to 31 in the default charset, such as a leading tab, blanks the
		// whole value.
		if(v.getBytes()[0] >= 0 && v.getBytes()[0] <= 31) return "";
		return v;
	}

	@Override
	public String unmarshal(String v) throws Exception {
		return v;
	}
	
	

}
