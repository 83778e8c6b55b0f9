/*
 * Runs e-mail and Google login for the activity passed to the constructor, which must be an
 * Activity. signIn signs out through FirebaseUI, then launches a Google-only sign-in screen
 * through the launcher given to setRequestAuth, so setRequestAuth must be called first. saveLogin
 * checks credentials through DatabaseV2's asynchronous verifyLogin callback. On success, owners
 * get a confirmation dialog and everyone else's activity closes. In both cases Insert then
 * registers the device. On failure, the result depends on the register type.
 */
package mic.app.gastosdecompras.google;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.util.Patterns;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;

import com.firebase.ui.auth.AuthUI;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Collections;
import java.util.List;

import mic.app.gastosdecompras.R;
import mic.app.gastosdecompras.activities.ActivityRegisterUser;
import mic.app.gastosdecompras.files.DatabaseV2;
import mic.app.gastosdecompras.json.Insert;
import mic.app.gastosdecompras.utils.CustomDialog;
import mic.app.gastosdecompras.utils.Functions;
import mic.app.gastosdecompras.utils.Utilities;

public class FirebaseLogin {
    private static final String TAG = "LOGIN_FIREBASE";
    private ActivityResultLauncher<Intent> requestAuth;
    private final Context context;
    private final CustomDialog customDialog;
    private final Activity activity;
    private final DatabaseV2 database;

    public FirebaseLogin(Context context){
        Log.i(TAG, "FirebaseLogin()");
        // Throws ClassCastException if the context is not an Activity.
        this.activity = (Activity) context;
        this.context = context;
        this.customDialog = new CustomDialog(context);
        this.database =  new DatabaseV2(context);
    }

    public void setRequestAuth(ActivityResultLauncher<Intent> requestAuth) {
        this.requestAuth = requestAuth;
    }

    //Mostrar cuenta
    private void showUserAccounts() {
        Log.i(TAG, "showUserAccounts()");
        List<AuthUI.IdpConfig> providers = Collections.singletonList(
                new AuthUI.IdpConfig.GoogleBuilder().build());
        Intent signInIntent = AuthUI.getInstance()
                .createSignInIntentBuilder()
                .setAvailableProviders(providers)
                .setTheme(R.style.AppTheme)
                .build();
        // Throws NullPointerException if setRequestAuth has not supplied a launcher yet.
        requestAuth.launch(signInIntent);
    }

    //Cerrar sesión y mostrar cuentas
    public void signIn() {
        try {
            // The complete listener fires on failure too, so the account picker opens even when
            // sign-out fails, together with the error toast.
            AuthUI.getInstance().signOut(context).addOnCompleteListener(task -> {
                showUserAccounts();
            }).addOnFailureListener(e -> {
                Toast.makeText(context, "Error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            });
        } catch (Exception e) {
            // Only exceptions thrown synchronously while starting sign-out reach this block; later
            // task failures go to the failure listener instead.
            FirebaseCrashlytics.getInstance().recordException(e);
            customDialog.createDialog(R.string.title_error, "Error: " + e.getMessage(), R.layout.dialog_attention);
        }
    }

    //Mensaje de confirmación
    private void dialogChangeSubscription(){
        Log.i(TAG, "dialogChangeSubscription()");
        Functions functions = new Functions(context);
        SharedPreferences sharedPreferences = functions.getSharedPreferences();
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_confirm);
        TextView textBody = dialog.findViewById(R.id.textBody);
        ImageButton buttonOk = dialog.findViewById(R.id.buttonOk);
        ImageButton buttonClose = dialog.findViewById(R.id.buttonClose);
        textBody.setText(context.getString(R.string.message_login));
        // Both buttons store the user's choice in "changeSubscription" and close the activity;
        // only OK changes the subscription data.
        buttonOk.setOnClickListener(view -> {
            database.changeSubscriptionData();
            sharedPreferences.edit().putBoolean("changeSubscription", true).apply();
            dialog.dismiss();
            activity.finish();
        });
        buttonClose.setOnClickListener(view -> {
            sharedPreferences.edit().putBoolean("changeSubscription", false).apply();
            dialog.dismiss();
            activity.finish();
        });
        dialog.show();
    }

    //Validaciones
    private boolean validations(String user, String password) {
        Log.i(TAG, "validations()");
        // Checks stop at the first failure and each one shows a single dialog. The password is
        // tested before the e-mail, so if both fields are empty the user sees the password
        // message.
        if(password.isEmpty()){
            customDialog.createDialog(R.string.empty_fields, context.getString(R.string.add_password), R.layout.dialog_attention);
            return false;
        }
        if(user.isEmpty()){
            customDialog.createDialog(R.string.empty_fields, context.getString(R.string.add_email), R.layout.dialog_attention);
            return false;
        }
        if(!Patterns.EMAIL_ADDRESS.matcher(user).matches()){
            customDialog.createDialog(R.string.message_valid_email, "", R.layout.dialog_attention);
            return false;
        }
        if(!password.matches(".*[ ]*.")){
            customDialog.createDialog(R.string.message_valid_password, "", R.layout.dialog_attention);
            return false;
        }
        // Passwords need at least six characters: "abc12" (5) is rejected and "abc123" passes.
        if(!(password.length() >= 6)){
            customDialog.createDialog(R.string.message_password_length, "", R.layout.dialog_attention);
            return false;
        }
        return true;
    }

    //Iniciar session
    public void saveLogin(String user, String password, int typeRegister) {
        Log.i(TAG, "saveLogin()");
        Utilities utilities = new Utilities(context);
        // The owner flag is read once, before the asynchronous callback uses it.
        int owner = utilities.getOwner();
        if(typeRegister == 1){
            database.verifyLogin(user, password, typeRegister, (success)->{
                if(success){
                    if(owner == 1) dialogChangeSubscription();
                    else activity.finish();
                    // Runs right after the dialog is shown or finish() is requested, so the device
                    // is registered before the user answers the subscription dialog.
                    new Insert(context).jsonInsertDevice();
                }
                else {
                    Intent intent = new Intent(context, ActivityRegisterUser.class);
                    intent.putExtra("email", user);
                    activity.startActivity(intent);
                    activity.finish();
                }
            });
            // Stops here so the validated path below does not run a second lookup.
            return;
        }
        if(validations(user, password)){
            database.verifyLogin(user, password, typeRegister, (success)->{
                if(success){
                    if(owner == 1) dialogChangeSubscription();
                    else activity.finish();
                    new Insert(context).jsonInsertDevice();
                }
                else customDialog.createDialog(R.string.user_not_found, "", R.layout.dialog_attention);
            });
        }
    }
}
