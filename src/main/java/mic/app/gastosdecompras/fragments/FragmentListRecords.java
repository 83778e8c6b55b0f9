/*
 * Shows the selected project's movements in a list, filtered by the sign field ("+-" for all, "+"
 * for incomes, "-" for expenses), with a total for that filter. A tap moves the shared cursor to
 * the tapped row and opens an update/delete menu. Both actions read that row, check the sub-user
 * permissions, then reload the cursor and ask the attached activity to refresh its balance. A
 * swipe refresh, for a logged-in user, runs a chain of sync callbacks before the list is reloaded.
 * The cursor field is replaced on every reload and closed in onDestroy.
 */
package mic.app.gastosdecompras.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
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
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import mic.app.gastosdecompras.OnUpdateBalanceListener;
import mic.app.gastosdecompras.R;
import mic.app.gastosdecompras.adapters.AdapterImageText;
import mic.app.gastosdecompras.adapters.AdapterList;
import mic.app.gastosdecompras.adapters.AdapterText;
import mic.app.gastosdecompras.dialogs.time.TimePickerDialog;
import mic.app.gastosdecompras.files.DatabaseV2;
import mic.app.gastosdecompras.files.FileShare;
import mic.app.gastosdecompras.json.Sync;
import mic.app.gastosdecompras.json.UploadInformation;
import mic.app.gastosdecompras.models.ModelImageText;
import mic.app.gastosdecompras.utils.Currency;
import mic.app.gastosdecompras.utils.CustomDialog;
import mic.app.gastosdecompras.utils.Functions;
import mic.app.gastosdecompras.utils.Utilities;
import mic.app.gastosdecompras.utils.ValidationGetPk;

public class FragmentListRecords extends Fragment {

    private DatabaseV2 database;
    private static final String TAG = "FRAGMENT_LIST";
    /**
     * These codes equal the row positions of the menu built in popupMenu (update first, delete
     * second), so a tapped position can be passed straight to doActions.
     */
    private final static int ACTION_UPDATE = 0;
    private final static int ACTION_DELETE = 1;
    /**
     * Read once in onCreateView; every cursor query and sum in this class uses it.
     */
    private int fk_project;
    /**
     * Set by getPKUser; a value of 0 makes setPermissions load per-action rights from sub_users,
     * and any other value keeps both flags true.
     */
    private int owner;
    private int pk;
    private boolean canDelete = true;
    private boolean canUpdate = true;
    /**
     * Shared by the list, the menu actions, the edit dialog and the export; its position is the
     * row last tapped, so the readers work on that row.
     */
    private Cursor cursor;
    /**
     * The text colour from the layout, captured before updateTotal can turn it red, so a
     * non-negative total can get it back.
     */
    private int totalColor;
    private Context context;
    private Currency currency;
    private Functions functions;
    private ListView listView;
    private OnUpdateBalanceListener listener;
    private AdapterList adapterList;
    private LinearLayout layoutNoRecords;
    private SwipeRefreshLayout refreshLayout;
    private TextView textTotal;
    private CustomDialog customDialog;
    private Activity activity;
    /**
     * Filter passed to both the movements query and the sum, so the list and the total always
     * describe the same rows.
     */
    private String sign = "+-";

    // dialog edit
    private String date;
    /**
     * These dialog views are reassigned each time showDialogUpdate builds a dialog, so save and
     * validations read the most recently opened one.
     */
    private EditText editAmount;
    private EditText editDescription;
    private TextView spinnerCategory;
    private TextView textDate;
    private TextView textTime;
    /**
     * Holds the time in the form produced by functions.lengthTime7 or functions.getTime;
     * showDialogTime parses it and save writes it as is.
     */
    private String time;

    private TextView spinnerFilter;

    public FragmentListRecords() {
        // onCreateView is overridden and inflates this same layout itself, so that inflation is
        // the view that is used.
        super(R.layout.fragment_list);
    }

    /**
     * Called with false when the user is not logged in, and with the result of the final sync step
     * otherwise; only true reloads the cursor and the total.
     */
    private void closeRefresh(boolean update) {
        Log.i(TAG, "closeRefresh()");
        refreshLayout.setRefreshing(false);
        refreshLayout.cancelLongPress();
        if (update) {
            setCursorAdapter();
            updateTotal();
        }
    }

