/*
 * Forwards a click to FragmentReports. The clicked View is passed unchanged to onShareClick on the
 * fragment given at construction.
 */
package mic.app.gastosdecompras.fragments;

import android.view.View;

public final class FragmentReportsClickListener implements View.OnClickListener {
    public final FragmentReports reports;

    public FragmentReportsClickListener(FragmentReports reports) {
        this.reports = reports;
    }

    @Override
    public final void onClick(View view) {
        reports.onShareClick(view);
    }
}
