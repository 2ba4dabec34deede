/*
 * Lists supply and consumable kinds, from toner and ink to finishing items such as staples and
 * covers. Lookups by code or by case-insensitive name return unknownTonerType when nothing
 * matches. translateTypeString lowercases text and replaces two German words with English terms.
 */
package components.common.enums;

import com.fasterxml.jackson.annotation.JsonFormat;

import components.common.locale.ThreadLocalizer;

@JsonFormat(shape = JsonFormat.Shape.OBJECT)
public enum TonerTypes {
    /**
     * The codes differ from those in TonerColors: here other is 1 and unknown is 2, while the
     * negative codes follow the same pattern as the other enums.
     */
    unknownTonerType(-2),
    unset(-1),
    other(1),
    unknown(2),
    toner(3),
    wasteToner(4),
    ink(5),
    inkCartridge(6),
    inkRibbon(7),
    wasteInk(8),
    opc(9),
    developer(10),
    fuserOil(11),
    solidWax(12),
    ribbonWax(13),
    wasteWax(14),
    fuser(15),
    coronaWire(16),
    fuserOilWick(17),
    cleanerUnit(18),
    fuserCleaningPad(19),
    transferUnit(20),
    tonerCartridge(21),
    fuserOiler(22),
    water(23),
    wasteWater(24),
    glueWaterAdditive(25),
    wastePaper(26),
    bindingSupply(27),
    bandingSupply(28),
    stitchingWire(29),
    shrinkWrap(30),
    paperWrap(31),
    staples(32),
    inserts(33),
    covers(34);

    private int value;
    
    public int getValue() {
        return value;
    }

    public String getName() {
    		return name();
    }

    TonerTypes(int value) {
        this.value = value;
    }

    public String getDisplayValue() {
        return ThreadLocalizer.getEnumLocalizer().translate(this);
    }
    
    public static TonerTypes get(int value) {
        for (TonerTypes l : values()) {
            if (l.value == value) {
                return l;
            }
        }
        return TonerTypes.unknownTonerType;
    }

    /**
     * Matching ignores case, so "WASTETONER" resolves to wasteToner. Null matches nothing.
     */
    public static TonerTypes get(String value) {
        for (TonerTypes l : values()) {
            if (l.name().equalsIgnoreCase(value)) {
                return l;
            }
        }
        return TonerTypes.unknownTonerType;
    }


    /**
     * Replacement works on substrings, so "Tonerkassette" becomes "tonercartridge".
     */
    public static String translateTypeString(String type) {
    		type = type.toLowerCase();

    		type = type.replace("kassette", "cartridge");
    		type = type.replace("belichtungseinheit", "photoconductor");

    		return type;
    }
}
