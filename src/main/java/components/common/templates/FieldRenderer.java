/*
 * Holds an ordered list of RenderField entries plus default date, time, integer and decimal
 * formats, and moves values between those entries and Java beans. Entries are added by hand, built
 * from a bean's public fields, or loaded from an XML definition through XMLMapper. addField fills
 * an empty format from the default that matches the field type. fillFieldValues reads bean
 * properties into entries whose source class and prefix match, and getFieldValues writes entry
 * values back into a bean. saveDefinition sets ordinals before writing, so each entry's ordinal
 * matches its position in the list.
 */
package components.common.templates;

import components.base.mapper.XMLMapper;
import components.base.utils.BeanUtils;
import components.base.utils.StringUtils;

import java.io.IOException;
import java.lang.reflect.Field;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;
import javax.xml.stream.XMLStreamException;

@XmlRootElement
@XmlType(propOrder = {"tplVersion", "dateFormat", "timeFormat", "integerFormat", "decimalFormat",  "fieldList"}) 
public class FieldRenderer {
	// Set by loadDefinition to the file the definition was read from; it is not written back to
	// XML.
	protected String tplPath = "";
	// The four format defaults are used by both addField overloads and by buildFieldsFromBean only
	// when no explicit format is given.
	protected String dateFormat = "";
	protected String timeFormat = "";
	protected String integerFormat = "";
	protected String decimalFormat = "";
	protected String reportName = "";
	protected String tplVersion = "";
	// List order matters: setOrdinals numbers entries by position, and the indexed addField
	// inserts at a given slot.
	protected List<RenderField> fieldList;


	public FieldRenderer() {
		fieldList = new ArrayList<RenderField>();
	}
	
	public synchronized String getDateFormat() {
		return dateFormat;
	}
	public synchronized void setDateFormat(String dateFormat) {
		this.dateFormat = dateFormat;
	}
	public synchronized String getIntegerFormat() {
		return integerFormat;
	}
	public synchronized void setIntegerFormat(String integerFormat) {
		this.integerFormat = integerFormat;
	}
	public synchronized String getDecimalFormat() {
		return decimalFormat;
	}
	public synchronized void setDecimalFormat(String decimalFormat) {
		this.decimalFormat = decimalFormat;
	}
	public synchronized String getTimeFormat() {
		return timeFormat;
	}
	public synchronized void setTimeFormat(String timeFormat) {
		this.timeFormat = timeFormat;
	}
	@XmlTransient
	public synchronized String getReportName() {
		return reportName;
	}
	public synchronized void setReportName(String reportName) {
		this.reportName = reportName;
	}
	public synchronized String getTplVersion() {
		return tplVersion;
	}
	public synchronized void setTplVersion(String tplVersion) {
		this.tplVersion = tplVersion;
	}
	@XmlTransient
	public synchronized String getTplPath() {
		return tplPath;
	}
	public synchronized void setTplPath(String tplPath) {
		this.tplPath = tplPath;
	}
	@XmlElementWrapper(name="fieldList")
	@XmlElement(name="field")
	public synchronized List<RenderField> getFieldList() {
		return fieldList;
	}
	public synchronized void setFieldList(List<RenderField> fieldList) {
		this.fieldList = fieldList;
	}

	// Linear scan that returns the first entry whose name matches, or null; inline fields are not
	// searched.
	public RenderField getFieldByName(String name) {
		for(RenderField r : fieldList) {
			if (r.getName().equals(name)) {
				return r;
			}
		}		
		return null;
	}

	public RenderField getFieldByName(String prefix, String name) {
		for(RenderField r : fieldList) {
			if (r.getName().equals(name) && r.getPrefix().equals(prefix)) {
				return r;
			}
		}		
		return null;
	}
	
	public RenderField getFieldBySourceName(String prefix, String sourceName) {
		for(RenderField r : fieldList) {
			if (r.getSourceField().equals(sourceName) && r.getPrefix().equals(prefix)) {
				return r;
			}
		}		
		return null;
	}
	
	public RenderField getFieldBySourceName(String sourceName) {
		for(RenderField r : fieldList) {
			if (r.getSourceField().equals(sourceName)) {
				return r;
			}
		}		
		return null;
	}
	
	// Returns the position of the first entry with this source name, or -1 when there is none.
	public int getFieldIndexBySourceName(String sourceName) {
		RenderField r = getFieldBySourceName(sourceName);
		if (r != null) {
			return fieldList.indexOf(r);
		}
		return -1;
	}
	
