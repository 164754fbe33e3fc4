// Stands in for support-v13's FragmentStatePagerAdapter: one android.app Fragment per page; a page that leaves keeps only its saved state.
package android.support.v13.app;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

public abstract class FragmentStatePagerAdapter extends PagerAdapter {
	private static final String KEY_STATES = "states";
	private static final String KEY_PAGE = "page";

	private final FragmentManager mFragmentManager;
	private final SparseArray<Fragment> mPages = new SparseArray<Fragment>();
	private SparseArray<Fragment.SavedState> mStates = new SparseArray<Fragment.SavedState>();
	private FragmentTransaction mTransaction;
	private Fragment mPrimary;

	public FragmentStatePagerAdapter(FragmentManager fm) {
		mFragmentManager = fm;
	}

	public abstract Fragment getItem(int position);

	private FragmentTransaction transaction() {
		if (mTransaction == null)
			mTransaction = mFragmentManager.beginTransaction();
		return mTransaction;
	}

	@Override
	public void startUpdate(ViewGroup container) {
		// Pages are added to the pager by its id
		if (container.getId() == View.NO_ID)
			throw new IllegalStateException("the pager needs an id to hold fragments");
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Fragment page = mPages.get(position);
		if (page != null)
			return page;
		page = getItem(position);
		Fragment.SavedState state = mStates.get(position);
		if (state != null)
			page.setInitialSavedState(state);
		// Only the primary page shows its menu
		page.setMenuVisibility(false);
		// Unlike support-v13, which also sets each new page's user-visible hint to false, this
		// stub leaves that hint untouched.
		mPages.put(position, page);
		transaction().add(container.getId(), page);
		return page;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		Fragment page = (Fragment) object;
		if (page.isAdded())
			mStates.put(position, mFragmentManager.saveFragmentInstanceState(page));
		else
			mStates.remove(position);
		mPages.remove(position);
		transaction().remove(page);
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		// Only menu visibility is switched here; support-v13 also flips the user-visible hint of
		// the old and new primary pages.
		Fragment page = (Fragment) object;
		if (page == mPrimary)
			return;
		if (mPrimary != null)
			mPrimary.setMenuVisibility(false);
		if (page != null)
			page.setMenuVisibility(true);
		mPrimary = page;
	}

	@Override
	public void finishUpdate(ViewGroup container) {
		if (mTransaction != null) {
			mTransaction.commitNowAllowingStateLoss();
			mTransaction = null;
		}
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return ((Fragment) object).getView() == view;
	}

	@Override
	public Parcelable saveState() {
		// Always returns a Bundle, even when there is nothing to save, whereas support-v13 returns
		// null then.
		Bundle state = new Bundle();
		state.putSparseParcelableArray(KEY_STATES, mStates);
		for (int i = 0; i < mPages.size(); i++) {
			Fragment page = mPages.valueAt(i);
			if (page.isAdded())
				mFragmentManager.putFragment(state, KEY_PAGE + mPages.keyAt(i), page);
		}
		return state;
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
		if (state == null)
			return;
		Bundle bundle = (Bundle) state;
		bundle.setClassLoader(loader);
		SparseArray<Fragment.SavedState> states = bundle.getSparseParcelableArray(KEY_STATES);
		mStates = states != null ? states : new SparseArray<Fragment.SavedState>();
		mPages.clear();
		for (String key : bundle.keySet()) {
			if (!key.startsWith(KEY_PAGE))
				continue;
			Fragment page = mFragmentManager.getFragment(bundle, key);
			if (page != null) {
				page.setMenuVisibility(false);
				mPages.put(Integer.parseInt(key.substring(KEY_PAGE.length())), page);
			}
		}
	}
}
