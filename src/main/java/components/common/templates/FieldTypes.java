/*
 * Maps each field type to the type name used in lookups and a default number or date pattern.
 */
package components.common.templates;

public enum FieldTypes {
	Integer ("int","###,###,##0"), 
	Long("long","###,###,##0"),
	Double ("double","###,###,##0.00"),
	String("String",""),
	Date("Date","yyyy-MM-dd"),
	Timestamp("Timestamp","yyyy-MM-dd HH:mm:ss"),
	Boolean("boolean",""),
	List("ArrrayList",""),
	Dummy("",""),
	Placeholder("","");
	
	private String sysType;
	private String format;
	private FieldTypes (String sysType, String format) {
		this.sysType = sysType;
		this.format = format;
	}
	public String getFormat() {
		return format;
	}
	/**
	 * Unknown names fall back to String; for example, get("float") returns String.
	 */
	public static FieldTypes get(String type) {
		for(FieldTypes l : values()) {
			if (l.sysType.equals(type)) {
				return l;
			}
		}
		return String;
	}
}
