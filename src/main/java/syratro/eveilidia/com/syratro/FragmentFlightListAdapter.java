/*
 * Fixed two-page adapter for the flight list, with page 0 titled Partenze and page 1 titled
 * Arrivi. Each page gets a FragmentFlightList built with position plus one, so that fragment sees
 * 1 for departures and 2 for arrivals.
 */
package syratro.eveilidia.com.syratro;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

class FragmentFlightListAdapter extends FragmentPagerAdapter {
    final int PAGE_COUNT = 2;
    /**
     * Indexed by position, so it must stay in step with PAGE_COUNT.
     */
    private String tabTitles[] = new String[] { "Partenze", "Arrivi" };
    private Context context;

    public FragmentFlightListAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
    }

    // get the number of pages
    @Override
    public int getCount() {
        return PAGE_COUNT;
    }

    @Override
    public Fragment getItem(int position) {
        return FragmentFlightList.newInstance(position+1);
    }

    // returns the title to display as the title of each tab
    @Override
    public CharSequence getPageTitle(int position) {
        return tabTitles[position];
    }
}