	public int getFieldIndex(RenderField field) {
		if (field != null) {
			return fieldList.indexOf(field);
		}
		return -1;
	}
	
	public Object getFieldValueByName(String name) {
		for(RenderField r : fieldList) {
			if (r.getName().equals(name)) {
				return r.getValue();
			}
		}		
		return null;
	}
	
	public Object getFieldValueBySourceName(String sourceName) {
		for(RenderField r : fieldList) {
			if (r.getSourceField().equals(sourceName)) {
				return r.getValue();
			}
		}		
		return null;
	}

	public Object getFieldValueBySourceName(String prefix,String sourceName) {
		for(RenderField r : fieldList) {
			if (r.getSourceField().equals(sourceName) && r.getPrefix().equals(prefix)) {
				return r.getValue();
			}
		}		
		return null;
	}
	
	// An entry that has inline fields is matched only through its inline list, never by its own
	// name. Every match is set, not just the first. setValue may throw ParseException.
	public void setFieldValueByName(String name, Object value) throws ParseException {
		for(RenderField r : fieldList) {
			if (r.hasInlineFields()) {
				for(RenderField inf : r.getInlineFieldList()) {
					if (inf.getName().equals(name)) {
						inf.setValue(value);
					}
				}
			} else {
				if (r.getName().equals(name)) {
					r.setValue(value);
				}
			}
		}		
	}
	
	// Matches are gathered first and removed afterwards, because removing inside the for-each
	// would throw ConcurrentModificationException.
	public void removePlaceHolders() {
		List<RenderField> remove = new ArrayList<RenderField>();
		for(RenderField r : fieldList) {
			if (r.isPlaceholder()) {
				remove.add(r);
			}
		}
		for(RenderField r : remove) {
			fieldList.remove(r);
		}
	}
	
	public void setFieldValueBySourceName(String sourceName, Object value) throws ParseException {
		for(RenderField r : fieldList) {
			if (r.hasInlineFields()) {
				for(RenderField inf : r.getInlineFieldList()) {
					if (inf.getSourceField().equals(sourceName)) {
						inf.setValue(value);
					}
				}
			} else {
				if (r.getSourceField().equals(sourceName)) {
					r.setValue(value);
				}
			}
		}		
	}
	
	public void setFieldValueBySourceName(String prefix,String sourceName, Object value) throws ParseException {
		for(RenderField r : fieldList) {
			if (r.hasInlineFields()) {
				for(RenderField inf : r.getInlineFieldList()) {
					if (inf.getSourceField().equals(sourceName) && inf.getPrefix().equals(prefix)) {
						inf.setValue(value);
					}
				}
			} else {
				if (r.getSourceField().equals(sourceName) && r.getPrefix().equals(prefix)) {
					r.setValue(value);
				}
			}
		}
	}
	
	public void clearFields() {
		fieldList.clear();
	}
	
	// Clears each inline field and then the parent entry itself.
	public void clearFieldValues() throws ParseException {
		for(RenderField r : fieldList) {
			if (r.hasInlineFields()) {
				for(RenderField inf : r.getInlineFieldList()) {
					inf.setValue(null);
				}
			}
			r.setValue(null);
		}
	}
	
	// A null or empty prefix or className acts as a wildcard: with both empty, every value is
	// cleared. A parent that has inline fields is not cleared itself, only its matching inline
	// fields.
	public void clearFieldValues(String prefix, String className) throws ParseException {
		for(RenderField r : fieldList) {
			if (r.hasInlineFields()) {
				for(RenderField inf : r.getInlineFieldList()) {
					boolean match = true;
					if (!StringUtils.isNullOrEmpty(prefix) && !inf.getPrefix().equals(prefix)) {
						match = false;
					}
					if (!StringUtils.isNullOrEmpty(className) && !inf.getSourceClass().equals(className)) {
						match = false;
					}
					if (match) {
						inf.setValue(null);
					}
				}
			} else {
				boolean match = true;
				if (!StringUtils.isNullOrEmpty(prefix) && !r.getPrefix().equals(prefix)) {
					match = false;
				}
				if (!StringUtils.isNullOrEmpty(className) && !r.getSourceClass().equals(className)) {
					match = false;
				}
				if (match) {
					r.setValue(null);
				}
			}
		}
	}
	
