package components.base.xml;

import javax.xml.stream.XMLStreamWriter;

/**
 * An XMLStreamWriter that indents its elements; JAXB's txw2 does the work.
 */
public class IndentingXMLStreamWriter extends com.sun.xml.txw2.output.IndentingXMLStreamWriter {

	public IndentingXMLStreamWriter(XMLStreamWriter writer) {
		super(writer);
	}
}
