/*
 * Collects an email and password for a new account and checks them. It then passes them to
 * ActivityBilling with subscription set to true, together with the local user's currency and the
 * plan state. An email passed in the launching intent is shown read-only. Back, by arrow or key,
 * uses the fade and bottom-out transition.
 */
package mic.app.gastosdecompras.activities;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import mic.app.gastosdecompras.R;
import mic.app.gastosdecompras.files.DatabaseV2;
import mic.app.gastosdecompras.utils.CustomDialog;
import mic.app.gastosdecompras.utils.Functions;

public class ActivityRegisterUser extends AppCompatActivity {


    private static final String TAG = "ACTIVITY_REGISTER_USER";


    /**
     * Nothing happens when validation fails; its dialog has already told the user why.
     */
    private void save(String email, String password, String confirmPassword) {

        if(validation(password, confirmPassword)) {

            Functions functions = new Functions(this);
            DatabaseV2 database = new DatabaseV2(this);

            String isPro = "0";
            // Stays 1 when the local user row with pk_user 0 is missing.
            int fkCurrency = 1;

            String QUERY;
            Cursor cursor;

            QUERY = "SELECT * FROM users WHERE pk_user=0";
            cursor = database.getCursor(QUERY);

            if(cursor.moveToFirst()) {
                fkCurrency = database.getInteger(cursor, "fk_currency");
            }
            cursor.close();
            database.close();

            // is_pro travels as the string "1" or "0", not as a boolean.
            if(functions.hasPlan()) isPro = "1";

            Intent intent = new Intent(this, ActivityBilling.class);
            intent.putExtra("subscription", true);
            intent.putExtra("email", email);
            intent.putExtra("password", password);
            intent.putExtra("fk_currency", fkCurrency);
            intent.putExtra("is_pro", isPro);
            startActivity(intent);
            finish();
        }
    }


    /**
     * Checks run in order and stop at the first failure, which gets the only attention dialog:
     * empty, then mismatch, then under 8 characters. For example, "abc" confirmed as "abd" reports
     * the mismatch and length is never checked, while "abc" confirmed as "abc" fails on length.
     */
    private boolean validation(String password, String confirmPassword) {
        Log.i(TAG,"validation()");

        boolean isRight = true;
        CustomDialog customDialog = new CustomDialog(this);

        if(password.equals("")) {
            isRight = false;
            customDialog.createDialog(R.string.valid_password, "", R.layout.dialog_attention);
        } else {
            if(!confirmPassword.equals(password)) {
                isRight = false;
                customDialog.createDialog(R.string.password_not_match, "", R.layout.dialog_attention);
            } else {
                if(password.length() < 8) {
                    isRight = false;
                    customDialog.createDialog(R.string.message_password_length, "", R.layout.dialog_attention);
                }
            }
        }

        return isRight;
    }


    public void onBackPressed(View view) {
        super.onBackPressed();
        overridePendingTransition(R.anim.fade_in, R.anim.bottom_out);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_user);

        View imageGoBack = findViewById(R.id.imageGoBack);
        imageGoBack.setOnClickListener(this::onBackPressed);

        final EditText editEmail = findViewById(R.id.editEmail);
        final EditText editPassword = findViewById(R.id.editPassword);
        final EditText editConfirmPassword = findViewById(R.id.editConfirmPassword);

        Button buttonRegister = findViewById(R.id.buttonRegister);

        Bundle bundle = getIntent().getExtras();

        // Any extras bundle locks the email field, even one with no email key, in which case the
        // field shows nothing.
        if(bundle != null) {
            String email = bundle.getString("email");
            editEmail.setText(email);
            editEmail.setEnabled(false);
        }

        buttonRegister.setOnClickListener(view -> {
            String email = editEmail.getText().toString().trim();
            // Passwords are trimmed before validation, so leading or trailing spaces never reach
            // the length check or ActivityBilling.
            String password = editPassword.getText().toString().trim();
            String confirmPassword = editConfirmPassword.getText().toString().trim();

            save(email, password, confirmPassword);
        });

    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        View view;

        // The back key is routed to onBackPressed(view) for the transition; false is returned for
        // every key.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            view = getWindow().getDecorView().findViewById(android.R.id.content);
            onBackPressed(view);
        }

        return false;
    }

}
