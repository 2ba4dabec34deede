/*
 * Maps toner colours to integer codes and to a CSS colour value, and finds the colour named in
 * free text. getFromText normalises the text in two ways and then tries three regular expressions
 * in a fixed order. It resolves the captured word through the case-insensitive name lookup.
 * translateColorString and translateColorStringToGerman swap German and English colour words and
 * the bracketed one- or two-letter abbreviations in lowercased text.
 */
package components.common.enums;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnore;

import components.common.locale.ThreadLocalizer;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

@JsonFormat(shape = JsonFormat.Shape.OBJECT)
public enum TonerColors {
    /**
     * The second argument is a CSS colour name or hex value. Black variants share "black", and
     * codes at or below 0 share "unknown".
     */
    unknownColor(-2,"unknown"),
    unset(-1,"unknown"),
    unknown(0,"unknown"),
    black(1,"black"),
    cyan(2,"cyan"),
    magenta(3,"magenta"),
    yellow(4,"yellow"),
    white(5,"white"),
    red(6,"red"),
    green(7,"green"),
    blue(8,"blue"),
    photoBlack(9,"black"),
    matteBlack(10,"black"),
    lightCyan(11,"#E0FFFF"),
    lightMagenta(12,"#FFE0FF"),
    lightYellow(13,"#FFFFE0"),
    lightGray(14,"lightgray"),
    mattBlack(15,"black"),
    gray(16,"gray"),

    other(99,"other");

    private int value;
    private String webColor;
    
    /**
     * The compound names are matched against text with spaces, brackets and hyphens removed. This
     * lets "Photo Black" become photoblack and resolve to photoBlack before the plain-colour
     * patterns could catch it as black.
     */
    @JsonIgnore
    private static Pattern colorsPattern1 = Pattern.compile(".*(photoblack|matteblack|lightcyan|lightmagenta|lightyellow|lightgray|mattblack).*");
    /**
     * Catches a base colour that follows whitespace anywhere in the text. Because the leading .*
     * is greedy, the last such colour wins: "toner black cyan" gives cyan.
     */
    @JsonIgnore
    private static Pattern colorsPattern2 = Pattern.compile(".*\\s+(yellow|black|cyan|magenta|white|green|blue|gray|red).*");
    /**
     * The fallback for text that begins with a base colour, where no whitespace comes before it.
     */
    @JsonIgnore
    private static Pattern colorsPattern3 = Pattern.compile("^(yellow|black|cyan|magenta|white|green|blue|gray|red).*");
    
    public int getValue() {
        return value;
    }
    
    public String getName() {
    		return name();
    }

    public String getDisplayValue() {
        return ThreadLocalizer.getEnumLocalizer().translate(this);
    }

    public String getWebColor() {
        return webColor;
    }

    TonerColors(int value, String webColor) {
        this.value = value;
        this.webColor = webColor;
    }

    public static TonerColors get(int value) {
        for (TonerColors l : values()) {
            if (l.value == value) {
                return l;
            }
        }
        return TonerColors.unknownColor;
    }

    public static TonerColors get(String value) {
        for (TonerColors l : values()) {
            if (l.name().equalsIgnoreCase(value)) {
                return l;
            }
        }
        return TonerColors.unknownColor;
    }
    
    /**
     * Text must not be null. For example, "Toner (Cyan)" gives color1 "tonercyan", which matches
     * no compound. It gives color2 "toner  cyan", because the bracket becomes a space, so the
     * second pattern captures cyan. Text with no recognised colour returns unknownColor.
     */
    public static TonerColors getFromText(String text) {
    		String color1 = text.replaceAll(" ", "");
    		color1 = color1.replaceAll("\\(", "");
    		color1 = color1.replaceAll("\\)", "");
        color1 = color1.replaceAll("-", "");
        color1 = color1.toLowerCase();
    		String color2 = text.replaceAll("-", "");
    		color2 = color2.replaceAll("\\(", " ");
    		color2 = color2.replaceAll("\\)", "");
    		color2 = color2.toLowerCase();
    		
    		Matcher m = colorsPattern1.matcher(color1);
    		if (m.matches()) {
    			return get(m.group(1));
    		}

    		m = colorsPattern2.matcher(color2);
    		if (m.matches()) {
    			return get(m.group(1));
    		}

    		m = colorsPattern3.matcher(color2);
    		if (m.matches()) {
    			return get(m.group(1));
    		}
    		
    		return TonerColors.unknownColor;
    }

    /**
     * The replacement order matters: "Hellgrau" becomes "hellgray" and then "lightgray", which the
     * compound pattern in getFromText recognises. The abbreviations (m), (y), (c) and (bk) become
     * full English colour names.
     */
    public static String translateColorString(String color) {
    		color = color.toLowerCase();

    		color = color.replace("schwarz", "black");
    		color = color.replace("gelb","yellow");
    		color = color.replace("rot","red");
    		color = color.replace("blau","blue");
    		color = color.replace("grau","gray");
    		color = color.replace("hell","light");
    		
    		color = color.replace("zyan", "cyan");
    		color = color.replace("(m)", "magenta");
    		color = color.replace("(y)", "yellow");
    		color = color.replace("(c)", "cyan");
    		color = color.replace("(bk)", "black");

    		return color;
    }

    /**
     * Reverses translateColorString: "lightgray" becomes "lightgrau" and then "hellgrau". Magenta
     * has no German replacement, so only "(m)" is expanded.
     */
    public static String translateColorStringToGerman(String color) {
		color = color.toLowerCase();

		color = color.replace("black", "schwarz");
		color = color.replace("yellow","gelb");
		color = color.replace("red","rot");
		color = color.replace("blue","blau");
		color = color.replace("gray","grau");
		color = color.replace("light", "hell");

		color = color.replace("cyan", "zyan");
		color = color.replace("(m)", "magenta");
		color = color.replace("(y)", "gelb");
		color = color.replace("(c)", "zyan");
		color = color.replace("(bk)", "schwarz");

		return color;
    }

}
