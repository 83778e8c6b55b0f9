/*
 * Shows the help screen: a link that opens the manual in a browser and a hidden list entry that
 * starts a forced table update. setLink picks the manual address from the language string when the
 * view is created, and openLink sends a view intent for it.
 */
package mic.app.gastosdecompras.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import mic.app.gastosdecompras.R;
import mic.app.gastosdecompras.activities.ActivityUpdateTables;
import mic.app.gastosdecompras.google.SetAnalytics;
import mic.app.gastosdecompras.utils.Functions;

public class FragmentHelp extends Fragment {

    private Activity activity;
    private Context context;
    private Functions functions;
    private String uri;
    /**
     * Counts taps on the list entry and is never reset, so the third tap and every later one start
     * the forced update.
     */
    private int counter;

    public FragmentHelp() {
        super(R.layout.fragment_help);
    }

    private void forceUpdateTables() {
        Intent i = new Intent(context, ActivityUpdateTables.class);
        i.putExtra("force_update_tables", true);
        startActivity(i);
    }

    private void openLink() {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        activity.startActivity(i);
    }

    /**
     * Starts with the English address and replaces it only when the language string is spanish or
     * portuguese; any other value keeps English.
     */
    private void setLink() {
        String language = functions.getstr(R.string.language);

        /* Uri in English */
        uri = "https://vendor.example/shopping-expenses/manual/?lang=en";

        /* Uri in Spanish */
        if (language.equals("spanish")) {
            uri = "https://vendor.example/gastos-de-compras/manual/";
        }

        /* Uri in Portuguese */
        if (language.equals("portuguese")) {
            uri = "https://vendor.example/despesas-de-compras/manual/?lang=pt-br";
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (Activity) context;
        this.context = context;
        functions = new Functions(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_help, container, false);
        rootView.findViewById(R.id.textWebSite).setOnClickListener(v -> openLink());

        rootView.findViewById(R.id.textList).setOnClickListener(v -> {
            counter++;
            if (counter >= 3) {
                forceUpdateTables();
            }
        });

        setLink();

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        new SetAnalytics(context);
    }

}
