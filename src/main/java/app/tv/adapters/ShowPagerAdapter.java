/*
 * Keeps two parallel lists, fragments and titles, which addFragment fills in step, so index i
 * gives page i and its tab title. With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the page being
 * shown is resumed.
 */
package app.tv.adapters;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages of catch-up shows, one fragment per date, with the date as the page title.
 */
public class ShowPagerAdapter extends FragmentPagerAdapter {

    public List<Fragment> fragments = new ArrayList<>();
    public List<String> titles = new ArrayList<>();

    public ShowPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    /**
     * Empties both lists and notifies the pager so it drops the old pages.
     */
    public void clearFragments() {
        fragments.clear();
        titles.clear();
        notifyDataSetChanged();
    }

    /**
     * Does not call notifyDataSetChanged, so the caller must call it after adding the last page.
     */
    public void addFragment(Fragment fragment, String title) {
        fragments.add(fragment);
        titles.add(title);
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }
}
