/*
 * Holds one row of display preferences as int codes: where the currency symbol goes and whether it
 * is shown, whether the ISO code is shown, the decimal style and count, and the date and time
 * formats. One constructor takes the primary key and one does not. Only pk_preference is
 * non-final.
 */
package mic.app.gastosdecompras.models;

public class ModelPreferenceInfo {
    private final int symbol_side;
    private final int show_symbol;
    private final int show_iso_code;
    private final int decimal_format;
    private final int decimal_number;
    private final int date_format;
    private final int time_format;
    /**
     * Not final, so the seven-argument constructor leaves it at the int default 0; only the
     * eight-argument constructor assigns it, after delegating.
     */
    private int pk_preference;

    public ModelPreferenceInfo(int pk_preference, int symbol_side, int show_symbol, int show_iso_code, int decimal_format, int decimal_number, int date_format, int time_format) {
        // Java requires the this(...) call to come first, so the key can only be assigned after
        // the other seven fields are set.
        this(symbol_side, show_symbol, show_iso_code, decimal_format, decimal_number, date_format, time_format);
        this.pk_preference = pk_preference;
    }

    public ModelPreferenceInfo(int symbol_side, int show_symbol, int show_iso_code, int decimal_format, int decimal_number, int date_format, int time_format) {
        this.symbol_side = symbol_side;
        this.show_symbol = show_symbol;
        this.show_iso_code = show_iso_code;
        this.decimal_format = decimal_format;
        this.decimal_number = decimal_number;
        this.date_format = date_format;
        this.time_format = time_format;
    }

    public int getDate_format() {
        return date_format;
    }

    public int getDecimal_format() {
        return decimal_format;
    }

    public int getDecimal_number() {
        return decimal_number;
    }

    public int getPk_preference() {
        return pk_preference;
    }

    public int getShow_iso_code() {
        return show_iso_code;
    }

    public int getShow_symbol() {
        return show_symbol;
    }

    public int getSymbol_side() {
        return symbol_side;
    }

    public int getTime_format() {
        return time_format;
    }
}
