/*
 * Shows and manages the sub users of the current subscription in a list loaded from the local
 * database. onCreateView loads the list and wires the add link and pull to refresh. Tapping an
 * item opens a two entry menu that leads to the update or delete dialog. The add and update
 * dialogs share the editEmail field and the c_add, c_update and c_delete flags with save and
 * saveUpdate. validationUpdate must run before saveUpdate writes, because it fills pk and
 * deletedBoolean. Pull to refresh asks whether to upload movements first, then fetches sub users
 * through GetData and reloads the list when the callback reports a change.
 */
package mic.app.gastosdecompras.fragments;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import mic.app.gastosdecompras.R;
import mic.app.gastosdecompras.adapters.AdapterImageText;
import mic.app.gastosdecompras.adapters.AdapterSubusers;
import mic.app.gastosdecompras.files.DatabaseV2;
import mic.app.gastosdecompras.json.Activate;
import mic.app.gastosdecompras.json.Delete;
import mic.app.gastosdecompras.json.GetData;
import mic.app.gastosdecompras.json.UploadInformation;
import mic.app.gastosdecompras.models.ModelImageText;
import mic.app.gastosdecompras.models.ModelSubuser;
import mic.app.gastosdecompras.utils.CustomDialog;
import mic.app.gastosdecompras.utils.Functions;
import mic.app.gastosdecompras.utils.Utilities;

public class FragmentSubusers extends Fragment {
    private static final String TAG = "FRAGMENT_SUBUSERS";
    /**
     * Scopes the sub user queries and inserts to the signed in subscription; read once in
     * onCreateView.
     */
    private int fk_subscription;
    private int fk_user;
    private EditText editEmail;
    private EditText editPassword;
    /**
     * Holds the cursor for the sub user being edited and is set by showDialogUpdate.
     * validationUpdate reads pk and deleted from it.
     * onDestroy closes whatever it last holds.
     */
    private Cursor cursorSubUser;
    /**
     * These values match the menu positions built in popupMenu, where Update is entry 0 and Delete
     * is entry 1.
     */
    private final static int ACTION_UPDATE = 0;
    private final static int ACTION_DELETE = 1;
    /**
     * Permission flags, 1 when the box is checked and 0 when not, shared between the open dialog's
     * checkboxes and the save or saveUpdate call.
     */
    private int c_add, c_update, c_delete;
    /**
     * Filled by validationUpdate from cursorSubUser and read afterwards by saveUpdate.
     */
    private int pk;
    private boolean deletedBoolean;
    /**
     * Set in onAttach, which runs before onCreateView, so Utilities, DatabaseV2 and CustomDialog
     * get a non-null context there.
     */
    private Context context;
    private DatabaseV2 database;
    private AdapterSubusers adapterSubusers;
    private CustomDialog customDialog;
    private ListView listViewSubusers;
    private List<ModelSubuser> listSubUsers;
    private SwipeRefreshLayout refreshLayout;

    public FragmentSubusers() {
        super(R.layout.fragment_subusers);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_subusers, container, false);

        TextView textNewSubuser = layout.findViewById(R.id.textNewSubuser);
        listViewSubusers = layout.findViewById(R.id.listViewSubusers);
        refreshLayout = layout.findViewById(R.id.refreshLayout);

        // The refresh listener below captures this instance to check the login state on each pull.
        Utilities utilities = new Utilities(context);

        database = new DatabaseV2(context);
        customDialog = new CustomDialog(context);

        fk_subscription = utilities.getFkSubscription();
        fk_user = utilities.getPkUser();

        // The list view must be found before this call, since updateAdapter sets its adapter.
        updateAdapter();

        textNewSubuser.setOnClickListener(v -> {
            // The limit is checked before the dialog opens, so a full subscription never sees the
            // add form.
            if (exceedMaxSubUser()) {
                customDialog.createDialog(R.string.exceed_max_subsers, "", R.layout.dialog_attention);
            } else {
                showDialogAddSubuser();
            }
        });

