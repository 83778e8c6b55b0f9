/*
 * Gates the app behind the password kept in shared preferences under "password". A match opens
 * ActivityMain, and the close button just finishes. A recover link opens a dialog that takes an
 * email and hands it, with the stored password, to Insert.sendEmailCode while a loading dialog
 * shows. Leaving by back needs two presses within two seconds. functions and customDialog are
 * created in onCreate and must exist before any dialog or back press uses them.
 */
package mic.app.gastosdecompras.activities;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import mic.app.gastosdecompras.R;
import mic.app.gastosdecompras.google.SetAnalytics;
import mic.app.gastosdecompras.json.Insert;
import mic.app.gastosdecompras.utils.CustomDialog;
import mic.app.gastosdecompras.utils.Functions;

public class ActivityPassword extends AppCompatActivity {

    private final static String TAG = "ACTIVITY_PASSWORD";
    private CustomDialog customDialog;
    private Functions functions;
    private SharedPreferences preferences;
    /**
     * Set by the first back press and cleared by a delayed task two seconds later; a second press
     * inside that window really goes back.
     */
    private boolean doubleBackToExitPressedOnce = false;


    /**
     * Shows a loading dialog while the email request runs; the callback dismisses it and shows the
     * same toast whatever the result holds, since result is never read.
     */
    private void showDialogLoading(String email, String password) {
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_loading);
        dialog.show();

        TextView textInfo = dialog.findViewById(R.id.textLine2);
        textInfo.setText(R.string.message_progress_06);

        Insert insert = new Insert(ActivityPassword.this);

        insert.sendEmailCode(email, 0, password, result -> {
            dialog.dismiss();
            Toast.makeText(this, R.string.message_toast_15, Toast.LENGTH_SHORT).show();
    });
    }


    private void showDialogRecoverPassword() {
        Log.i(TAG, "showDialogRecoverPassword()");

        Dialog dialog = customDialog.buildDialog(R.layout.dialog_recover_password);

        final EditText editEmail = dialog.findViewById(R.id.editEmail);

        ImageButton buttonOk = dialog.findViewById(R.id.buttonOk);
        ImageButton buttonClose = dialog.findViewById(R.id.buttonClose);

        buttonOk.setOnClickListener(
                view -> {
                    // Read at click time, so the latest stored value is sent; an unset preference
                    // yields an empty string.
                    String password = preferences.getString("password", "");
                    String email = editEmail.getText().toString().trim();

                    // An empty or whitespace-only email keeps the dialog open and sends nothing.
                    if(email.length() != 0) {
                        dialog.dismiss();
                        showDialogLoading(email, password);
                    }
        });

        buttonClose.setOnClickListener(view -> dialog.dismiss());

        dialog.show();
    }


    @Override
    public void onBackPressed() {
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed();
            return;
        }
        this.doubleBackToExitPressedOnce = true;
        functions.toast(R.string.message_toast_10);
        new Handler(Looper.getMainLooper()).postDelayed(() -> doubleBackToExitPressedOnce = false, 2000);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password);

        EditText editPassword = findViewById(R.id.editPassword);

        ImageButton buttonOk = findViewById(R.id.buttonOk);
        ImageButton buttonClose = findViewById(R.id.buttonClose);

        TextView textRecover = findViewById(R.id.textRecover);

        functions = new Functions(this);
        customDialog = new CustomDialog(this);
        preferences = functions.getSharedPreferences();

        buttonOk.setOnClickListener(view -> {
            String password = editPassword.getText().toString();

            // Compared exactly, without trimming, so a stray space counts as a wrong password; if
            // no password was ever stored, an empty entry matches.
            if(password.equals(preferences.getString("password", ""))) {
                Intent intent = new Intent(this, ActivityMain.class);
                // password_back false marks that the check was passed; the close button builds its
                // intent with true.
                intent.putExtra("password_back", false);
                startActivity(intent);
                finish();
            } else {
                Toast.makeText(this, R.string.message_toast_07, Toast.LENGTH_SHORT).show();
            }
        });


        buttonClose.setOnClickListener(view -> {
            Intent intent = new Intent(this, ActivityMain.class);
            intent.putExtra("password_back", true);
            finish();
        });

        textRecover.setOnClickListener(view -> {
            showDialogRecoverPassword();
        });

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    @Override
    protected void onResume() {
        super.onResume();

        new SetAnalytics(this);
    }

}
