package com.dorvalia.LinkAid.base;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.dorvalia.LinkAid.R;

import java.util.List;

/**
 * Base for tab containers that keep their own fragment stack. It assumes the last entry of
 * getChildFragmentManager().getFragments() is always a HoldFragment, because the cast fails on any
 * other type.
 */
public class BackStackFragment extends Fragment {
	/**
	 * When set, the next onPause calls popBackStackImmediate() until getBackStackEntryCount() reaches
	 * zero, then clears the flag so this runs only once.
	 */
	public boolean clearOnPause = false;

	@Override
	public void onResume() {
		super.onResume();

		List<Fragment> fragments = this.getChildFragmentManager().getFragments();
		if(fragments.size() > 0)
			((HoldFragment)fragments.get(fragments.size() - 1)).release();
	}

	/**
	 * Returns true only when getBackStackEntryCount() was above zero. Otherwise nothing changes and
	 * it returns false.
	 */
	public boolean popBackStack() {
		if(getChildFragmentManager().getBackStackEntryCount() > 0) {
			getChildFragmentManager().popBackStack();

			List<Fragment> fragments = this.getChildFragmentManager().getFragments();
			if(fragments.size() > 0) {
				Fragment fragment = fragments.get(fragments.size() - 1);

				if(fragment != null) {
					fragment.setReenterTransition(null);
					fragment.setReturnTransition(null);
				}
			}

			return true;
		}

		return false;
	}

	/**
	 * addToBackStack passes a null entry name. The four animation ids are the enter, exit,
	 * pop-enter and pop-exit animations, in that order.
	 */
	public void replaceFragment(Fragment newFragment, boolean addToBackStack, boolean pullAnimation, String name) {
		FragmentTransaction ft = getChildFragmentManager().beginTransaction();

		if(addToBackStack)
			ft.addToBackStack(null);

		if(pullAnimation)
			ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);

		ft.replace(R.id.container_framelayout, newFragment, name);
		ft.commit();
		getChildFragmentManager().executePendingTransactions();
	}

	@Override
	public void onPause() {
		super.onPause();

		if(clearOnPause) {
			while(getChildFragmentManager().getBackStackEntryCount() > 0)
				getChildFragmentManager().popBackStackImmediate();

			clearOnPause = false;
		}

		List<Fragment> fragments = this.getChildFragmentManager().getFragments();

		if(fragments.size() > 0)
			((HoldFragment)fragments.get(fragments.size() - 1)).hold();
	}
}
