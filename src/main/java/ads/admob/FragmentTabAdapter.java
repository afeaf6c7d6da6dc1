package ads.admob;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.List;

/**
 * The class extends FragmentStatePagerAdapter to show a list of fragments as
 * pages, each with its own title.
 * @see android.support.v4.app.FragmentStatePagerAdapter
 */
public class FragmentTabAdapter extends FragmentStatePagerAdapter {

	private List<Fragment> fragments;
	/**
	 * Titles are indexed in parallel with fragments, so the array must be at least as long as the
	 * list.
	 */
	private String[] titles;

	/**
	 * @param fm
	 * 	      the fragment manager
	 * @param titles
	 * 	      Indicats title content  
	 * @param fragments
	 * 	      the page fragments
	 */
	public FragmentTabAdapter(FragmentManager fm,String[] titles,List<Fragment> fragments) {
		super(fm);
		this.titles = titles;
		this.fragments = fragments;
	}

	/**
	 * Returns the title of the page at the position
	 */
	@Override
	public CharSequence getPageTitle(int position) {
		// Throws ArrayIndexOutOfBoundsException if titles is shorter than the fragment list.
		return this.titles[position];
	}

	/**
	 * Returns the fragment at the position
	 */
	@Override
	public Fragment getItem(int position) {
		// The same instances are returned each time, while the state adapter may destroy and
		// re-add their views.
		return this.fragments.get(position);
	}

	/**
	 * To calculate the total count from fragment list
	 */
	@Override
	public int getCount() {
		// The page count comes only from the fragments, not from the titles.
		return fragments.size();
	}
}