	// Unlike the filtered overload above, this also tests and clears a parent entry that has
	// inline fields.
	public void clearFieldValues(String className) throws ParseException {
		for(RenderField r : fieldList) {
			if (r.hasInlineFields()) {
				for(RenderField inf : r.getInlineFieldList()) {
					if (inf.getSourceClass().equals(className)) {
						inf.setValue(null);
					}
				}
			}
			if (r.getSourceClass().equals(className)) {
				r.setValue(null);
			}
		}
	}

	
	// Uses the same collect-then-remove pattern as removePlaceHolders to avoid modifying the list
	// while iterating over it.
	public void clearFields(String prefix) {
		List<RenderField> removeList = new ArrayList<RenderField>();
		for(RenderField r : fieldList) {
			if (r.getPrefix().equals(prefix)) {
				removeList.add(r);
			}
		}			
		for(RenderField r : removeList) {
			fieldList.remove(r);
		}
	}	
	
	// When format is empty, the type picks a renderer default; for example, type Long with an
	// empty format takes integerFormat, and String or Boolean leave it empty. An empty sourceName
	// falls back to name. The new entry is appended and returned.
	public RenderField addField(String name, String sourceName, String sourceClass, String prefix, FieldTypes type, String format) {
		if (StringUtils.isNullOrEmpty(format)) {
			switch(type) {
				case Date:
					format = dateFormat;
					break;
				case Timestamp:
					format = timeFormat;
					break;
				case Double:
					format = decimalFormat;
					break;
				case Integer:
				case Long:
					format = integerFormat;
					break;
				default:
					break;
			}
		}
		if (StringUtils.isNullOrEmpty(sourceName)) {
			sourceName = name;
		}
		
		RenderField r = new RenderField();
		r.setName(name);
		r.setSourceField(sourceName);
		r.setType(type);
		r.setFormat(format);
		r.setSourceClass(sourceClass);
		r.setPrefix(prefix);
		fieldList.add(r);
		return r;
	}
	
	public RenderField addField(String name, String sourceName, String prefix, FieldTypes type, String format) {
		return addField(name, sourceName,"", prefix, type, format);
	}
	
	public RenderField addField(int index, String name, String sourceName,String prefix, FieldTypes type, String format) {
		return addField(index, name, sourceName, "", prefix, type, format);
	}
	
	// Same defaulting as the appending overload, but inserts at index; an index outside 0..size
	// makes List.add throw IndexOutOfBoundsException.
	public RenderField addField(int index, String name, String sourceName, String sourceClass,String prefix, FieldTypes type, String format) {
		if (StringUtils.isNullOrEmpty(format)) {
			switch(type) {
				case Date:
					format = dateFormat;
					break;
				case Timestamp:
					format = timeFormat;
					break;
				case Double:
					format = decimalFormat;
					break;
				case Integer:
				case Long:
					format = integerFormat;
					break;
				default:
					break;
			}
		}
		if (StringUtils.isNullOrEmpty(sourceName)) {
			sourceName = name;
		}

		RenderField r = new RenderField();
		r.setName(name);
		r.setSourceField(sourceName);
		r.setType(type);
		r.setFormat(format);
		r.setSourceClass(sourceClass);
		r.setPrefix(prefix);
		fieldList.add(index,r);
		return r;
	}	
	
	public RenderField addField(RenderField field) {
		fieldList.add(field);
		return field;
	}
	
	public void removeField(RenderField field) {
		fieldList.remove(field);
	}
	
	// Copies values in the opposite direction to fillFieldValues, from entries into the bean. An
	// entry is used only if its source class equals the simple name of the bean's class or of its
	// direct superclass, and its prefix equals the given one, with null treated as empty.
	public void getFieldValues(Object bean, String prefix) throws IllegalAccessException, NoSuchFieldException {
		if (bean == null) {
			return;
		}
		String fieldsNotFound = "";
		prefix = prefix == null ? "" : prefix;
		for(RenderField f : getFieldList()) {
			if (f.getSourceClass().equals(bean.getClass().getSimpleName())  || f.getSourceClass().equals(bean.getClass().getSuperclass().getSimpleName())) {
				if (f.getPrefix().equals(prefix)){
					try {
						Field bF = BeanUtils.getField(bean, f.getSourceField());
						if (bF != null) {
							BeanUtils.setProperty(bean, bF, f.getValue());
						}
					} catch (NoSuchFieldException e) {
						// Missing fields are collected rather than thrown at once, so every other
						// matching entry is still copied before the exception.
						fieldsNotFound += f.getSourceField() + ";";
					}
				}
			}
		}
		if (!StringUtils.isNullOrEmpty(fieldsNotFound)) {
			// The message lists every missing source field, each followed by a semicolon, e.g.
			// "Fields: total;count;".
			throw new NoSuchFieldException("Fields: " + fieldsNotFound);
		}
	}	
	
