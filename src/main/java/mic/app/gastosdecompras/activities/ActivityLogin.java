/*
 * Login screen that sends email-and-password or Google sign-in through one FirebaseLogin. The
 * Google path returns through an activity-result launcher registered in onCreate and given to
 * FirebaseLogin, which starts it from signIn(); on success the Firebase user's email is saved as a
 * Google login. Both paths end in saveLogin, with 0 for the typed login and 1 for Google.
 */
package mic.app.gastosdecompras.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import mic.app.gastosdecompras.R;
import mic.app.gastosdecompras.google.FirebaseLogin;

/**
 * Login screen FragmentHome opens on phones. It does what FragmentHome's tablet login dialog does;
 * FirebaseLogin finishes this activity once the login succeeds.
 */
public class ActivityLogin extends AppCompatActivity {


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.fade_in, R.anim.bottom_out);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        final FirebaseLogin firebaseLogin = new FirebaseLogin(this);
        // Activity-result launchers must be registered before the activity starts, so this is done
        // in onCreate and then passed to FirebaseLogin.
        ActivityResultLauncher<Intent> requestAuth = registerForActivityResult(new ActivityResultContracts.
                        StartActivityForResult(),
                result -> {
                    // A cancelled or failed sign-in, or one with no current Firebase user, saves
                    // nothing and leaves the screen open.
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
                        if (firebaseUser != null) {
                            // Google sign-in passes an empty password and 1 as the last argument.
                            firebaseLogin.saveLogin(firebaseUser.getEmail(), "", 1);
                        }
                    }
                });
        firebaseLogin.setRequestAuth(requestAuth);

        EditText editEmail = findViewById(R.id.editTextEmail);
        EditText editPassword = findViewById(R.id.editTextPassword);
        Button buttonLogin = findViewById(R.id.buttonLogin);
        ImageButton buttonClose = findViewById(R.id.buttonClose);
        Button buttonGoogle = findViewById(R.id.buttonGoogle);

        // The fields go to saveLogin unchecked, so empty input is left to FirebaseLogin to handle.
        buttonLogin.setOnClickListener(view -> {
            String email = editEmail.getText().toString();
            String password = editPassword.getText().toString();
            firebaseLogin.saveLogin(email, password, 0);
        });
        buttonGoogle.setOnClickListener(view -> firebaseLogin.signIn());
        // Close goes through onBackPressed so that it plays the same fade-out animation as the
        // back key.
        buttonClose.setOnClickListener(view -> onBackPressed());
    }

}
