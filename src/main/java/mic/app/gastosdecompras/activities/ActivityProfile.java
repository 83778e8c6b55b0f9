/*
 * Shows the user profile in a ViewPager2 with tabs: a user page and, for owners, a sub-users page.
 * The fragment list is built once and handed to PagerAdapter, and TabLayoutMediator titles each
 * tab by its position. Both the toolbar arrow and the hardware back key go through
 * onBackPressed(View), which plays the right-slide transition.
 */
package mic.app.gastosdecompras.activities;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.ArrayList;
import java.util.List;

import mic.app.gastosdecompras.R;
import mic.app.gastosdecompras.fragments.FragmentSubusers;
import mic.app.gastosdecompras.fragments.FragmentUser;
import mic.app.gastosdecompras.utils.Utilities;

public class ActivityProfile extends FragmentActivity {

    private static final String TAG = "ACTIVITY_PROFILE";


    /**
     * Takes a View so it can serve as a click handler; the view itself is ignored.
     */
    public void onBackPressed(View view) {
        super.onBackPressed();
        overridePendingTransition(R.anim.right_in, R.anim.right_out);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_profile);

        Utilities utilities = new Utilities(this);

        View imageGoBack = findViewById(R.id.imageGoBack);
        imageGoBack.setOnClickListener(this::onBackPressed);

        TabLayout tabLayout = findViewById(R.id.tabLayout);

        tabLayout.addTab(tabLayout.newTab());
        tabLayout.addTab(tabLayout.newTab());

        List<Fragment> listFragments = new ArrayList<>();

        listFragments.add(new FragmentUser());
        listFragments.add(new FragmentSubusers());

        // When getOwner returns 0, the sub-users page at index 1 is dropped and the tab strip
        // hidden, leaving only FragmentUser; this has to happen before the adapter is built,
        // because the adapter keeps this list.
        if(utilities.getOwner() == 0) {
            tabLayout.setVisibility(View.GONE);
            listFragments.remove(1);
        }

        ViewPager2 viewPager = findViewById(R.id.viewPager);
        PagerAdapter pagerAdapter = new PagerAdapter(this, listFragments);

        viewPager.setAdapter(pagerAdapter);

        new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> {
            Log.i(TAG, "position: " + position);
            // Position 0 is always the user page; any other position is the sub-users page.
            int textValue = (position == 0) ? R.string.profile_user : R.string.profile_subusers;
            tab.setText(textValue);
        }).attach();


    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        View view;

        // The back key is turned into onBackPressed(view) to get the custom transition; false is
        // returned for every key.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            view = getWindow().getDecorView().findViewById(android.R.id.content);
            onBackPressed(view);
        }

        return false;
    }



    /**
     * Hands out the prebuilt fragment instances from the list instead of creating new ones, so the
     * item count is the list size, one or two.
     */
    static class PagerAdapter extends FragmentStateAdapter {

        private final List<Fragment> listFragments;

        private PagerAdapter(FragmentActivity fa, List<Fragment> listFragments) {
            super(fa);

            this.listFragments = listFragments;
        }

        @Override
        public Fragment createFragment(int position) {
            return listFragments.get(position);
        }

        @Override
        public int getItemCount() {
            return listFragments.size();
        }
    }


}