	// Each top-level entry is handled in one of three ways: its inline fields, else its
	// sub-fields, else the entry itself. Each is filled from the bean when its class and prefix
	// match. After that branch, the entry's source list is filled as well. All lookup failures are
	// reported together at the end.
	public void fillFieldValues(Object bean, String prefix) throws IllegalAccessException, NoSuchFieldException, ParseException {
		if (bean == null) {
			return;
		}
		String fieldsNotFound = "";
		prefix = prefix == null ? "" : prefix;
		for(RenderField f : getFieldList()) {
			if (f.hasInlineFields()) {
				for(RenderField inf : f.getInlineFieldList()) {
					if (inf.getSourceClass().equals(bean.getClass().getSimpleName())  || inf.getSourceClass().equals(bean.getClass().getSuperclass().getSimpleName())) {
						if (inf.getPrefix().equals(prefix)){
							try {
								// getProperty is tried first; only when it throws
								// NoSuchFieldException is the source name tried as a method
								// through getMethodValue.
								inf.setValue(BeanUtils.getProperty(bean, inf.getSourceField()));
							} catch (NoSuchFieldException e) {
								try {
									inf.setValue(BeanUtils.getMethodValue(bean, inf.getSourceField()));
								} catch (Exception ex) {
									fieldsNotFound += inf.getSourceField() + ";";
								}
							}
						}
					} 
				}			
			} else if (f.hasFields()) {
				for(RenderField sf : f.getFieldList()) {
					if (sf.getSourceClass().equals(bean.getClass().getSimpleName())  || sf.getSourceClass().equals(bean.getClass().getSuperclass().getSimpleName())) {
						if (sf.getPrefix().equals(prefix)){
							try {
								sf.setValue(BeanUtils.getProperty(bean, sf.getSourceField()));
							} catch (NoSuchFieldException e) {
								try {
									sf.setValue(BeanUtils.getMethodValue(bean, sf.getSourceField()));
								} catch (Exception ex) {
									fieldsNotFound += sf.getSourceField() + ";";
								}
							}
						}
					} 
				}			
				
			} else {
				if (f.getSourceClass().equals(bean.getClass().getSimpleName())  || f.getSourceClass().equals(bean.getClass().getSuperclass().getSimpleName())) {
					if (f.getPrefix().equals(prefix)){
						try {
							f.setValue(BeanUtils.getProperty(bean, f.getSourceField()));
						} catch (NoSuchFieldException e) {
							try {
								f.setValue(BeanUtils.getMethodValue(bean, f.getSourceField()));
							} catch (Exception ex) {
								fieldsNotFound += f.getSourceField() + ";";
							}
						}
					}
				} 
			}
									
			for(RenderField s : f.getSourceList()) {
				if (s.getSourceClass().equals(bean.getClass().getSimpleName())  || s.getSourceClass().equals(bean.getClass().getSuperclass().getSimpleName())) {
					// Source entries are matched against their parent entry's prefix, not the
					// prefix argument.
					if (s.getPrefix().equals(f.getPrefix())){
						try {
							// A source with a function reads the property named by sourceField,
							// then invokes that function on the result with the comma-separated
							// params converted by convertParam. For example, params "2,true,x"
							// call the function with (int 2, boolean true, String "x").
							if (!StringUtils.isNullOrEmpty(s.getFunction())) { // Function Call
								String[] params = s.getParams().split(",");
								Object[] parameter = new Object[params.length];
								Class[] parameterTypes = new Class[params.length];
								int i=0;
								for(String p : params) {
									parameter[i] = convertParam(p, parameterTypes,i);
									i++;
								}
								Object temp = BeanUtils.getProperty(bean, s.getSourceField());
								s.setValue(BeanUtils.getMethodValue(temp,  s.getFunction(), parameterTypes,parameter));
							} else { // Simple Field 
								s.setValue(BeanUtils.getProperty(bean, s.getSourceField()));
							}
						} catch (Exception e) {
							fieldsNotFound += s.getSourceField() + ";";
						}
					}
				} 
			}			
		}
		if (!StringUtils.isNullOrEmpty(fieldsNotFound)) {
			throw new NoSuchFieldException("Fields: " + fieldsNotFound);
		}
	
	}
	// Writes the chosen parameter type into paraTypes at index, so that getMethodValue can resolve
	// the method signature. The order of tries is int, then a case-insensitive true or false, then
	// String. For example, "7" gives int, "FALSE" gives boolean, and " 7" fails parseInt because
	// of the space, so it stays a String.
	private Object convertParam(String param, Class[] paraTypes, int index) {
		Object value = null;
		boolean result = false;
		try {
			value = Integer.parseInt(param);
			paraTypes[index] = int.class;
			result = true;
		} catch (Exception e) {
			
		}
		if (!result && (param.equalsIgnoreCase("true") || param.equalsIgnoreCase("false"))) {
			try {
				value = Boolean.parseBoolean(param);
				paraTypes[index] = boolean.class;
				result = true;
			} catch (Exception e) {
			}
		}
		if (!result) {
			value = param;
			paraTypes[index] = String.class;
		}
		return value;
	}
	
