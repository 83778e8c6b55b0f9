/*
 * Immutable holder of one user's account record: numeric key, email, name, password, city and the
 * key of the chosen currency. The constructor puts name before password, whereas ModelSubUserInfo
 * takes password before name.
 */
package mic.app.gastosdecompras.models;

public class ModelUserInfo {
    private final int pk_user;
    private final String email;
    private final String name;
    private final String password;
    private final String city;
    private final int fk_currency;

    public ModelUserInfo(int pk_user, String email, String name, String password, String city, int fk_currency) {
        this.pk_user = pk_user;
        this.email = email;
        this.name = name;
        this.password = password;
        this.city = city;
        this.fk_currency = fk_currency;
    }

    public String getCity() {
        return city;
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

    public int getPk_user() {
        return pk_user;
    }
}
