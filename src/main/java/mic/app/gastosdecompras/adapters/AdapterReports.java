/*
 * Shows per-category report totals: each row pairs a label made of the category name and its
 * record count with the formatted amount, followed by an income or expense icon. The icon is
 * chosen from the item's sign on every bind, so a recycled row gets the current item's icon.
 */
package mic.app.gastosdecompras.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.List;

import mic.app.gastosdecompras.R;
import mic.app.gastosdecompras.models.ModelCategory;
import mic.app.gastosdecompras.utils.Currency;

public class AdapterReports extends ArrayAdapter<ModelCategory> {
    private static final int LAYOUT_RESOURCE = R.layout.row_reports;
    private final Context context;
    private final Currency currency;

    public AdapterReports(Context context, List<ModelCategory> objects) {
        super(context, LAYOUT_RESOURCE, objects);

        this.context = context;
        currency = new Currency(context);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        View view = convertView;

        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(LAYOUT_RESOURCE, null);
        }

        ModelCategory current = getItem(position);
        TextView textCategory = view.findViewById(R.id.textCategory);
        TextView textAmount = view.findViewById(R.id.textAmount);

        if (current != null) {
            // Category Food with a counter of 3 gives the label "Food (3)".
            String categoryText = current.getCategory() + " (" + current.getCounter() + ")";
            textCategory.setText(categoryText);
            textAmount.setText(currency.format(current.getAmount()));
        }

        // The income icon is the default; it is replaced only when the sign is exactly "-".
        Drawable resourceDetails = context.getResources().getDrawable(R.drawable.small_income);

        if (current.getSign().equals("-")) {
            resourceDetails = context.getResources().getDrawable(R.drawable.small_expense);
        }

        // Passing Drawable objects needs no bounds set beforehand, since this call applies each
        // drawable's intrinsic size.
        textAmount.setCompoundDrawablesWithIntrinsicBounds(null, null, resourceDetails, null);
        return view;
    }
}
