/*
 * Fragment whose transition animations can be frozen: BackStackFragment calls hold on the top
 * child in onPause and release in onResume. While held, every enter or exit animation is replaced
 * by the hold animation.
 */
package com.dorvalia.LinkAid.base;

import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.fragment.app.Fragment;

import com.dorvalia.LinkAid.R;

public class HoldFragment extends Fragment {
	private boolean held;

	void hold() {
		this.held = true;
	}

	void release() {
		this.held = false;
	}

	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		// While held, the fragment stays in place instead of running its transition
		if(held) {
			// The animation is the same whether enter is true or false, so both sides of the
			// transition use it.
			return AnimationUtils.loadAnimation(getActivity(), R.anim.hold);
		}

		return super.onCreateAnimation(transit, enter, nextAnim);
	}
}
