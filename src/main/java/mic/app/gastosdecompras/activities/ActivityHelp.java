/*
 * Help screen whose content comes entirely from its layout; leaving plays a slide-right animation.
 */
package mic.app.gastosdecompras.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import mic.app.gastosdecompras.R;

/**
 * Hosts FragmentHelp, which the activity_help layout adds.
 */
public class ActivityHelp extends AppCompatActivity {


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.right_in, R.anim.right_out);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.title_help);
        setContentView(R.layout.activity_help);
    }

}
