/*
 * Full-screen chart of one report, with a ChartView built in code from the "sign" extra.
 */
package mic.app.gastosdecompras.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import mic.app.gastosdecompras.R;
import mic.app.gastosdecompras.graphics.ChartView;

/**
 * Shows the chart of the report FragmentReports passes by its "sign" extra.
 */
public class ActivityGraph extends AppCompatActivity {


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.right_in, R.anim.right_out);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.title_reports);

        // Null when the extra is missing; it is handed to ChartView unchanged.
        String sign = getIntent().getStringExtra("sign");

        setContentView(new ChartView(this, sign));
    }

}
