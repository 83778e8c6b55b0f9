/*
 * Drives the home screen: it shows the selected project's initial balance, income, expense and
 * final balance with a colour-coded budget bar, and sends the menu buttons to other fragments in
 * the parent fragment manager's container. onCreateView builds the views and the balance panel.
 * onResume reloads the user key, the owner flag and the add permission before refreshing the
 * totals, and switching project, a pull-to-refresh sync and logout all end in updateBalance. The
 * position constants double as indexes into the title list and, minus one, into the highlight
 * layouts. Login runs through a separate activity or, on landscape tablets, an in-place dialog
 * whose Google result returns through requestAuth.
 */
package mic.app.gastosdecompras.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.util.ArrayList;
import java.util.List;

import mic.app.gastosdecompras.R;
import mic.app.gastosdecompras.activities.ActivityBilling;
import mic.app.gastosdecompras.activities.ActivityLogin;
import mic.app.gastosdecompras.adapters.AdapterProjectSelector;
import mic.app.gastosdecompras.files.DatabaseV2;
import mic.app.gastosdecompras.google.FirebaseLogin;
import mic.app.gastosdecompras.google.SetAnalytics;
import mic.app.gastosdecompras.json.Sync;
import mic.app.gastosdecompras.json.UploadInformation;
import mic.app.gastosdecompras.models.ModelFragment;
import mic.app.gastosdecompras.models.ModelProjectSelector;
import mic.app.gastosdecompras.utils.Currency;
import mic.app.gastosdecompras.utils.CustomDialog;
import mic.app.gastosdecompras.utils.Functions;
import mic.app.gastosdecompras.utils.Utilities;
import mic.app.gastosdecompras.utils.ValidationGetPk;

public class FragmentHome extends Fragment {

    private static final String TAG = "FRAGMENT_HOME";
    /**
     * Positions 0 to 6 match the switch in displayFragment and the order of setListTitles.
     * Positions 1 to 6, minus one, index listLayout, whose entries follow the addLayout calls in
     * onCreateView.
     */
    private static final int FRAGMENT_HOME = 0;
    private static final int FRAGMENT_ADD_INCOME = 1;
    private static final int FRAGMENT_ADD_EXPENSES = 2;
    private static final int FRAGMENT_LIST = 3;
    private static final int FRAGMENT_REPORTS = 4;
    private static final int FRAGMENT_PROJECTS = 5;
    private static final int FRAGMENT_SETTINGS = 6;
    /**
     * Filled by setListTitles on each onCreateView. displayFragment reads entries 1 to 6 by
     * position, so entries appended on a later view creation are never read.
     */
    private final List<ModelFragment> listTitles = new ArrayList<>();
    private final List<LinearLayout> listLayout = new ArrayList<>();
    private Activity activity;
    private Context context;
    private DatabaseV2 database;
    private Functions functions;
    private Utilities utilities;
    private CustomDialog customDialog;
    private Dialog dlgLogin;
    private TextView textInitialBalance;
    private TextView textFinalBalance;
    private TextView textIncome;
    private TextView textExpense;
    private ProgressBar progressBudget;
    private ImageButton imageButtonLogin;
    private TextView spinnerProject;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Assigned by logOut and updateProject; onDestroy closes it only if it was ever set.
     */
    private Cursor cursor;
    private SharedPreferences preferences;
    private Currency currency;
    /**
     * Stays true unless setPermissions reads a false column_add for a sub-user. addRecord checks
     * it before opening either add form.
     */
    private boolean canAdd = true;
    private int pk_project;
    private int pk;
    /**
     * Starts at 1, so the fragment acts as an owner until userPk in onResume loads the real flag.
     */
    private int owner = 1;
    private OnUpdateTitleListener onUpdateTitleListener;
    private FirebaseLogin firebaseLogin;
    // Registered with the fragment, as androidx refuses it once the fragment is created.
    private final ActivityResultLauncher<Intent> requestAuth = registerForActivityResult(new ActivityResultContracts.
                    StartActivityForResult(),
            result -> {
                // Only a successful result is handled. The signed-in account's email is saved with
                // an empty password and mode 1, while the email form in showDialogLogin uses mode
                // 0.
                if (result.getResultCode() == Activity.RESULT_OK) {
                    FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
                    if (firebaseUser != null) {
                        String email = firebaseUser.getEmail();
                        String password = "";
                        firebaseLogin.saveLogin(email, password, 1);
                    }
                }
            });

