package mic.app.gastosdecompras.json;

import static mic.app.gastosdecompras.TestServers.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.tabs.TabLayout;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import backend.BackendServer;
import mic.app.gastosdecompras.R;
import mic.app.gastosdecompras.TestServers;
import mic.app.gastosdecompras.activities.ActivityMain;
import mic.app.gastosdecompras.activities.ActivityProfile;
import mic.app.gastosdecompras.files.DatabaseV2;
import mic.app.gastosdecompras.models.ModelSettings;
import mic.app.gastosdecompras.utils.Utilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Sync with the backend: pull-to-refresh pulls server rows; local changes are sent, or caught up after an outage. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    @Test
    public void refreshPullsServerRowsOnEachScreen() throws Exception {
        Activity main = loginOwner("sync-pull@example.com");
        Utilities u = new Utilities(main);
        int project = new DatabaseV2(main).getSelectedProjectPk();
        int preference = TestServers.data(post("/JSON/sync/getData.php?get=preferences&fk_user=" + u.getPkUser(), "{}")).getInt("pk_preference");
        // screen button (0: home) or settings row title, table, column, value, row the server gets (to update.php when a path follows)
        Object[][] screens = {
                {0, "categories", "category_name", "FromHome", "{get:'categories',category_name:'FromHome',sign:'+',fk_subscription:" + u.getFkSubscription() + "}"},
                {R.id.buttonList, "movements", "detail", "FromList", movement(u, project, "FromList", "2026-01-01 10:00:01")},
                {R.id.buttonReports, "movements", "detail", "FromReports", movement(u, project, "FromReports", "2026-01-01 10:00:02")},
                {R.id.buttonProjects, "projects", "project_name", "FromProjects", "{get:'projects',project_name:'FromProjects',initial_balance:0,fk_subscription:" + u.getFkSubscription() + "}"},
                {R.string.title_categories, "categories", "category_name", "FromCategories", "{get:'categories',category_name:'FromCategories',sign:'-',fk_subscription:" + u.getFkSubscription() + "}"},
                {R.string.dialog_currency_format, "preferences", "decimal_number", "3", "{get:'preferences',option:'currency',pk:" + preference
                        + ",symbol_side:0,show_symbol:1,show_isocode:0,decimal_format:0,decimal_number:3}", "/JSON/update.php"},
                {R.string.title_profile, "sub_users", "email", "from-server@example.com", "{get:'sub_users',email:'from-server@example.com',password:'secret123',name:'',"
                        + "column_add:1,column_update:0,column_delete:0,fk_currency:1,fk_subscription:" + u.getFkSubscription() + "}"}};
        for (Object[] screen : screens) {
            Activity shown = open(main, (int) screen[0]);
            post(screen.length > 5 ? (String) screen[5] : "/JSON/inserts.php", (String) screen[4]);
            assertFalse(screen[3].toString(), local(main, (String) screen[1], (String) screen[2]).contains((String) screen[3]));
            refresh(shown);
            if (shown instanceof ActivityProfile) ShadowDialog.getLatestDialog().findViewById(R.id.buttonOk).performClick(); // upload, then load
            TestServers.waitFor(() -> local(main, (String) screen[1], (String) screen[2]).contains((String) screen[3]));
            assertTrue(screen[3].toString(), local(main, (String) screen[1], (String) screen[2]).contains((String) screen[3]));
            if ((int) screen[0] != 0) main.onBackPressed();
            TestServers.waitFor(() -> main.findViewById(R.id.buttonList) != null);
        }
    }

    @Test
    public void projectAddIsSentAndCaughtUpAfterOutage() throws Exception {
        Activity main = loginOwner("sync-push@example.com");
        int fkSubscription = new Utilities(main).getFkSubscription();
        main.findViewById(R.id.buttonProjects).performClick();
        TestServers.waitFor(() -> true);
        addProject(main, "Online");
        TestServers.waitFor(() -> serverProjects(fkSubscription).contains("Online"));
        assertTrue(serverProjects(fkSubscription).contains("Online"));

        // With no network the add is not sent and the user is told; it is caught up below.
        ConnectivityManager network = main.getSystemService(ConnectivityManager.class);
        shadowOf(network).setDefaultNetworkActive(false);
        addProject(main, "NoNetwork");
        TextView line = ShadowDialog.getLatestDialog().findViewById(R.id.textLine1);
        assertEquals(main.getString(R.string.not_internet), line == null ? "" : line.getText().toString());
        assertTrue(shadowOf(network).getNetworkCallbacks().isEmpty());
        shadowOf(network).setDefaultNetworkActive(true);

        Object server = field(BackendServer.class, "running", null);
        HttpServer http = (HttpServer) field(BackendServer.class, "http", server);
        http.stop(0);
        addProject(main, "Offline");
        new DatabaseV2(main).insertSubUser("offline-sub@example.com", "secret123", 1, 0, 0, fkSubscription, 1, added -> { });
        TestServers.waitFor(() -> false);
        HttpServer again = HttpServer.create(http.getAddress(), 0);
        Method handle = BackendServer.class.getDeclaredMethod("handle", HttpExchange.class);
        handle.setAccessible(true);
        again.createContext("/", exchange -> {
            try {
                handle.invoke(server, exchange);
            } catch (ReflectiveOperationException e) {
                throw new IOException(e);
            }
        });
        again.start();
        assertFalse(serverProjects(fkSubscription).contains("Offline"));
        refresh(main);
        TestServers.waitFor(() -> serverProjects(fkSubscription).contains("Offline") && serverProjects(fkSubscription).contains("NoNetwork"));
        assertTrue(serverProjects(fkSubscription).contains("Offline"));
        assertTrue(serverProjects(fkSubscription).contains("NoNetwork"));
        main.onBackPressed();
        TestServers.waitFor(() -> main.findViewById(R.id.buttonList) != null);
        refresh(main); // home pulls the whole account: the server lists no sub-user yet
        TestServers.waitFor(() -> !lastRefreshLayout(main.getWindow().getDecorView()).isRefreshing());
        assertTrue(local(main, "sub_users", "email").contains("offline-sub@example.com"));
    }

    @Test
    public void onlyThisSubscriptionsSubUserMovementsAreSent() throws Exception {
        int[] other = TestServers.owner("sync-other@example.com", "secret123");
        int otherProject = TestServers.data(post("/JSON/inserts.php", "{get:'projects',project_name:'Other',initial_balance:0,fk_subscription:" + other[1] + "}")).getInt("pk_project");
        int otherSub = subUser("other-sub@example.com", other[1]);
        int[] owner = TestServers.owner("sync-own@example.com", "secret123");
        int project = TestServers.data(post("/JSON/inserts.php", "{get:'projects',project_name:'Own',initial_balance:0,fk_subscription:" + owner[1] + "}")).getInt("pk_project");
        int ownSub = subUser("own-sub@example.com", owner[1]);
        TestServers.login(null, "sync-own@example.com", "secret123");
        Activity main = Robolectric.buildActivity(ActivityMain.class).setup().visible().get();
        DatabaseV2 db = new DatabaseV2(main);
        // never uploaded: one by this subscription's sub-user, one left by another subscription's
        db.insertMovement(900, 7, "-", "OwnSub", "2026/02/01", "10:00", project, 1, owner[0], ownSub, " ", "202602011000");
        db.insertMovement(901, 8, "-", "OtherSub", "2026/02/02", "10:00", otherProject, 1, other[0], otherSub, " ", "202602021000");
        refresh(main);
        TestServers.waitFor(() -> projectMovements(project).contains("OwnSub"));
        assertTrue(projectMovements(project).contains("OwnSub"));
        assertFalse(projectMovements(otherProject).contains("OtherSub"));
    }

    /** Taps a main screen button, or opens Settings, taps the row with that title and starts the activity it asks for. */
    private static Activity open(Activity main, int id) throws Exception {
        boolean row = id != 0 && main.getResources().getResourceTypeName(id).equals("string");
        if (id != 0) main.findViewById(row ? R.id.buttonSettings : id).performClick();
        TestServers.waitFor(() -> true);
        if (!row) return main;
        ListView settings = main.findViewById(R.id.listSettings);
        int position = 0;
        while (((ModelSettings) settings.getItemAtPosition(position)).getTitle() != id) position++;
        settings.performItemClick(null, position, position);
        Intent next = shadowOf(main).getNextStartedActivity();
        Activity shown = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().visible().get();
        if (shown instanceof ActivityProfile) ((TabLayout) shown.findViewById(R.id.tabLayout)).getTabAt(1).select();
        TestServers.waitFor(() -> true);
        return shown;
    }

    private static void addProject(Activity main, String name) {
        main.findViewById(R.id.textNewProject).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editProjectName)).setText(name);
        ((EditText) dialog.findViewById(R.id.editInitialBalance)).setText("10");
        dialog.findViewById(R.id.buttonOk).performClick();
    }

    private static String movement(Utilities u, int project, String detail, String dateIdx) {
        return "{get:'movements',fk_user:" + u.getPkUser() + ",fk_project:" + project + ",fk_category:1,amount:5,sign:'+',detail:'" + detail
                + "',date:'01/01/2026',hour:'10:00',date_idx:'" + dateIdx + "',day:1,week:1,fortnight:1,month:1,year:2026}";
    }

    /** Pulls the shown screen down: the listener of the last laid-out SwipeRefreshLayout. */
    private static void refresh(Activity activity) throws Exception {
        SwipeRefreshLayout layout = lastRefreshLayout(activity.getWindow().getDecorView());
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) field(SwipeRefreshLayout.class, "mListener", layout)).onRefresh();
    }

    private static SwipeRefreshLayout lastRefreshLayout(View view) {
        SwipeRefreshLayout found = view instanceof SwipeRefreshLayout && view.isShown() ? (SwipeRefreshLayout) view : null;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                SwipeRefreshLayout child = lastRefreshLayout(((ViewGroup) view).getChildAt(i));
                if (child != null) found = child;
            }
        return found;
    }

    private static Object field(Class<?> type, String name, Object owner) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static String local(Activity activity, String table, String column) {
        StringBuilder rows = new StringBuilder();
        try (Cursor c = new DatabaseV2(activity).getCursor("SELECT " + column + " FROM " + table)) {
            while (c.moveToNext()) rows.append(c.getString(0)).append(' ');
        }
        return rows.toString();
    }

    private static int subUser(String email, int fkSubscription) throws Exception {
        return TestServers.data(post("/JSON/inserts.php", "{get:'sub_users',email:'" + email + "',password:'secret123',name:'',column_add:1,"
                + "column_update:0,column_delete:0,fk_currency:1,fk_subscription:" + fkSubscription + "}")).getInt("pk_sub_user");
    }

    private static String projectMovements(int project) {
        try {
            return post("/JSON/sync/ProjectSync.php?pk_project=" + project, "{}").toString();
        } catch (Exception e) {
            return "";
        }
    }

    private static String serverProjects(int fkSubscription) {
        try {
            return post("/JSON/sync/getData.php?get=projects&fk_subscription=" + fkSubscription, "{}").toString();
        } catch (Exception e) {
            return "";
        }
    }

    /** An owner with a paid month, made through the backend's endpoints, logged in through ActivityLogin. */
    private static Activity loginOwner(String email) throws Exception {
        TestServers.owner(email, "secret123");
        TestServers.login(null, email, "secret123");
        return Robolectric.buildActivity(ActivityMain.class).setup().visible().get();
    }
}
