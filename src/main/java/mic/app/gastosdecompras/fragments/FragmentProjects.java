/*
 * Lists the current subscription's projects from a database cursor and lets the user select, edit,
 * add or delete one through dialogs. A row tap moves the shared cursor to that row. A menu dialog
 * then sends the chosen action to doActions, using the project key read from that row. For
 * non-owners, flags read from the sub-user record gate add, update and delete, and onResume
 * reloads identity, permissions and the list each time. Pull-to-refresh runs an
 * upload-then-download chain, and changes notify the host activity so it can update its balance.
 */
package mic.app.gastosdecompras.fragments;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;

import mic.app.gastosdecompras.OnUpdateBalanceListener;
import mic.app.gastosdecompras.R;
import mic.app.gastosdecompras.adapters.AdapterImageText;
import mic.app.gastosdecompras.adapters.AdapterProjects;
import mic.app.gastosdecompras.files.DatabaseV2;
import mic.app.gastosdecompras.google.SetAnalytics;
import mic.app.gastosdecompras.json.GetData;
import mic.app.gastosdecompras.json.UploadInformation;
import mic.app.gastosdecompras.models.ModelImageText;
import mic.app.gastosdecompras.utils.CustomDialog;
import mic.app.gastosdecompras.utils.Functions;
import mic.app.gastosdecompras.utils.Utilities;
import mic.app.gastosdecompras.utils.ValidationGetPk;

public class FragmentProjects extends Fragment {

    /**
     * These values are the positions of the three menu entries that ListPopup builds, in the order
     * select, update, delete. Reordering one list without the other sends a menu tap to the wrong
     * action.
     */
    private static final int ACTION_SELECT = 0;
    private static final int ACTION_UPDATE = 1;
    private static final int ACTION_DELETE = 2;

    private static final String TAG = "FRAGMENT_PROJECTS";
    private ListView listProjects;
    private SwipeRefreshLayout refreshLayout;
    private DatabaseV2 database;
    private CustomDialog customDialog;
    private Functions functions;
    private AdapterProjects adapterProjects;
    private OnUpdateBalanceListener listener;

    private EditText editProjectName, editInitialBalance;
    /**
     * Shared cursor that setListAdapter, updateAdapter and ACTION_SELECT replace. The row click
     * positions it, and popupMenu and showDialogUpdate read from its current row, so it must stay
     * on the tapped row until the edit dialog is built.
     */
    private Cursor cursor;

    /**
     * pk is the user key used to look up sub_users permissions, owner 0 marks a non-owner, and
     * fk_subscription scopes the duplicate-name queries.
     */
    private int pk, pk_project, fk_subscription, owner;
    /**
     * These start true and are only overwritten when owner is 0, so an owner keeps every
     * permission.
     */
    private boolean canAdd = true, canUpdate = true, canDelete = true;
    private Context context;


    public FragmentProjects() { super(R.layout.fragment_projects); }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context=context;
        try {
            // If the host does not implement the interface, listener stays null and listenerUpdate
            // silently skips balance notifications.
            listener = (OnUpdateBalanceListener) context;
        }catch (ClassCastException e){
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e(TAG, "Can not implement FragmentProjects listener: " + e);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_projects, container, false);
        TextView textNewProject  = view.findViewById(R.id.textNewProject);
        customDialog = new CustomDialog(context);
        database = new DatabaseV2(context);
        functions = new Functions(context);

        ListPopup();
        listProjects = view.findViewById(R.id.listProjects);
        refreshLayout = view.findViewById(R.id.refreshLayout);

        userPk();
        // The adapter must exist here because onResume, which runs after this, calls
        // updateAdapter, which swaps the cursor on it.
        setListAdapter();

        listProjects.setOnItemClickListener((adapterView, rowView, i, l) -> {
            // Positioning the shared cursor first is required: popupMenu reads pk_project from it,
            // and an update later reads the name and balance from the same row.
            cursor.moveToPosition(i);
            popupMenu(rowView);
        });

        refreshLayout.setOnRefreshListener(() -> {
            // When not logged in, the spinner is stopped without reloading the list.
            if(new Utilities(context).isLogged())
                processRefresh();
            else
                closeRefresh(false);
        });

