/*
 * Single callback that asks the balance screen to refresh its totals.
 */
package mic.app.gastosdecompras;

/**
 * Implemented by the activity that shows the balance; fragments call it after they change a
 * movement or a project.
 */
public interface OnUpdateBalanceListener {
    void updateBalance();
}
