/*
 * Shows a report for the selected project: categories with their totals, filtered to incomes,
 * expenses or both, plus a balance header and a per-category detail dialog where single movements
 * can be edited or deleted. onCreateView creates the helpers and wires the views, then
 * setListAdapter loads the categories through getListReport and refreshes the header through
 * updateBalance. The filter sign is kept in shared preferences and reused by the list query, the
 * header and the graph screen. The detail dialog, its popup menu and the edit dialog all share the
 * cursor field, which a row click moves to the tapped movement before doActions or
 * showDialogUpdate reads it. onResume has to resolve the user pk and owner before setPermissions
 * reads them, and a swipe refresh runs a chained upload and sync before the screen reloads.
 */
package mic.app.gastosdecompras.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import mic.app.gastosdecompras.OnUpdateBalanceListener;
import mic.app.gastosdecompras.R;
import mic.app.gastosdecompras.activities.ActivityGraph;
import mic.app.gastosdecompras.adapters.AdapterImageText;
import mic.app.gastosdecompras.adapters.AdapterList;
import mic.app.gastosdecompras.adapters.AdapterReports;
import mic.app.gastosdecompras.adapters.AdapterText;
import mic.app.gastosdecompras.dialogs.time.TimePickerDialog;
import mic.app.gastosdecompras.files.DatabaseV2;
import mic.app.gastosdecompras.files.FileShare;
import mic.app.gastosdecompras.google.SetAnalytics;
import mic.app.gastosdecompras.json.Sync;
import mic.app.gastosdecompras.json.UploadInformation;
import mic.app.gastosdecompras.models.ModelCategory;
import mic.app.gastosdecompras.models.ModelExport;
import mic.app.gastosdecompras.models.ModelImageText;
import mic.app.gastosdecompras.utils.Currency;
import mic.app.gastosdecompras.utils.CustomDialog;
import mic.app.gastosdecompras.utils.Functions;
import mic.app.gastosdecompras.utils.Utilities;
import mic.app.gastosdecompras.utils.ValidationGetPk;

public class FragmentReports extends Fragment {

    private static final String TAG = "FRAGMENT_REPORTS";
    /**
     * These values match the row positions of the update and delete items that popupMenu adds, so
     * the order of those items must stay the same.
     */
    private static final int ACTION_UPDATE = 0;
    private static final int ACTION_DELETE = 1;

    private SwipeRefreshLayout refreshLayout;
    private OnUpdateBalanceListener listener;
    /**
     * Rows for the CSV export and the matching model rows for the spreadsheet export; exportList
     * clears both and refills them in parallel on every share.
     */
    private final List<String[]> listCSV = new ArrayList<>();
    private final List<ModelExport> listExport = new ArrayList<>();
    private AdapterList adapterList;
    private List<ModelCategory> listCategories;
    private ListView listReports;
    private LinearLayout layoutNoRecords;
    private TextView textIncome;
    private TextView textExpense;
    private TextView textBalance;
    private TextView textTotalDialog;
    private TextView spinnerFilter;
    private TextView spinnerCategory;
    private TextView textDate;
    private TextView textTime;
    private EditText editAmount;
    private EditText editDescription;
    private ImageButton buttonShare;
    private ImageButton buttonGraph;
    private SharedPreferences preferences;
    private CustomDialog customDialog;
    private Functions functions;
    private Currency currency;
    private DatabaseV2 database;
    private Dialog dlgDetail;
    /**
     * Cursor over the movements of the category open in the detail dialog. It is replaced each
     * time a dialog opens or refreshes, and onDestroy closes whichever one is current.
     */
    private Cursor cursor;
    private Context context;
    private Activity activity;
    /**
     * Filter value: "+" for incomes, "-" for expenses, or "+-" for both, as set by
     * showDialogFilter.
     */
    private String sign;
    /**
     * Date and time of the movement being edited. They are loaded from the cursor and overwritten
     * by the calendar and time pickers, and save writes them back.
     */
    private String date;
    private String time;
    private int pk_project;
    private int pk;
    /**
     * Set by userPk; when it is 0, setPermissions loads the update and delete flags for the
     * current pk.
     */
    private int owner;
    /**
     * Both flags start as true and only change when setPermissions reads a sub-user row.
     */
    private boolean canUpdate = true;
    private boolean canDelete = true;


