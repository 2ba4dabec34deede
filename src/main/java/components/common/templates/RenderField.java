/*
 * Holds one typed value with its display settings and converts it in both directions. setValue
 * coerces incoming objects, often strings, to the Java type chosen by the field's FieldTypes
 * value, and render turns the stored value back into text. Both directions pick their pattern
 * through getFieldFormat: the field's own format wins, then a renderer's per-type default, then
 * the type's default. A field with inline fields ignores its own value and renders as the
 * concatenation of its children. Blank input becomes null, zero or false depending on type, and a
 * numeric sentinel can render as a placeholder string.
 */
package components.common.templates;

import components.base.utils.StringUtils;

import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

public class RenderField {

	private int ordinal;
	private String name = "";
	private String sourceField = "";
	private String sourceClass;
	private Object value;
	/**
	 * Text used in place of any real value for Dummy fields; both setValue and render copy it into
	 * value.
	 */
	private String dummyValue;
	/**
	 * A null type is reported as Dummy by getType, but isNumber reads this field directly.
	 */
	private FieldTypes type;
	private String format;
	private String prefix;
	private String align;
	private String concatEl;
	private int length;
	private String nodeStart = "";
	private String nodeEnd = "";
	private String listStart = "";
	private String listEnd = "";
	private String function = "";
	private String params = "";
	private String listElement = "";
	/**
	 * Sentinel for numeric fields: a value equal to it renders as emptyString instead of being
	 * formatted.
	 */
	private long emptyValue = -99999;
	private String emptyString = "-";
	
	/** Inline Fields */
	protected List<RenderField> inlineFieldList = new ArrayList<RenderField>(); 
	/** Additional values to include */
	protected List<RenderField> fieldList = new ArrayList<RenderField>(); 
	/** Field List has sources */
	protected List<RenderField> sourceList = new ArrayList<RenderField>();
	
	@XmlElement(name="inlinefield")
	public synchronized List<RenderField> getInlineFieldList() {
		return inlineFieldList;
	}

	@XmlElement(name="field")
	public synchronized List<RenderField> getFieldList() {
		return fieldList;
	}

	@XmlElement(name="listSource")
	public synchronized List<RenderField> getSourceList() {
		return sourceList;
	}

	public synchronized void setInlineFieldList(List<RenderField> fieldList) {
		this.inlineFieldList = fieldList;
	}

	public synchronized void setFieldList(List<RenderField> fieldList) {
		this.fieldList = fieldList;
	}

	public synchronized void setSourceList(List<RenderField> sourceList) {
		this.sourceList = sourceList;
	}

	public synchronized String getName() {
		return name;
	}

	public synchronized void setName(String name) {
		this.name = name;
	}

	public synchronized String getListElement() {
		return listElement;
	}

	public synchronized void setListElement(String listElement) {
		this.listElement = listElement;
	}

	public synchronized long getEmptyValue() {
		return emptyValue;
	}

	public synchronized String getEmptyString() {
		return emptyString;
	}

	public synchronized void setEmptyValue(long emptyValue) {
		this.emptyValue = emptyValue;
	}

	public synchronized void setEmptyString(String emptyString) {
		this.emptyString = emptyString;
	}

	@XmlTransient
	public synchronized Object getValue() {
		return value;
	}
	
	@XmlTransient
	public synchronized boolean isPlaceholder() {
		return getType() == FieldTypes.Placeholder;
	}
	
