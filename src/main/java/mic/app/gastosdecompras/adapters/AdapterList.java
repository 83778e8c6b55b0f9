/*
 * Binds transaction records from a database cursor into rows whose layout and date format depend
 * on sizeText. SMALL uses row_records_small and a short date; any other value uses row_records,
 * and NORMAL also reads the time column and shows a full date with time. The amount is formatted
 * by Currency and marked with an income or expense icon taken from the sign column.
 */
package mic.app.gastosdecompras.adapters;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import mic.app.gastosdecompras.R;
import mic.app.gastosdecompras.files.DatabaseV2;
import mic.app.gastosdecompras.utils.Currency;
import mic.app.gastosdecompras.utils.Functions;

public class AdapterList extends CursorAdapter
{
    private final static String TAG = "ADAPTER_LIST";
    /**
     * Values of sizeText; a value other than SMALL or NORMAL gets the full layout with an empty
     * date line.
     */
    private final static int SMALL = 0;
    private final static int NORMAL = 1;
    private final Currency currency;
    private final Functions functions;
    private final int sizeText;
    private final DatabaseV2 database;

    public AdapterList(Context context, Cursor cursor, int sizeText, DatabaseV2 database)
    {
        super(context, cursor, true);

        functions = new Functions(context);
        this.sizeText = sizeText;
        currency = new Currency(context);
        this.database = database;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor)
    {
        Log.i(TAG, "bindView: ");
        TextView textDate = view.findViewById(R.id.textDate);
        TextView textCategory = view.findViewById(R.id.textCategory);
        TextView textAmount = view.findViewById(R.id.textAmount);
        TextView textDetail = view.findViewById(R.id.textDetail);

        String date = database.getString(cursor, "date");
        String category = database.getString(cursor, "category_name");
        String detail = database.getString(cursor, "detail");
        double numericAmount = database.getDouble(cursor, "amount");
        String sign = database.getString(cursor, "sign");

        String dateToDisplay = "";
        String time;
        Log.i(TAG, "date " + date);

        // The time column is read only in NORMAL mode, so cursors for the small layout need not
        // carry it; the date line then reads complete date, " - ", then time.
        if (sizeText == NORMAL)
        {
            time = database.getString(cursor, "time");
            dateToDisplay = functions.getCompleteDate(date) + " - " + functions.getTimeToDisplay(time);
        }

        textDate.setText(sizeText == SMALL ? functions.getDateToDisplay(date) : dateToDisplay);
        textCategory.setText(category);
        textAmount.setText(currency.format(numericAmount));
        textDetail.setText(detail);

        // Only a sign of exactly "+" counts as income; every other value gets the expense icon.
        int drawable = sign.equals("+") ? R.drawable.small_income : R.drawable.small_expense;
        textAmount.setCompoundDrawablesWithIntrinsicBounds(0, 0, drawable, 0);
    }

    @NonNull
    @Override
    public View newView(Context context, Cursor cursor, @NonNull ViewGroup parent)
    {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        // This check must match the one in bindView, since both layouts have to expose the four
        // text views read there.
        if (sizeText == SMALL)
        {
            return inflater.inflate(R.layout.row_records_small, null);
        }

        return inflater.inflate(R.layout.row_records, null);
    }
}
