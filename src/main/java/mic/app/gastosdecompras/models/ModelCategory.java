/*
 * Read-only total for one category: its name, summed amount, count of movements and sign, all set
 * once in the constructor.
 */
package mic.app.gastosdecompras.models;

public class ModelCategory {
    private final String category;
    private final double amount;
    private final int counter;
    private final String sign;

    public ModelCategory(String category, double amount, int counter, String sign) {
        this.category = category;
        this.amount = amount;
        this.counter = counter;
        this.sign = sign;
    }

    public double getAmount() {
        return amount;
    }

    public String getCategory() {
        return category;
    }

    public int getCounter() {
        return counter;
    }

    public String getSign() {
        return sign;
    }
}
