/*
 * Lists currencies as checkbox rows labelled with ISO code and symbol, each reflecting its model's
 * checked flag. Row taps are not handled here: getView forwards the tapped row's position to the
 * ClickList given through setClickList, so a listener must be registered before the list can be
 * tapped.
 */
package mic.app.gastosdecompras.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;

import androidx.annotation.NonNull;

import java.util.List;

import mic.app.gastosdecompras.R;
import mic.app.gastosdecompras.models.ModelCurrencies;

public class AdapterCurrencyFormat extends ArrayAdapter<ModelCurrencies>
{
    private static final String TAG = "ACTIVITY_CURRENCY";
    private static final int LAYOUT_RESOURCE = R.layout.row_currency_format;
    private final Context context;
    private AdapterCurrencyFormat.ClickList listenerClick;

    public AdapterCurrencyFormat(Context context, List<ModelCurrencies> objects)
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

        // The listener is attached on every bind so that a recycled row reports its current
        // position, not the one it was first built for.
        view.setOnClickListener(v -> listenerClick.click(position));

        CheckBox box = view.findViewById(R.id.checkbox);
        ModelCurrencies current = getItem(position);

        if (current != null)
        {
            // For example, code USD with symbol $ gives the label "USD( $)".
            String title = current.getIsoCode() + "( " + current.getSymbol() + ")";
            box.setText(title);

            // Both branches set the box explicitly, because a recycled row would otherwise keep
            // the previous item's checked state.
            if (current.isChecked())
            {
                Log.i(TAG, "checked");
                box.setChecked(true);
            }
            else
            {
                box.setChecked(false);
            }
        }

        return view;
    }

    public void setClickList(AdapterCurrencyFormat.ClickList listener)
    {
        listenerClick = listener;
    }

    public interface ClickList
    {
        void click(int position);
    }
}
