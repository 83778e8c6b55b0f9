/*
 * Immutable entry of three int values, icon, title and explanation, read back unchanged. No text
 * is held here; any lookup of these ints happens in the caller.
 */
package mic.app.gastosdecompras.models;

public class ModelSettings {
    private final int icon;
    private final int title;
    private final int explanation;

    public ModelSettings(int icon, int title, int explanation) {
        this.icon = icon;
        this.title = title;
        this.explanation = explanation;
    }

    public int getExplanation() {
        return explanation;
    }

    public int getIcon() {
        return icon;
    }

    public int getTitle() {
        return title;
    }
}
