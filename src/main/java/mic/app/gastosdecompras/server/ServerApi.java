/*
 * Runs a dialog-style screen that performs one server request, chosen by the "server_action"
 * extra, and shows its outcome. onCreate reads the action and sets the icon and text. The first
 * onResume then starts the work. For SEND_EMAIL_FILE it launches Google sign-in, and
 * onActivityResult passes the account's email to requestSendMailFile, which uploads the file named
 * by "server_file_path" in a multipart POST. For SEND_EMAIL_PASSWORD it posts the stored password
 * and email as JSON. Every outcome ends in showMessageFinal, which stops the progress bar and
 * shows the close button.
 */
package mic.app.gastosdecompras.server;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import mic.app.gastosdecompras.AppController;
import mic.app.gastosdecompras.R;
import mic.app.gastosdecompras.json.UrlJson;
import mic.app.gastosdecompras.utils.Functions;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerApi extends Activity {
    /**
     * Matched in onActivityResult to recognise the result of the sign-in screen.
     */
    public static final int REQUEST_CODE_SIGN_IN = 1001;
    /**
     * Values of the "server_action" extra; any other value, including the default 0, starts no
     * request in onResume.
     */
    public static final int SEND_EMAIL_PASSWORD = 4;
    public static final int SEND_EMAIL_FILE = 5;
    private static final String FUNC_FORGOT_PASSWORD = "forgot_password";
    private static final String TAG = "SERVER_RESPONSE";
    private int action;
    /**
     * Cleared after the first onResume, so returning from the sign-in screen, which resumes this
     * activity again, does not restart the action.
     */
    private boolean isFirstOpen = true;
    private Context context;
    private SharedPreferences preferences;
    private Button buttonClose;
    private ProgressBar progressAction;
    private TextView textEmail;
    private TextView textMessage;

    /**
     * Logs the message locally and sends the exception itself to Crashlytics; callers decide
     * separately what the user sees.
     */
    private void captureException(String message, Exception e) {
        Log.e(TAG, message);
        FirebaseCrashlytics.getInstance().recordException(e);
    }

    /**
     * Reads the file into an array sized from file.length(). On an IOException the failure is
     * recorded and the array is returned as it stands, so the upload still goes ahead.
     */
    private byte[] getFileBytes(File file) {
        byte[] bytes = new byte[(int) file.length()];
        try (FileInputStream inputStream = new FileInputStream(file)) {
            inputStream.read(bytes);
        } catch (IOException e) {
            captureException("getBody()", e);
        }
        return bytes;
    }

    /**
     * Builds the JSON body for the forgot_password call. The subject is the app name and the
     * recovery title joined by ": ", and the message is the explanatory text, a space, then the
     * password. If a put fails, the object built so far is returned.
     */
    private JSONObject getPasswordParams(String email, String password) {
        JSONObject parameters = new JSONObject();
        Log.i(TAG, "getPasswordParams()");
        try {
            String appName = context.getString(R.string.app_name);
            String appSubject = context.getString(R.string.password_recover);
            String message = context.getString(R.string.password_text_2);
            parameters.put("email", email);
            parameters.put("password", password);
            parameters.put("subject", appName + ": " + appSubject);
            parameters.put("message", message + " " + password);
        } catch (JSONException e) {
            captureException("Failed to get json password: ", e);
        }
        return parameters;
    }

    /**
     * A missing or non-boolean "success" key counts as failure, so callers only branch on true or
     * false.
     */
    private boolean isSuccess(JSONObject response) {
        boolean success = false;
        try {
            success = response.getBoolean("success");
        } catch (JSONException e) {
            captureException("isSuccess(): ", e);
        }
        return success;
    }

    private void logMessage(String message) {
        Log.i(TAG, message);
    }

    /**
     * A missing extra or a nonexistent file ends the screen with an error message and sends no
     * request. Otherwise the multipart request is queued, and its callbacks report the result
     * through showMessageFinal.
     */
    private void requestSendMailFile(String email) {
        Log.i(TAG, "requestSendMailFile()");
        String rootPath = getIntent().getStringExtra("server_file_path");
        if (rootPath != null) {
            final File currentFile = new File(rootPath);
            if (currentFile.exists()) {
                Log.i(TAG, "file exist: " + rootPath);
                VolleyMultipartRequest volleyMultipartRequest = new VolleyMultipartRequest(
                        Request.Method.POST, UrlJson.apiDb + "requestMail.php",
                        response -> {
                            try {
                                // The multipart response arrives as raw bytes, so it is decoded to
                                // a string and parsed here; a body that is not JSON is reported
                                // through the catch below.
                                JSONObject jsonObject = new JSONObject(new String(response.data));
                                if (isSuccess(jsonObject)) {
                                    showMessageFinal(context.getString(R.string.message_email_sent));
                                    // This extra line of text is shown only after a confirmed
                                    // send.
                                    findViewById(R.id.textMessage2).setVisibility(View.VISIBLE);
                                } else {
                                    showMessageFinal(context.getString(R.string.message_email_fail));
                                }
                            } catch (JSONException e) {
                                captureException("requestSendMailFile(): ", e);
                                showMessageFinal("requestSendMailFile(): " + e.getMessage());
                            }
                        },
                        error -> {
                            VolleyLog.d(TAG, "requestSendMailFile(): " + error.getMessage());
                            showMessageFinal("requestSendMailFile(): " + error.getMessage());
                        }) {
                    @Override
                    protected Map<String, String> getParams() {
                        Map<String, String> params = new HashMap<>();
                        params.put("email", email);
                        params.put("subject", currentFile.getName());
                        params.put("message", context.getString(R.string.message_email_body));
                        params.put("footer", context.getString(R.string.message_email_footer));
                        params.put("support_email", context.getString(R.string.support_email));
                        params.put("app_name", context.getString(R.string.app_name));
                        params.put("icon_name", "shopping_expenses");
                        return params;
                    }

                    @Override
                    protected Map<String, DataPart> getByteData() {
                        Map<String, DataPart> params = new HashMap<>();
                        params.put("file", new DataPart(currentFile.getName(), getFileBytes(currentFile), "text/plain"));
                        return params;
                    }
                };
                AppController.getInstance().addToRequestQueue(volleyMultipartRequest, "sending_file_to_server");
            } else {
                showMessageFinal("requestSendMailFile(): " + context.getString(R.string.message_attention_13) + "\n" + rootPath);
            }
        } else {
            showMessageFinal("requestSendMailFile(): " + context.getString(R.string.message_attention_13));
        }
    }

    /**
     * Every success, failure and early exit ends here: the text is logged and shown, the progress
     * bar is hidden and the close button appears.
     */
    private void showMessageFinal(String message) {
        logMessage(message);
        textMessage.setText(message);
        buttonClose.setVisibility(View.VISIBLE);
        progressAction.setVisibility(View.GONE);
    }

    /**
     * Requests the email scope on top of the default sign-in, because that address becomes the
     * recipient. The result arrives in onActivityResult under REQUEST_CODE_SIGN_IN.
     */
    private void signIn() {
        logMessage("signIn()");
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(
                GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build();
        GoogleSignInClient client = GoogleSignIn.getClient(this, gso);
        Intent signInIntent = client.getSignInIntent();
        startActivityForResult(signInIntent, REQUEST_CODE_SIGN_IN);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_SIGN_IN) {
            if (resultCode == RESULT_OK) {
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                try {
                    GoogleSignInAccount account = task.getResult(ApiException.class);
                    String email = Objects.requireNonNull(account).getEmail();
                    textEmail.setText(email);
                    requestSendMailFile(email);
                    logMessage("Signed in successfully: " + email);
                } catch (ApiException e) {
                    captureException("signInResult failed code:", e);
                    showMessageFinal(context.getString(R.string.message_authentication_error));
                }
            } else {
                showMessageFinal(context.getString(R.string.message_authentication_error));
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_connection);
        // Kept so that the Volley callbacks, which run later, can read string resources.
        context = this;
        Functions functions = new Functions(this);
        preferences = functions.getSharedPreferences();
        action = getIntent().getIntExtra("server_action", 0);
        progressAction = findViewById(R.id.progressAction);
        textEmail = findViewById(R.id.textEmail);
        textMessage = findViewById(R.id.textMessage);
        buttonClose = findViewById(R.id.buttonClose);
        buttonClose.setVisibility(View.GONE);
        buttonClose.setOnClickListener(v -> finish());
        ImageView imageViewLogo = findViewById(R.id.imageLogo);
        TextView textViewTitle = findViewById(R.id.textTitle);
        if (action == SEND_EMAIL_FILE || action == SEND_EMAIL_PASSWORD) {
            imageViewLogo.setImageResource(R.drawable.email_big);
            textViewTitle.setText(R.string.email);
            textMessage.setText(R.string.message_email_sending);
        } else {
            imageViewLogo.setImageResource(R.drawable.server);
            textViewTitle.setText(R.string.server);
            textMessage.setText(R.string.message_progress_07);
        }
        textEmail.setText("");
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isFirstOpen) {
            switch (this.action) {
                case SEND_EMAIL_FILE:
                    signIn();
                    break;
                case SEND_EMAIL_PASSWORD:
                    requestSendMailPassword();
                    break;
            }
            isFirstOpen = false;
        }
    }

    /**
     * Reads the password and recovery email saved in preferences, both defaulting to empty. An
     * empty email ends with an error and no request. Otherwise a JSON POST to forgot_password is
     * queued, and its reply is judged by isSuccess.
     */
    public void requestSendMailPassword() {
        Log.i(TAG, "requestSendMailPassword()");
        String password = preferences.getString("password", "");
        String email = preferences.getString("password_email", "");
        if (!email.isEmpty()) {
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                    Request.Method.POST, UrlJson.apiDb + "dbAPI.php?apicall=" + FUNC_FORGOT_PASSWORD,
                    getPasswordParams(email, password),
                    response -> {
                        Log.i(TAG, "requestSendMailPassword(): " + response.toString());
                        if (isSuccess(response)) {
                            // The email is appended to the message so the user sees which address
                            // was used.
                            showMessageFinal(context.getString(R.string.password_message) + email);
                        } else {
                            showMessageFinal(context.getString(R.string.message_error_try_again));
                        }
                    },
                    error -> {
                        VolleyLog.d(TAG, "requestSendMailPassword(): " + error.getMessage());
                        showMessageFinal("requestSendMailPassword(): " + error.getMessage());
                    });
            AppController.getInstance().addToRequestQueue(jsonObjectRequest, "sending_email_to_recover_password");
        } else {
            showMessageFinal("requestSendMailPassword(): " + context.getString(R.string.message_email_empty));
        }
    }

}
