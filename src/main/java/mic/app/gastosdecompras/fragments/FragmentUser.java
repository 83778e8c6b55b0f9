/*
 * User tab that shows the session's email and the start and finish dates of the subscription row
 * whose pk is the session's fk_subscription, read from the local database each time the view is
 * built.
 */
package mic.app.gastosdecompras.fragments;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import mic.app.gastosdecompras.R;
import mic.app.gastosdecompras.files.DatabaseV2;
import mic.app.gastosdecompras.utils.Utilities;

/**
 * User tab of ActivityProfile: the logged user's email and the dates of the subscription the
 * session uses (the owner's one for a sub-user).
 */
public class FragmentUser extends Fragment {

    private Context context;

    /**
     * The layout passed to super is not used for the view; onCreateView inflates the same layout
     * itself.
     */
    public FragmentUser() {
        super(R.layout.fragment_user);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_user, container, false);

        TextView textEmail = layout.findViewById(R.id.textEmail);
        TextView textSubscriptionStart = layout.findViewById(R.id.textSubscriptionStart);
        TextView textSubscriptionFinish = layout.findViewById(R.id.textSubscriptionFinish);

        // Uses the context kept in onAttach, which always runs before onCreateView.
        Utilities utilities = new Utilities(context);
        DatabaseV2 database = new DatabaseV2(context);

        textEmail.setText(utilities.getEmail());

        Cursor cursor = database.getCursorByPk(utilities.getFkSubscription(), "subscriptions", "pk_subscription");
        // When no subscription row matches, both date fields keep the text from the layout.
        if (cursor.getCount() > 0) {
            textSubscriptionStart.setText(database.getString(cursor, "subscription_start"));
            textSubscriptionFinish.setText(database.getString(cursor, "subscription_finish"));
        }
        // The cursor is closed on both paths, after its columns have been read.
        cursor.close();

        return layout;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }
}