    /**
     * The action is a menu position. Both branches rely on the cursor already sitting on the
     * tapped row. A denied permission shows an attention dialog instead.
     */
    private void doActions(int action, View v) {
        Log.i(TAG, "doActions()");
        switch (action) {

            case ACTION_UPDATE:
                if (canUpdate) {
                    showDialogUpdate();
                } else {
                    customDialog.createDialog(R.string.message_permission_denied, "PERMISSION_UPDATE", R.layout.dialog_attention);
                }
                break;

            case ACTION_DELETE:
                if (canDelete) {
                    // The key is read before the confirmation dialog opens, while the cursor still
                    // points at the tapped row.
                    int pkMovement = database.getInteger(cursor, "pk_movement");
                    customDialog.showDialogDelete(
                            "movements",
                            pkMovement,
                            v,
                            result -> {
                                Log.i(TAG, "We deleted a record!");
                                updateAdapter();
                                listener.updateBalance();
                            });
                } else {
                    customDialog.createDialog(R.string.message_permission_denied, "PERMISSION_DELETE", R.layout.dialog_attention);
                }
                break;

        }
    }

    private void exportList() {
        Log.i(TAG, "exportList()");
        // The count reflects the current filter, so an export holds only the rows on screen. An
        // empty list shows an attention message instead of creating a file.
        if (cursor.getCount() > 0) {
            FileShare fileShare = new FileShare(context);
            fileShare.setFileExcelFromList(cursor);
        } else {
            customDialog.createDialog(R.string.message_attention_23, "", R.layout.dialog_attention);
        }
    }

    private List<String> getListFilters() {
        Log.i(TAG, "getListFilters()");
        List<String> list = new ArrayList<>();
        // The order matters: showDialogFilter maps position 0 to all, 1 to incomes and 2 to
        // expenses.
        list.add(functions.getstr(R.string.all));
        list.add(functions.getstr(R.string.incomes));
        list.add(functions.getstr(R.string.expenses));
        return list;
    }

    private void getPKUser() {
        Log.i(TAG, "getPKUser()");
        ValidationGetPk validationGetPk = new ValidationGetPk(context);
        // Both values must be set before setPermissions runs, which is why onCreateView calls this
        // first.
        pk = validationGetPk.getPk();
        owner = validationGetPk.getOwner();
    }

