/*
 * Hosts two pages in one dialog, a match score table and the history of the current hand, with a
 * FragmentTabHost strip above a ViewPager. The pager shows the actual pages through
 * TabPagerAdapter, which creates a TotalScoresDialog and a HandHistoryDialog as child fragments;
 * the tab host supplies only the clickable titles. Two listeners keep the selected tab and the
 * visible page in step and give the selected title the accent colour. The callback given to
 * newInstance runs when this dialog is dismissed and is also passed to both child fragments.
 */
package com.evnelia.actvs.ui.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TextView;

import com.evnelia.actvs.R;
import com.evnelia.actvs.util.FontLoader;

public class TabbedScoresDialog extends DialogFragment {

    Button dismissButton;
    ViewPager viewPager;
    FragmentTabHost tabHost;
    /**
     * Run from onDismiss; kept only in this field, not in the arguments Bundle.
     */
    Runnable dismissAction;
    /**
     * Copied from the arguments in onCreateView before TabPagerAdapter is built, because the
     * adapter's constructor reads them.
     */
    int handNumber, hokm;
    public static TabbedScoresDialog newInstance( int hokm, int handNumber, Runnable onDismiss ) {
        TabbedScoresDialog fragment = new TabbedScoresDialog();
        Bundle args = new Bundle();
        args.putInt("hokm", hokm);
        args.putInt("handNumber", handNumber);
        fragment.setArguments(args);
        fragment.dismissAction = onDismiss;
        return fragment;
    }

    /**
     * Makes the window match the parent's width and wrap its content's height before super.onResume()
     * runs.
     */
    @Override
    public void onResume() {
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        getDialog().getWindow()
                .setAttributes(params);
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_tabbed_scores, container, false);

        handNumber = getArguments().getInt("handNumber");
        hokm = getArguments().getInt("hokm");


        dismissButton = (Button) view.findViewById(R.id.dismiss);
        tabHost = (FragmentTabHost) view.findViewById(R.id.tab);
        viewPager = (ViewPager) view.findViewById(R.id.viewpager);

        dismissButton.setTypeface(FontLoader.getInstance(getActivity()).getRegular());
        dismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        String[] tabTitles = new String[] {"جدول امتیازات", "دست آخر"};
        TextView[] titles = new TextView[2];
        // setup must run before addTab. Each tab is registered with a plain Fragment class and no
        // arguments, and the pages the user sees come from the ViewPager adapter.
        tabHost.setup(getContext(), getChildFragmentManager());
        tabHost.addTab(tabHost.newTabSpec("tab1").setIndicator(tabTitles[0]), Fragment.class, null);
        tabHost.addTab(tabHost.newTabSpec("tab2").setIndicator(tabTitles[1]), Fragment.class, null);
        // The count of 2 is tied to the two tabs added above. Each title gets the regular typeface
        // at 18sp.
        for ( int i = 0; i < 2; ++i ) {
            TextView tabTitle = (TextView) tabHost.getTabWidget()
                    .getChildAt(i)
                    .findViewById(android.R.id.title);
            tabTitle.setTypeface(FontLoader.getInstance(getActivity()).getRegular());
            tabTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0f);
            titles[i] = tabTitle;
        }
        // Read from the second title before any title is recoloured, so it holds the unselected
        // colour used to reset whichever title is not current.
        final int defaultColor = titles[1].getCurrentTextColor();

        final TabPagerAdapter adapter = new TabPagerAdapter(getChildFragmentManager());
        adapter.setTitles(tabTitles);
        viewPager.setAdapter(adapter);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            // Mirrors the page into the tab host and recolours the titles. 1 - position picks the
            // other title, which works only while there are exactly two tabs.
            @Override
            public void onPageSelected(int position) {
                tabHost.setCurrentTab(position);
                titles[position].setTextColor(getActivity().getResources()
                        .getColor(R.color.colorAccent));
                titles[1-position].setTextColor(defaultColor);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // The reverse direction: tapping a tab moves the pager to the same index, with the same
        // two-title recolouring.
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                int currentTab  = tabHost.getCurrentTab();
                viewPager.setCurrentItem(currentTab);
                titles[currentTab].setTextColor(getActivity()
                        .getResources()
                        .getColor(R.color.colorAccent));
                titles[1-currentTab].setTextColor(defaultColor);
            }
        });

        // Posted to run on a later pass of the UI thread. The cast requires the pager's parent in
        // the layout to be a ConstraintLayout. The pager is set to 60% of the screen height; for
        // example, 1920 px gives 1152 px.
        viewPager.post(new Runnable() {
            @Override
            public void run() {
                DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
                int height = displayMetrics.heightPixels;

                ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) viewPager.getLayoutParams();
                params.height = (int) (height * 0.6f);
                viewPager.setLayoutParams(params);
            }
        });

        return view;
    }

    /**
     * Runs the caller's callback after the fragment's own dismiss handling; a null callback is
     * allowed.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (dismissAction != null) dismissAction.run();
    }

    public class TabPagerAdapter extends FragmentPagerAdapter {
        String[] tabTitles;
        /**
         * Both child fragments are built once per adapter and returned on every getItem call;
         * position must be 0 or 1.
         */
        Fragment[] fragments = new Fragment[2];
        TabPagerAdapter(FragmentManager fm) {
            super(fm);
            fragments[0] = TotalScoresDialog.newInstance(dismissAction);
            fragments[1] = HandHistoryDialog.newInstance(hokm, handNumber, dismissAction);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments[position];
        }
        void setTitles( String[] titles ) {
            tabTitles = titles;
        }
        @Override
        public int getCount() {
            return fragments.length;
        }
    }

}
