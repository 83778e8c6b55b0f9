/*
 * Lists ModelSimpleText items as single text rows, with a tick drawn to the right of the text for
 * checked items. getView reuses recycled rows and inflates row_simple_text only when none is
 * supplied.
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
import mic.app.gastosdecompras.models.ModelSimpleText;

public class AdapterSimpleText extends ArrayAdapter<ModelSimpleText>
{
    private static final int LAYOUT_RESOURCE = R.layout.row_simple_text;
    private final Context context;

    public AdapterSimpleText(Context context, List<ModelSimpleText> objects)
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
        ModelSimpleText current = getItem(position);

        // With a null item the row keeps whatever text and tick it last had.
        if (current != null)
        {
            text.setText(current.getText());

            // Clearing the drawable when unchecked matters because a recycled row would otherwise
            // keep the tick of the item it showed before.
            if (current.isChecked())
            {
                text.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.small_ok, 0);
            }
            else
            {
                text.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
        }

        return view;
    }
}
