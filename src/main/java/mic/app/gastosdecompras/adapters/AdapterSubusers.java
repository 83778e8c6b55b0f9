/*
 * Shows one row per ModelSubuser, putting the model's text into the textEmail view of row_subuser.
 * A row is reused when the list supplies one and inflated otherwise.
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
import mic.app.gastosdecompras.models.ModelSubuser;

public class AdapterSubusers extends ArrayAdapter<ModelSubuser>
{
    private static final int LAYOUT_RESOURCE = R.layout.row_subuser;

    public AdapterSubusers(@NonNull Context context, List<ModelSubuser> listModel)
    {
        super(context, LAYOUT_RESOURCE, listModel);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent)
    {
        View currentRowView = convertView;

        if (currentRowView == null)
        {
            // The inflater is taken from the adapter's own context via getContext, so no separate
            // context field is kept.
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            currentRowView = vi.inflate(LAYOUT_RESOURCE, null);
        }

        ModelSubuser current = getItem(position);
        TextView email = currentRowView.findViewById(R.id.textEmail);

        // A null item leaves the recycled row's previous text in place.
        if (current != null)
        {
            String emailString = current.getText();
            email.setText(emailString);
        }

        return currentRowView;
    }
}