	// Stores the whole bean as the value of every source entry whose name equals sourceName and
	// whose class and prefix match.
	public void fillSourceValues(String sourceName, Object bean, String prefix) throws IllegalAccessException, NoSuchFieldException, ParseException {
		if (bean == null) {
			return;
		}
		String fieldsNotFound = "";
		prefix = prefix == null ? "" : prefix;
		for(RenderField f : getFieldList()) {									
			for(RenderField s : f.getSourceList()) {
				if (s.getSourceClass().equals(bean.getClass().getSimpleName())  || s.getSourceClass().equals(bean.getClass().getSuperclass().getSimpleName())) {
					if (s.getPrefix().equals(prefix)){
						if (s.getName().equals(sourceName)) {
							try {
								s.setValue(bean);
							} catch (Exception e) {
								fieldsNotFound += s.getSourceField() + ";";
							}											
						}
					}
				} 
			}			
		}
		if (!StringUtils.isNullOrEmpty(fieldsNotFound)) {
			throw new NoSuchFieldException("Fields: " + fieldsNotFound);
		}
	
	}
	
	// Only public fields are read, because getFields is used. The type key is the last
	// dot-separated part of the generic type string. For example, "class java.util.Date" gives
	// "Date", and "java.util.List<java.lang.String>" gives "String>", which matches no case.
	public void buildFieldsFromBean(Object bean, String prefix) throws IllegalAccessException, NoSuchFieldException, ParseException {
		Field[] fields = bean.getClass().getFields();
		for(Field f : fields) {
			String type = f.getGenericType().toString();
			String[] tmpType = type.split("\\.");
			type = tmpType[tmpType.length-1];
			String format = null;
			boolean set = false;
			// Any primitive is accepted even without a case below. A float field, for example,
			// gets a null format and FieldTypes.get falls back to String.
			if (f.getType().isPrimitive()) {
				set = true;
			}
			switch(type) {
			case "int":
			case "long":
				set = true;
				format = integerFormat;
				break;
			case "double":
				set = true;
				format = decimalFormat;
				break;
			case "String":
				set = true;
				break;
			case "Date":
				set = true;
				format = dateFormat;
				break;
			case "Timestamp":
				set = true;
				format = timeFormat;
				break;
			default:
				break;
			}
			if (set) {
				RenderField r = new RenderField();
				if (!StringUtils.isNullOrEmpty(prefix)) {
					r.setPrefix(prefix);
				}
				r.setName(f.getName());
				r.setSourceField(f.getName());
				r.setType(FieldTypes.get(type));
				r.setValue(BeanUtils.getProperty(bean, f));
				r.setSourceClass(bean.getClass().getSimpleName());
				r.setFormat(format);
				fieldList.add(r);
			}			
		}
	}
	
	// Ordinals start at 1 and follow list order.
	private void setOrdinals() {
		int i=0;
		for(RenderField f : fieldList) {
			i++;
			f.setOrdinal(i);
		}
	}
	
	// The result is cast to FieldRenderer, so cls must be FieldRenderer or a subclass of it, or a
	// ClassCastException follows.
	public static <T> T loadDefinition(String path, Class<T> cls) throws XMLStreamException, IOException {
		T tpl = XMLMapper.fromXMLFile(path, cls);
		((FieldRenderer) tpl).tplPath=path;
		return tpl;
	}
	public void saveDefinition(String path) throws XMLStreamException, IOException {
		setOrdinals();
		XMLMapper.toXMLFile(this,path);
	}
	@Override
	public String toString() {
		return "FieldRenderer [" + (dateFormat != null ? "dateFormat=" + dateFormat + ", " : "")
				+ (timeFormat != null ? "timeFormat=" + timeFormat + ", " : "")
				+ (integerFormat != null ? "integerFormat=" + integerFormat + ", " : "")
				+ (decimalFormat != null ? "decimalFormat=" + decimalFormat + ", " : "")
				+ (fieldList != null ? "fieldList=" + fieldList : "") + "]";
	}
}
