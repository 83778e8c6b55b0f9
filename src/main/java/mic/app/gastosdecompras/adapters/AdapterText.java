/*
 * Displays a list of plain strings, one per row, in the textSimple view of row_simple_text,
 * reusing recycled rows and inflating a new one only when the list supplies none.
 */
package mic.app.gastosdecompras.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.List;

import mic.app.gastosdecompras.R;

public class AdapterText extends ArrayAdapter<String>
{
    private static final int LAYOUT_RESOURCE = R.layout.row_simple_text;
    private final Context context;

    public AdapterText(Context context, List<String> objects)
    {
        super(context, LAYOUT_RESOURCE, objects);
        this.context = context;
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

        TextView text = view.findViewById(R.id.textSimple);
        // The string is set without a null check; TextView shows a null text as an empty row.
        text.setText(getItem(position));

        return view;
    }
}
