/*
 * Holds one project's name, opening balance and deleted marker, plus keys that only some
 * constructors set. The five-argument constructor that starts with a key sets pk_project and
 * fk_subscription. The one ending in a boolean sets selected instead. The four-argument one sets
 * fk_subscription without a key. Anything not set reads as 0.
 */
package mic.app.gastosdecompras.models;

public class ModelProjectsInfo {
    private final double initial_balance;
    private final String project_name;
    private final int deleted;
    private int pk_project;
    private int fk_subscription;
    private int selected;

    public ModelProjectsInfo(int pk_project, String project_name, double initial_balance, int fk_subscription, int deleted) {
        this.pk_project = pk_project;
        this.project_name = project_name;
        this.initial_balance = initial_balance;
        this.fk_subscription = fk_subscription;
        this.deleted = deleted;
    }

    /**
     * The trailing boolean is not stored; it only gives this constructor a signature distinct from
     * the four-argument one.
     */
    public ModelProjectsInfo(String project_name, double initial_balance, int selected, int deleted, boolean b) {
        this.project_name = project_name;
        this.initial_balance = initial_balance;
        this.selected = selected;
        this.deleted = deleted;
    }

    public ModelProjectsInfo(String project_name, double initial_balance, int fk_subscription, int deleted) {
        this.project_name = project_name;
        this.initial_balance = initial_balance;
        this.fk_subscription = fk_subscription;
        this.deleted = deleted;
    }

    public int getDeleted() {
        return deleted;
    }

    public int getFk_subscription() {
        return fk_subscription;
    }

    public double getInitial_balance() {
        return initial_balance;
    }

    public int getPk_project() {
        return pk_project;
    }

    public String getProject_name() {
        return project_name;
    }

    public int getSelected() {
        return selected;
    }
}
