/*
 * Opens the settings list of the main activity and checks where each entry leads, then that the
 * date, time and password choices take effect on other screens. openSettings stores the activity
 * in main, and started reads launched intents from main, so openSettings runs first in each test.
 * Rows are clicked with ListView.performItemClick and a null view, which calls the item listener
 * for that position without needing a laid-out row.
 */
package mic.app.gastosdecompras.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import mic.app.gastosdecompras.R;
import mic.app.gastosdecompras.activities.ActivityCurrencyFormat;
import mic.app.gastosdecompras.activities.ActivityDatabase;
import mic.app.gastosdecompras.activities.ActivityEditCategories;
import mic.app.gastosdecompras.activities.ActivityHelp;
import mic.app.gastosdecompras.activities.ActivityMain;
import mic.app.gastosdecompras.activities.ActivityPassword;
import mic.app.gastosdecompras.activities.ActivitySplash;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The settings list (logged out: categories, currency, date, database, password, rate, about, help) and the home links. */
@RunWith(RobolectricTestRunner.class)
public class FragmentSettingsTest {

    /**
     * Set by openSettings and shared with started.
     */
    private ActivityMain main;

    private ListView openSettings() {
        main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        main.findViewById(R.id.buttonSettings).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return main.findViewById(R.id.listSettings);
    }

    private String started() {
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Screens are started with a component and links with a data URI, so the class name is
        // returned when a component is set and the URI string otherwise.
        return intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getData().toString();
    }

    @Test
    public void entriesOpenTheirScreensDialogsAndLinks() {
        ListView list = openSettings();
        // Rows 0, 1, 3 and 7 start a screen directly; rows 5 and 6 open dialogs and are checked
        // below, and rows 2 and 4 are checked in the other test.
        int[] rows = {0, 1, 3, 7};
        Class<?>[] screens = {ActivityEditCategories.class, ActivityCurrencyFormat.class, ActivityDatabase.class, ActivityHelp.class};
        for (int i = 0; i < rows.length; i++) {
            list.performItemClick(null, rows[i], rows[i]);
            assertEquals(screens[i].getName(), started());
        }

        list.performItemClick(null, 5, 5);
        // The rate entry asks first, and only its OK button opens the store page.
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonOk).performClick();
        assertEquals("market://details?id=mic.app.gastosdecompras", started());

        list.performItemClick(null, 6, 6);
        Dialog about = ShadowDialog.getLatestDialog();
        // The version line ends with the free label while no one is logged in.
        assertTrue(((TextView) about.findViewById(R.id.textVersion)).getText().toString().endsWith(" - " + main.getString(R.string.free)));
        about.findViewById(R.id.textWebSite).performClick();
        assertTrue(started().startsWith("https://manual.example/"));

        // Back on home, the website button must give its own link and the about button a new about
        // dialog.
        main.onSupportNavigateUp();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.imageButtonWebsite).performClick();
        assertEquals("https://shoppingexpenses.example/", started());
        main.findViewById(R.id.imageButtonAbout).performClick();
        // assertNotSame shows the home button built a new about dialog instead of reusing the one
        // from settings.
        assertNotSame(about, ShadowDialog.getLatestDialog());
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.textVersion));
    }

    @Test
    public void dateFormatAndPasswordLock() {
        ListView list = openSettings();
        list.performItemClick(null, 2, 2);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((RadioGroup) dialog.findViewById(R.id.radioDate)).check(R.id.radioDate3);
        ((RadioGroup) dialog.findViewById(R.id.radioTime)).check(R.id.radioTime2);
        // The add screen checks below take radio 3 as a year-first date and radio 2 as 24-hour
        // time.
        dialog.findViewById(R.id.buttonOk).performClick();

        list.performItemClick(null, 4, 4);
        dialog = ShadowDialog.getLatestDialog();
        // Turns the lock on, with the same password typed twice.
        dialog.findViewById(R.id.checkEnabled).performClick();
        ((EditText) dialog.findViewById(R.id.editPassword1)).setText("4321");
        ((EditText) dialog.findViewById(R.id.editPassword2)).setText("4321");
        dialog.findViewById(R.id.buttonOk).performClick();

        // The add screen shows today in the chosen year-first order and the time in 24-hour form.
        main.onSupportNavigateUp();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.buttonAddIncome).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((TextView) main.findViewById(R.id.textDate)).getText().toString().matches("\\d{4}/\\d\\d/\\d\\d"));
        assertTrue(((TextView) main.findViewById(R.id.textTime)).getText().toString().endsWith(" hrs"));

        Activity splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
        // Running one second of main looper time runs the splash screen's delayed step, which goes
        // to the password screen because the lock is now on.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(ActivityPassword.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());

        Activity password = Robolectric.buildActivity(ActivityPassword.class).setup().get();
        EditText edit = password.findViewById(R.id.editPassword);
        edit.setText("1234");
        password.findViewById(R.id.buttonOk).performClick();
        // A wrong password shows the toast and starts nothing; the stored 4321 then opens the main
        // activity.
        assertEquals(password.getString(R.string.message_toast_07), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(password).getNextStartedActivity());
        edit.setText("4321");
        password.findViewById(R.id.buttonOk).performClick();
        assertEquals(ActivityMain.class.getName(), shadowOf(password).getNextStartedActivity().getComponent().getClassName());
    }
}
