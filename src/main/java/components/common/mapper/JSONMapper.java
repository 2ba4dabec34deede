/*
 * Converts objects to and from JSON as strings, files and streams, using one shared Jackson
 * ObjectMapper built on first use. The mapper reads Jackson annotations first and JAXB annotations
 * second, so classes marked with @XmlRootElement bind as well. Because auto-close is off, the
 * stream methods leave the caller's stream open, while the file methods open and close their own.
 * Strings are encoded and decoded as UTF-8 in both directions.
 */
package components.common.mapper;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.AnnotationIntrospector;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.introspect.AnnotationIntrospectorPair;
import com.fasterxml.jackson.databind.introspect.JacksonAnnotationIntrospector;
import com.fasterxml.jackson.module.jaxb.JaxbAnnotationIntrospector;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class JSONMapper {

	/**
	 * The mapper is created once, under getMapper's lock, and never replaced afterwards.
	 */
	private static ObjectMapper mapper = null;

	/**
	 * This method is synchronized so that two threads making their first call cannot each build
	 * and publish their own mapper.
	 */
	private static synchronized ObjectMapper getMapper() {
		if (mapper == null) {
			mapper = new ObjectMapper();
			// With both features disabled, writeValue and readValue do not close the stream they
			// are given, so the caller owns closing it. toJSONFile relies on try-with-resources
			// for this.
			mapper.getFactory().disable(JsonParser.Feature.AUTO_CLOSE_SOURCE);
			mapper.getFactory().disable(JsonGenerator.Feature.AUTO_CLOSE_TARGET);
			AnnotationIntrospector primary = new JacksonAnnotationIntrospector();
			AnnotationIntrospector secondary = new JaxbAnnotationIntrospector(mapper.getTypeFactory());
			AnnotationIntrospectorPair pair = new AnnotationIntrospectorPair(primary, secondary);
			mapper.setAnnotationIntrospector(pair);
		}
		return mapper;
	}

	public static String toJSON(Object object) throws JSONStreamException, IOException {
		ByteArrayOutputStream jsonStream = new ByteArrayOutputStream();
		toJSONStream(object, jsonStream);
		// The bytes are decoded as UTF-8, which matches the encoding Jackson uses when it writes
		// to a byte stream.
		return new String(jsonStream.toString("UTF-8"));
	}

	public static void toJSONFile(Object object, String fileName) throws JSONStreamException, IOException {
		try (OutputStream jsonStream = new FileOutputStream(fileName)) {
			toJSONStream(object, jsonStream);
		}
	}

	public static void toJSONFileBuffered(Object object, String fileName) throws JSONStreamException, IOException {
		final int bufferSize = 16 * 1024;
		try (OutputStream jsonStream = new BufferedOutputStream(new FileOutputStream(fileName), bufferSize)) {
			toJSONStream(object, jsonStream);
			// The explicit flush pushes out the last buffered bytes, up to 16 KB, before the try
			// block closes the file.
			jsonStream.flush();
		}
	}

	public static void toJSONStream(Object object, OutputStream jsonStream) throws JSONStreamException, IOException {
		ObjectMapper mapper = getMapper();
		mapper.writeValue(jsonStream, object);
	}

	public static void toJSONStreamBuffered(Object object, OutputStream jsonStream) throws JSONStreamException, IOException {
		final int bufferSize = 16 * 1024;
		OutputStream outStream = new BufferedOutputStream(jsonStream, bufferSize);
		ObjectMapper mapper = getMapper();
		mapper.writeValue(outStream, object);
	}

	public static <T> T fromJSON(String json, Class<T> clazz) throws JSONStreamException, IOException {
		InputStream jsonStream = new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8));
		return fromJSONStream(jsonStream, clazz);
	}

	public static <T> T fromJSONFile(String fileName, Class<T> clazz) throws JSONStreamException, IOException {
		InputStream bufStream = new BufferedInputStream(new FileInputStream(fileName));
		T result = fromJSONStream(bufStream, clazz);
		bufStream.close();
		return result;
	}

	public static <T> T fromJSONStream(InputStream jsonStream, Class<T> clazz) throws JSONStreamException, IOException {
		ObjectMapper mapper = getMapper();
		return mapper.readValue(jsonStream, clazz);
	}

	/**
	 * Fills the given object from the JSON. Properties missing from the input keep their current
	 * values, and the same updated instance is returned.
	 */
	public static <T> T fromJSONStream(InputStream jsonStream, T object) throws JSONStreamException, IOException {
		ObjectMapper mapper = getMapper();
		return mapper.readerForUpdating(object).readValue(jsonStream);
	}

	public static <T> List<T> arrayFromJSON(String json, Class<T> clazz) throws JSONStreamException, IOException {
		InputStream jsonStream = new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8));
		return arrayFromJSONStream(jsonStream, clazz);
	}

	public static <T> List<T> arrayFromJSONStream(InputStream jsonStream, Class<T> clazz) throws JSONStreamException, IOException {
		ObjectMapper mapper = getMapper();
		// Declaring ArrayList with clazz as its element type makes each array element bind to
		// clazz instead of to a generic map.
		JavaType type = mapper.getTypeFactory().constructCollectionType(ArrayList.class, clazz);
		return mapper.readValue(jsonStream, type);
	}

	public static <T> T fromJSON(String json, Class<?> superClass, Class<?> genericClass) throws JSONStreamException,
	        IOException {
		InputStream jsonStream = new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8));
		return fromJSONStream(jsonStream, superClass, genericClass);
	}

	/*
	 * 按 superClass<genericClass> 参数化类型读取
	 */
	public static <T> T fromJSONStream(InputStream jsonStream, Class<?> superClass, Class<?> genericClass)
	        throws JSONStreamException, IOException {
		ObjectMapper mapper = getMapper();
		// The result is an unchecked cast to T. If the caller's T does not match the type built
		// here, the ClassCastException appears at the caller's assignment, not inside this method.
		return mapper.readValue(jsonStream,
		        mapper.getTypeFactory().constructParametrizedType(superClass, superClass, genericClass));
	}

	/**
	 * Parses a raw response body as one flat JSON object of string keys and values, and Jackson
	 * detects the encoding from the bytes. Scalar values, such as a numeric expires_in, come back
	 * as their text.
	 */
	public static Map<String, String> getOAuthResult(byte[] response) throws JsonParseException, JsonMappingException,
	        IOException {
		ObjectMapper mapper = getMapper();
		JavaType type = mapper.constructType(
		        mapper.getTypeFactory().constructParametricType(Map.class, String.class, String.class));
		return mapper.readValue(response, type);
	}
}