        textNewProject.setOnClickListener(v -> {
            if(canAdd)
                showDialogUpdate(0);
            else
                customDialog.createDialog(R.string.message_permission_denied,"PERMISSION_ADD",R.layout.dialog_attention);
        });

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(cursor!=null)
            cursor.close();
    }
    @Override
    public void onDetach() {
        listener = null;
        super.onDetach();
    }
    @Override
    public void onResume() {
        super.onResume();
        // Identity and permissions are reloaded on every resume, so role changes made elsewhere
        // apply as soon as the fragment is shown again.
        new SetAnalytics(context);
        userPk();
        setPermissions();
        updateAdapter();
    }

    private List<ModelImageText> ListPopup(){
        List<ModelImageText> modelImageText = new ArrayList<>();
        modelImageText.add(new ModelImageText(context.getString(R.string.select), R.drawable.menu_select));
        modelImageText.add(new ModelImageText(context.getString(R.string.update), R.drawable.menu_edit));
        modelImageText.add(new ModelImageText(context.getString(R.string.delete), R.drawable.menu_delete));
        return modelImageText;
    }

    private void closeRefresh(boolean update){
        refreshLayout.setRefreshing(false);
        refreshLayout.cancelLongPress();
        // Only a true flag requeries; processRefresh passes the download result here, so a failed
        // download leaves the list as it was.
        if(update)
            updateAdapter();
    }

    private void doActions(int position, View view){
        Log.i(TAG, "doActions()");
        switch (position){
            case ACTION_SELECT:
                // After marking the project, the list is requeried so rows reflect the stored
                // state, and the host is told to update its balance.
                database.setSelectedProject(pk_project);
                cursor = database.getCursorProjectsBySubscription();
                adapterProjects.changeCursor(cursor);
                listenerUpdate();
                break;
            case ACTION_UPDATE:
                if(canUpdate)
                    showDialogUpdate(pk_project);
                else
                    customDialog.createDialog(R.string.message_permission_denied,"PERMISSION_UPDATE",R.layout.dialog_attention);
                break;
            case ACTION_DELETE:
                if(canDelete)
                    showDialogDelete(pk_project, view);
                else
                    customDialog.createDialog(R.string.message_permission_denied,"PERMISSION_DELETE",R.layout.dialog_attention);
                break;
        }
    }

    private void listenerUpdate() {
        if(listener!=null)
            listener.updateBalance();
    }

    private void popupMenu(View view){
        Log.i(TAG, "popupMenu()");
        // The key comes from the tapped row, which the click listener moved the shared cursor to.
        pk_project = database.getInteger(cursor, "pk_project");
        List<ModelImageText> model = ListPopup();
        Dialog dialog = customDialog.buildDialogList(R.layout.menu);
        ListView listMenu = dialog.findViewById(R.id.listMenu);
        listMenu.setAdapter(new AdapterImageText(context, model));
        // The menu position maps directly to the ACTION constants; the dialog is dismissed after
        // the action runs, so any dialog that action opens appears after the menu closes.
        listMenu.setOnItemClickListener((adapterView, rowView, position, l) -> {
            doActions(position, view);
            dialog.dismiss();
        });
    }

    private void processRefresh(){
        Log.i(TAG, "processRefresh()");
        UploadInformation upload = new UploadInformation(context);
        // Each step starts inside the previous step's callback, so deletion upload,
        // project/category save, upload and download run strictly in that order; the intermediate
        // results are not checked.
        upload.deleteInformation(deleted -> {
            upload.saveProjectCategory(true, new FragmentProjectsFinishListener(this, upload));
        });
    }

    void onProjectCategorySaved(UploadInformation upload, Boolean savedCategories) {
        upload.upInformation(uploaded -> {
            // closeRefresh receives the download result, so the list reloads only when the
            // download reports success.
            new GetData(context).getDataProjects(result -> closeRefresh(result));
        });
    }

    private void save(int pk_project, Dialog dialog) {
        Log.i(TAG, "save()");
        String name = editProjectName.getText().toString().trim();
        // The typed balance is rounded as text before parsing; validation still checks the raw
        // field length separately.
        String balanceStr = functions.roundString(editInitialBalance.getText().toString());
        double balance = functions.strToDouble(balanceStr);
        // If validation fails, the dialog stays open so the user can correct the input; a key of 0
        // inserts a new project, any other key updates that row.
        if (validations(name, balance, pk_project)) {
            if (pk_project==0)
                database.insertProject(name,balance,0);
            else
                database.updateProject(pk_project,name,balance);
            listenerUpdate();
            updateAdapter();
            dialog.dismiss();
        }
    }

    private void setListAdapter() {
        Log.i(TAG, "setListAdapter");
        cursor = database.getCursorProjectsBySubscription();
        adapterProjects = new AdapterProjects(context,cursor, database);
        listProjects.setAdapter(adapterProjects);
    }

    private void setPermissions() {
        Log.i(TAG, "setPermissions()");
        // Only non-owners read the add, update and delete flags from their sub_users row.
        if (owner==0) {
            Cursor cursor = database.getCursorByPk(pk,"sub_users","pk_sub_user");
            canAdd = database.getBoolean(cursor,"column_add");
            canUpdate = database.getBoolean(cursor,"column_update");
            canDelete = database.getBoolean(cursor,"column_delete");
            cursor.close();
        }
    }

    private void showDialogDelete(final int pk, View view) {
        Log.i(TAG, "showDialogDelete()");
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_confirm);
        final DatabaseV2 databaseV2 = new DatabaseV2(context);

        ImageButton buttonOk = dialog.findViewById(R.id.buttonOk);
        ImageButton buttonClose = dialog.findViewById(R.id.buttonClose);
        TextView textBody = dialog.findViewById(R.id.textBody);

        textBody.setText(R.string.message_question_05);

        buttonClose.setOnClickListener(v -> dialog.dismiss());
        buttonOk.setOnClickListener(v -> {
            // When deleteProjects returns false, the project's selected flag decides the outcome.
            // A selected project gets an explanatory dialog and the confirm dialog closes;
            // otherwise the confirm dialog stays open without a message.
            if(databaseV2.deleteProjects(pk)) {
                startAnimationDelete(view);
                dialog.dismiss();
            } else {
                Cursor cursor = databaseV2.getCursorByPk(pk,"projects","pk_project");
                int selected = databaseV2.getInteger(cursor, "selected");
                cursor.close();
                if(selected==1) {
                    customDialog.createDialog(R.string.message_delete_project, "",R.layout.dialog_attention);
                    dialog.dismiss();
                }
            }
        });
    }

    private void showDialogUpdate(final int pk_project) {
        Log.i(TAG, "showDialogUpdate()");
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_edit_project);
        final DatabaseV2 databaseV2 = new DatabaseV2(context);

        TextView title = dialog.findViewById(R.id.titleDialog);
        editProjectName = dialog.findViewById(R.id.editProjectName);
        editProjectName.requestFocus();
        editInitialBalance = dialog.findViewById(R.id.editInitialBalance);

        ImageButton buttonOk = dialog.findViewById(R.id.buttonOk);
        ImageButton buttonClose = dialog.findViewById(R.id.buttonClose);

        String projectName;
        double initialBalance;

        // For an existing project, the values come from the shared cursor row the tap positioned.
        // A new project starts with a blank name, a zero balance and the layout's default title.
        if (pk_project == 0) {
            projectName = "";
            initialBalance = 0;
        }else {
            projectName = databaseV2.getString(cursor, "project_name");
            initialBalance = databaseV2.getDouble(cursor, "initial_balance");
            title.setText(R.string.update);
        }

        editProjectName.setText(projectName);
        editInitialBalance.setText(functions.roundDouble(initialBalance));

        // save reads editProjectName and editInitialBalance, which were just reassigned to this
        // dialog's views, so it always sees the fields of the dialog it was opened from.
        buttonOk.setOnClickListener(view -> save(pk_project, dialog));

        buttonClose.setOnClickListener(view -> {
            // Closing rebuilds the adapter with a fresh cursor, so the shared cursor no longer
            // depends on the tapped row.
            setListAdapter();
            dialog.dismiss();
        });
    }

    private void startAnimationDelete(View view){
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.delete);
        view.startAnimation(animation);
        // The reload is delayed by the animation_delete_delay resource so the row's delete
        // animation can play before the list changes; then the message is shown, the list is
        // requeried and the host is notified.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            customDialog.showMessageDeleted();
            updateAdapter();
            listenerUpdate();
        }, context.getResources().getInteger(R.integer.animation_delete_delay));
    }

    private void updateAdapter() {
        Log.i(TAG, "updateAdapter()");
        cursor = database.getCursorProjectsBySubscription();
        adapterProjects.changeCursor(cursor);
    }

    private void userPk(){
        Log.i(TAG, "userPk()");
        ValidationGetPk validationGetPk = new ValidationGetPk(context);
        pk = validationGetPk.getPk();
        owner = validationGetPk.getOwner();
        fk_subscription = validationGetPk.getPk_subscription();
    }

    /**
     * The checks run in order and stop at the first failure: empty name, apostrophe, name over 50
     * characters, balance text over 20 characters, negative balance, then duplicate name in the
     * same subscription.
     */
    private boolean validations(String name, double balance, int pk_project) {
        Log.i(TAG, "validations()");
        Cursor cursor;
        if (name.isEmpty()){
            functions.toast(R.string.project_valid_name);
            return false;
        }else if(name.contains("'")){
            functions.toast(R.string.message_apostrophe_project);
            return false;
        } else if (name.length() >50) {
            customDialog.createDialog(R.string.characters_exceeded, getString(R.string.project_name) + " 50",R.layout.dialog_attention);
            return false;
        }  else if (editInitialBalance.length() >20) {
            customDialog.createDialog(R.string.characters_exceeded, getString(R.string.add_initial_balance) + " 20",R.layout.dialog_attention);
            return false;
        }else if (balance < 0) {
            functions.toast(R.string.message_attention_01);
            return false;
        }else {
            // COLLATE NOCASE makes "Home" clash with an existing "home". New names are compared
            // only against rows with deleted=0, while updates exclude the edited project itself so
            // it can keep its own name.
            if (pk_project == 0) {
                cursor = database.getCursor("SELECT * FROM projects WHERE project_name" +
                        "='" + name + "' COLLATE NOCASE AND fk_subscription = " + fk_subscription +
                        " AND deleted=0");
            }else {
                String sql = "SELECT * FROM projects WHERE project_name" +
                        "='"+name+"' COLLATE NOCASE AND fk_subscription=" + fk_subscription +
                        " AND pk_project !="+pk_project;
                cursor = database.getCursor(sql);
            }
            if(cursor.moveToFirst()) {
                functions.toast(R.string.project_duplicate);
                cursor.close();
                return false;
            }
        }
        return true;
    }
}