	public synchronized void setValue(Object value) throws ParseException {
		// The raw object is stored first, so types without a conversion case keep it unchanged and
		// null stays null for every type.
		this.value = value;
		if (value == null) {
			return;
		}
		switch(getType()) {
			case Date:
				// A blank string means no date, so the value is cleared rather than parsed.
				if (StringUtils.isNullOrEmpty(value.toString())) {
					this.value = null;
					break;
				}
				if (!(value instanceof Date)) {
					// Strings are parsed with the field's own format if set, otherwise the type's
					// default pattern; an unparsable string throws ParseException after value
					// already holds the raw input.
					String usedFormat = getFieldFormat(null);
					if (!StringUtils.isNullOrEmpty(format))
						usedFormat = format;
					this.value = new SimpleDateFormat(usedFormat).parse(value.toString());
				}
				break;
			case Timestamp:
				if (StringUtils.isNullOrEmpty(value.toString())) {
					this.value = null;
					break;
				}
				if (!(value instanceof Timestamp)) {
					String usedFormat = getFieldFormat(null);
					if (!StringUtils.isNullOrEmpty(format))
						usedFormat = format;
					SimpleDateFormat dateFormat = new SimpleDateFormat(usedFormat);
					// The parsed Date is narrowed to its millisecond time so the stored object is
					// a Timestamp.
					this.value = new Timestamp(dateFormat.parse(value.toString()).getTime());
				}
				break;
			case Double:
				if (StringUtils.isNullOrEmpty(value.toString())) {
					this.value = 0.0;
					break;
				}
				if (!(value instanceof Double)) {
					// The number parser uses the default locale's separators and reads only a
					// leading number, so "12abc" gives 12.0; a string such as "3" parses to 3.0.
					this.value = NumberFormat.getNumberInstance().parse(value.toString()).doubleValue();
				}
				break;
			case Integer:
				if (StringUtils.isNullOrEmpty(value.toString())) {
					this.value = 0;
					break;
				}
				if (!(value instanceof Integer)) {
					// Fractions are cut off rather than rounded: "2.7" in a locale with a dot
					// decimal separator becomes 2.
					this.value = NumberFormat.getNumberInstance().parse(value.toString()).intValue();
				}
				break;
			case Long:
				if (StringUtils.isNullOrEmpty(value.toString())) {
					// This stores an Integer zero; getLong reads through Number, so it still
					// yields 0.
					this.value = 0;
					break;
				}
				if (!(value instanceof Long)) {
					this.value = NumberFormat.getNumberInstance().parse(value.toString()).longValue();
				}
				break;
			case Boolean:
				if (StringUtils.isNullOrEmpty(value.toString())) {
					this.value = false;
					break;
				}
				if (!(value instanceof Boolean)) {
					// Only "true" in any letter case gives true; every other non-blank string
					// gives false.
					this.value = Boolean.parseBoolean(value.toString());
				}
				break;
			case Dummy:
				// The passed value is discarded for Dummy fields.
				this.value = this.dummyValue;
				break;
			default:
				break;
		}
	}
	
	public synchronized FieldTypes getType() {
		// An unset type falls back to Dummy, so such a field renders its dummyValue.
		if (this.type == null) {
			return FieldTypes.Dummy;
		}
		return type;
	}

	public synchronized void setType(FieldTypes type) {
		this.type = type;
	}

	public synchronized String getFormat() {
		return format;
	}

	public synchronized void setFormat(String format) {
		this.format = format;
	}

	public synchronized String getDummyValue() {
		return dummyValue;
	}

	public synchronized void setDummyValue(String dummyValue) {
		this.dummyValue = dummyValue;
	}

	@XmlAttribute(name = "nodeStart")
	public synchronized String getNodeStart() {
		return nodeStart;
	}

	public synchronized void setNodeStart(String nodeStart) {
		this.nodeStart = nodeStart;
	}

	@XmlAttribute(name = "nodeEnd")
	public synchronized String getNodeEnd() {
		return nodeEnd;
	}

	public synchronized void setNodeEnd(String nodeEnd) {
		this.nodeEnd = nodeEnd;
	}

	@XmlAttribute(name = "listStart")
	public synchronized String getListStart() {
		return listStart;
	}

	public synchronized void setListStart(String listStart) {
		this.listStart = listStart;
	}

	@XmlAttribute(name = "listEnd")
	public synchronized String getListEnd() {
		return listEnd;
	}

	public synchronized void setListEnd(String listEnd) {
		this.listEnd = listEnd;
	}

	public synchronized String getFunction() {
		return function;
	}

	public synchronized void setFunction(String function) {
		this.function = function;
	}

	public synchronized String getParams() {
		return params;
	}

	public synchronized void setParams(String params) {
		this.params = params;
	}

	public synchronized boolean isNumber() {
		// A null type is not numeric, matching the Dummy fallback in getType.
		if (this.type == null) {
			return false;
		}
		switch (this.type) {
			case Date:
			case Timestamp:
				return false;
			case Double:
			case Integer:
			case Long:
				return true;
			default:
				return false;
		}
	}

	public synchronized int getOrdinal() {
		return ordinal;
	}

	public synchronized String getAlign() {
		return align;
	}

	public synchronized void setAlign(String align) {
		this.align = align;
	}

	public synchronized String getConcatEl() {
		return concatEl;
	}

	public synchronized void setConcatEl(String concatEl) {
		this.concatEl = concatEl;
	}
	
