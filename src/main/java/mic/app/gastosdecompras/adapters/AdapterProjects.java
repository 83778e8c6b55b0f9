/*
 * Binds project rows from a database cursor, showing each project's name with an active or
 * inactive icon on its left and its initial balance formatted by Currency. The cursor must provide
 * the project_name, selected and initial_balance columns, which are read through the DatabaseV2
 * helper.
 */
package mic.app.gastosdecompras.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import mic.app.gastosdecompras.R;
import mic.app.gastosdecompras.files.DatabaseV2;
import mic.app.gastosdecompras.utils.Currency;

public class AdapterProjects extends CursorAdapter
{
    private final Currency currency;
    private final DatabaseV2 database;

    public AdapterProjects(Context context, Cursor cursor, DatabaseV2 database)
    {
        // The true flag lets the adapter requery the cursor when its data changes.
        super(context, cursor, true);

        currency = new Currency(context);
        this.database = database;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor)
    {
        TextView textName = view.findViewById(R.id.textProjectName);
        TextView textAmount = view.findViewById(R.id.textInitialBalance);

        String projectName = database.getString(cursor, "project_name");
        int selected = database.getInteger(cursor, "selected");
        double initialBalance = database.getDouble(cursor, "initial_balance");

        // Only a selected value of exactly 1 counts as active; 0 or any other integer shows the
        // inactive icon.
        if (selected == 1)
        {
            textName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.active, 0, 0, 0);
        }
        else
        {
            textName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.inactive, 0, 0, 0);
        }

        textName.setText(projectName);
        textAmount.setText(currency.format(initialBalance));
    }

    @NonNull
    @Override
    public View newView(Context context, Cursor cursor, @NonNull ViewGroup parent)
    {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        // Every row uses the same layout, so a recycled view fits any project.
        return inflater.inflate(R.layout.row_projects, null);
    }
}