    /**
     * On attach our fragment to the activity we also take the activity as OnUpdateBalanceListener
     * so we can update the balance.
     * @param context Activity that is attached to the fragment.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i(TAG, "onAttach()");

        activity = (Activity) context;
        this.context = context;

        // If the context does not implement the interface, the failure is only logged and listener
        // keeps its previous value.
        try {
            listener = (OnUpdateBalanceListener) context;
        } catch (ClassCastException e) {
            Log.e(TAG, "Can not implement FragmentList listener");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list, container, false);

        customDialog = new CustomDialog(context);
        database = new DatabaseV2(context);
        // The project is read once here; a later change of selected project is not picked up until
        // the view is created again.
        fk_project = database.getSelectedProjectPk();
        functions = new Functions(context);
        currency = new Currency(context);

        TextView textProjectName = view.findViewById(R.id.textProjectName);
        textProjectName.setText(database.getSelectedProjectName());

        listView = view.findViewById(R.id.listRecords);
        layoutNoRecords = view.findViewById(R.id.layoutNoRecords);
        refreshLayout = view.findViewById(R.id.refreshLayout);
        textTotal = view.findViewById(R.id.textTotal);
        // Taken before updateTotal runs, so it is the layout's own colour and never the red one.
        totalColor = textTotal.getCurrentTextColor();
        spinnerFilter = view.findViewById(R.id.spinnerFilter);

        spinnerFilter.setOnClickListener(v -> showDialogFilter());

        listView.setOnItemClickListener((parent, v, position, id) -> {
            // The shared cursor is moved to the tapped row, which doActions and showDialogUpdate read.
            cursor.moveToPosition(position);
            popupMenu(v);
        });

        // Order matters: the user's pk and owner flag feed setPermissions, and the views found
        // above must exist before the adapter, total and filter label are set.
        getPKUser();
        setPermissions();
        setCursorAdapter();
        updateTotal();
        updateSpinnerFilter();

        ImageButton buttonShare = view.findViewById(R.id.buttonShare);
        buttonShare.setOnClickListener(v -> exportList());

        // we implement a listener to swipe refresh layout.
        refreshLayout.setOnRefreshListener(() -> {
            Utilities utilities = new Utilities(context);
            // Without a login the sync chain is skipped and the spinner is stopped without
            // reloading.
            if (utilities.isLogged()) {
                processRefresh();
            } else {
                closeRefresh(false);
            }
        });

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy()");
        // Releases the last cursor the list was showing; earlier ones are closed when
        // setCursorAdapter replaces them.
        if (cursor != null) {
            cursor.close();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.i(TAG, "onDetach()");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "onResume()");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.i(TAG, "onViewCreated()");
        view.requestLayout();
    }

    private void layoutVisibility() {
        Log.i(TAG, "layoutVisibility()");
        // A null cursor and an empty result both show the placeholder layout.
        if (cursor == null || cursor.getCount() == 0) {
            layoutNoRecords.setVisibility(View.VISIBLE);
        } else {
            layoutNoRecords.setVisibility(View.GONE);
        }
    }

    private void popupMenu(View v) {
        Log.i(TAG, "popupMenu()");
        Dialog dialog = customDialog.buildDialogList(R.layout.menu);
        ListView listView = dialog.findViewById(R.id.listMenu);

        // The row order here defines the action codes: index 0 is ACTION_UPDATE and index 1 is
        // ACTION_DELETE.
        List<ModelImageText> menu = new ArrayList<>();
        menu.add(new ModelImageText(context.getString(R.string.update), R.drawable.menu_edit));
        menu.add(new ModelImageText(context.getString(R.string.delete), R.drawable.menu_delete));

        listView.setAdapter(new AdapterImageText(context, menu));

        listView.setOnItemClickListener((parent, rowView, position, id) -> {
            // The row view v is passed on, not the menu row, so the delete dialog gets the list
            // item that was tapped.
            doActions(position, v);
            dialog.dismiss(); });
    }

    /**
     * Runs the refresh chain (delete, upload, save movements, get project) and then closes the
     * refresh indicator, reloading the list if there was a change.
     */
    private void processRefresh() {
        Log.i(TAG, "processRefresh()");
        UploadInformation uploadInformation = new UploadInformation(context);
        // first we delete the information.
        uploadInformation.deleteInformation(deleted -> {
            // Second we upload the information.
            uploadInformation.upInformation(uploaded -> {
                // third we save the movements.
                uploadInformation.saveMovements(savedMovements -> {
                    // finally we get the project again.
                    Sync sync = new Sync(context);
                    sync.getProject(true, result -> closeRefresh(result));
                });
            });
        });
    }

    private void save(Dialog dialog, int pkMovement, String sign) {
        Log.i(TAG, "save()");
        // obtain all data.
        String description = editDescription.getText().toString().trim();
        String amountStr = editAmount.getText().toString();
        // The typed text is rounded before parsing; a result of 0 is rejected later by
        // validations.
        amountStr = functions.roundString(amountStr);
        double amount = functions.strToDouble(amountStr);
        Log.i(TAG, "save: " + sign);
        // The category is looked up by its shown name together with the movement's sign, so an
        // income and an expense category with the same name stay apart. A 0 result is treated as
        // invalid.
        int fk_category = database.getCategoryPk(spinnerCategory.getText().toString(), sign);
        Log.i(TAG, "save: " + spinnerCategory.getText().toString());
        Log.i(TAG, "save: " + fk_category);

        // Give validation and update it in the database.
        if (validations(amount, fk_category, description)) {
            // After a valid save the list and total are reloaded before the dialog closes, and
            // only then is the activity's balance refreshed and the keyboard hidden.
            database.updateMovement(pkMovement, amount, description, date, time, fk_category);
            updateAdapter();
            dialog.dismiss();
            customDialog.showMessageSaved();
            listener.updateBalance();
            functions.hideKeyboard(activity);
        }
    }

    private void setCursor() {
        Log.i(TAG, "setCursor()");
        // Only replaces the field; callers decide what happens to the previous cursor.
        cursor = database.getCursorMovementsByProject(fk_project, sign);
    }

