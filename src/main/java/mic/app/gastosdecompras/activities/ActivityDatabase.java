/*
 * Settings screen for the database; the layout supplies all the content, and leaving plays a
 * slide-right animation.
 */
package mic.app.gastosdecompras.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import mic.app.gastosdecompras.R;

/**
 * Hosts FragmentDatabase, which the activity_database layout adds.
 */
public class ActivityDatabase extends AppCompatActivity {


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.right_in, R.anim.right_out);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.settings_database);
        setContentView(R.layout.activity_database);
    }

}
