/*
 * Renders icon-and-label rows from ModelImageText items and marks checked items with a small tick
 * to the right of the label. The label comes from the model's text when present and otherwise from
 * the string resource the model names, so an item may carry either one.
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
import mic.app.gastosdecompras.models.ModelImageText;

public class AdapterImageText extends ArrayAdapter<ModelImageText>
{
    private static final int LAYOUT_RESOURCE = R.layout.row_image_text;
    private final Context context;

    public AdapterImageText(Context context, List<ModelImageText> objects)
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
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(LAYOUT_RESOURCE, null);
        }

        ImageView icon = view.findViewById(R.id.imageSimple);
        TextView text = view.findViewById(R.id.textSimple);
        ModelImageText current = getItem(position);

        if (current != null)
        {
            String title = current.getText();

            // A null text means the model holds a string resource id instead, which is resolved
            // through the context's resources.
            if (title == null)
            {
                title = context.getResources().getString(current.getString());
            }

            text.setText(title);

            icon.setImageResource(current.getResource());

            // The tick is cleared in the else branch because a recycled row may still show the
            // previous item's tick.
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
