/*
 * Base fragment that inflates the layout whose resource id comes from the fragment arguments.
 * onCreate reads the id before onCreateView uses it, so each instance must be created with
 * arguments holding it under RESID.
 */
package de.melsanix.android.fragment.overlay;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class AbstractOverlayFragment extends Fragment {
	
	protected static final String RESID = "resid";
	protected int mResId;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ViewGroup rootView = (ViewGroup)inflater.inflate(mResId, container, false);
		
		return rootView;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Bundle.getInt returns 0 when the key is absent, so the factories must store the id under
		// the same key.
		mResId = getArguments().getInt(RESID);
		
	}
	/**
	 * Subclass should implement to return the current template
	 */
	public abstract String getTitle();

	
}
