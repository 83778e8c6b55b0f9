/*
 * Lists backup files for one storage origin fixed at construction: getResource picks the shared
 * icon from that origin, and getView fills each row's name and an optional date line from a
 * ModelFileBackup. The date line is reset to hidden on every bind and shown only when the text
 * chosen for it is non-empty, so recycled rows never keep a stale date.
 */
package mic.app.gastosdecompras.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.List;

import mic.app.gastosdecompras.R;
import mic.app.gastosdecompras.files.BackupManager;
import mic.app.gastosdecompras.models.ModelFileBackup;

public class AdapterFileBackup extends ArrayAdapter<ModelFileBackup>
{
    private static final int LAYOUT_RESOURCE = R.layout.row_file;
    private final Context context;
    /**
     * Origin constant from BackupManager; it is the same for every row, so all rows share one
     * icon.
     */
    private final int origin;

    public AdapterFileBackup(Context context, List<ModelFileBackup> objects, int origin)
    {
        super(context, LAYOUT_RESOURCE, objects);

        this.context = context;
        this.origin = origin;
    }

    // Icon depends on where the backup is stored
    private int getResource()
    {
        // Any origin other than BACKUP_DRIVE, BACKUP_DROPBOX or BACKUP_SERVER, including
        // BACKUP_DEVICE and BACKUP_EMAIL, falls through to the device icon.
        switch (origin)
        {
            default:
                return R.drawable.file_database_device;
            case BackupManager.BACKUP_DRIVE:
                return R.drawable.file_database_drive;
            case BackupManager.BACKUP_DROPBOX:
                return R.drawable.file_database_dropbox;
            case BackupManager.BACKUP_SERVER:
                return R.drawable.file_database_server;
        }
    }

    @NonNull
    @Override
    public View getView(final int position, View convertView, @NonNull ViewGroup parent)
    {
        View view = convertView;

        if (view == null)
        {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = vi.inflate(LAYOUT_RESOURCE, null);
        }

        ImageView icon = view.findViewById(R.id.imageBackup);
        TextView textName = view.findViewById(R.id.textBackup);
        TextView textTime = view.findViewById(R.id.textDate);

        // The icon is set before the null check, so even a null item shows the origin icon.
        int resource = getResource();
        icon.setImageResource(resource);
        // The date line is hidden unless the row has a date; server backups carry theirs in the name.
        textTime.setVisibility(View.GONE);

        ModelFileBackup current = getItem(position);

        if (current != null)
        {
            // Three cases: a null file time uses the creation date alone, an empty time uses the
            // file date alone, and otherwise date and time go on two lines, so date D and time T
            // show as "D" above "T".
            if (current.getFileTime() != null)
            {
                String time = current.getFileTime();

                if (time.isEmpty())
                {
                    textTime.setText(current.getFileDate());
                }
                else
                {
                    textTime.setText(current.getFileDate() + "\n" + time);
                }
            }
            else
            {
                textTime.setText(current.getDateCreated());
            }

            textName.setText(current.getFileName());
            // Checking the text length covers items whose chosen date string is empty, which keep
            // the line hidden.
            if (textTime.length() > 0) textTime.setVisibility(View.VISIBLE);
        }

        return view;
    }
}
