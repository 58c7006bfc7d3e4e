package com.quadazo.brambleton.introduction;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.quadazo.brambleton.R;
import com.quadazo.brambleton.activity.FragmentActivity;
import com.quadazo.brambleton.activity.MainActivity;
import com.quadazo.brambleton.app.UserPreferences;

/**
 * This class originally created for the introduction of the app.
 */
public class IntroductionActivity extends FragmentActivity implements ViewPager.OnPageChangeListener, View.OnClickListener, TabLayout.OnTabSelectedListener {
    private IntroductionFragmentAdapter introductionFragmentAdapter;
    /**
     * Set by the first scroll callback on the last page; the next such callback leaves the intro.
     * Reset on the first and middle pages.
     */
    private boolean isSelected = false;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private ImageView leftImageView;
    private ImageView rightImageView;
    private ImageView doneImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_introduction);
        viewPager = (ViewPager) findViewById(R.id.activity_introduction_vp);
        tabLayout = (TabLayout) findViewById(R.id.activity_introduction_tab_layout);
        leftImageView = (ImageView) findViewById(R.id.activity_introduction_iv_left);
        rightImageView = (ImageView) findViewById(R.id.activity_introduction_iv_right);
        doneImageView = (ImageView) findViewById(R.id.activity_introduction_iv_done);
        //Register a callback to be invoked when this view pager page changes.
        viewPager.addOnPageChangeListener(this);
        //Register a callback to be invoked when this tab is selected .
        tabLayout.addOnTabSelectedListener(this);
        // The adapter must exist before setTabLayout, which makes one tab per page from its count.
        introductionFragmentAdapter = new IntroductionFragmentAdapter(getSupportFragmentManager());
        //set the tab Layout for the Intro screen for each fragment tab
        setTabLayout();
        viewPager.setAdapter(introductionFragmentAdapter);
        //set Current Item position to the View Pager
        viewPager.setCurrentItem(0);

        leftImageView.setOnClickListener(this);
        rightImageView.setOnClickListener(this);
        doneImageView.setOnClickListener(this);
    }

    /**
     * set the tab layout for the intro screen
     */
    private void setTabLayout() {
        // One tab per page, so tab and page positions match. Every tab shows the same page_1
        // image.
        for (int i = 0; i < introductionFragmentAdapter.getCount(); i++) {
            TabLayout.Tab tab = tabLayout.newTab();
            View tabView = LayoutInflater.from(this).inflate(R.layout.row_introduction_tab_layout, null);
            ImageView tabImageView = (ImageView) tabView.findViewById(R.id.row_introduction_tab_layout_iv);
            tabImageView.setImageResource(R.drawable.page_1);
            tab.setCustomView(tabView);
            tabLayout.addTab(tab);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        //checking if the viewpager is at last screen
        if (position == introductionFragmentAdapter.getCount() - 1) {
            rightImageView.setVisibility(View.VISIBLE);
            leftImageView.setVisibility(View.VISIBLE);
            // The flag is set only after this check. So the first callback on the last page only
            // sets it, and a later one clears the first-time flag and opens MainActivity.
            if (isSelected) {
                //set First Time Flag to false
                UserPreferences.getInstance().setFirstTime(false);
                //move to main activity
                startActivity(new Intent(this, MainActivity.class));
                finish();
            }
            isSelected = true;
        }

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    //Start: Overridden methods

    @Override
    public void onPageSelected(int position) {
        // Keeps the tabs in step with swipes. The tab listener then sets the pager to the page it
        // is already on.
        tabLayout.getTabAt(position).select();
        if (position == 0) {
            // INVISIBLE, not GONE, keeps the arrow's space in the layout.
            leftImageView.setVisibility(View.INVISIBLE);
            rightImageView.setVisibility(View.VISIBLE);
            doneImageView.setVisibility(View.GONE);
            isSelected = false;
        } else if (position == introductionFragmentAdapter.getCount() - 1) {
            // On the last page the done button shows; the flag is left as it was.
            rightImageView.setVisibility(View.VISIBLE);
            leftImageView.setVisibility(View.VISIBLE);
            doneImageView.setVisibility(View.VISIBLE);
        } else {
            leftImageView.setVisibility(View.VISIBLE);
            rightImageView.setVisibility(View.VISIBLE);
            doneImageView.setVisibility(View.GONE);
            isSelected = false;
        }
    }

    //End: Overridden methods

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_introduction_iv_left:
                //check if view pager current item value is not less than zero
                if (!(viewPager.getCurrentItem() - 1 < 0)) {
                    //click left image view , decrease the Current Item by 1 and set it in the viewpager
                    viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
                }
                break;

            case R.id.activity_introduction_iv_right:
                // Before the last page this steps forward. On the last page it leaves the intro,
                // the same as the done button.
                if (viewPager.getCurrentItem() <= introductionFragmentAdapter.getCount() - 1) {
                    if (viewPager.getCurrentItem() < introductionFragmentAdapter.getCount() - 1) {
                        //click right image view , if the Current Item is scrolled right increase the value by 1 and set it in the viewpager

                        viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
                    } else if (viewPager.getCurrentItem() == introductionFragmentAdapter.getCount() - 1) {
                        //set First Time flag to false
                        UserPreferences.getInstance().setFirstTime(false);
                        //move to Main Activity
                        startActivity(new Intent(this, MainActivity.class));
                        finish();
                    }
                }
                break;
            // Each exit clears the first-time flag before starting MainActivity. finish() removes
            // the intro from the back stack.
            case R.id.activity_introduction_iv_done:
                //set First Time flag to false
                UserPreferences.getInstance().setFirstTime(false);
                //move to Main Activity
                startActivity(new Intent(this, MainActivity.class));
                finish();
                break;
        }
    }


    /**
     * introduction adaper extending the FragemnttatePagerAdapet is use to show the intro screen
     */
    private class IntroductionFragmentAdapter extends FragmentStatePagerAdapter {

        public IntroductionFragmentAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            // Creates a new fragment on each call. The position goes under the key "count", which
            // IntroductionFragment reads to pick its content.
            IntroductionFragment introductionFragment = new IntroductionFragment();
            Bundle bundle = new Bundle();
            //pass the position in the bundle to distinguish the content of the fragment
            bundle.putInt("count", position);
            //set bundle in the intro fragment
            introductionFragment.setArguments(bundle);
            return introductionFragment;
        }

        @Override
        public int getCount() {
            // Four pages. IntroductionFragment has content only for positions 0 to 3, and the tabs
            // and last-page checks all come from this count.
            return 4;
        }
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Tapping a tab moves the pager, which then calls onPageSelected.
        viewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }
}
