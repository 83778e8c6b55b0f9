/*
 * Immutable holder of one project record: its name, its starting balance as a double, and an
 * activate flag that is kept as a string rather than a boolean.
 */
package mic.app.gastosdecompras.models;

public class ModelOldProjects {
    private final String project;
    private final double initial_balance;
    private final String activate;

    public ModelOldProjects(String project, double initial_balance, String activate) {
        this.project = project;
        this.initial_balance = initial_balance;
        this.activate = activate;
    }

    public String getActivate() {
        return activate;
    }

    public double getInitial_balance() {
        return initial_balance;
    }

    public String getProject() {
        return project;
    }
}
