/*
 * Renders settings rows with an icon, a title and an explanation from each ModelSettings item.
 * After setting the icon, getView tints it with the grey_800 colour through changeDrawableColor,
 * so icons of any original colour show the same shade.
 */
package mic.app.gastosdecompras.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import java.util.List;

import mic.app.gastosdecompras.R;
import mic.app.gastosdecompras.models.ModelSettings;

public class AdapterSettings extends ArrayAdapter<ModelSettings>
{
    private static final int LAYOUT_RESOURCE = R.layout.row_settings;
    private final Context context;

    public AdapterSettings(Context context, List<ModelSettings> objects)
    {
        super(context, LAYOUT_RESOURCE, objects);

        this.context = context;
    }

    /**
     * Reads the drawable the view currently shows, so it must run after setImageResource; called
     * earlier, it would tint the previous icon instead of the new one.
     */
    private void changeDrawableColor(ImageView imageView)
    {
        final int color = ContextCompat.getColor(context, R.color.grey_800);
        Drawable drawable = imageView.getDrawable();
        // SRC_ATOP paints the colour only over the drawable's opaque pixels, keeping its shape and
        // transparency.
        drawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));
        imageView.setImageDrawable(drawable);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent)
    {
        View view = convertView;

        if (view == null)
        {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(LAYOUT_RESOURCE, null);
        }

        ImageView imageIcon = view.findViewById(R.id.imageIcon);
        TextView textTitle = view.findViewById(R.id.textTitle);
        TextView textExplanation = view.findViewById(R.id.textExplanation);

        ModelSettings current = getItem(position);

        // A null item skips both filling and tinting, leaving the recycled row as it was.
        if (current != null)
        {
            imageIcon.setImageResource(current.getIcon());
            textTitle.setText(current.getTitle());
            textExplanation.setText(current.getExplanation());

            changeDrawableColor(imageIcon);
        }

        return view;
    }
}
