/*
 * Pairs a title string resource with a tag string; only the title can be read back.
 */
package mic.app.gastosdecompras.models;

public class ModelFragment {
    private final int title;
    private final String tag;

    public ModelFragment(int title, String tag) {
        this.title = title;
        this.tag = tag;
    }

    public int getTitle() {
        return title;
    }
}
