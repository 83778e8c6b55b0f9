/*
 * Mutable list entry for a sub-user: a key, a display text and a deleted flag, each replaceable
 * through its setter after construction. The boolean getter is named getDeleted, not isDeleted.
 */
package mic.app.gastosdecompras.models;

public class ModelSubuser {
    private int pk;
    private String text;
    private boolean deleted;

    public ModelSubuser(int pk, String text, boolean deleted) {
        this.pk = pk;
        this.text = text;
        this.deleted = deleted;
    }

    public boolean getDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public int getPk() {
        return pk;
    }

    public void setPk(int pk) {
        this.pk = pk;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
