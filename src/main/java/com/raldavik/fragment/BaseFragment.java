package com.raldavik.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base of the search page's tabs: a tab loads its data, then its view is made and shown.
 */
public abstract class BaseFragment extends Fragment {

	/**
	 * loadData runs here on the main thread. A null view leaves the tab blank.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// No result, no view.
		return loadData() != null ? createSuccessView() : null;
	}

	/** Builds the view shown once the data is there. */
	public abstract View createSuccessView();

	/** Loads the tab's data; null when there is none. */
	public abstract Object loadData();
}
