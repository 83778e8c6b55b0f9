/*
 * Shows the welcome screen on first run; the start button marks first_open false, seeds the
 * database with defaults and opens ActivityMain.
 */
package mic.app.gastosdecompras.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import mic.app.gastosdecompras.R;
import mic.app.gastosdecompras.files.DatabaseV2;

public class ActivityWelcome extends AppCompatActivity {


    /**
     * Turns automatic_backup on each time this screen is created, in the "store_values"
     * preferences that ActivitySplash also reads.
     */
    private void setAutomaticBackups() {
        SharedPreferences sharedPreferences = getSharedPreferences("store_values", Context.MODE_PRIVATE);
        sharedPreferences.edit().putBoolean("automatic_backup", true).apply();
    }


    private void startActivityMain() {
        SharedPreferences sharedPreferences = getSharedPreferences("store_values", Context.MODE_PRIVATE);
        // With first_open false, ActivitySplash skips this screen on later launches; apply writes
        // the value asynchronously.
        sharedPreferences.edit().putBoolean("first_open", false).apply();
        // The first run starts with the default projects, categories and currencies, the local
        // user 0 whose currency applies while no one is logged in, and the preferences row that
        // FragmentSettings would otherwise seed.
        DatabaseV2 database = new DatabaseV2(this);
        database.insertDefault();
        database.insertUser(0, "", "", "", "", "", "", "", 1, true, null);
        database.insertPreferences(0, 0, 0, 0, 1, 0, 2, 0, 0);

        Intent intent = new Intent(this, ActivityMain.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // finish removes this screen, so going back from ActivityMain does not return here.
        startActivity(intent);

        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        finish();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        setAutomaticBackups();

        View buttonStart =  findViewById(R.id.buttonStart);

        buttonStart.setOnClickListener(view -> startActivityMain());

    }

}
