/*
 * Shows the app's settings menu as a list and sends each tapped row to a screen or a dialog. On
 * creation it makes sure the preferences table has a row, looks up the current user's preference
 * row key, and builds the list, adding the profile row only when the user is logged in. Taps go
 * through show, which maps list positions onto the OPTION constants. The date and time dialog
 * writes each choice to SharedPreferences and, through savePreferences, to the database row found
 * by getPKUser. The password dialog keeps its state only in SharedPreferences.
 */
package mic.app.gastosdecompras.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import mic.app.gastosdecompras.R;
import mic.app.gastosdecompras.activities.ActivityCurrencyFormat;
import mic.app.gastosdecompras.activities.ActivityDatabase;
import mic.app.gastosdecompras.activities.ActivityEditCategories;
import mic.app.gastosdecompras.activities.ActivityHelp;
import mic.app.gastosdecompras.activities.ActivityProfile;
import mic.app.gastosdecompras.adapters.AdapterSettings;
import mic.app.gastosdecompras.files.DatabaseV2;
import mic.app.gastosdecompras.google.SetAnalytics;
import mic.app.gastosdecompras.models.ModelSettings;
import mic.app.gastosdecompras.utils.CustomDialog;
import mic.app.gastosdecompras.utils.Functions;
import mic.app.gastosdecompras.utils.Utilities;
import mic.app.gastosdecompras.utils.ValidationGetPk;

public class FragmentSettings extends Fragment {

    private static final String TAG = "FRAGMENT_SETTINGS";

    /**
     * Each value is the row position in getListSettings when the profile row is shown; show adds
     * one to the position when that row is hidden, so these values still match.
     */
    private static final int OPTION_PROFILE = 0;
    private static final int OPTION_CATEGORIES = 1;
    private static final int OPTION_CURRENCY_FORMAT = 2;
    private static final int OPTION_DATE_FORMAT = 3;
    private static final int OPTION_DATABASE = 4;
    private static final int OPTION_PASSWORD = 5;
    private static final int OPTION_RATE_APP = 6;
    private static final int OPTION_ABOUT = 7;
    private static final int OPTION_HELP = 8;

    /**
     * Last chosen date format number (1 to 3) and time format number (1 or 2), or 0 when nothing
     * is stored. The two radio listeners share these fields, so saving one choice also passes
     * along the other's current value.
     */
    private int dateFormat_num, timeFormat_num;

    /**
     * Primary key of the preferences row for the current user or sub-user. getPKUser sets it and
     * savePreferences uses it to update that row.
     */
    private int pk_preference;

    /**
     * Both fields are set in onAttach, which runs before onCreateView, so every helper built there
     * gets a non-null context.
     */
    private Activity activity;
    private Context context;

    private CustomDialog customDialog;

    private Functions functions;
    private Utilities utilities;

    private DatabaseV2 database;
    private SharedPreferences preferences;

    /**
     * Passes the layout to the base class; onCreateView also inflates the same layout itself.
     */
    public FragmentSettings() {
        super(R.layout.fragment_settings);
    }

    /**
     * Wraps the icon, title and description resource ids in a ModelSettings and appends it, so the
     * list order is the order of the calls.
     */
    private void addSetting(List<ModelSettings> settings, int icon, int title, int about){
        settings.add(new ModelSettings(icon, title, about));
    }

    private List<ModelSettings> getListSettings(){

        List<ModelSettings> settings = new ArrayList<>();
        // Only this row depends on login state; every later position shifts down by one when it is
        // absent.
        if(utilities.isLogged())
            addSetting(settings, R.drawable.settings_profile, R.string.title_profile, R.string.settings_profile);
        addSetting(settings, R.drawable.settings_categories, R.string.title_categories, R.string.settings_categories);
        addSetting(settings, R.drawable.settings_currency, R.string.dialog_currency_format, R.string.settings_currencies);
        addSetting(settings, R.drawable.settings_date_time, R.string.dialog_date_format, R.string.settings_date_time);
        addSetting(settings, R.drawable.settings_database, R.string.dialog_database, R.string.settings_database);
        addSetting(settings, R.drawable.settings_password, R.string.dialog_password, R.string.settings_password);
        addSetting(settings, R.drawable.settings_rate, R.string.dialog_rate, R.string.settings_rate);
        addSetting(settings, R.drawable.settings_about, R.string.dialog_about, R.string.settings_about);
        addSetting(settings, R.drawable.settings_help, R.string.title_help, R.string.settings_help);

        return settings;

    }

