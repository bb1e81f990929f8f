// Stand-in for support-v13's FragmentPagerAdapter (android.support.v13.app), which pages framework
// android.app.Fragment objects; no registry serves support-v13. Each page is added once under a tag
// made from the pager id and the item id, then detached when it leaves the pager's window and
// attached again when it comes back.
package evnomex;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

public abstract class PagerAdapterBase extends PagerAdapter
{
	private final FragmentManager fragmentManager;
	private FragmentTransaction transaction;
	private Fragment primaryItem;

	public PagerAdapterBase(FragmentManager fragmentManager)
	{
		this.fragmentManager = fragmentManager;
	}

	/**
	 * Makes the fragment for a position the pager has not shown before.
	 */
	public abstract Fragment getItem(int position);

	/**
	 * Names the page at a position; by default the position itself.
	 */
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public void startUpdate(ViewGroup container)
	{
		if (container.getId() == View.NO_ID)
			throw new IllegalStateException("ViewPager with adapter " + this + " requires a view id");
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position)
	{
		if (transaction == null)
			transaction = fragmentManager.beginTransaction();

		String name = makeFragmentName(container.getId(), getItemId(position));
		Fragment fragment = fragmentManager.findFragmentByTag(name);
		if (fragment != null)
			transaction.attach(fragment);
		else
		{
			fragment = getItem(position);
			transaction.add(container.getId(), fragment, name);
		}

		if (fragment != primaryItem)
		{
			fragment.setMenuVisibility(false);
			fragment.setUserVisibleHint(false);
		}
		return fragment;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object)
	{
		if (transaction == null)
			transaction = fragmentManager.beginTransaction();
		transaction.detach((Fragment) object);
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object)
	{
		Fragment fragment = (Fragment) object;
		if (fragment != primaryItem)
		{
			if (primaryItem != null)
			{
				primaryItem.setMenuVisibility(false);
				primaryItem.setUserVisibleHint(false);
			}
			if (fragment != null)
			{
				fragment.setMenuVisibility(true);
				fragment.setUserVisibleHint(true);
			}
			primaryItem = fragment;
		}
	}

	@Override
	public void finishUpdate(ViewGroup container)
	{
		if (transaction != null)
		{
			transaction.commitAllowingStateLoss();
			transaction = null;
			fragmentManager.executePendingTransactions();
		}
	}

	@Override
	public boolean isViewFromObject(View view, Object object)
	{
		return ((Fragment) object).getView() == view;
	}

	private static String makeFragmentName(int viewId, long id)
	{
		return "android:switcher:" + viewId + ":" + id;
	}
}