    public FragmentHome() {
        super(R.layout.fragment_home);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        // The context is cast to Activity without a catch, so the fragment must be hosted by an
        // Activity.
        this.activity = (Activity) context;
        try {
            // If the host does not implement the listener, the field stays null. displayFragment
            // calls it without a check, so the host must implement OnUpdateTitleListener.
            onUpdateTitleListener = (OnUpdateTitleListener) activity;
        } catch (ClassCastException e) {
            Log.e(TAG, "Can not implement FragmentHome listener");
        }
    }

    @Override
    public void onDetach() {
        // Cleared on detach; only onAttach sets it again.
        onUpdateTitleListener = null;
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home,
                container, false);
        // The helpers are built from the context stored in onAttach, which must have run before
        // this method.
        utilities = new Utilities(context);
        functions = new Functions(context);
        preferences = functions.getSharedPreferences();
        database = new DatabaseV2(context);
        customDialog = new CustomDialog(context);
        currency = new Currency(context);
        spinnerProject = view.findViewById(R.id.spinnerProject);
        Button buttonAddIncome = view.findViewById(R.id.buttonAddIncome);
        Button buttonAddExpense = view.findViewById(R.id.buttonAddExpense);
        Button buttonList = view.findViewById(R.id.buttonList);
        Button buttonReports = view.findViewById(R.id.buttonReports);
        Button buttonProjects = view.findViewById(R.id.buttonProjects);
        Button buttonSettings = view.findViewById(R.id.buttonSettings);
        refreshLayout = view.findViewById(R.id.refreshLayout);
        addLayout(view, R.id.layoutAddIncome);
        addLayout(view, R.id.layoutAddExpense);
        addLayout(view, R.id.layoutList);
        addLayout(view, R.id.layoutReports);
        addLayout(view, R.id.layoutProjects);
        addLayout(view, R.id.layoutSettings);
        // On landscape tablets the row of the last opened screen, stored in current_fragment, is
        // highlighted again. A stored 0 (home) or an out-of-range value leaves every row
        // transparent.
        if (functions.isTabletLandscape()) {
            int currentFragment = preferences.getInt("current_fragment", 0);
            if (currentFragment >= FRAGMENT_ADD_INCOME && currentFragment <= FRAGMENT_SETTINGS)
                setActiveLayout(currentFragment);
        }
        // Order matters here. updateProjectName caches pk_project, and setBalance must create the
        // balance text views before onResume calls updateBalance.
        updateProjectName();
        setListTitles();
        setBalance(view);
        spinnerProject.setOnClickListener(v -> showPopupProjects());
        buttonAddIncome.setOnClickListener(v -> addRecord(FRAGMENT_ADD_INCOME));
        buttonAddExpense.setOnClickListener(v -> addRecord(FRAGMENT_ADD_EXPENSES));
        buttonList.setOnClickListener(v -> displayFragment(FRAGMENT_LIST));
        buttonReports.setOnClickListener(v -> displayFragment(FRAGMENT_REPORTS));
        buttonProjects.setOnClickListener(v -> displayFragment(FRAGMENT_PROJECTS));
        buttonSettings.setOnClickListener(v -> displayFragment(FRAGMENT_SETTINGS));
        // Syncing needs a subscription key above 0. Without one the spinner is just stopped and
        // the totals are not reloaded.
        refreshLayout.setOnRefreshListener(() -> {
            if (utilities.getFkSubscription() > 0) {
                updateInformation();
            } else closeRefresh(false);
        });
        ImageButton imageButtonPro = view.findViewById(R.id.imageButtonPro);
        imageButtonPro.setOnClickListener(v -> intentProLicence());
        ImageButton imageButtonAbout = view.findViewById(R.id.imageButtonAbout);
        imageButtonAbout.setOnClickListener(v -> customDialog.showDialogAbout());
        imageButtonLogin = view.findViewById(R.id.imageButtonLogin);
        imageButtonLogin.setOnClickListener(v -> login());
        ImageButton imageButtonWebsite = view.findViewById(R.id.imageButtonWebsite);
        imageButtonWebsite.setOnClickListener(v -> openLink());
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        functions.hideKeyboard(activity);
        utilities = new Utilities(context);
        new SetAnalytics(context);
        // userPk must come before setPermissions, which reads the owner flag and pk it loads.
        // updateBalance re-reads the selected project itself, so a project changed elsewhere shows
        // on return.
        userPk();
        setPermissions();
        updateBalance();
        updateButtons();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (cursor != null) cursor.close();
    }

    /**
     * Clears every row, then highlights the one for pos. pos must be 1 to 6: FRAGMENT_LIST (3)
     * lights listLayout index 2, the list row, while pos 0 would index -1 and throw.
     */
    private void setActiveLayout(int pos) {
        Log.i(TAG, "setActiveLayout()");
        for (int i = 0; i < listLayout.size(); i++) {
            LinearLayout layout = listLayout.get(i);
            layout.setBackgroundColor(Color.TRANSPARENT);
        }
        LinearLayout layout = listLayout.get(pos - 1);
        layout.setBackgroundColor(Color.rgb(234, 165, 72));
    }

    private void login() {
        Log.i(TAG, "login()");
        // A logged-in user gets the logout confirmation instead. The login activity is used off
        // landscape tablets or while the activity is finishing; otherwise the form opens as a
        // dialog over this screen.
        if (!utilities.isLogged()) {
            if (!functions.isTabletLandscape() || activity.isFinishing()) {
                Intent intent = new Intent(activity, ActivityLogin.class);
                startActivity(intent);
                activity.overridePendingTransition(R.anim.bottom_in, R.anim.fade_out);
            } else showDialogLogin();
        } else {
            showDialogLogOut();
        }
    }

    private void addLayout(View view, int id) {
        LinearLayout layout = view.findViewById(id);
        layout.setBackgroundColor(Color.TRANSPARENT);
        listLayout.add(layout);
    }

    private void intentProLicence() {
        Intent intent = new Intent(activity, ActivityBilling.class);
        startActivity(intent);
        activity.overridePendingTransition(R.anim.bottom_in, R.anim.fade_out);
    }

    private void setBalance(View view) {
        FrameLayout frameLayout = view.findViewById(R.id.frameBalance);
        // Inflated without a parent and then added to the frame. The views found here are the ones
        // updateBalance and updateProgress write to, so this must run before either of them.
        View balance = activity.getLayoutInflater().inflate(R.layout.balance, null);
        frameLayout.addView(balance);
        textInitialBalance = balance.findViewById(R.id.textBalanceInitial);
        textFinalBalance = balance.findViewById(R.id.textBalanceFinal);
        textIncome = balance.findViewById(R.id.textIncome);
        int textIncomeColor = activity.getResources().getColor(R.color.green_800);
        textIncome.setTextColor(textIncomeColor);
        textExpense = balance.findViewById(R.id.textExpense);
        int textExpenseColor = activity.getResources().getColor(R.color.red_500);
        textExpense.setTextColor(textExpenseColor);
        progressBudget = balance.findViewById(R.id.progressBudget);
    }

    public void updateBalance() {
        Log.i(TAG, "updateBalance()");
        updateProjectName();
        // Worked example: an initial balance of 100, income of 50 and expense of 30.
        // availableAmount holds 150 because expense is not subtracted yet, the label shows 120, and
        // the bar reads 30/150, which is 20%.
        double initialBalance = database.
                getInitialBalance(pk_project);
        // Movement sums are filtered by sign, "+" for income and "-" for expense. These are the
        // same signs displayFragment passes to FragmentAddRecords.
        double income = database.getMovementsSum(pk_project, "+");
        double expense = database.getMovementsSum(pk_project, "-");
        double availableAmount = initialBalance + income;
        textInitialBalance.setText(currency.format(initialBalance));
        textIncome.setText(currency.format(income));
        textExpense.setText(currency.format(expense));
        textFinalBalance.setText(currency.format(availableAmount - expense));
        updateProgress(expense, availableAmount);
    }

    /**
     * Colours the bar by the share of the available amount that has been spent. Example with 150
     * available: an expense of 70 is 46.7% and green, 105 is 70% and yellow, 135 is 90% and
     * orange, and 150 or more is red.
     */
    private void updateProgress(double expense, double availableAmount) {
        Log.i(TAG, "updateProgress()");
        double movementsPercent = 0;
        // A zero or negative available amount leaves the percentage at 0 and avoids dividing by
        // zero. The red branch still applies once expense reaches that amount.
        if (availableAmount > 0) {
            movementsPercent = (expense / availableAmount) * 100;
        }
        int colorScrim;
        int drawable;
        if (expense < availableAmount) {
            // Green
            drawable = R.drawable.progressbar_light_green;
            colorScrim = R.color.green_800;
            // Exactly 80% matches the yellow test first. A share above 99% with expense still
            // below the available amount keeps green; for example, 149.5 of 150 is 99.7%.
            if (movementsPercent >= 60.0 && movementsPercent <= 80.0) {
                // Yellow
                drawable = R.drawable.progressbar_light_yellow;
                colorScrim = R.color.yellow_500;
            } else if (movementsPercent >= 80.0 && movementsPercent <= 99.0) {
                // Orange
                drawable = R.drawable.progressbar_light_orange;
                colorScrim = R.color.orange_500;
            }
        } else if (availableAmount <= expense) {
            // Red
            drawable = R.drawable.progressbar_light_red;
            colorScrim = R.color.red_500;
        } else {
            // Green
            drawable = R.drawable.progressbar_light_green;
            // Reached only when neither comparison above holds, which for doubles means one side
            // is NaN.
            colorScrim = R.color.green_800;
        }
        Drawable d = ContextCompat.getDrawable(context, drawable);
        // The new drawable is given the old one's bounds so it draws at the size already laid out.
        Rect bounds = progressBudget.getProgressDrawable().getBounds();
        progressBudget.setProgressDrawable(d);
        progressBudget.getProgressDrawable().setBounds(bounds);
        // Both values are truncated to int, so an available amount of 150.9 becomes a max of 150.
        progressBudget.setMax((int) availableAmount);
        progressBudget.setProgress((int) expense);
        int finalColor = ContextCompat.getColor(context, colorScrim);
        textFinalBalance.setTextColor(finalColor);
    }

    private void addRecord(int pos) {
        // Only the two add forms are gated by canAdd. A denied sub-user gets the attention dialog
        // keyed PERMISSION_ADD instead.
        if (canAdd) displayFragment(pos);
        else {
            customDialog.createDialog(R.string.message_permission_denied,
                    "PERMISSION_ADD",
                    R.layout.dialog_attention);
        }
    }

    private void displayFragment(int pos) {
        Log.i(TAG, "displayFragment()");
        Fragment fragment = null;
        switch (pos) {
            case FRAGMENT_HOME:
                showLog("Home");
                fragment = new FragmentHome();
                break;
            case FRAGMENT_ADD_INCOME:
                showLog("Add income");
                fragment = new FragmentAddRecords("+");
                break;
            case FRAGMENT_ADD_EXPENSES:
                showLog("Add expense");
                fragment = new FragmentAddRecords("-");
                break;
            case FRAGMENT_LIST:
                showLog("List");
                fragment = new FragmentListRecords();
                break;
            case FRAGMENT_REPORTS:
                showLog("Reports");
                fragment = new FragmentReports();
                break;
            case FRAGMENT_PROJECTS:
                showLog("Projects");
                fragment = new FragmentProjects();
                break;
            case FRAGMENT_SETTINGS:
                showLog("Settings");
                fragment = new FragmentSettings();
                break;
        }
        // The interstitial flag is stored as false for the two add forms and true for every other
        // position. That includes home and out-of-range values, since this runs before the range
        // check below.
        if (pos >= FRAGMENT_ADD_INCOME && pos <= FRAGMENT_ADD_EXPENSES) {
            preferences.edit().putBoolean("fragment_interstitial", false).apply();
        } else preferences.edit().putBoolean("fragment_interstitial", true).apply();
        // Positions outside 1 to 6, home included, stop after setting the flag and change nothing
        // else.
        if (pos >= FRAGMENT_ADD_INCOME && pos <= FRAGMENT_SETTINGS) {
            setActiveLayout(pos);
            preferences.edit().putInt("current_fragment", pos).apply();
            FragmentManager fragManager = getParentFragmentManager();
            FragmentTransaction transaction = fragManager.beginTransaction();
            transaction.setReorderingAllowed(true);
            // On landscape tablets the toolbar keeps the app name and no animation is set.
            // Elsewhere the title comes from listTitles at the same position; for example,
            // FRAGMENT_REPORTS (4) gives title_reports.
            if (functions.isTabletLandscape()) {
                onUpdateTitleListener.setToolbar(R.string.app_name, true);
            } else {
                ModelFragment model = listTitles.get(pos);
                int title = model.getTitle();
                onUpdateTitleListener.setToolbar(title, false);
                transaction.setCustomAnimations(R.anim.left_in, R.anim.left_out,
                        R.anim.left_out, R.anim.right_out);
            }
            transaction.replace(R.id.fragmentContainer, fragment);
            // commitAllowingStateLoss lets the swap proceed even after the activity state is
            // saved, with the change possibly lost on restore.
            transaction.commitAllowingStateLoss();
        }
    }

    private void showLog(String frag) {
        Log.i(TAG, "fargment: " + frag);
    }

    private void showPopupProjects() {
        Log.i(TAG, "showPopupProjects()");
        // The project list is loaded for the current subscription key. An empty projects table
        // shows an attention dialog instead of an empty popup.
        if (!database.isTableEmpty("projects")) {
            int fkSubscription = utilities.getFkSubscription();
            List<ModelProjectSelector> listProjects = database.getListProjects(fkSubscription);
            PopupWindow popup = customDialog.buildPopupWindow(spinnerProject);
            ListView listView = new ListView(context);
            listView.setBackgroundResource(R.color.grey_300);
            AdapterProjectSelector adapterProjectSelector = new AdapterProjectSelector(context,
                    listProjects);
            listView.setAdapter(adapterProjectSelector);
            listView.setOnItemClickListener((parent, view, position, id) -> {
                ModelProjectSelector p = listProjects.get(position);
                int selectedProject = p.getPkProject();
                // The choice is stored in the database, so updateProjectName and updateBalance
                // re-read it and pk_project follows the new project.
                database.setSelectedProject(selectedProject);
                updateProjectName();
                updateBalance();
                popup.dismiss();
            });
            customDialog.displayPopup(popup, spinnerProject, listView);
        } else {
            customDialog.createDialog(R.string.message_attention_26, "", R.layout.dialog_attention);
        }
    }

    private void updateProjectName() {
        // Caches the selected project key that updateBalance passes to the balance queries.
        pk_project = database.getSelectedProjectPk();
        spinnerProject.setText(database.getSelectedProjectName());
    }

    private void setListTitles() {
        Log.i(TAG, "setListTitles()");
        // Entries must stay in this order, because displayFragment looks titles up by position
        // constant.
        listTitles.add(new ModelFragment(R.string.app_name, "FRAGMENT_HOME"));
        listTitles.add(new ModelFragment(R.string.title_add_income, "FRAGMENT_ADD_INCOME"));
        listTitles.add(new ModelFragment(R.string.title_add_expense, "FRAGMENT_ADD_EXPENSE"));
        listTitles.add(new ModelFragment(R.string.title_list, "FRAGMENT_LIST"));
        listTitles.add(new ModelFragment(R.string.title_reports, "FRAGMENT_REPORTS"));
        listTitles.add(new ModelFragment(R.string.title_projects, "FRAGMENT_PROJECTS"));
        listTitles.add(new ModelFragment(R.string.title_settings, "FRAGMENT_SETTINGS"));
    }

    private void userPk() {
        Log.i(TAG, "userPk()");
        ValidationGetPk validationGetPk = new ValidationGetPk(context);
        // owner 0 is the case that setPermissions treats as a sub-user, using pk as the
        // pk_sub_user key.
        pk = validationGetPk.getPk();
        owner = validationGetPk.getOwner();
    }

    private void setPermissions() {
        Log.i(TAG, "setPermissions()");
        // Only sub-users (owner 0) load the add permission. Otherwise canAdd is true.
        if (owner == 0) {
            Log.i(TAG, "not owner");
            Cursor c = database.getCursorByPk(pk,
                    "sub_users",
                    "pk_sub_user");
            canAdd = database.getBoolean(c, "column_add");
            c.close();
        } else canAdd = true;
    }

    private void openLink() {
        String url = "https://shoppingexpenses.example/";
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        activity.startActivity(intent);
    }

    /**
     * Second logout step. Both buttons log out; only the close button first wipes local data
     * through cleanData.
     */
    private void showDialogCleanData() {
        Dialog dlg = customDialog.buildDialog(R.layout.dialog_confirm);
        TextView textBody = dlg.findViewById(R.id.textBody);
        ImageButton buttonOk = dlg.findViewById(R.id.buttonOk);
        ImageButton buttonClose = dlg.findViewById(R.id.buttonClose);
        textBody.setText(getString(R.string.message_logout));
        buttonOk.setOnClickListener(v -> {
            dlg.dismiss();
            logOut();
        });
        buttonClose.setOnClickListener(v -> {
            cleanData();
            dlg.dismiss();
            logOut();
        });
        dlg.show();
    }

    /**
     * First logout step. Confirming opens the clean-data question, while closing only dismisses
     * the dialog and keeps the session.
     */
    private void showDialogLogOut() {
        Log.i(TAG, "showDialogLogOut()");
        Dialog dlg = customDialog.buildDialog(R.layout.dialog_confirm);
        TextView textBody = dlg.findViewById(R.id.textBody);
        ImageButton buttonOk = dlg.findViewById(R.id.buttonOk);
        ImageButton buttonClose = dlg.findViewById(R.id.buttonClose);
        textBody.setText(R.string.question_close_session);
        buttonOk.setOnClickListener(v -> {
            showDialogCleanData();
            dlg.dismiss();
        });
        buttonClose.setOnClickListener(v -> {
            database.getSelectedProjectPk();
            dlg.dismiss();
        });
        dlg.show();
    }

    private void showDialogLogin() {
        Log.i(TAG, "showDialogLogin()");
        // Kept in a field so the close button's listener can dismiss it.
        dlgLogin = customDialog.buildDialog(R.layout.dialog_for_tablet);
        dlgLogin.findViewById(R.id.buttonOk).setVisibility(View.INVISIBLE);
        dlgLogin.findViewById(R.id.titleDialog).setVisibility(View.INVISIBLE);
        ViewGroup frameContainer = dlgLogin.findViewById(R.id.frameContainer);

        // The login activity's layout is inflated into the dialog's frame, so the dialog reuses
        // its fields and buttons.
        final View view = activity.getLayoutInflater().inflate(R.layout.activity_login,
                frameContainer);

        // A new FirebaseLogin is built each time the dialog opens. It is handed requestAuth, the
        // launcher whose result handler saves the Google account.
        firebaseLogin = new FirebaseLogin(context);
        firebaseLogin.setRequestAuth(requestAuth);

        EditText editEmail = view.findViewById(R.id.editTextEmail);
        EditText editPassword = view.findViewById(R.id.editTextPassword);
        Button buttonLogin = view.findViewById(R.id.buttonLogin);
        ImageButton buttonClose = view.findViewById(R.id.buttonClose);
        Button buttonGoogle = view.findViewById(R.id.buttonGoogle);
        buttonClose.setVisibility(View.VISIBLE);

        buttonLogin.setOnClickListener(v -> {
            String email = editEmail.getText().toString();
            String password = editPassword.getText().toString();
            firebaseLogin.saveLogin(email, password, 0);
        });
        buttonGoogle.setOnClickListener(v -> firebaseLogin.signIn());
        buttonClose.setOnClickListener(v -> dlgLogin.dismiss());
        dlgLogin.show();
    }

    private void cleanData() {
        // An owner clears its own preferences with fk_sub_user 0 and then every sub-user of the
        // subscription. A sub-user clears only its own preferences.
        if (owner == 1) {
            database.delete(utilities.getPkUser(), "preferences",
                    "fk_user", "fk_sub_user ", 0);
            Cursor c = database.getCursorByPk(utilities.getFkSubscription(),
                    "sub_users", "fk_subscription");
            // The cursor holds every sub_users row of the subscription, and each one is deleted by
            // its own key; getCursorByPk left it on the first row.
            c.moveToPosition(-1);
            while (c.moveToNext()) {
                int pkSubUser = database.getInteger(c, "pk_sub_user");
                database.delete(pkSubUser, "sub_users", "pk_sub_user");
            }
            c.close();
        } else {
            database.delete(utilities.getPkSubUser(), "preferences",
                    "fk_sub_user");
        }
        // Subscription data is then removed for both kinds of user. The callback only logs a
        // success, so a failure produces no message.
        database.deleteDataSubscription(false, status -> {
            if (status) {
                Log.i(TAG, "Subscription has been removed.");
            }
        });
    }

    private void updateProject() {
        Log.i(TAG, "updateProject()");
        // Needs cursor to be set beforehand, as logOut does. An empty result makes the code insert
        // the default projects and re-read the selected one before its name is shown.
        if (cursor.getCount() == 0) {
            database.insertDefaultProjects();
            pk_project = database.getSelectedProjectPk();
            cursor = database.getCursorByPk(pk_project,
                    "projects",
                    "pk_project");
        }
        String projectName = database.getString(cursor, "project_name");
        spinnerProject.setText(projectName);
        updateBalance();
    }

    private void updateButtons() {
        Log.i(TAG, "updateButtons()");
        if (utilities.isLogged()) {
            imageButtonLogin.setImageResource(R.drawable.circular_button_logged_on);
        } else imageButtonLogin.setImageResource(R.drawable.circular_button_logged_off);
    }

    private void updateInformation() {
        Log.i(TAG, "updateInformation()");
        UploadInformation uploadInformation = new UploadInformation(context);
        // Each step starts in the previous step's callback, so the order is delete,
        // saveProjectCategory, saveMovements, Sync.getAll, upInformation, and finally closing the
        // spinner and reloading the totals. No callback value is checked.
        uploadInformation.deleteInformation(deleted -> uploadInformation.
                saveProjectCategory(true, saved -> uploadInformation.saveMovements(savedMovements -> {
            Sync sync = new Sync(context);
            sync.getAll(allSaved -> uploadInformation.upInformation(upProcessed -> closeRefresh(true)));
        })));
    }

    private void closeRefresh(boolean update) {
        Log.i(TAG, "closeRefresh()");
        refreshLayout.setRefreshing(false);
        refreshLayout.cancelLongPress();
        if (update) updateBalance();
    }

    private void logOut() {
        Log.i(TAG, "logOut()");
        // Zeroes the user, parent user, sub-user and subscription keys in Utilities and the
        // matching preference entries, and clears the stored email.
        utilities.setPkUser(0);
        utilities.setFkUser(0);
        utilities.setPkSubUser(0);
        utilities.setSubscription(0);
        Functions functions = new Functions(context);
        SharedPreferences.Editor edit = functions.getSharedPreferences().edit();
        edit.putInt("pk_user", 0);
        edit.putInt("fk_user", 0);
        edit.putInt("pk_sub_user", 0);
        edit.putString("email", "");
        edit.apply();
        // These calls rerun the resume sequence, so the permissions, the login icon and the
        // project view reflect the logged-out state. cursor must be assigned before updateProject
        // reads it.
        userPk();
        setPermissions();
        updateButtons();
        pk_project = database.getSelectedProjectPk();
        cursor = database.getCursorByPk(pk_project, "projects", "pk_project");
        updateProject();
    }

    /**
     * Implemented by the host activity so this fragment can set the toolbar title. isLandscape is
     * passed as true only on landscape tablets, where the app name is kept.
     */
    public interface OnUpdateTitleListener {
        void setToolbar(int title, boolean isLandscape);
    }
}