    /**
     * Reads the key and the ownership flag from ValidationGetPk and picks the query by ownership.
     * An owner (getOwner() == 1) matches its own row whose fk_sub_user is 0, and any other value
     * matches on fk_sub_user with the same key. For example, key 7 as owner gives WHERE fk_user =
     * 7 AND fk_sub_user = 0.
     */
    private void getPKUser() {
        Log.i(TAG, "getPkUser()");

        ValidationGetPk validationGetPk = new ValidationGetPk(context);
        int pk_user = validationGetPk.getPk();

        String sql = "";
        int owner = validationGetPk.getOwner();

        if (owner == 1){
            sql = "SELECT * FROM preferences WHERE fk_user = " + pk_user + " AND fk_sub_user = 0";
        }else {
            sql = "SELECT * FROM preferences WHERE fk_sub_user = " + pk_user;
        }

        Log.i(TAG, "getPKUser " + sql);

        Cursor c = database.getCursor(sql);
        // Only the first matching row is read; any further matches are ignored.
        c.moveToFirst();

        pk_preference = database.getInteger(c, "pk_preference");

        c.close();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);

        // The helpers are built here rather than in the constructor because context is only
        // available after onAttach.
        customDialog = new CustomDialog(context);
        functions = new Functions(context);
        utilities = new Utilities(context);

        database = new DatabaseV2(context);
        // When the preferences table is empty, a default row is inserted, so the table holds at
        // least one row before getPKUser queries it.
        Cursor cursor = database.getCursor("SELECT * FROM preferences");
        cursor.moveToFirst();
        if (cursor.getCount() == 0) {
            database.insertPreferences(
                    0, 0, 0, 0,
                    1, 0,
                    2, 0,
                    0
            );
        }

        cursor.close();

        // Must run after database is created above, because the lookup goes through it.
        getPKUser();

        // Loaded once here and read later by the date and password dialogs.
        preferences = functions.getSharedPreferences();

        ListView lstSettings = view.findViewById(R.id.listSettings);
        AdapterSettings adapterSettings = new AdapterSettings(context, getListSettings());
        lstSettings.setAdapter(adapterSettings);
        // The adapter position is passed unchanged; show corrects it for the hidden profile row.
        lstSettings.setOnItemClickListener((adapterView, rowView, i, l) -> {
            show(i);
        });

