/*
 * Tab container that, on the first onActivityCreated of this instance, shows a ContactFragment
 * tagged "ContactFragment" in its fragment_base_container layout. It adds no back-stack entry, so
 * popBackStack returns false while only that root fragment is showing.
 */
package com.dorvalia.LinkAid.base;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorvalia.LinkAid.R;

public class ContactContainerFragment extends BackStackFragment {
	private boolean initialized;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if(!initialized) {
			initialized = true;
			replaceFragment(new com.dorvalia.LinkAid.ContactFragment(), false, false, "ContactFragment");
		}
	}

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_base_container, null);
	}
}
