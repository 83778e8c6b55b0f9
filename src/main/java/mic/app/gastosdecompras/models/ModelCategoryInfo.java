/*
 * Category row with name, sign, deleted flag and optional keys; the shorter constructors leave
 * pk_category, or both pk_category and fk_subscription, at 0.
 */
package mic.app.gastosdecompras.models;

public class ModelCategoryInfo {
    private final String category_name;
    private final String sign;
    private final int deleted;
    /**
     * Not final, because only the full constructor sets it; elsewhere it stays 0.
     */
    private int pk_category;
    private int fk_subscription;

    public ModelCategoryInfo(int pk_category, String category_name, String sign, int deleted, int fk_subscription) {
        this.pk_category = pk_category;
        this.category_name = category_name;
        this.sign = sign;
        this.deleted = deleted;
        this.fk_subscription = fk_subscription;
    }

    public ModelCategoryInfo(String category_name, String sign, int deleted, int fk_subscription) {
        this.category_name = category_name;
        this.sign = sign;
        this.deleted = deleted;
        this.fk_subscription = fk_subscription;
    }

    /**
     * For a category that has no key or subscription yet: getPk_category and getFk_subscription
     * both return 0.
     */
    public ModelCategoryInfo(String category_name, String sign, int deleted) {
        this.category_name = category_name;
        this.sign = sign;
        this.deleted = deleted;
    }

    public String getCategory_name() {
        return category_name;
    }

    public int getDeleted() {
        return deleted;
    }

    public int getFk_subscription() {
        return fk_subscription;
    }

    public int getPk_category() {
        return pk_category;
    }

    public String getSign() {
        return sign;
    }
}
