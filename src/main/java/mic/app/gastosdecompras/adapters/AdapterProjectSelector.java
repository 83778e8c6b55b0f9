/*
 * Shows project names as plain text rows for picking one, with a tick to the right of the label
 * when the ModelProjectSelector item is selected. Recycled rows are reused, and row_simple_text is
 * inflated only when none is supplied.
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
import mic.app.gastosdecompras.models.ModelProjectSelector;

public class AdapterProjectSelector extends ArrayAdapter<ModelProjectSelector>
{
    private final Context context;

    public AdapterProjectSelector(Context context, List<ModelProjectSelector> listModel)
    {
        super(context, R.layout.row_simple_text, listModel);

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
            view = vi.inflate(R.layout.row_simple_text, null);
        }

        TextView textName = view.findViewById(R.id.textSimple);

        ModelProjectSelector current = getItem(position);

        if (current != null)
        {
            textName.setText(current.getName());

            // Both branches set the right drawable so a recycled row drops the tick of the item it
            // showed before; only each item's own flag decides, so several items are ticked if
            // several are flagged.
            if (current.isSelected())
            {
                textName.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.small_ok, 0);
            }
            else
            {
                textName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
        }

        return view;
    }
}