    private void setCursorAdapter() {
        Log.i(TAG, "setCursorAdapter()");
        // The cursor of the adapter being replaced is closed first.
        if (cursor != null) cursor.close();
        setCursor();
        // Create a new Adapter and send the cursor.
        adapterList = new AdapterList(context, cursor, 1, database);
        listView.setAdapter(adapterList);
        layoutVisibility();
    }

    private void setPermissions() {
        Log.i(TAG, "setPermission()");
        if (owner == 0) {
            // This local cursor hides the shared field and is closed at once; only the two
            // permission flags are kept.
            Cursor cursor = database.getCursorByPk(pk, "sub_users", "pk_sub_user");
            canUpdate = database.getBoolean(cursor, "column_update");
            canDelete = database.getBoolean(cursor, "column_delete");
            cursor.close();
        }
    }

    private void showDialogFilter() {
        Log.i(TAG, "showDialogFilter()");
        Dialog dialog = customDialog.buildDialog(R.layout.menu);
        ListView listMenu = dialog.findViewById(R.id.listMenu);
        List<String> menu = getListFilters();
        listMenu.setAdapter(new AdapterText(context, menu));

        listMenu.setOnItemClickListener((parent, view, position, id) -> {
            // Positions follow getListFilters: 0 all, 1 incomes, and anything else expenses.
            if (position == 0) {
                sign = "+-"; // this sign is for ALL.
            } else if (position == 1) {
                sign = "+"; // this sign is for INCOMES.
            } else {
                sign = "-"; // this sign is for EXPENSES.
            }
            // Reloading the list, the total and the label together keeps all three on the newly
            // chosen sign.
            setCursorAdapter();
            updateTotal();
            updateSpinnerFilter();

            dialog.dismiss();
        });

    }

    /**
     * This method will show a TimePickerDialog to update the time.
     */
    private void showDialogTime() {
        Log.i(TAG, "showDialogTime: " + time);
        int hour = functions.getHours(time);
        int minute = functions.getMinutes(time);
        // we need to get the amPm time (0 = am, 1 = pm).
        int amPm = 0;
        // A "hrs" suffix marks a 24-hour string. Hours 12 to 23 become 0 to 11 with pm; for
        // example, 15 becomes 3 with amPm 1.
        if (time.contains("hrs")) {
            if (hour >= 12) {
                hour = hour - 12;
                amPm = 1;
            }
        } else {
            // For a 12-hour string the characters at index 6 and 7 are compared with "am"; for
            // example "08:30 am" stays am, and any other pair sets pm.
            if (!time.substring(6, 8).equals("am")) {
                amPm = 1;
            }
        }
        TimePickerDialog timePickerDialog = TimePickerDialog.newInstance(
                (view, hourOfDay, minute1, second) -> {
                    // The picked hour is turned back into the stored time format, so save writes
                    // what the label now shows.
                    int amPm1 = functions.getAmPm(hourOfDay);
                    time = functions.getTime(hourOfDay, minute1, amPm1);
                    // we show the time in TextTime with getTimeToDisplay().
                    textTime.setText(functions.getTimeToDisplay(time));
                }, hour, minute, functions.is24HoursMode(), amPm);
        timePickerDialog.show(activity.getFragmentManager(), "dialog_fragment_time");
    }

    private void showDialogUpdate() {
        Log.i(TAG, "showDialogUpdate()");
        // we build the dialog.
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_edit_record);
        // find all of our views on the dialog that we have built.
        TextView titleDialog = dialog.findViewById(R.id.titleDialog);
        spinnerCategory = dialog.findViewById(R.id.spinnerCategory);
        editAmount = dialog.findViewById(R.id.editAmount);
        editDescription = dialog.findViewById(R.id.editDescription);
        textDate = dialog.findViewById(R.id.textDate);
        textTime = dialog.findViewById(R.id.textTime);
        ImageButton buttonOk = dialog.findViewById(R.id.buttonOk);
        ImageButton buttonClose = dialog.findViewById(R.id.buttonClose);

        // Every value comes from the row the cursor was moved to when the item was tapped. The
        // date field is reset here and changed only by the calendar callback.
        date = database.getString(cursor, "date");
        int day = functions.getDayInteger(date);
        int month = functions.getMonthInteger(date);
        int year = functions.getYearInteger(date);

