/*
 * Dialog fragment that lists backup files through AdapterFileBackup and reports the choice through
 * a callback. newInstance stores the context, email, file list and selection callback, and setType
 * and setOnButtonDeletePressed add the title, the adapter type and the optional delete-all action,
 * all before the view is built. Each exit dismisses first: a tapped row passes its file, while
 * Close or a cancel passes null, and delete-all calls its own callback instead.
 */
package mic.app.gastosdecompras.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import java.util.List;

import mic.app.gastosdecompras.R;
import mic.app.gastosdecompras.adapters.AdapterFileBackup;
import mic.app.gastosdecompras.models.ModelFileBackup;

/**
 * Lists backups. Picking one hands it to OnBackupSelected; closing or cancelling hands null.
 * The delete-all button shows only when setOnButtonDeletePressed was called.
 */
public class DialogBackups extends DialogFragment {

    private Context context;
    private String email;
    private List<ModelFileBackup> listFiles;
    private OnBackupSelected onBackupSelected;
    private OnButtonDeletePressed onButtonDeletePressed;
    private int title;
    private int type;

    /**
     * Values are kept in plain fields set here, not in fragment arguments; the title has no bar
     * because of STYLE_NO_TITLE.
     */
    public static DialogBackups newInstance(Context context, String email, List<ModelFileBackup> listFiles, OnBackupSelected onBackupSelected) {
        DialogBackups dialog = new DialogBackups();
        dialog.context = context;
        dialog.email = email;
        dialog.listFiles = listFiles;
        dialog.onBackupSelected = onBackupSelected;
        dialog.setStyle(STYLE_NO_TITLE, 0);
        return dialog;
    }

    /**
     * Sets the title string resource and the type handed to AdapterFileBackup; both are read in
     * onCreateView, so call this before the dialog is shown.
     */
    public void setType(int title, int type) {
        this.title = title;
        this.type = type;
    }

    public void setOnButtonDeletePressed(OnButtonDeletePressed onButtonDeletePressed) {
        this.onButtonDeletePressed = onButtonDeletePressed;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_backups, container, false);
        TextView titleDialog = view.findViewById(R.id.titleDialog);
        TextView textEmail = view.findViewById(R.id.textEmail);
        ListView listBackups = view.findViewById(R.id.listBackups);
        Button buttonDeleteAll = view.findViewById(R.id.buttonDeleteAll);
        Button buttonClose = view.findViewById(R.id.buttonClose);

        titleDialog.setText(title);
        textEmail.setText(email);
        listBackups.setAdapter(new AdapterFileBackup(context, listFiles, type));
        listBackups.setOnItemClickListener((parent, v, position, id) -> {
            // The dialog closes before the callback runs, so the callback can open another dialog
            // without this one in the way.
            dismiss();
            onBackupSelected.onSelected(listFiles.get(position));
        });

        // With no files the button stays visible when a delete callback was set, but it cannot be
        // pressed.
        buttonDeleteAll.setEnabled(!listFiles.isEmpty());
        // INVISIBLE, not GONE, keeps the button's space so the layout does not shift.
        if (onButtonDeletePressed == null) buttonDeleteAll.setVisibility(View.INVISIBLE);
        buttonDeleteAll.setOnClickListener(v -> {
            dismiss();
            onButtonDeletePressed.onPressed();
        });
        buttonClose.setOnClickListener(v -> {
            dismiss();
            onBackupSelected.onSelected(null);
        });
        return view;
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        // A cancel by back or an outside tap answers null, like the Close button.
        super.onCancel(dialog);
        onBackupSelected.onSelected(null);
    }

    public interface OnBackupSelected {
        void onSelected(ModelFileBackup modelFileBackup);
    }

    public interface OnButtonDeletePressed {
        void onPressed();
    }
}
