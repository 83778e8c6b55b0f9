/*
 * Pairs a label with an int resource and a checked flag for a selectable list item; only the
 * checked flag can change after construction.
 */
package mic.app.gastosdecompras.models;

public class ModelImageText {
    private final String text;
    private final int resource;
    private int string;
    private boolean isChecked;

    public ModelImageText(String text, int resource) {
        this.text = text;
        this.resource = resource;
        this.isChecked = false;
    }

    public ModelImageText(String text, int string, int img) {
        this.text = text;
        this.resource = string;
    }

    /**
     * Lets a caller start an item already selected, whereas the two-argument constructor always
     * starts it unchecked.
     */
    public ModelImageText(String text, int resource, boolean selected) {
        this.text = text;
        this.resource = resource;
        this.isChecked = selected;
    }

    public int getResource() {
        return resource;
    }

    public int getString() {
        return string;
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
