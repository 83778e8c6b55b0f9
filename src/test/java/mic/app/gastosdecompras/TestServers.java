/*
 * Shared helpers for the Robolectric tests: start the replacement backend and drive servers, pump
 * the main looper while waiting for asynchronous replies, create accounts by posting JSON straight
 * to the backend, and drive the login screen. The server URLs live in JVM-wide system properties,
 * so every test in one JVM shares one pair of servers and the data they hold. start must run
 * before any helper that reads backend.url or drive.url; owner calls it itself.
 */
package mic.app.gastosdecompras;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import backend.BackendServer;
import drive.DriveServer;
import mic.app.gastosdecompras.activities.ActivityLogin;

/** Starts the replacement servers once per JVM and points the app at them; waits on the main looper;
 * makes accounts through the backend's endpoints and logs in through ActivityLogin. */
public final class TestServers {

    private TestServers() {
    }

    /**
     * synchronized together with the null checks makes this idempotent: the first caller starts
     * each server and stores its URL, and later callers find the property set and do nothing. A
     * property that was set beforehand skips starting that server.
     */
    public static synchronized void start() throws Exception {
        if (System.getProperty("backend.url") == null) {
            System.setProperty("backend.url", BackendServer.start(0));
        }
        if (System.getProperty("drive.url") == null) {
            // The drive URL gets a trailing slash; the backend URL does not, because post appends
            // paths that already begin with a slash.
            System.setProperty("drive.url", DriveServer.start(0) + "/");
        }
    }

    /** Runs the main looper (where Volley delivers replies) until done says so, 10 s at most. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        // The deadline is wall-clock time; if done never turns true the loop stops after 10 s and
        // the caller's own assertion reports the failure.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            // Each pass runs up to 100 ms of posted main-looper work, then sleeps 20 ms so replies
            // from other threads can arrive and post to the looper.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        // A final idle delivers anything posted after the last check, so UI updates queued behind
        // the awaited state are applied before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    /** POSTs json (e.g. {get:'projects',...}) to the backend's path; the reply, which must have status 1. */
    public static JSONObject post(String path, String json) throws Exception {
        // A plain POST through setDoOutput; no content type is set here.
        HttpURLConnection http = (HttpURLConnection) new URL(System.getProperty("backend.url") + path).openConnection();
        http.setDoOutput(true);
        // Parsing through JSONObject lets callers write lenient JSON with unquoted keys and single
        // quotes, which is then sent as standard JSON.
        http.getOutputStream().write(new JSONObject(json).toString().getBytes(StandardCharsets.UTF_8));
        try (InputStream in = http.getInputStream()) {
            JSONObject reply = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            // The whole reply is the assertion message, so a wrong status shows the backend's full
            // answer.
            assertEquals(reply.toString(), 1, reply.getInt("status"));
            return reply;
        }
    }

    /** The first row of a reply's data. */
    public static JSONObject data(JSONObject reply) throws Exception {
        // Throws JSONException when data is missing or empty.
        return reply.getJSONArray("data").getJSONObject(0);
    }

    /** An owner with a paid month (users insert, insert_subscription.php): {pk_user, pk_subscription}. */
    public static int[] owner(String email, String password) throws Exception {
        start();
        // The new user's key comes back nested: data[0].users[0].pk_user.
        int user = data(post("/JSON/inserts.php", "{get:'users',email:'" + email + "',name:'Owner',password:'" + password
                + "',license:'',country_code:'US',city:'',fk_currency:1}")).getJSONArray("users").getJSONObject(0).getInt("pk_user");
        // The order token is built from the user key, for example user 7 gets order-7, so each
        // owner's token differs.
        return new int[]{user, data(post("/JSON/insert_subscription.php", "{fk_user:" + user + ",token:'order-" + user
                + "',type:1,time:1}")).getInt("pk_subscription")};
    }

    /** Opens ActivityLogin (from main's login button when main is given) and types the account in. */
    public static ActivityLogin openLogin(Activity main, String email, String password) {
        // With no main screen the intent stays null and Robolectric builds ActivityLogin with a
        // default intent.
        Intent next = null;
        if (main != null) {
            main.findViewById(R.id.imageButtonLogin).performClick();
            next = shadowOf(main).getNextStartedActivity();
            assertEquals(ActivityLogin.class.getName(), next.getComponent().getClassName());
        }
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class, next).setup().get();
        type(login, email, password);
        return login;
    }

    /**
     * Fills both fields and taps login; the result arrives asynchronously, so callers wait
     * afterwards.
     */
    public static void type(Activity login, String email, String password) {
        ((EditText) login.findViewById(R.id.editTextEmail)).setText(email);
        ((EditText) login.findViewById(R.id.editTextPassword)).setText(password);
        login.findViewById(R.id.buttonLogin).performClick();
    }

    /** openLogin, then waits until the login screen closes. */
    public static ActivityLogin login(Activity main, String email, String password) throws InterruptedException {
        ActivityLogin login = openLogin(main, email, password);
        // Returns once the screen finishes or after 10 s, whichever comes first; it does not
        // assert that the login succeeded.
        waitFor(login::isFinishing);
        return login;
    }
}
