/*
 * Holds one currency's key, ISO code and symbol, fixed at construction, plus a checked flag that
 * is the only state that can change.
 */
package mic.app.gastosdecompras.models;

public class ModelCurrencies {
    private final String isoCode;
    private final int pk;
    private final String symbol;
    /**
     * The only field with a setter, so a selection list can mark currencies without rebuilding
     * them.
     */
    private boolean isChecked;

    public ModelCurrencies(int pk, String isoCode, String symbol, boolean isChecked) {
        this.symbol = symbol;
        this.isChecked = isChecked;
        this.isoCode = isoCode;
        this.pk = pk;
    }

    public String getIsoCode() {
        return isoCode;
    }

    public int getPk() {
        return pk;
    }

    public String getSymbol() {
        return symbol;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean checked) {
        isChecked = checked;
    }
}
