/*
 * Shows backup option rows for a list, each row an icon and a label taken from the ModelImageText
 * at the same position. getView reuses a recycled row when the list hands one in, inflates
 * row_backup_option otherwise, and then fills both views.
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
import java.util.Objects;

import mic.app.gastosdecompras.R;
import mic.app.gastosdecompras.models.ModelImageText;

public class AdapterBackupOption extends ArrayAdapter<ModelImageText>
{
    private static final int LAYOUT_RESOURCE = R.layout.row_backup_option;
    private final Context context;

    public AdapterBackupOption(Context context, List<ModelImageText> objects)
    {
        super(context, LAYOUT_RESOURCE, objects);
        this.context = context;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent)
    {
        View view = convertView;

        if (view == null)
        {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // requireNonNull turns a missing inflater service into an immediate
            // NullPointerException here, instead of a failure on the inflate call.
            view = Objects.requireNonNull(vi).inflate(LAYOUT_RESOURCE, null);
        }

        ImageView icon = view.findViewById(R.id.imageBackup);
        TextView text = view.findViewById(R.id.textBackup);
        ModelImageText current = getItem(position);

        // A null item leaves the row's previous icon and text in place.
        if (current != null)
        {
            icon.setImageResource(current.getResource());
            text.setText(current.getText());
        }

        return view;
    }
}
