/*
 * Supplies three tabs of info fragments to a view pager, each made by TabFragment.newInstance with
 * its position and titled News, Disruptions or Maintenance.
 */
package com.drarimex.contact.adapters;

import android.annotation.SuppressLint;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.drarimex.contact.fragments.InfoFragment;

public class InfoPageAdapter extends FragmentPagerAdapter {

    @SuppressLint("WrongConstant")
    public InfoPageAdapter(FragmentManager fm) {
        // With this behaviour only the visible fragment is resumed; the others are held at the
        // started state.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    @Override
    public int getCount() {
        return 3;   // News, Disruptions, Maintenance
    }

    @Override
    public Fragment getItem(int position) {
        return InfoFragment.TabFragment.newInstance(position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
            case 0:
                return "News";

            case 1:
                return "Disruptions";

            case 2:
                return "Maintenance";
        }
        // Positions outside 0 to 2 get the default title from the superclass.
        return super.getPageTitle(position);
    }
}
