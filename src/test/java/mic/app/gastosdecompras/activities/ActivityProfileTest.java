/*
 * Drives the sub-users tab of the profile screen through its dialogs and checks two things: the
 * server's sub_users records, fetched from the sync getData endpoint, and the device's own
 * sub_users table. Each test creates an owner and logs in through openSubUsers, then adds, edits,
 * deletes and re-adds sub-users. After each step that reaches the server, the test waits until the
 * server list shows the change before it asserts. The helpers tap list rows the way a user would
 * and render tables as compact strings, so each comparison fits on one line.
 */
package mic.app.gastosdecompras.activities;

import static mic.app.gastosdecompras.TestServers.post;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import mic.app.gastosdecompras.R;
import mic.app.gastosdecompras.TestServers;
import mic.app.gastosdecompras.files.DatabaseV2;
import mic.app.gastosdecompras.utils.Utilities;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Profile: the owner adds five sub-users (a sixth is refused), edits, deletes and restores one. */
@RunWith(RobolectricTestRunner.class)
public class ActivityProfileTest {

    /**
     * Owner of the first test. The other tests use other emails, so each one works on its own
     * subscription.
     */
    private static final String OWNER = "profile-owner@example.com";

    @Test
    public void ownerManagesSubUsers() throws Exception {
        Activity profile = openSubUsers(OWNER);
        // Subscription key of the owner who is logged in. Every server lookup below filters
        // sub-users by this key.
        int fkSubscription = new Utilities(profile).getFkSubscription();

        // Five adds reach the limit. Each add waits until the server count equals i, so the next
        // add sees the previous one.
        for (int i = 1; i <= 5; i++) {
            profile.findViewById(R.id.textNewSubuser).performClick();
            Dialog dialog = ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(R.id.editTextEmail)).setText("sub" + i + "@example.com");
            ((EditText) dialog.findViewById(R.id.editPassword)).setText("password" + i);
            dialog.findViewById(R.id.buttonOk).performClick();
            // A copy of i for the lambda, which can only capture effectively final locals.
            int count = i;
            TestServers.waitFor(() -> serverSubUsers(fkSubscription).length() == count);
        }
        // A sixth add is refused before any form appears. The dialog shows the exceed_max_subsers
        // text, and the server still holds five sub-users.
        profile.findViewById(R.id.textNewSubuser).performClick();
        assertEquals(profile.getString(R.string.exceed_max_subsers),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textLine1)).getText().toString());
        assertEquals(5, serverSubUsers(fkSubscription).length());

        ListView list = profile.findViewById(R.id.listViewSubusers);
        // Tapping a row opens a menu dialog. Item 0 of its listMenu edits the sub-user and item 1
        // deletes it.
        click(list, 0);
        click(ShadowDialog.getLatestDialog().findViewById(R.id.listMenu), 0);
        Dialog edit = ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.editTextEmail)).setText("renamed@example.com");
        edit.findViewById(R.id.buttonOk).performClick();
        // The edit changes the email in place. Locally the row keeps its first position in key
        // order and deleted stays 0.
        TestServers.waitFor(() -> serverSubUsers(fkSubscription).toString().contains("renamed@example.com"));
        assertEquals("renamed@example.com,0 sub2@example.com,0 sub3@example.com,0 sub4@example.com,0 sub5@example.com,0", local(profile));

        // Deleting the second row is soft. The list drops to four rows, while the local row and
        // the server record both stay with deleted set to 1.
        click(list, 1);
        click(ShadowDialog.getLatestDialog().findViewById(R.id.listMenu), 1);
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonOk).performClick();
        // Besides the deleted flag, the expected fragment pins the other stored fields: add 1,
        // update 0, delete 0, currency 1 and key 2.
        TestServers.waitFor(() -> serverSubUsers(fkSubscription).toString().contains("\"email\":\"sub2@example.com\",\"password\":\"password2\",\"name\":\"\",\"column_add\":1,\"column_update\":0,\"column_delete\":0,\"fk_subscription\":" + fkSubscription + ",\"fk_currency\":1,\"pk_sub_user\":2,\"deleted\":1"));
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("renamed@example.com,0 sub2@example.com,1 sub3@example.com,0 sub4@example.com,0 sub5@example.com,0", local(profile));

        // Adding the email of a deleted sub-user restores that row instead of inserting a sixth.
        // The list returns to five rows and no server record is left with deleted 1.
        profile.findViewById(R.id.textNewSubuser).performClick();
        Dialog restore = ShadowDialog.getLatestDialog();
        ((EditText) restore.findViewById(R.id.editTextEmail)).setText("sub2@example.com");
        ((EditText) restore.findViewById(R.id.editPassword)).setText("password2");
        restore.findViewById(R.id.buttonOk).performClick();
        TestServers.waitFor(() -> !serverSubUsers(fkSubscription).toString().contains("\"deleted\":1"));
        assertEquals("renamed@example.com,0 sub2@example.com,0 sub3@example.com,0 sub4@example.com,0 sub5@example.com,0", local(profile));
        assertEquals(5, list.getAdapter().getCount());
    }

    /** A new sub-user's preferences row follows it to the key the server gives it. */
    @Test
    public void newSubUserPreferencesTakeItsServerKey() throws Exception {
        // Another account's sub-user, so the server's next key is not the device's.
        post("/JSON/inserts.php", "{get:'sub_users',email:'elsewhere@example.com',password:'secret123',fk_subscription:"
                + TestServers.owner("profile-other@example.com", "secret123")[1] + "}");
        // The owner under test. The sub-user inserted for the other account has already moved the
        // server's key sequence ahead of the device's.
        TestServers.owner("profile-prefs@example.com", "secret123");
        Activity login = TestServers.login(null, "profile-prefs@example.com", "secret123");
        // Calls insertSubUser directly, without the screen. Its callback sets done, so the test
        // can wait for the server's reply.
        DatabaseV2 database = new DatabaseV2(login);
        // A one-element array, so the lambda can assign to it.
        boolean[] done = {false};
        database.insertSubUser("prefs-sub@example.com", "password1", 1, 0, 0, new Utilities(login).getFkSubscription(), 1, ok -> done[0] = true);
        TestServers.waitFor(() -> done[0]);
        // The join matches only if the preferences row's fk_sub_user equals the sub-user's key
        // after the server reply. The server_date condition leaves out sub-user rows that still
        // hold a single blank there.
        try (Cursor c = database.getCursor("SELECT p.pk_preference FROM preferences p, sub_users s"
                + " WHERE s.email = 'prefs-sub@example.com' AND p.fk_sub_user = s.pk_sub_user AND s.server_date != ' '")) {
            assertEquals(1, c.getCount());
        }
    }

    /** A taken email is refused on add; an edit keeps its own email and sets exactly the boxes shown;
     * a sub-user edited, deleted and added again is restored. */
    @Test
    public void subUserChecksUseTheirOwnRow() throws Exception {
        // A separate owner, so its sub-user list starts empty.
        Activity profile = openSubUsers("profile-owner2@example.com");
        ListView list = profile.findViewById(R.id.listViewSubusers);
        // The third add repeats the first email, so it must be refused with the email_used
        // message.
        String[] emails = {"a@example.com", "b@example.com", "a@example.com"};
        for (int i = 0; i < 3; i++) {
            String email = emails[i];
            // Expected list size after each add: 1, then 2, then still 2, because the duplicate is
            // refused.
            int count = Math.min(i + 1, 2);
            profile.findViewById(R.id.textNewSubuser).performClick();
            Dialog dialog = ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(R.id.editTextEmail)).setText(email);
            ((EditText) dialog.findViewById(R.id.editPassword)).setText("password1");
            // Only the a-address sub-user gets the update box ticked; the add box is left in its
            // default state.
            if (email.startsWith("a")) dialog.findViewById(R.id.checkBoxUpdate).performClick();
            dialog.findViewById(R.id.buttonOk).performClick();
            TestServers.waitFor(() -> list.getAdapter().getCount() == count);
        }
        assertEquals(profile.getString(R.string.email_used),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textLine1)).getText().toString());

        // Opens the edit form of each row and saves it with the boxes as shown. Only row 1 also
        // ticks delete, which shows that each form reads its own row's permissions.
        for (int row = 0; row < 2; row++) {
            click(list, row);
            click(ShadowDialog.getLatestDialog().findViewById(R.id.listMenu), 0);
            Dialog edit = ShadowDialog.getLatestDialog();
            if (row == 1) edit.findViewById(R.id.checkBoxDelete).performClick();
            edit.findViewById(R.id.buttonOk).performClick();
        }
        // Deletes row 1 and then adds its email again, which restores that row rather than
        // creating a new one.
        click(list, 1);
        click(ShadowDialog.getLatestDialog().findViewById(R.id.listMenu), 1);
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonOk).performClick();
        profile.findViewById(R.id.textNewSubuser).performClick();
        Dialog restore = ShadowDialog.getLatestDialog();
        ((EditText) restore.findViewById(R.id.editTextEmail)).setText("b@example.com");
        ((EditText) restore.findViewById(R.id.editPassword)).setText("password1");
        restore.findViewById(R.id.buttonOk).performClick();

        // Each row prints email, deleted, add, update and delete with no separators between them.
        StringBuilder rows = new StringBuilder();
        try (Cursor c = new DatabaseV2(profile).getCursor("SELECT email, deleted, column_add, column_update, column_delete FROM sub_users ORDER BY pk_sub_user")) {
            while (c.moveToNext()) rows.append(c.getString(0)).append(c.getInt(1)).append(c.getInt(2)).append(c.getInt(3)).append(c.getInt(4)).append(' ');
        }
        // Only two rows exist, so the refused duplicate and the restore inserted nothing. The
        // restored b row keeps the delete box it was given in its edit.
        assertEquals("a@example.com0110 b@example.com0101 ", rows.toString());
    }

    /** Logs the owner in and opens the sub-users tab of the profile from the settings list. */
    private static Activity openSubUsers(String owner) throws Exception {
        // Creates the owner on the server and logs in before the main screen is built, so the
        // screen opens as that owner.
        TestServers.owner(owner, "secret123");
        TestServers.login(null, owner, "secret123");
        Activity main = Robolectric.buildActivity(ActivityMain.class).setup().visible().get();
        main.findViewById(R.id.buttonSettings).performClick();
        // The settings list appears only after the button's click is handled. Its first item
        // starts the profile screen.
        TestServers.waitFor(() -> main.findViewById(R.id.listSettings) != null);
        click(main.findViewById(R.id.listSettings), 0);
        // The profile screen is built from the intent the main screen started, so it receives the
        // same extras.
        Activity profile = Robolectric.buildActivity(ActivityProfile.class, shadowOf(main).getNextStartedActivity()).setup().visible().get();
        ((TabLayout) profile.findViewById(R.id.tabLayout)).getTabAt(1).select();
        // Tab 1 holds the sub-users. Its content is awaited before returning, so callers can tap
        // it straight away.
        TestServers.waitFor(() -> profile.findViewById(R.id.textNewSubuser) != null);
        return profile;
    }

    /**
     * Builds a row view from the adapter so the item listener receives a view, a position and an
     * id, as a tap would. The id passed is the position.
     */
    private static void click(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /**
     * Lists local sub-users in key order as email,deleted pairs joined by single spaces; for
     * example, two rows give "a,0 b,1".
     */
    private static String local(Activity activity) {
        StringBuilder rows = new StringBuilder();
        try (Cursor c = new DatabaseV2(activity).getCursor("SELECT email, deleted FROM sub_users ORDER BY pk_sub_user")) {
            while (c.moveToNext()) rows.append(rows.length() > 0 ? " " : "").append(c.getString(0)).append(',').append(c.getInt(1));
        }
        return rows.toString();
    }

    /**
     * Fetches the server's sub_users for one subscription. Checked exceptions are wrapped, so the
     * method can be called inside waitFor lambdas.
     */
    private static JSONArray serverSubUsers(int fkSubscription) {
        try {
            return post("/JSON/sync/getData.php?get=sub_users&fk_subscription=" + fkSubscription, "{}").getJSONArray("data");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
