package mic.app.gastosdecompras.utils;

import static mic.app.gastosdecompras.TestServers.data;
import static mic.app.gastosdecompras.TestServers.post;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import mic.app.gastosdecompras.R;
import mic.app.gastosdecompras.TestServers;
import mic.app.gastosdecompras.activities.ActivityMain;
import mic.app.gastosdecompras.files.DatabaseV2;
import mic.app.gastosdecompras.fragments.FragmentAddRecords;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** A sub-user's column_add, column_update and column_delete each allow or refuse adding a record
 * from home and editing or deleting one from the list. */
@RunWith(RobolectricTestRunner.class)
public class SubUserPermissionsTest {

    @Test
    public void eachFlagAllowsOrRefusesItsAction() throws Exception {
        int[] owner = TestServers.owner("perm-owner@example.com", "secret77");
        int project = data(post("/JSON/inserts.php", "{get:'projects',project_name:'Shop',initial_balance:'100.00',fk_subscription:"
                + owner[1] + "}")).getInt("pk_project");
        int category = data(post("/JSON/inserts.php", "{get:'categories',category_name:'Food',sign:'-',fk_subscription:"
                + owner[1] + "}")).getInt("pk_category");
        post("/JSON/inserts.php", "{get:'movements',amount:'40.00',sign:'-',detail:'Bread',date:'2026/05/02',hour:'10:30 am',"
                + "date_idx:'202605021030',fk_project:" + project + ",fk_category:" + category + ",fk_user:" + owner[0] + "}");
        post("/JSON/inserts.php", "{get:'sub_users',email:'perm-a@example.com',password:'pass11',name:'',column_add:1,"
                + "column_update:0,column_delete:1,fk_subscription:" + owner[1] + ",fk_currency:1}");
        post("/JSON/inserts.php", "{get:'sub_users',email:'perm-b@example.com',password:'pass22',name:'',column_add:0,"
                + "column_update:1,column_delete:0,fk_subscription:" + owner[1] + ",fk_currency:1}");

        assertEquals("+-++", tryActions("perm-a@example.com", "pass11"));
        assertEquals("-+-+", tryActions("perm-b@example.com", "pass22"));

        // With a sub-user's session stored, a local database without the owner's subscription
        // (e.g. one restored from before the login) still opens.
        TestServers.login(null, "perm-b@example.com", "pass22");
        new DatabaseV2(RuntimeEnvironment.getApplication()).getWritableDatabase().execSQL("DELETE FROM subscriptions");
        assertEquals(0, new Utilities(RuntimeEnvironment.getApplication()).getFkSubscription());
    }

    /** Logs in as the sub-user and returns + or - for add, edit and delete; then logs out keeping the data
     * and adds + or - for adding without a login. */
    private static String tryActions(String email, String password) throws Exception {
        TestServers.login(null, email, password);

        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        main.findViewById(R.id.buttonList).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView records = main.findViewById(R.id.listRecords);
        StringBuilder allowed = new StringBuilder();
        for (int action = 0; action < 2; action++) {
            shadowOf(records).performItemClick(0);
            Dialog menu = ShadowDialog.getLatestDialog();
            shadowOf((ListView) menu.findViewById(R.id.listMenu)).performItemClick(action);
            Dialog shown = ShadowDialog.getLatestDialog();
            TextView line = shown.findViewById(R.id.textLine1);
            boolean denied = line != null && main.getString(R.string.message_permission_denied).equals(line.getText().toString());
            allowed.append(shown != menu && !denied ? '+' : '-');
            shown.dismiss();
        }
        main.onSupportNavigateUp();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.buttonAddIncome).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        allowed.insert(0, main.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof FragmentAddRecords ? '+' : '-');

        main.onSupportNavigateUp();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.imageButtonLogin).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonOk).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonOk).performClick();
        main.findViewById(R.id.buttonAddIncome).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        allowed.append(main.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof FragmentAddRecords ? '+' : '-');
        return allowed.toString();
    }
}