    public FragmentReports() {
        super(R.layout.fragment_reports);
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The context is cast to Activity for the transition animation and the fragment manager
        // used by the time picker.
        activity = (Activity) context;
        this.context = context;

        // If the host does not implement the balance listener, the error is only logged and
        // listener stays null.
        try {
            listener = (OnUpdateBalanceListener) context;
        } catch (ClassCastException ex) {
            Log.e(TAG, "Can not implement FragmentProjects listener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_reports, container, false);

        // The project pk is read once here, so every later query in this fragment targets the
        // project that was selected when the view was created.
        database = new DatabaseV2(context);
        pk_project = database.getSelectedProjectPk();
        functions = new Functions(context);
        preferences = functions.getSharedPreferences();
        currency = new Currency(context);
        customDialog = new CustomDialog(context);
        // Restores the last chosen filter; with no stored value the report starts on expenses.
        sign = preferences.getString("report_sign", "-");

        TextView textProjectName = view.findViewById(R.id.textProjectName);
        textProjectName.setText(database.getSelectedProjectName());
        listReports = view.findViewById(R.id.listReports);
        layoutNoRecords = view.findViewById(R.id.layoutNoRecords);
        textIncome = view.findViewById(R.id.textIncome);
        textExpense = view.findViewById(R.id.textExpense);
        textBalance = view.findViewById(R.id.textBalance);
        buttonGraph = view.findViewById(R.id.buttonGraph);
        buttonShare = view.findViewById(R.id.buttonShare);
        spinnerFilter = view.findViewById(R.id.spinnerFilter);
        refreshLayout = view.findViewById(R.id.refreshLayout);

        // setListAdapter has to run before updateSpinnerFilter and before any click, because
        // listCategories is filled only inside getListReport.
        setListAdapter();
        updateSpinnerFilter();

        listReports.setOnItemClickListener((parent, rowView, i, l) -> showDialogDetail(i));

        buttonGraph.setOnClickListener(v -> startActivityGraph());

        buttonShare.setOnClickListener(new FragmentReportsClickListener(this));

        spinnerFilter.setOnClickListener(v -> showDialogFilter());

        // A refresh syncs only for a logged-in user; otherwise the spinner is stopped and nothing
        // is reloaded.
        refreshLayout.setOnRefreshListener(() -> {
            boolean logged = new Utilities(context).isLogged();

            if (logged) {
                processRefresh();
            } else {
                closeRefresh(false);
            }
        });

        return view;
    }

    /**
     * Starts the export of the category list currently on screen.
     */
    void onShareClick(View view) {
        exportList();
    }

    @Override
    public void onResume() {
        super.onResume();

        new SetAnalytics(context);
        // userPk must run first, because setPermissions reads the pk and owner that it sets.
        userPk();
        setPermissions();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (cursor != null) {
            cursor.close();
        }
    }

    private void updateSpinnerFilter() {
        // Any value other than "+" or "-", including the stored "+-", shows the all label.
        if (sign.equals("+")) {
            spinnerFilter.setText(R.string.incomes);
        } else if (sign.equals("-")) {
            spinnerFilter.setText(R.string.expenses);
        } else {
            spinnerFilter.setText(R.string.all);
        }
    }

    private void setPermissions() {
        Log.i(TAG, "setPermissions()");
        if (owner == 0) {
            // Reads the update and delete permission columns of the sub_users row for this pk,
            // then closes that cursor.
            Cursor cursorSubUsers = database.getCursorByPk(pk, "sub_users", "pk_sub_user");
            canUpdate = database.getBoolean(cursorSubUsers, "column_update");
            canDelete = database.getBoolean(cursorSubUsers, "column_delete");
            cursorSubUsers.close();
        }
    }

    private void layoutVisibility() {
        Log.i(TAG, "layoutVisibility()");
        if (listCategories.size() == 0) {
            layoutNoRecords.setVisibility(View.VISIBLE);
        } else {
            layoutNoRecords.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the movements of the tapped category. The category's own sign is used for the pk
     * lookup, the cursor and the total, so that in the "+-" filter each row still matches its own
     * kind of movement.
     */
    private void showDialogDetail(int position) {
        Log.i(TAG, "showDialogDetail()");

        dlgDetail = customDialog.buildDialog(R.layout.dialog_list_detail);

        ListView listDetail = dlgDetail.findViewById(R.id.listDetail);
        ImageButton buttonOk = dlgDetail.findViewById(R.id.buttonOk);

        textTotalDialog = dlgDetail.findViewById(R.id.textTotal);

        String sign = listCategories.get(position).getSign();
        String category = listCategories.get(position).getCategory();

        int pkCategory = database.getCategoryPk(category, sign);

        cursor = database.getCursorMovementsByCategory(pkCategory, pk_project, listCategories.get(position).getSign());
        adapterList = new AdapterList(context, cursor, 1, database);

        listDetail.setAdapter(adapterList);
        // Moving the shared cursor to the tapped row is what lets doActions and showDialogUpdate
        // read the chosen movement.
        listDetail.setOnItemClickListener((parent, view, i, l) -> {
            cursor.moveToPosition(i);
            popupMenu(pkCategory, view);
        });

        String total = getTotalDialogDetail(pkCategory, listCategories.get(position).getSign());
        textTotalDialog.setText(total);

        // Closing the dialog reloads the category list so that any edits or deletions made inside
        // it appear in the totals.
        buttonOk.setOnClickListener(v -> {
            dlgDetail.dismiss();
            setListAdapter();
        });
    }

    private void popupMenu(final int pkCategory, final View view) {

        Log.i(TAG, "popupMenu()");

        final Dialog dialog = customDialog.buildDialogList(R.layout.menu);
        final ListView listMenu = dialog.findViewById(R.id.listMenu);

        List<ModelImageText> listItems = new ArrayList<>();
        listItems.add(new ModelImageText(context.getString(R.string.update), R.drawable.menu_edit));
        listItems.add(new ModelImageText(context.getString(R.string.delete), R.drawable.menu_delete));

        listMenu.setAdapter(new AdapterImageText(context, listItems));

        // The tapped position is passed straight to doActions as the action code: 0 means update
        // and 1 means delete.
        listMenu.setOnItemClickListener((parent, rowView, position, id) -> {
            doActions(position, pkCategory, view);
            dialog.dismiss();
        });
    }

    private void doActions(int position, final int fk_category, final View view) {

        // The movement pk comes from the row the shared cursor was moved to by the detail list
        // click.
        int pk_movement = database.getInteger(cursor, "pk_movement");

        switch (position) {
            case ACTION_UPDATE:

                if (canUpdate) {
                    showDialogUpdate(pk_movement);
                } else {
                    customDialog.createDialog(R.string.message_permission_denied, "PERMISSION_UPDATE", R.layout.dialog_attention);
                }
                break;

            case ACTION_DELETE:

                if (canDelete) {
                    // After a confirmed delete, the detail list is requeried and the host is told
                    // to recompute its balance.
                    customDialog.showDialogDelete("movements", pk_movement, view, result -> {
                        updateAdapterDialog(fk_category);
                        listener.updateBalance();
                    });
                } else {
                    customDialog.createDialog(R.string.message_permission_denied, "PERMISSION_DELETE", R.layout.dialog_attention);
                }
                break;
        }
    }

    private void updateAdapterDialog(int fk_category) {
        Log.i(TAG, "updateAdapter()");
        // Requeries with the fragment's filter sign. When no movements are left, the detail dialog
        // is closed and the category list is rebuilt, and the adapter then gets the new cursor and
        // the header totals are refreshed.
        cursor = database.getCursorMovementsByCategory(fk_category, pk_project, sign);

        if (cursor.getCount() == 0) {
            dlgDetail.dismiss();
            setListAdapter();
        }

        if (cursor != null) {
            adapterList.changeCursor(cursor);
            updateBalance();
        } else {
            if (dlgDetail != null) {
                dlgDetail.dismiss();
                setListAdapter();
            }
        }

        layoutVisibility();
    }

    private void startActivityGraph() {
        Intent intent = new Intent(context, ActivityGraph.class);
        // Passes the current filter so the graph shows the same kind of movements.
        intent.putExtra("sign", sign);
        startActivity(intent);
        activity.overridePendingTransition(R.anim.left_in, R.anim.left_out);
    }

    private void getListReport() {
        Log.i(TAG, "getListReport()");
        listCategories = database.getListReport(pk_project, sign);

        // With no categories, the empty-state layout is shown and the graph and share buttons are
        // hidden, so neither can act on an empty list.
        if (listCategories.size() == 0) {
            layoutNoRecords.setVisibility(View.VISIBLE);
            buttonGraph.setVisibility(View.GONE);
            buttonShare.setVisibility(View.GONE);
        } else {
            layoutNoRecords.setVisibility(View.GONE);
            buttonGraph.setVisibility(View.VISIBLE);
            buttonShare.setVisibility(View.VISIBLE);
        }
    }

    private String getTotalDialogDetail(int pkCategory, String sign) {
        double total = database.getSumMovementsCategory(pkCategory, pk_project, sign);
        return currency.format(total);
    }

    private void showDialogUpdate(final int pkMovement) {
        final Dialog dialog = customDialog.buildDialog(R.layout.dialog_edit_record);

        TextView tvTitle = dialog.findViewById(R.id.titleDialog);
        spinnerCategory = dialog.findViewById(R.id.spinnerCategory);
        editAmount = dialog.findViewById(R.id.editAmount);
        editDescription = dialog.findViewById(R.id.editDescription);
        textDate = dialog.findViewById(R.id.textDate);
        textTime = dialog.findViewById(R.id.textTime);
        ImageButton buttonOk = dialog.findViewById(R.id.buttonOk);
        ImageButton buttonClose = dialog.findViewById(R.id.buttonClose);

        // All initial values come from the row the shared cursor points at. The sign read here
        // also limits the category picker and is passed to save for the category lookup.
        String spinnerSign = database.getString(cursor, "sign");
        String category = database.getString(cursor, "category_name");
        double amount = database.getDouble(cursor, "amount");
        String description = database.getString(cursor, "detail");

        date = database.getString(cursor, "date");
        time = database.getString(cursor, "time");

        final int day = functions.getDayInteger(date);
        final int month = functions.getMonthInteger(date);
        final int year = functions.getYearInteger(date);

        tvTitle.setText(R.string.update);
        editAmount.setText(functions.roundDouble(amount));
        editDescription.setText(description);
        textDate.setText(functions.getDateToDisplay(date));
        textTime.setText(functions.getTimeToDisplay(time));
        spinnerCategory.setText(category);

        spinnerCategory.setOnClickListener(v -> customDialog.dialogListViewCategories(spinnerSign, spinnerCategory));

        // The calendar callback writes the picked date into the date field, which is what save
        // later stores.
        textDate.setOnClickListener(v -> customDialog.showDialogCalendar(textDate, year, month, day, date -> FragmentReports.this.date = date));

        textTime.setOnClickListener(v -> showDialogTime());

        buttonOk.setOnClickListener(v -> save(dialog, pkMovement, spinnerSign));

        buttonClose.setOnClickListener(v -> dialog.dismiss());
    }

    /**
     * Parses the stored time by fixed positions. For example, "14:30 hrs" gives hour 14 and minute
     * 30; because it contains "hrs" and the hour is at least 12, the hour becomes 2 and pmIndex
     * becomes 1. "09:15 am" gives hour 9, minute 15, and characters 6 to 8 equal "am", so pmIndex
     * stays 0.
     */
    private void showDialogTime() {
        int hour = functions.strToInt(time.substring(0, 2));
        int minute = functions.strToInt(time.substring(3, 5));
        // 0 for AM, 1 for PM
        int pmIndex = 0;

        if (time.contains("hrs")) {
            if (hour >= 12) {
                hour = hour - 12;
                pmIndex = 1;
            }
        } else {
            String amPm = time.substring(6, 8);

            if (!amPm.equals("am")) {
                pmIndex = 1;
            }
        }

        TimePickerDialog tpd = TimePickerDialog.newInstance((view, hourOfDay, minute1, second) -> {
            // The picked time is rebuilt in the stored format and kept in the time field, so save
            // writes the new value.
            String formattedTime = functions.getTime(hourOfDay, minute1, functions.getAmPm(hourOfDay));
            time = formattedTime;
            textTime.setText(functions.getTimeToDisplay(formattedTime));
        }, hour, minute, functions.is24HoursMode(), pmIndex);
        tpd.show(activity.getFragmentManager(), "dialog_fragment_time");
    }

    private void save(Dialog dialog, int pkMovement, String sign) {
        Log.i(TAG, "save()");

        String txtDescription = editDescription.getText().toString().trim();
        String sCategory = spinnerCategory.getText().toString();
        // The category is looked up by the displayed name and the movement's sign; if no category
        // matches, the pk is 0 and validations rejects the save.
        int pkCategory = database.getCategoryPk(sCategory, sign);

        String amount = editAmount.getText().toString();
        amount = functions.roundString(amount);
        double dAmount = functions.strToDouble(amount);

        String dateForQuery = date;
        String timeForQuery = time;

        // On success the movement is updated, the detail list and header are refreshed, the dialog
        // total is recomputed for the possibly changed category, and the host balance is updated.
        if (validations(dAmount, pkCategory, txtDescription)) {
            database.updateMovement(pkMovement, dAmount, txtDescription, dateForQuery, timeForQuery, pkCategory);
            updateAdapterDialog(pkCategory);
            dialog.dismiss();
            String total = getTotalDialogDetail(pkCategory, sign);
            textTotalDialog.setText(total);
            customDialog.showMessageSaved();
            listener.updateBalance();
            functions.hideKeyboard(activity);
        }
    }

    /**
     * Checks run in a fixed order and stop at the first failure, which shows its own message:
     * apostrophe in the description, zero amount, unknown category, description over 100
     * characters, then the raw amount text over 20 characters.
     */
    private boolean validations(double dAmount, int pkCategory, String txtDescription) {

        Log.i(TAG, "validations()");

        if (txtDescription.contains("'")) {
            customDialog.createDialog(R.string.message_attention_19, "", R.layout.dialog_attention);
            return false;
        }

        if (dAmount == 0) {
            customDialog.createDialog(R.string.message_attention_01, "", R.layout.dialog_attention);
            return false;
        }

        if (pkCategory == 0) {
            customDialog.createDialog(R.string.message_attention_02, "", R.layout.dialog_attention);
            return false;
        }

        if (txtDescription.length() > 100) {
            customDialog.createDialog(R.string.characters_exceeded, getString(R.string.add_description) + " 100", R.layout.dialog_attention);
            return false;
        }

        if (editAmount.length() > 20) {
            customDialog.createDialog(R.string.characters_exceeded, getString(R.string.add_amount) + " 20", R.layout.dialog_attention);
            return false;
        }

        return true;
    }

    private void updateBalance() {
        Log.i(TAG, "updateBalance()");
        // The initial balance of the project is added to incomes only. For example, an initial
        // balance of 100, incomes of 50 and expenses of 30 show 150, 30 and a balance of 120 in
        // the both view.
        double initBalance = getInitialBalance();

        double income = database.getSumMovements("+", pk_project);
        double expense = database.getSumMovements("-", pk_project);

        income += initBalance;

        // The single-kind filters hide the income and expense fields and show only that kind's
        // total in the balance field, each with its own icon.
        if (sign.equals("+")) {
            textIncome.setVisibility(View.GONE);
            textExpense.setVisibility(View.GONE);
            textBalance.setText(currency.format(income));
            setBalanceSign(R.drawable.small_income);
        } else if (sign.equals("-")) {
            textIncome.setVisibility(View.GONE);
            textExpense.setVisibility(View.GONE);
            textBalance.setText(currency.format(expense));
            setBalanceSign(R.drawable.small_expense);
        } else {
            textIncome.setVisibility(View.VISIBLE);
            textExpense.setVisibility(View.VISIBLE);

            textIncome.setText(currency.format(income));
            textExpense.setText(currency.format(expense));
            textBalance.setText(currency.format(income - expense));
            setBalanceSign(R.drawable.small_result);
        }
    }

    private void setBalanceSign(int icon) {
        textBalance.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, icon, 0);
    }

    /**
     * Returns 0 when the project row is missing or the cursor is null, and closes the cursor in
     * every case.
     */
    private double getInitialBalance() {
        Cursor cursor = database.getCursorProject(pk_project);
        double initBalance = 0;

        if (cursor != null && cursor.getCount() > 0) {
            initBalance = database.getDouble(cursor, "initial_balance");
        }

        if (cursor != null) {
            cursor.close();
        }

        return initBalance;
    }

    private void setListAdapter() {
        Log.i(TAG, "setListAdapter()");

        // Reloads the categories, which also updates the empty-state layout and button visibility,
        // before binding them to a new adapter and refreshing the header.
        getListReport();
        AdapterReports adapterReports = new AdapterReports(context, listCategories);
        listReports.setAdapter(adapterReports);
        updateBalance();
    }

    private List<String> getListFilters() {
        List<String> list = new ArrayList<>();
        list.add(functions.getstr(R.string.incomes));
        list.add(functions.getstr(R.string.expenses));
        list.add(functions.getstr(R.string.all));
        return list;
    }

    private void showDialogFilter() {
        Log.i(TAG, "showDialogFilter()");
        final Dialog dialog = customDialog.buildDialog(R.layout.menu);
        final ListView menuList = dialog.findViewById(R.id.listMenu);
        List<String> list = getListFilters();

        menuList.setAdapter(new AdapterText(context, list));
        // The menu index follows the order of getListFilters: 0 incomes, 1 expenses, 2 all. The
        // new sign is saved so the next session opens with the same filter.
        menuList.setOnItemClickListener((parent, view, index, id) -> {

            switch (index) {
                case 0:
                    sign = "+";
                    break;
                case 1:
                    sign = "-";
                    break;
                case 2:
                    sign = "+-";
                    break;
            }

            preferences.edit().putString("report_sign", sign).apply();
            setListAdapter();
            updateBalance();
            updateSpinnerFilter();
            dialog.dismiss();
        });
    }

    private void exportList() {
        listExport.clear();
        listCSV.clear();
        int index = 0;

        // Ids are numbered from 1 in list order. A category "Food" with counter 3 and amount 12.5
        // becomes the row 1, "Food (3)" in both lists, with the amount formatted as currency only
        // in the CSV row.
        for (int i = 0; i < listCategories.size(); i++) {
            ModelCategory category = listCategories.get(i);
            String description = category.getCategory() + " (" + category.getCounter() + ")";
            int id = ++index;
            double amount = category.getAmount();

            listExport.add(new ModelExport(id, description, amount));
            listCSV.add(convertToArray(String.valueOf(id), description, currency.format(amount)));
        }

        FileShare fileShare = new FileShare(context);
        fileShare.setFileExcelFromReport(functions.getstr(R.string.title_reports), listCSV, listExport);
    }

    private String[] convertToArray(String id, String description, String amount) {
        return new String[]{id, description, amount};
    }

    /**
     * Always stops the refresh animation; the list and totals are reloaded only when the sync
     * reports success.
     */
    private void closeRefresh(boolean result) {
        Log.i(TAG, "closeRefresh()");
        refreshLayout.setRefreshing(false);
        refreshLayout.cancelLongPress();

        if (result) {
            setListAdapter();
            updateBalance();
        }
    }

    private void processRefresh() {
        Log.i(TAG, "processRefresh()");

        final UploadInformation uploadInformation = new UploadInformation(context);

        // Each step starts only in the previous step's callback: delete, save categories, upload,
        // save movements, then pull the project. The last result decides whether the screen
        // reloads.
        uploadInformation.deleteInformation(deleted ->
                uploadInformation.saveProjectCategory(true, savedCategories ->
                        uploadInformation.upInformation(uploaded ->
                                uploadInformation.saveMovements(savedMovements ->
                                        new Sync(context).getProject(true, result -> closeRefresh(result))))));
    }

    /**
     * Stores the pk and owner value that setPermissions uses to decide whether to load sub-user
     * permissions.
     */
    private void userPk() {
        Log.i(TAG, "userPk()");
        ValidationGetPk validationGetPk = new ValidationGetPk(context);
        this.pk = validationGetPk.getPk();
        owner = validationGetPk.getOwner();
    }
}
