/*
 * Immutable holder of one sub-user record: its key, email, password, name, a deleted marker, three
 * column_ ints and a currency key. The flags are ints, not booleans, so callers compare the values
 * themselves; nothing here checks or interprets them.
 */
package mic.app.gastosdecompras.models;

public class ModelSubUserInfo {
    private final int pk_sub_user;
    private final String email;
    private final String password;
    private final String name;
    private final int deleted;
    private final int column_add;
    private final int column_update;
    private final int column_delete;
    private final int fk_currency;

    /**
     * Nine positional parameters, six of them ints. Callers must follow the order pk, email,
     * password, name, deleted, add, update, delete, currency, because mixed-up ints still compile.
     */
    public ModelSubUserInfo(int pk_sub_user, String email, String password, String name, int deleted, int column_add, int column_update, int column_delete, int fk_currency) {
        this.pk_sub_user = pk_sub_user;
        this.email = email;
        this.password = password;
        this.name = name;
        this.deleted = deleted;
        this.column_add = column_add;
        this.column_update = column_update;
        this.column_delete = column_delete;
        this.fk_currency = fk_currency;
    }

    public int getColumn_add() {
        return column_add;
    }

    public int getColumn_delete() {
        return column_delete;
    }

    public int getColumn_update() {
        return column_update;
    }

    public int getDeleted() {
        return deleted;
    }

    public String getEmail() {
        return email;
    }

    public int getFk_currency() {
        return fk_currency;
    }

    public String getName() {
        return name;
    }

    public String getPassword() {
        return password;
    }

    public int getPk_sub_user() {
        return pk_sub_user;
    }
}
