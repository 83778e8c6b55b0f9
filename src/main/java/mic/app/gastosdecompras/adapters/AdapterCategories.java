/*
 * Binds category rows straight from a database cursor: newView inflates a plain text row, and
 * bindView writes the cursor's category_name column into it through the supplied DatabaseV2
 * helper, so the cursor must carry that column.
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

public class AdapterCategories extends CursorAdapter
{
    private final DatabaseV2 database;

    public AdapterCategories(Context context, Cursor c, DatabaseV2 database)
    {
        // The true flag asks CursorAdapter to requery the cursor when its content changes.
        super(context, c, true);

        this.database = database;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor)
    {
        TextView text = view.findViewById(R.id.textSimple);

        String categoryName = database.getString(cursor, "category_name");
        text.setText(categoryName);
    }

    @NonNull
    @Override
    public View newView(Context context, Cursor cursor, @NonNull ViewGroup parent)
    {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return inflater.inflate(R.layout.row_simple_text, null);
    }
}
