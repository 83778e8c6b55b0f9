/*
 * Immutable entry for a project chooser, holding the project's numeric key, its display name and
 * whether it is the selected one, all fixed at construction.
 */
package mic.app.gastosdecompras.models;

public class ModelProjectSelector {
    private final int pkProject;
    private final String name;
    private final boolean selected;

    public ModelProjectSelector(int pkProject, String name, boolean selected) {
        this.pkProject = pkProject;
        this.name = name;
        this.selected = selected;
    }

    public String getName() {
        return name;
    }

    public int getPkProject() {
        return pkProject;
    }

    public boolean isSelected() {
        return selected;
    }
}
