/*
 * Keeps two parallel lists, fragments and titles, so one position indexes both. ViewPager2 reads
 * the page count and pages through the FragmentStateAdapter overrides, and tab labels come from
 * getTitle.
 */
package adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.ArrayList;
import java.util.List;

/** Pages of a ViewPager2, each a fragment with a title (tabs, banner slides). */
public class TabAdapter extends FragmentStateAdapter {

    private final List<Fragment> fragments = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();

    public TabAdapter(@NonNull FragmentActivity activity) {
        super(activity);
    }

    /**
     * The order of calls sets the page order, and each call adds to both lists so they stay the
     * same length.
     */
    public void addFragment(Fragment fragment, String title) {
        fragments.add(fragment);
        titles.add(title);
    }

    public String getTitle(int position) {
        return titles.get(position);
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        return fragments.get(position);
    }

    @Override
    public int getItemCount() {
        return fragments.size();
    }
}