        refreshLayout.setOnRefreshListener(() -> {

            // When not logged in, the spinner is stopped and the list is left as it is.
            if (utilities.isLogged()) {
                processRefresh();
            } else {
                closeRefresh(false);
            }

        });

        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (cursorSubUser != null)
            cursorSubUser.close();
    }

    /**
     * Any other action value falls through the switch and does nothing.
     */
    private void doActions(final int action, final int position) {
        switch (action) {
            case ACTION_UPDATE:
                showDialogUpdate(position);
                break;
            case ACTION_DELETE:
                showDialogDelete(position);
                break;
        }
    }

    /**
     * Returns true once the subscription has five or more rows with deleted=0. For example, 4
     * active rows give false and the add dialog opens, while 5 give true and the attention dialog
     * is shown instead. Deleted rows are not counted.
     */
    private boolean exceedMaxSubUser() {
        boolean isMax = false;
        //noinspection StringBufferReplaceableByString
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT * FROM sub_users WHERE ")
                .append("fk_subscription = ").append(fk_subscription).append(" ")
                .append("AND deleted=0");
        Cursor cursor = database.getCursor(sql.toString());
        if (cursor.moveToFirst()) {
            if (cursor.getCount() >= 5) {
                isMax = true;
            }
        }
        cursor.close();
        return isMax;
    }

    /**
     * The position is the list index of the tapped sub user, which is kept and passed on with the
     * chosen menu entry.
     */
    private void popupMenu(final int position) {
        Log.i(TAG, "popupMenu()");
        final Dialog dialog = customDialog.buildDialogList(R.layout.menu);
        ListView listView = dialog.findViewById(R.id.listMenu);
        List<ModelImageText> list = new ArrayList<>();
        list.add(new ModelImageText(context.getString(R.string.update), R.drawable.menu_edit));
        list.add(new ModelImageText(context.getString(R.string.delete), R.drawable.menu_delete));
        listView.setAdapter(new AdapterImageText(context, list));
        listView.setOnItemClickListener((parent, view, menuPosition, id) -> {
            // menuPosition doubles as the action code: 0 maps to ACTION_UPDATE and 1 to
            // ACTION_DELETE.
            doActions(menuPosition, position);
            dialog.dismiss();
        });
    }

    private void processRefresh() {
        Log.i(TAG, "processRefresh()");
        showDialogUpload();
    }

    /**
     * Validates the trimmed email and password, then inserts the sub user with the current
     * permission flags and the signed in user's currency. The list is rebuilt only when the insert
     * callback reports success. The dialog is dismissed right after insertSubUser is called,
     * without waiting for that callback.
     */
    private void save(EditText editEmail, EditText editPassword, final Dialog dialog) {
        Log.i(TAG, "save()");
        String email = editEmail.getText().toString().trim();
        String password = editPassword.getText().toString().trim();
        if (validationAdd(email, password)) {

            // The currency is read from the owner's users row so the new sub user gets the same
            // fk_currency.
            Cursor cursorUser = database.getCursorByPk(fk_user, "users", "pk_user");
            int fk_currency = database.getInteger(cursorUser, "fk_currency");

            database.insertSubUser(email, password, c_add, c_update, c_delete, fk_subscription, fk_currency, inserted -> {
                        if (inserted) {
                            updateAdapter();
                        }
                    }
            );

            cursorUser.close();
            dialog.dismiss();
        }
    }

    /**
     * Writes the edited email and permissions to the row and patches the model in place at pos,
     * instead of reloading the whole list. pk and deletedBoolean come from the validationUpdate
     * call just made, so the order of these steps must stay as it is.
     */
    private void saveUpdate(ModelSubuser model, final int pos, Dialog dialog) {
        String email= editEmail.getText().toString().trim();
        if (validationUpdate(email)) {
            //Actualización del objeto
            model.setDeleted(deletedBoolean);
            model.setPk(pk);
            model.setText(editEmail.getText().toString());
            // An empty string is passed as the password, since the update dialog hides the
            // password fields.
            database.updateSubUsers(pk, editEmail.getText().toString(), "", c_add, c_update, c_delete);
            listSubUsers.set(pos, model);
            adapterSubusers.notifyDataSetChanged();
            dialog.dismiss();
        }
    }

    /**
     * Builds the add dialog and stores its email and password fields in the shared fields, which
     * validationAdd reads later.
     */
    private void showDialogAddSubuser() {
        final Dialog dialog = customDialog.buildDialog(R.layout.dialog_subuser);
        editEmail = dialog.findViewById(R.id.editTextEmail);
        editPassword = dialog.findViewById(R.id.editPassword);
        CheckBox checkBoxAdd = dialog.findViewById(R.id.checkBoxAdd);
        CheckBox checkBoxUpdate = dialog.findViewById(R.id.checkBoxUpdate);
        CheckBox checkBoxDelete = dialog.findViewById(R.id.checkBoxDelete);
        ImageButton buttonConfirm = dialog.findViewById(R.id.buttonOk);
        ImageButton buttonClose = dialog.findViewById(R.id.buttonClose);

        // The Add box is checked before any listener is attached, so the flags are set here to
        // match the starting state: add on, update and delete off.
        c_add = 1;
        c_update = 0;
        c_delete = 0;
        checkBoxAdd.setChecked(true);

        checkBoxAdd.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) c_add = 1;
            else c_add = 0;
        });
        checkBoxUpdate.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) c_update = 1;
            else c_update = 0;
        });
        checkBoxDelete.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) c_delete = 1;
            else c_delete = 0;
        });

        // The confirm button does not close the dialog itself; save dismisses it only after
        // validation passes.
        buttonConfirm.setOnClickListener(view -> save(editEmail, editPassword, dialog));

        buttonClose.setOnClickListener(view -> dialog.dismiss());

    }

    /**
     * Opens the edit dialog for the sub user at position. The stored email and permissions are
     * loaded from its sub_users row, and the password fields are hidden.
     */
    private void showDialogUpdate(final int position) {


        // subuser and model below hold the same list element; subuser is the one handed to
        // saveUpdate.
        final ModelSubuser subuser = listSubUsers.get(position); //se obtiene el modelo que se encuentra en esa posición
        final Dialog dialog = customDialog.buildDialog(R.layout.dialog_subuser);
        EditText editPassword = dialog.findViewById(R.id.editPassword);
        TextView textPassword = dialog.findViewById(R.id.textPassword);
        TextView textTitle = dialog.findViewById(R.id.textTitle);
        // saveUpdate reads the email from the editEmail field
        final EditText editTextEmail = editEmail = dialog.findViewById(R.id.editTextEmail);
        CheckBox checkBoxAdd = dialog.findViewById(R.id.checkBoxAdd);
        CheckBox checkBoxUpdate = dialog.findViewById(R.id.checkBoxUpdate);
        CheckBox checkBoxDelete = dialog.findViewById(R.id.checkBoxDelete);
        ImageButton buttonConfirm = dialog.findViewById(R.id.buttonOk);
        ImageButton buttonClose = dialog.findViewById(R.id.buttonClose);

        textTitle.setText(R.string.update_subuser);

        final ModelSubuser model = listSubUsers.get(position); //se obtiene el modelo que se encuentra en esa posición

        // Hide password fields
        editPassword.setVisibility(View.GONE);
        textPassword.setVisibility(View.GONE);


        // These listeners are attached before the stored values are applied below, so checking a
        // box from the database also sets its flag. The flags are first set to the stored values,
        // since a box whose column is 0 stays unchecked and fires no listener.
        checkBoxAdd.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) c_add = 1;
            else c_add = 0;
        });

        checkBoxUpdate.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) c_update = 1;
            else c_update = 0;
        });

        checkBoxDelete.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) c_delete = 1;
            else c_delete = 0;
        });

        buttonClose.setOnClickListener(view -> dialog.dismiss());

        // Replaces the shared cursor, which validationUpdate reads from later.
        cursorSubUser = database.getCursorByPk(model.getPk(), "sub_users", "pk_sub_user");
        // When no cursor is returned, the fields and flags keep their current values.
        if (cursorSubUser != null) {
            String email = database.getString(cursorSubUser, "email");
            int column_add = database.getInteger(cursorSubUser, "column_add");
            int column_update = database.getInteger(cursorSubUser, "column_update");
            int column_delete = database.getInteger(cursorSubUser, "column_delete");
            editTextEmail.setText(email);
            c_add = column_add;
            c_update = column_update;
            c_delete = column_delete;
            // Boxes are only ever checked here, never unchecked, so a value of 0 depends on the
            // box starting unchecked in the freshly built dialog.
            if (column_add == 1) checkBoxAdd.setChecked(true);
            if (column_update == 1) checkBoxUpdate.setChecked(true);
            if (column_delete == 1) checkBoxDelete.setChecked(true);
        }

        buttonConfirm.setOnClickListener(view -> saveUpdate(subuser, position, dialog));
    }

    /**
     * Toggles the deleted state of the sub user at position. An active one is marked deleted only
     * after confirmation, while one already marked deleted is restored at once.
     */
    private void showDialogDelete(final int position) {
        final ModelSubuser model = listSubUsers.get(position); //se obtiene el modelo que se encuentra en esa posición
        if (!model.getDeleted()) {
            final Dialog dialog = customDialog.buildDialog(R.layout.dialog_confirm);
            TextView textBody = dialog.findViewById(R.id.textBody);
            ImageButton buttonConfirm = dialog.findViewById(R.id.buttonOk);
            ImageButton buttonCancel = dialog.findViewById(R.id.buttonClose);
            textBody.setText(R.string.message_question_01);
            buttonConfirm.setOnClickListener(view -> {
                // The model is known to be active in this branch, so the flip always sets deleted
                // to true.
                model.setDeleted(!model.getDeleted());
                // The local row is flagged deleted with 1, the server is told through Delete, and
                // the item is then removed from the list shown.
                database.setDelete("sub_users", model.getPk(), "pk_sub_user", 1);

                new Delete(context).jsonDeleteSubUsers(model.getPk());

                listSubUsers.remove(position);
                adapterSubusers.notifyDataSetChanged();
                dialog.dismiss();
            });
            buttonCancel.setOnClickListener(v -> {
                // Setting the flag to its own value leaves the model unchanged; cancelling only
                // redraws the list and closes the dialog.
                model.setDeleted(model.getDeleted());
                adapterSubusers.notifyDataSetChanged();
                dialog.dismiss();
            });
            dialog.show();
        } else {
            // Restoring writes 0 to the deleted column, flips the model back to active, keeps it
            // at the same position, and then calls Activate for the server side.
            database.setDelete("sub_users", model.getPk(), "pk_sub_user", 0);
            //Actualiza la presentación el cambio instantaneamente
            model.setDeleted(!model.getDeleted()); //._Cambia el estado actual
            listSubUsers.set(position, model); //_Actualiza el modelo dentro del array
            adapterSubusers.notifyDataSetChanged();

            new Activate(context).subUsers(model.getPk());
        }
    }

    /**
     * Confirming uploads the movements first and then fetches with false; cancelling fetches
     * straight away with true. The upload result is not checked, so the fetch runs whether the
     * upload succeeded or not.
     */
    private void showDialogUpload() {
        Log.i(TAG, "showDialogUpload()");
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_confirm);
        TextView textBody = dialog.findViewById(R.id.textBody);
        ImageButton buttonConfirm = dialog.findViewById(R.id.buttonOk);
        ImageButton buttonCancel = dialog.findViewById(R.id.buttonClose);
        textBody.setText(R.string.upload_or_delete);
        buttonConfirm.setOnClickListener(v -> {
            dialog.dismiss();
            UploadInformation uploadInformation = new UploadInformation(context);
            uploadInformation.saveMovements(result -> {
               async(false);
            });
        });

        buttonCancel.setOnClickListener(v -> {
            async(true);
            dialog.dismiss();
        });
        dialog.show();
    }
    /**
     * GetData reports back through closeRefresh, which stops the spinner and reloads the list when
     * the reported Boolean is true.
     */
    private void async(boolean isDirtyBoolean) {
        Log.i(TAG, "async()");
        GetData getData = new GetData(context);
        getData.getDataSubUsers(isDirtyBoolean, this::closeRefresh);
    }
    /**
     * Returns true only when the email is well formed and unused, and the password has at least 8
     * characters after trimming. Each failure shows a toast or dialog and returns false. For
     * example, a 7 character password is rejected with the length message.
     */
    private boolean validationAdd(String email, String password) {

        Functions functions = new Functions(context);

        /*
         Valida que el correo no este vacio,
         Valida que el correo tenga estructura de tipo email No acentos raros o si, No caracteres especiales
        */
        if (email.isEmpty()) {
            functions.toast(R.string.message_valid_email);
            return false;
        } else if (validateEmail(email)) {
            functions.toast(R.string.message_valid_email);
            return false;
        }

        if (password.isEmpty()) {
            functions.toast(R.string.message_attention_08);
            return false;
        } else if (password.length() < 8) {
            functions.toast(R.string.message_password_length);
            return false;
        }


        //------------------ Valida subsuarios ------------------
        @SuppressWarnings("StringBufferReplaceableByString")
        StringBuilder sql = new StringBuilder();
        // sqlEscapeString wraps the email as a single quoted SQL literal. This check rejects when
        // an active sub user has this email; a deleted one is restored by insertSubUser.
        sql.append("SELECT * FROM sub_users WHERE ")
                .append("email = ").append(DatabaseUtils.sqlEscapeString(email)).append(" ")
                .append("AND deleted=0");
        Cursor cursor = database.getCursor(sql.toString());
        // Any matching row is enough to reject; the cursor is closed on both paths.
        if (cursor.moveToFirst()) {
            //Si el cursor es != 0 indica que el correo del subusuario ya se encuentra registrado.
            customDialog.createDialog(R.string.email_used, "", R.layout.dialog_attention);
            cursor.close();
            return false;
        }

        //------------------ Valida usuarios ------------------
        sql = new StringBuilder();
        // This query takes the raw text of the shared editEmail field, not the trimmed email
        // parameter, so the field must be set by showDialogAddSubuser first.
        sql.append("SELECT * FROM users  WHERE ")
                .append("email = ").append(DatabaseUtils.sqlEscapeString(editEmail.getText().toString()));
        Cursor cursorUsers = database.getCursor(sql.toString());
        if (cursorUsers.moveToFirst()) {
            customDialog.createDialog(R.string.email_used, "", R.layout.dialog_attention);
            cursorUsers.close();
            return false;
        }
        cursorUsers.close();
        return true;
    }
    private boolean validateEmail(String email) {
        return !Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
    /**
     * Returns true when the email is at most 150 characters and used by no other sub user and by
     * no users row. As a side effect it fills pk and deletedBoolean for saveUpdate. A 150
     * character email passes, while 151 shows the limit dialog.
     */
    private boolean validationUpdate(String email) {
        if(email.length() > 150) {
            customDialog.createDialog(R.string.characters_exceeded, "150", R.layout.dialog_attention);
            return false;
        }

        // Reads the edited row from cursorSubUser, which the queries below leave in place for save.
        int deleted = database.getInteger(cursorSubUser, "deleted");
        pk = database.getInteger(cursorSubUser, "pk_sub_user");
        deletedBoolean = (deleted == 1);

        //------------------ Valida subsuarios ------------------
        @SuppressWarnings("StringBufferReplaceableByString")
        StringBuilder sql = new StringBuilder();
        // Any other sub_users row with this email, deleted or not, blocks the update.
        sql.append("SELECT * FROM sub_users WHERE ")
                .append("email=").append(DatabaseUtils.sqlEscapeString(email))
                .append(" AND pk_sub_user != ?");
        Cursor c = database.getWritableDatabase().rawQuery(sql.toString(), new String[]{String.valueOf(pk)});
        if (c.moveToFirst()) {
            customDialog.createDialog(R.string.email_used, "", R.layout.dialog_attention);
            return false;
        }
        c.close();

        //------------------ Valida usuarios ------------------
        sql = new StringBuilder();
        sql.append("SELECT * FROM users  WHERE ")
                .append("email=").append(DatabaseUtils.sqlEscapeString(email));
        c = database.getCursor(sql.toString());
        if (c.moveToFirst()) {
            customDialog.createDialog(R.string.email_used, "", R.layout.dialog_attention);
            return false;
        }
        return true;
    }
    /**
     * Each call replaces listSubUsers and the adapter with fresh ones from the database, so
     * positions handed out by the click listener index the newest list.
     */
    private void updateAdapter() {
        Log.i(TAG, "updateAdapter()");
        listSubUsers = database.getListModelSubusers("sub_users", fk_subscription, "pk_sub_user", "email");
        adapterSubusers = new AdapterSubusers(context, listSubUsers);
        listViewSubusers.setAdapter(adapterSubusers);
        listViewSubusers.setOnItemClickListener((parent, view, position, id) -> popupMenu(position));
    }
    /**
     * Stops the refresh spinner in all cases; the list is reloaded only when isChange is true.
     */
    private void closeRefresh(final boolean isChange) {
        Log.i(TAG, "closeRefresh()");
        refreshLayout.setRefreshing(false);
        refreshLayout.cancelLongPress();
        if (isChange) updateAdapter();
    }

}