	public synchronized String getPrefix() {
		// Null is reported as an empty string so callers can concatenate without checks.
		return prefix == null ? "" : prefix;
	}
	public synchronized void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public synchronized void setOrdinal(int ordinal) {
		this.ordinal = ordinal;
	}

	public synchronized String getSourceField() {
		return sourceField;
	}

	public synchronized void setSourceField(String sourceField) {
		this.sourceField = sourceField;
	}

	public synchronized String getSourceClass() {
		return sourceClass == null ? "" : sourceClass;
	}

	public synchronized void setSourceClass(String sourceClass) {
		this.sourceClass = sourceClass;
	}
	
	public synchronized int getLength() {
		return length;
	}
	
	public synchronized void setLength(int length) {
		this.length = length;
	}

	/**
	 * The source name argument is stored as sourceField.
	 */
	public RenderField(String name, String sourceName, String prefix, FieldTypes type, String format) {
		this.name = name;
		this.sourceField = sourceName;
		this.type = type;
		this.format = format;
		this.prefix = prefix;
	}

	public RenderField() {
		super();
	}

	public String render() {
		// Without a renderer only the field's own format or the type default applies.
		return this.render(null, null, null);
	}
	
	public String render(String replace, String with) {
		return this.render(null, replace, with);
	}
	
	public String get() {
		if (this.value == null) {
			return "";
		}
		return this.value.toString();
	}
	
	/**
	 * The cast unboxes, so value must be an Integer; setValue stores one for Integer fields.
	 */
	public int getInt() {
		if (this.value == null) {
			return 0;
		}
		return (int)this.value;
	}

	public long getLong() {
		if (this.value == null) {
			return 0;
		}
		// Reads through Number, so any boxed numeric value works, including the Integer zero
		// stored for blank Long input.
		return ((Number)this.value).longValue();
	}

	public double getDouble() {
		if (this.value == null) {
			return 0;
		}
		// The cast needs a Double in value; setValue stores one for Double fields.
		return (double)this.value;
	}

	public boolean getBool() {
		if (this.value == null) {
			return false;
		}
		return (boolean)this.value;
	}

	public Date getDate() {
		if (this.value == null) {
			return null;
		}
		// Timestamp extends Date, so this serves both date types.
		return (Date)this.value;
	}
	
	@SuppressWarnings("unchecked")
	public <T>T renderValue() {
		return (T)this.value;
	}

	/**
	 * The renderer supplies per-type default formats; replace is a regular expression whose
	 * matches in text values are substituted with the literal with.
	 */
	public String render(FieldRenderer renderer, String replace, String with) {
		String rendered = "";
		if (this.hasInlineFields()) {
			// Each child uses the same renderer and replacement and is followed by its concatEl or
			// nothing: children "A" and "B" with concatEl " " and null give "A B".
			for(RenderField f: inlineFieldList)
				rendered += f.render(renderer, replace, with) + (f.concatEl == null ? "" : f.concatEl) ;
		}
		else {
			String usedFormat = getFieldFormat(renderer);
			if (!StringUtils.isNullOrEmpty(this.format))
				usedFormat = this.format;
			switch(getType()) {
			case Timestamp:
			case Date:
				// A null date renders as an empty string.
				if (this.value != null) {
					SimpleDateFormat dateFormat = new SimpleDateFormat(usedFormat);
					rendered = dateFormat.format(this.value);
				}
				break;
			case Long:
			case Double:
			case Integer:
				if (this.value != null) {
					// The value is compared as a double against the sentinel, so with the default
					// -99999 an Integer -99999 and a Double -99999.0 both render as "-".
					if (Double.valueOf(this.value.toString()) == this.emptyValue) {
						if (!StringUtils.isNullOrEmpty(this.emptyString)) {
							rendered = this.emptyString;
							break;
						}
						rendered = this.emptyString;
						break;
					}
					DecimalFormat decFormat = new DecimalFormat(usedFormat);
					// A pattern with '%' makes DecimalFormat multiply by 100, so the value is
					// divided first: 12.5 with "0.0%" becomes 0.125 and prints "12.5%".
					if (usedFormat.contains("%")) {
						rendered = decFormat.format(Double.valueOf(this.value.toString()) / 100.0);
					}
					else {
						// Integer, Long and Double values are formatted directly as Numbers.
						rendered = decFormat.format(this.value);
					}
	
				}
				break;
			case Dummy:
				// Rendering refreshes value from dummyValue on every call, overwriting anything
				// set before.
				this.value = this.dummyValue;
				if (this.value != null) {
					Object val = this.value;
					if (replace != null && with != null) {
						// quoteReplacement keeps '$' and '\' in the replacement literal; nothing
						// is replaced unless both replace and with are given.
						val = val.toString().replaceAll(replace, Matcher.quoteReplacement(with));
					}
					// A positive length pads the text: "left" uses padRight, "right" uses padLeft,
					// "center" uses padCenter, and no align falls back to padRight.
					if (this.length > 0) {
						if (!StringUtils.isNullOrEmpty(this.align)) {
							if (this.align.equals("left")) {
								rendered = StringUtils.padRight(val.toString(), this.length);
							}
							else if (this.align.equals("center")) {
								rendered = StringUtils.padCenter(val.toString(), this.length);
							}
							else if (this.align.equals("right")) {
								rendered = StringUtils.padLeft(val.toString(), this.length);
							}
						}
						else {
							rendered = StringUtils.padRight(val.toString(), this.length);
						}
					}
					else {
						rendered = val.toString();
					}
				}
				break;
			default:	
				// Strings, booleans and other untyped values go through the same replacement and
				// padding as Dummy fields.
				if (this.value != null) {
					Object val = this.value;
					if (replace != null && with != null) {
						val = val.toString().replaceAll(replace, Matcher.quoteReplacement(with));
					}
					if (this.length > 0) {
						if (!StringUtils.isNullOrEmpty(this.align)) {
							if (this.align.equals("left")) {
								rendered = StringUtils.padRight(val.toString(), this.length);
							}
							else if (this.align.equals("center")) {
								rendered = StringUtils.padCenter(val.toString(), this.length);
							}
							else if (this.align.equals("right")) {
								rendered = StringUtils.padLeft(val.toString(), this.length);
							}
						}
						else {
							rendered = StringUtils.padRight(val.toString(), this.length);
						}
					}
					else {
						rendered = val.toString();
					}
				}
				break;	
			}
		}

		return rendered;
	}
	
