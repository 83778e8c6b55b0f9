/*
 * A text paired with a checked flag. The text is fixed at construction, while the flag can change
 * later through setChecked and is the class's only mutable state.
 */
package mic.app.gastosdecompras.models;

public class ModelSimpleText {
    private final String text;
    private boolean isChecked;

    public ModelSimpleText(String text, boolean isChecked) {
        this.text = text;
        this.isChecked = isChecked;
    }

    public String getText() {
        return text;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean checked) {
        isChecked = checked;
    }
}