        int pkMovement = database.getInteger(cursor, "pk_movement");
        // This local sign belongs to the movement, not to the list filter; it picks the dialog
        // title, limits the category list and is passed to save.
        String sign = database.getString(cursor, "sign");
        String categoryName = database.getString(cursor, "category_name");
        double amount = database.getDouble(cursor, "amount");
        String description = database.getString(cursor, "detail");
        String timeTemp = database.getString(cursor, "time");
        time = functions.lengthTime7(timeTemp);

        titleDialog.setText(sign.equals("+") ? R.string.update_income : R.string.update_expense);
        editAmount.setText(functions.roundDouble(amount));
        editDescription.setText(description);
        editAmount.requestFocus();
        textDate.setText(functions.getDateToDisplay(date));
        textTime.setText(functions.getTimeToDisplay(time));
        spinnerCategory.setText(categoryName);

        spinnerCategory.setOnClickListener(view -> customDialog.dialogListViewCategories(sign, spinnerCategory));

        textDate.setOnClickListener(view -> customDialog.showDialogCalendar(textDate, year, month, day,
                chosenFormatedDate -> date = chosenFormatedDate));

        textTime.setOnClickListener(view -> showDialogTime());

        buttonClose.setOnClickListener(v -> dialog.dismiss());

        buttonOk.setOnClickListener(v -> {
            // An empty amount only shows a toast; any other text goes through save and its
            // validations.
            if (editAmount.length() > 0) {
                save(dialog, pkMovement, sign);
            } else {
                Toast.makeText(context, R.string.empty_fields, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Unlike setCursorAdapter, this keeps the existing adapter and swaps its cursor, then
     * refreshes the placeholder and the total.
     */
    private void updateAdapter() {
        Log.i(TAG, "updateAdapter()");
        setCursor();
        adapterList.changeCursor(cursor);
        layoutVisibility();
        updateTotal();
    }

    private void updateSpinnerFilter() {
        Log.i(TAG, "updateSpinnerFilter()");
        if (sign.equals("+")) {
            spinnerFilter.setText(R.string.incomes);
        } else if (sign.equals("-")) {
            spinnerFilter.setText(R.string.expenses);
        } else {
            spinnerFilter.setText(R.string.all);
        }
    }

    private void updateTotal() {
        Log.i(TAG, "updateTotal()");
        // get the Sum of the movements for the current filter.
        double total = database.getSumMovements(sign, this.fk_project);
        // Red is applied only for a negative total; otherwise the layout's colour is restored.
        if (total < 0) {
            textTotal.setTextColor(activity.getResources().getColor(R.color.red_400));
        } else textTotal.setTextColor(totalColor);
        textTotal.setText(currency.format(total));
    }

    /**
     * Checks run in order; the first failing rule shows its message and returns false, so at most
     * one dialog appears per attempt.
     */
    private boolean validations(double amount, int fk_category, String description) {
        Log.i(TAG, "validations()");
        Log.i(TAG, "fk category " + fk_category);
        Log.i(TAG, "amount " + amount);
        Log.i(TAG, "description " + description);
        // if there is a single quotation mark, it is not valid.
        if (description.contains("'")) {
            customDialog.createDialog(R.string.message_attention_19, "", R.layout.dialog_attention);
            return false;
        }
        // if fk_category is 0, it is not valid.
        if (fk_category == 0) {
            customDialog.createDialog(R.string.message_attention_02, "", R.layout.dialog_attention);
            return false;
        }
        // if the amount is equals to zero, it is not valid.
        if (amount == 0) {
            customDialog.createDialog(R.string.message_attention_01, "", R.layout.dialog_attention);
            return false;
        }
        // if the description is bigger than 100 characters, it is not valid.
        if (description.length() > 100) {
            customDialog.createDialog(R.string.characters_exceeded, getString(R.string.add_description) + " 100", R.layout.dialog_attention);
            return false;
        }
        // if the amount length is bigger than 20 characters, it is not valid.
        if (editAmount.length() > 20) {
            customDialog.createDialog(R.string.characters_exceeded, getString(R.string.add_amount) + " 20", R.layout.dialog_attention);
            return false;
        }
        // if validations are passed, returns true.
        return true;
    }

}