	public String getFieldFormat(FieldRenderer renderer) {
		// Starts from the type's own default pattern; a null type resolves through Dummy.
		String usedFormat = getType().getFormat();
		// Renderer defaults apply only when the field has no own format: a Double field without
		// one and a renderer decimalFormat of "#,##0.00" uses that pattern.
		if (renderer != null && StringUtils.isNullOrEmpty(this.format)) {
			switch(getType()) {
			case Date:
				if (!StringUtils.isNullOrEmpty(renderer.dateFormat))
					usedFormat = renderer.dateFormat;
				break;
			case Timestamp:
				if (!StringUtils.isNullOrEmpty(renderer.timeFormat))
					usedFormat = renderer.timeFormat;
				break;
			case Double:
				if (!StringUtils.isNullOrEmpty(renderer.decimalFormat))
					usedFormat = renderer.decimalFormat;
				break;
			case Integer:
			case Long:
				if (!StringUtils.isNullOrEmpty(renderer.integerFormat))
					usedFormat = renderer.integerFormat;
				break;
			default:
				break;
			}
		}
		// The field's own format is applied last, so it wins even when no renderer is given.
		if (!StringUtils.isNullOrEmpty(this.format))
			usedFormat = this.format;
		return usedFormat;
	}

	@Override
	public String toString() {
		// Null members are left out, and sourceField is printed under the label sourceName.
		return "RenderField ["
				+ "ordinal=" + this.ordinal + ", "
				+ (this.name != null ? "name=" + this.name + ", " : "")
				+ (this.sourceField != null ? "sourceName=" + this.sourceField + ", " : "")
				+ (this.value != null ? "value=" + this.value + ", " : "")
				+ (this.type != null ? "type=" + this.type + ", " : "")
				+ (this.format != null ? "format=" + this.format + ", " : "")
				+ (this.prefix != null ? "prefix=" + this.prefix : "")
				+ "]";
	}
	
	/**
	 * Do we have inline fields?
	 */
	public boolean hasInlineFields() {
		boolean result = false;
		// The setter accepts any list, including null, so null is checked before size.
		if (this.inlineFieldList != null && this.inlineFieldList.size() > 0) {
			result = true;
		}
		return result;
	}
	
	public boolean hasFields() {
		boolean result = false;
		// True only for a non-null, non-empty list; render itself never consults fieldList.
		if (this.fieldList != null && this.fieldList.size() > 0) {
			result = true;
		}
		return result;
	}
}
