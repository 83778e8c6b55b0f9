/*
 * Immutable holder of one category record whose fields, including sign and selected, are all kept
 * as strings; the project is referred to by its name, not by a numeric key.
 */
package mic.app.gastosdecompras.models;

public class ModelOldCategories {
    private final String project;
    private final String name;
    private final String sign;
    private final String selected;

    public ModelOldCategories(String project, String name, String sign, String selected) {
        this.project = project;
        this.name = name;
        this.sign = sign;
        this.selected = selected;
    }

    public String getName() {
        return name;
    }

    public String getProject() {
        return project;
    }

    public String getSelected() {
        return selected;
    }

    public String getSign() {
        return sign;
    }
}