        return view;
    }

    private void show(int which){

        // The profile entry is only listed when logged in, so shift the position otherwise
        int correction = 0;
        // Login state is read again at tap time rather than cached, so it is compared with the
        // state the list was built from.
        boolean isLogged = utilities.isLogged();

        if(!isLogged) {
            correction = 1;
        }

        // Example: when logged out, tapping position 2 gives 2 + 1 = 3, which is
        // OPTION_DATE_FORMAT. When logged in, the same tap gives 2, which is
        // OPTION_CURRENCY_FORMAT.
        int option = which + correction;

        switch (option){
            case OPTION_PROFILE:
                startActivityProfile();
                break;
            case OPTION_CATEGORIES:
                startActivityEditCategories();
                break;
            case OPTION_CURRENCY_FORMAT:
                startActivityCurrencyFormat();
                break;
            case OPTION_DATABASE:
                startActivityDatabase();
                break;
            case OPTION_DATE_FORMAT:
                showDialogDateFormat();
                break;
            case OPTION_PASSWORD:
                showDialogPassword();
                break;
            case OPTION_RATE_APP:

                showDialogRateApp();

                break;
            case OPTION_ABOUT:
                showDialogAbout();
                break;
            case OPTION_HELP:
                // On a tablet in landscape the help content opens in a dialog; otherwise it opens
                // as a full activity.
                if(functions.isTabletLandscape()) {
                    showDialogHelp();
                } else{
                    startActivityHelp();
                }
                break;
        }

    }

    /**
     * Writes both numbers to the database row first, then passes them to Utilities. Callers pass
     * the value they just changed together with the field holding the other value.
     */
    private void savePreferences(int date_format_num, int time_format_num){
        Log.i(TAG, "savePreferences()");

        database.updatePreferencesFormat(pk_preference, date_format_num, time_format_num);

        utilities.setTimeFormat(time_format_num);
        utilities.setDateFormat(date_format_num);

    }

    private void showDialogDateFormat() {

        // Returns without building the dialog once the host activity is finishing.
        if(activity.isFinishing()){return;}

        // Defaults are used when nothing is stored: the first date pattern, the 12-hour time, and
        // 0 for both numbers.
        String date = preferences.getString("date_format", "dd/mm/yyyy");
        dateFormat_num = preferences.getInt("date_format_num", 0);
        String time = preferences.getString("time_format", "12:00 pm");
        timeFormat_num = preferences.getInt("time_format_num", 0);

        Dialog dialog = customDialog.buildDialog(R.layout.dialog_date_format);

        RadioGroup radioDate = dialog.findViewById(R.id.radioDate);
        RadioGroup radioTime = dialog.findViewById(R.id.radioTime);
        ImageButton btnOk = dialog.findViewById(R.id.buttonOk);

        // The stored strings pick the starting radio button, and a string matching none leaves
        // that group unchecked. This runs before the listeners are attached, so the starting check
        // does not trigger a save.
        if (date.equals("dd/mm/yyyy")) { radioDate.check(R.id.radioDate1); }
        if (date.equals("mm/dd/yyyy")) { radioDate.check(R.id.radioDate2); }
        if (date.equals("yyyy/mm/dd")){ radioDate.check(R.id.radioDate3); }

        if (time.equals("12:00 pm")){ radioTime.check(R.id.radioTime1); }
        if (time.equals("24:00 hrs")){ radioTime.check(R.id.radioTime2); }

        // Each change is saved at once, and OK only closes the dialog. For example, picking the
        // second date option stores mm/dd/yyyy, sets dateFormat_num to 2 and saves (2,
        // timeFormat_num).
        radioDate.setOnCheckedChangeListener((radioGroup, checked) -> {

            int check = 0;

            switch (checked){
                case R.id.radioDate1:
                    preferences.edit().putString("date_format", "dd/mm/yyyy").apply();
                    check = 1;
                    dateFormat_num = check;
                    savePreferences(check, timeFormat_num);
                    break;
                case R.id.radioDate2:
                    preferences.edit().putString("date_format", "mm/dd/yyyy").apply();
                    check = 2;
                    dateFormat_num = check;
                    savePreferences(check, timeFormat_num);
                    break;
                case R.id.radioDate3:
                    preferences.edit().putString("date_format", "yyyy/mm/dd").apply();
                    check = 3;
                    dateFormat_num = check;
                    savePreferences(check, timeFormat_num);
                    break;
            }

        });

        // Same pattern as the date group: 1 is stored for the 12-hour choice and 2 for the 24-hour
        // choice, and each is saved together with the current dateFormat_num.
        radioTime.setOnCheckedChangeListener((radioGroup, checked) -> {

            int check = 0;

            switch (checked){
                case R.id.radioTime1:
                    preferences.edit().putString("time_format", "12:00 pm").apply();
                    check = 1;
                    timeFormat_num = check;
                    savePreferences(dateFormat_num, check);
                    break;
                case R.id.radioTime2:
                    preferences.edit().putString("time_format", "24:00 hrs").apply();
                    check = 2;
                    timeFormat_num = check;
                    savePreferences(dateFormat_num, check);
                    break;
            }

        });

        // Only closes the dialog, since every choice was already saved when it was picked.
        btnOk.setOnClickListener(view -> dialog.dismiss());

        dialog.show();

    }

    private void showDialogPassword() {
        Log.i(TAG, "showDialogPassword()");

        if(activity.isFinishing()){return;}

        Dialog dialog = customDialog.buildDialog(R.layout.dialog_password);

        // The password and its enabled flag live only in SharedPreferences and are not written to
        // the database row.
        boolean enabled = preferences.getBoolean("password_enabled", false);
        String password = preferences.getString("password", "");

        CheckBox checkBox = dialog.findViewById(R.id.checkEnabled);
        EditText editPassword1 = dialog.findViewById(R.id.editPassword1);
        EditText editPassword2 = dialog.findViewById(R.id.editPassword2);
        ImageButton btnOk = dialog.findViewById(R.id.buttonOk);
        ImageButton btnClose = dialog.findViewById(R.id.buttonClose);

        // When enabled, both fields are pre-filled with the stored password so that pressing OK
        // without edits saves the same value. When disabled, the fields stay inactive until the
        // box is checked.
        if(enabled){
            checkBox.setChecked(true);
            editPassword1.setText(password);
            editPassword2.setText(password);
        }else{
            editPassword1.setEnabled(false);
            editPassword2.setEnabled(false);
        }

        checkBox.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if(isChecked){
                editPassword1.setEnabled(true);
                editPassword2.setEnabled(true);
            }else{
                editPassword1.setEnabled(false);
                editPassword2.setEnabled(false);
            }
        });

        // With the box checked, an empty password or one containing a space shows the attention
        // message, and two fields that differ show the mismatch message. In all three cases the
        // dialog stays open. Only a matching, non-empty password without spaces is stored, and
        // then the dialog closes.
        btnOk.setOnClickListener(view -> {
            String password1 = editPassword1.getText().toString();
            if(checkBox.isChecked()){
                if(password1.equals("")){
                    customDialog.createDialog(R.string.message_attention_08, "", R.layout.dialog_attention);
                }else{
                    if(password1.contains(" ")){
                        customDialog.createDialog(R.string.message_attention_08, "", R.layout.dialog_attention);
                    }else {
                        String password2 = editPassword2.getText().toString();
                        if (password1.equals(password2)) {
                            preferences.edit().putBoolean("password_enabled", true).apply();
                            preferences.edit().putString("password", password1).apply();
                            customDialog.createDialog(R.string.message_information_03, "", R.layout.dialog_information);
                            dialog.dismiss();
                        } else {
                            customDialog.createDialog(R.string.password_not_match, "", R.layout.dialog_attention);
                        }
                    }
                }
            }else{
                // Unchecking and pressing OK turns the password off and stores an empty string in
                // its place.
                dialog.dismiss();
                preferences.edit().putBoolean("password_enabled", false).apply();
                preferences.edit().putString("password", "").apply();
            }
        });

        // Close discards any edits, because nothing is written until OK is pressed.
        btnClose.setOnClickListener(v -> dialog.dismiss());

        dialog.show();

    }

    private void showDialogAbout() {
        Log.i(TAG, "setOptionAbout()");

        if(activity.isFinishing()){return;}

        customDialog.showDialogAbout();

    }

    private void showDialogRateApp() {
        // Returns without building the dialog once the host activity is finishing.
        if(activity.isFinishing()){return;}

        Dialog dialog = customDialog.buildDialog(R.layout.dialog_rate_app);
        ImageButton btnOk = dialog.findViewById(R.id.buttonOk);
        ImageButton btnClose = dialog.findViewById(R.id.buttonClose);

        btnOk.setOnClickListener(v -> {

            // First tries a market-scheme intent built from the package string. If no installed
            // app handles it, ActivityNotFoundException falls through to a web address built from
            // the same string.
            try {
                startActivity(new Intent(
                        Intent.ACTION_VIEW, Uri.parse("market://" + functions.getPackageApp())));
            } catch (ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/" + functions.getPackageApp())));
            }

            dialog.dismiss();

        });

        btnClose.setOnClickListener(v -> {
            dialog.dismiss();
        });

        dialog.show();

    }

    private void showDialogHelp() {
        Log.i(TAG, "showDialogHelp()");

        // The tablet dialog layout has an empty frame, and the help fragment's layout is inflated
        // into it.
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_for_tablet);

        TextView txtTitle = dialog.findViewById(R.id.titleDialog);
        ViewGroup frameContainer = dialog.findViewById(R.id.frameContainer);

        // Passing frameContainer as the root attaches the inflated help view to it directly.
        activity.getLayoutInflater().inflate(R.layout.fragment_help, frameContainer);

        ImageButton btnOk = dialog.findViewById(R.id.buttonOk);

        txtTitle.setText(functions.getstr(R.string.title_help));

        btnOk.setOnClickListener(view -> {

            dialog.dismiss();

        });

        dialog.show();

    }

    /**
     * Each launcher opens its screen and then applies the same slide transition through the host
     * activity.
     */
    private void startActivityDatabase(){
        Log.i(TAG, "setOptionDatabase()");
        startActivity(new Intent(activity, ActivityDatabase.class));
        activity.overridePendingTransition(R.anim.left_in, R.anim.left_out);
    }
    private void startActivityEditCategories(){
        startActivity(new Intent(activity, ActivityEditCategories.class));
        activity.overridePendingTransition(R.anim.left_in, R.anim.left_out);
    }
    private void startActivityProfile(){
        startActivity(new Intent(activity, ActivityProfile.class));
        activity.overridePendingTransition(R.anim.left_in, R.anim.left_out);
    }
    private void startActivityCurrencyFormat(){
        startActivity(new Intent(activity, ActivityCurrencyFormat.class));
        activity.overridePendingTransition(R.anim.left_in, R.anim.left_out);
    }
    private void startActivityHelp(){
        startActivity(new Intent(activity, ActivityHelp.class));
        activity.overridePendingTransition(R.anim.left_in, R.anim.left_out);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast requires the host to be an Activity; any other Context would throw
        // ClassCastException here.
        activity = (Activity) context;
        this.context = context;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Builds a new SetAnalytics each time the fragment resumes, and the instance is not kept
        // afterwards.
        new SetAnalytics(context);
    }
}
