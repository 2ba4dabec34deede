/*
 * Turns objects into formatted UTF-8 XML, either as a string or as a file, and reads them back,
 * each through a JAXBContext cached per class. When writing, an object whose class lacks
 * @XmlRootElement is wrapped in an element named after its class. When reading, the target class
 * is passed explicitly, so such roots are accepted too. updateFromXMLFile reads a file into a new
 * object and copies it onto an existing one, which is how Config loads itself in place. JAXB
 * errors surface as XMLStreamException for strings and as IOException naming the path for files.
 */
package components.base.mapper;

import components.base.utils.BeanUtils;

import java.beans.Introspector;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;
import javax.xml.transform.stream.StreamSource;

/**
 * Maps objects to XML and back through JAXB.
 */
public class XMLMapper {

	/**
	 * One context per class, shared by all threads; building a context is costly, while
	 * marshallers are created fresh on each call.
	 */
	private static final Map<Class<?>, JAXBContext> contexts = new ConcurrentHashMap<Class<?>, JAXBContext>();

	private static JAXBContext getContext(Class<?> cls) throws XMLStreamException {
		JAXBContext context = contexts.get(cls);
		// Two threads that miss at the same time may each build a context; the later put replaces
		// the earlier one, and either can be used.
		if (context == null) {
			try {
				context = JAXBContext.newInstance(cls);
			}
			catch (JAXBException e) {
				throw new XMLStreamException(e);
			}
			contexts.put(cls, context);
		}
		return context;
	}

	private static Marshaller createMarshaller(Class<?> cls) throws JAXBException, XMLStreamException {
		Marshaller marshaller = getContext(cls).createMarshaller();
		marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
		marshaller.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
		return marshaller;
	}

	/** a class without @XmlRootElement is written as an element named after it */
	private static Object element(Object object) {
		Class<?> cls = object.getClass();
		if (cls.isAnnotationPresent(XmlRootElement.class)) return object;
		// For example, UserLogin becomes userLogin, while Introspector leaves a name that starts
		// with two capitals, such as URLConfig, unchanged.
		String name = Introspector.decapitalize(cls.getSimpleName());
		return new JAXBElement<Object>(new QName(name), Object.class, cls, object);
	}

	public static String toXML(Object object) throws XMLStreamException {
		try {
			StringWriter writer = new StringWriter();
			createMarshaller(object.getClass()).marshal(element(object), writer);
			return writer.toString();
		}
		catch (JAXBException e) {
			throw new XMLStreamException(e);
		}
	}

	public static void toXMLFile(Object object, String path) throws XMLStreamException, IOException {
		try {
			createMarshaller(object.getClass()).marshal(element(object), new File(path));
		}
		catch (JAXBException e) {
			throw new IOException("Unable to write " + path, e);
		}
	}

	public static <T> T fromXML(byte[] xml, Class<T> cls) throws XMLStreamException {
		try {
			// Unmarshalling with an explicit class accepts any root element name; the object is
			// the value of the returned JAXBElement.
			return getContext(cls).createUnmarshaller().unmarshal(new StreamSource(new ByteArrayInputStream(xml)), cls).getValue();
		}
		catch (JAXBException e) {
			throw new XMLStreamException(e);
		}
	}

	public static <T> T fromXMLFile(String path, Class<T> cls) throws XMLStreamException, IOException {
		try {
			return getContext(cls).createUnmarshaller().unmarshal(new StreamSource(new File(path)), cls).getValue();
		}
		catch (JAXBException e) {
			throw new IOException("Unable to read " + path, e);
		}
	}

	/**
	 * Reads the file into the given object: every field it has takes the value read.
	 */
	public static void updateFromXMLFile(String path, Object object) throws XMLStreamException, IOException {
		// A new instance of the object's own runtime class is read, so JAXB must be able to
		// construct that class.
		Object read = fromXMLFile(path, object.getClass());
		try {
			// Copy failures are rethrown as IOException, so callers see a single kind of read
			// failure.
			BeanUtils.copyObject(read, object);
		}
		catch (IllegalAccessException | NoSuchFieldException e) {
			throw new IOException(e);
		}
	}
}
