/*
 * Common base for the app's fragments. It caches the host LemonadeActivity in onCreate and sends
 * most UI and network calls straight to it: action bar, progress, error display and requests. It
 * also offers helpers for child-fragment transactions and a logout flow, a shared network error
 * listener, and an editor-action listener that moves focus between form fields. Subclasses must
 * let onCreate run before using activity, imageLoader or the error wrapper.
 */
package de.melsanix.android.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import de.melsanix.android.LemonadeApplication;
import de.melsanix.android.activity.LemonadeActivity;
import de.melsanix.android.activity.MainActivity;
import de.melsanix.android.data.database.model.Track;
import de.melsanix.android.data.database.model.User;
import de.melsanix.android.request.BaseRequest;
import de.melsanix.android.request.auth.AccessTokenManager;
import de.melsanix.android.request.auth.LogoutRequest;

import org.json.JSONObject;

import roboguice.fragment.RoboFragment;

public class BaseFragment extends RoboFragment {

	private static final String TAG = BaseFragment.class.getSimpleName();
	protected ImageLoader imageLoader;
	protected LemonadeActivity activity;
	/**
	 * Shared listener for requests; it reports errors through the wrapper at the view id from
	 * getErrorViewId.
	 */
	protected Response.ErrorListener networkErrorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError volleyError) {
			// The wrapper is created in onCreate, so errors that arrive earlier are dropped here.
			if (networkErrorWrapper != null) {
				networkErrorWrapper.showError(volleyError, getErrorViewId(), Toast.LENGTH_SHORT);
			}
		}
	};
	NetworkErrorWrapper networkErrorWrapper;
	public TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			View nextView = null;
			// The next view is found by the text view's next-focus-forward id. If that id has no
			// view, nothing happens.
			if (activity != null)
			nextView = activity.findViewById(v.getNextFocusForwardId());
			if (nextView != null) {
				switch (actionId) {
					// NEXT moves focus and also clicks the next view, since it falls through into
					// the DONE case; DONE only clicks it.
					case EditorInfo.IME_ACTION_NEXT:
						nextView.requestFocus();
						// FALL THROUGH !!!
					case EditorInfo.IME_ACTION_DONE:
						nextView.performClick();
				}
			}
			// Returning false leaves the keyboard's default action handling in place.
			return false;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Throws ClassCastException if the host activity is not a LemonadeActivity; every
		// delegating method below depends on this field.
		activity = (LemonadeActivity) getActivity();
		imageLoader = ((LemonadeApplication) activity.getApplicationContext()).getImageLoader();
		networkErrorWrapper = new NetworkErrorWrapper(activity);
	}

	/**
	 * Uses the child fragment manager, so the dialog belongs to this fragment rather than to the
	 * activity.
	 */
	public void showDialogFragment(DialogFragment dlgFragment, String tag, boolean addToBackStack) {
		FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
		if (addToBackStack) {
			fragmentTransaction.addToBackStack(tag);
		}
		dlgFragment.show(fragmentTransaction, tag);
	}

	public void replaceFragment(int containerId, Fragment fragment, String tag, boolean addToBackStack) {
		FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
		// replace removes any fragment already in containerId inside this fragment's child manager
		// before adding the new one.
		fragmentTransaction.replace(containerId, fragment, tag);
		if (addToBackStack) {
			fragmentTransaction.addToBackStack(tag);
		}
		fragmentTransaction.commit();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	protected void logout() {
		LogoutRequest logoutRequest = new LogoutRequest(activity, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject jsonObject) {
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
			}
		});

		// The logout request is sent with empty listeners, and local state is cleared right away
		// without waiting for its result.
		doRequest(logoutRequest);

		// Stored tracks, users and the access token are cleared before MainActivity starts, so the
		// new screen starts without the old session.
		Track.clearAll();
		User.clearAll();
		AccessTokenManager.clearAccessToken(getActivity());

		Intent intent = new Intent(activity, MainActivity.class);
		// These flags start MainActivity in a new task and clear the old one, so Back cannot
		// return to the logged-in screens.
		intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET |
				Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		// Finishing the host activity removes it as well, in addition to clearing the task.
		getActivity().finish();

	}
	
	public void setCustomActionBarTitle(int bgResourceId, int leftIconResourceId, String title) {
		activity.setCustomActionBarTitle(bgResourceId, leftIconResourceId, title);
	}

	public void setCustomActionBarTitle(int bgResourceId, int leftIconResourceId, int title) {
		activity.setCustomActionBarTitle(bgResourceId, leftIconResourceId, title);
	}
	
	public void setCustomActionBar(int iconResourceId) {
		activity.setCustomActionBar(iconResourceId);
	}
	
	public void showActionBarIcon(boolean show) {
		activity.showActionBarIcon(show);
	}
	
	public void hideActionBar() {
		activity.hideActionBar();
	}
	
	public void showActionBar() {
		activity.showActionBar();
	}
	
	/** Set activity to loading or stop loading animation */
	protected void setLoading(boolean loading, boolean blockUI) {
		activity.setProgressBarIndeterminateVisibility(loading); 
	}
	
	public void doRequest(Request request, boolean setLoading, boolean blockUI) {
		activity.doRequest(request, setLoading, blockUI);
	}

	public void doRequest(Request request) {
		activity.doRequest(request);
	}

	public void doRequest(BaseRequest request, boolean setLoading, boolean blockUI, ErrorListener errorListener) {
		activity.doRequest(request, setLoading, blockUI, errorListener);
	}
	
	public void doRequest(BaseRequest request, ErrorListener errorListener) {
		activity.doRequest(request, errorListener);
	}

	public void doRequest(BaseRequest request, boolean blockUI, ErrorListener errorListener) {
		activity.doRequest(request, blockUI, errorListener);
	}

	public void showErrorOnViewTop(View viewView, int labelRef, int duration) {
		activity.showErrorOnViewTop(viewView, labelRef, duration);
	}

	public void showErrorOnViewTop(View viewView, String label, int duration) {
		activity.showErrorOnViewTop(viewView, label, duration);
	}

	public void showErrorOnViewTop(View viewView, VolleyError volleyErr, int duration) {
		activity.showErrorOnViewTop(viewView, volleyErr, duration);
	}

	public void showErrorOnBottom(int label, int duration) {
		activity.showErrorOnBottom(label, duration);
	}

	public void showErrorOnBottom(String label, int duration) {
		activity.showErrorOnBottom(label, duration);
	}

	/**
	 * Default of -1, read by networkErrorListener; subclasses override it to choose the view that
	 * shows network errors.
	 */
	public int getErrorViewId() {
		return -1;
	}
	
	public void showProgress(int textRef, boolean blockUI) {
		activity.showProgress(textRef, blockUI);
	}

	public void dismissProgress() {
		activity.dismissProgress();
	}

}
