/*
 * Builds a shared dialog frame with an optional icon and title, a message, a content area and up
 * to three buttons, and hands requests, progress and error display to the hosting
 * LemonadeActivity. onCreate caches the activity, image loader, inflater and error wrapper, and
 * onActivityCreated then sizes the window. Subclasses call getRootView from onCreateView; only
 * after that do the title, message, content and button setters have any effect, because each
 * checks mRootView first. Each button setter re-runs setDividers so the spacers match the set of
 * visible buttons.
 */
package de.melsanix.android.fragment.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import de.melsanix.android.LemonadeApplication;
import de.melsanix.android.R;
import de.melsanix.android.activity.LemonadeActivity;
import de.melsanix.android.fragment.NetworkErrorWrapper;
import de.melsanix.android.request.BaseRequest;

import roboguice.fragment.RoboDialogFragment;

public class BaseDialogFragment extends RoboDialogFragment {

	/**
	 * Sentinel for getRootView meaning that no layout is inflated into the content holder; a
	 * subclass can still add a view later through setContent.
	 */
	protected static final int NO_CONTENT = -1;

	protected LayoutInflater layoutInflater;
	protected LemonadeActivity activity;
	protected ImageLoader imageLoader;

	/**
	 * Fraction of the shorter screen side used as the dialog width; subclasses change it by
	 * overriding getScaleFactor.
	 */
	private float scaleFactor = 0.9f;

	protected ImageView mIcon;
	protected TextView mTitleTextView;
	protected View mTitleDivider;

	protected View mButtonDivider;
	protected LinearLayout mButtonLayout;
	protected Button mLeftButton;
	protected Button mMiddleButton;
	protected Button mRightButton;
	protected Space mSpacer1;
	protected Space mSpacer2;
	protected Space mSpacer3;
	protected Space mSpacer4;

	private ViewGroup mRootView;
	private FrameLayout mContentHolder;
	private TextView mMessage;

	NetworkErrorWrapper networkErrorWrapper;

	/**
	 * Shows network errors through the wrapper, placed by getErrorViewId; the null check covers
	 * errors that arrive before onCreate has built the wrapper.
	 */
	protected Response.ErrorListener networkErrorListener = new Response.ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
			if (networkErrorWrapper != null) {
				networkErrorWrapper.showError(error, getErrorViewId(), Toast.LENGTH_SHORT);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The host must be a LemonadeActivity, and its application context must be a
		// LemonadeApplication, or these casts throw ClassCastException; every forwarding method
		// below depends on activity being set here.
		activity = (LemonadeActivity) getActivity();
		imageLoader = ((LemonadeApplication) activity.getApplicationContext()).getImageLoader();
		layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		networkErrorWrapper = new NetworkErrorWrapper(activity);


	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// getDialog is only non-null when the fragment is shown as a dialog, so embedding it as a
		// plain fragment would fail on the next line.
		Dialog dialog = getDialog();

	    WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();

	    // Get Screen size
	    DisplayMetrics metrics = getResources().getDisplayMetrics();
	    // Make a dimension along width with respect to the device's screen size
	    float minimumDimension = Math.min(metrics.widthPixels, metrics.heightPixels);

	    // Using the shorter side keeps the width the same in portrait and landscape: on a
	    // 1080x1920 screen, 1080 * 0.9 gives a width of 972 pixels.
	    int dialogWidth = (int) (minimumDimension * getScaleFactor());
	    lp.width = dialogWidth;
	    dialog.getWindow().setAttributes(lp);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Overrides whatever background the inflated root view carries, after the view exists.
		view.setBackgroundResource(R.drawable.application_background_darkest);
	}

    /**
     * Uses the child fragment manager, so containerViewId must lie inside this dialog's own view;
     * when doPushToStack is true the back stack entry is named with the same tag.
     */
    public void replaceFragment(int containerViewId, Fragment fragment, String tag, boolean doPushToStack){
        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        fragmentTransaction.replace(containerViewId, fragment, tag);
        if (doPushToStack) {
            fragmentTransaction.addToBackStack(tag);
        }
        fragmentTransaction.commit();
    }

	protected ViewGroup getRootView(int id) {

		// The view is inflated without a parent, so layout_* attributes on the root of dialog_root
		// are not applied here, and the root must be a LinearLayout for the cast. Each call
		// replaces all cached views, so setters always act on the most recently built frame.
		mRootView = (LinearLayout) layoutInflater.inflate(R.layout.dialog_root, null);
		mContentHolder = (FrameLayout) mRootView.findViewById(R.id.content);

		// inflate content unless NO_CONTENT is given
		if (id != NO_CONTENT) {
			layoutInflater.inflate(id, mContentHolder);
		}

		mIcon = (ImageView) mRootView.findViewById(R.id.icon);
		mTitleTextView = (TextView) mRootView.findViewById(R.id.title_textview);
		mTitleDivider = mRootView.findViewById(R.id.title_divider);

		mButtonDivider = mRootView.findViewById(R.id.button_divider);
		mButtonLayout = (LinearLayout) mRootView.findViewById(R.id.dialog_button_layout);
		mLeftButton = (Button) mRootView.findViewById(R.id.dialog_left_button);
		mMiddleButton = (Button) mRootView.findViewById(R.id.dialog_middle_button);
		mRightButton = (Button) mRootView.findViewById(R.id.dialog_right_button);
		mSpacer1 = (Space) mRootView.findViewById(R.id.button_spacer1);
		mSpacer2 = (Space) mRootView.findViewById(R.id.button_spacer2);
		mSpacer3 = (Space) mRootView.findViewById(R.id.button_spacer3);
		mSpacer4 = (Space) mRootView.findViewById(R.id.button_spacer4);
		mMessage =(TextView) mRootView.findViewById(R.id.message);
		return mRootView;
	}

	/**
	 * Does nothing until getRootView has run; views can be added on top of any content inflated by
	 * id.
	 */
	public void setContent(View view) {
		if (mRootView != null){
			mContentHolder.addView(view);
		}
	}

	public void setTitle(int title) {
		if (mRootView != null) {
			mTitleTextView.setVisibility(View.VISIBLE);
			mTitleTextView.setText(title);
		}
	}

	/**
	 * Also shows the title text view, because the icon is shown as part of the title row.
	 */
	public void setIcon(int res) {
		if (mRootView != null) {
			mIcon.setImageResource(res);	
			mIcon.setVisibility(View.VISIBLE);
			mTitleTextView.setVisibility(View.VISIBLE);			
		}		
	}	

	public void setTitle(String title) {
		if (mRootView != null) {
			mTitleTextView.setVisibility(View.VISIBLE);
			mTitleTextView.setText(title);
		}
	}
	
	public void setMessage(int message) {
		if (mRootView != null) {
			mMessage.setVisibility(View.VISIBLE);
			mMessage.setText(message);
		}
	}
	public void setMessage(String message) {
		if (mRootView != null) {
			mMessage.setVisibility(View.VISIBLE);
			mMessage.setText(message);
		}
	}

	/**
	 * Negative, neutral and positive map to the left, middle and right buttons; the int overloads
	 * resolve the string through the activity's resources, so they need onCreate to have run.
	 */
	protected void setNegativeButton(int text, View.OnClickListener listener, boolean autoDismiss) {
		setButton(mLeftButton, activity.getResources().getString(text), listener, autoDismiss);
	}

	protected void setNeutralButton(int text, View.OnClickListener listener, boolean autoDismiss) {
		setButton(mMiddleButton, activity.getResources().getString(text), listener, autoDismiss);
	}

	protected void setPositiveButton(int text, View.OnClickListener listener, boolean autoDismiss) {
		setButton(mRightButton, activity.getResources().getString(text), listener, autoDismiss);
	}
	
	protected void setNegativeButton(String text, View.OnClickListener listener, boolean autoDismiss) {
		setButton(mLeftButton, text, listener, autoDismiss);
	}

	protected void setNeutralButton(String text, View.OnClickListener listener, boolean autoDismiss) {
		setButton(mMiddleButton, text, listener, autoDismiss);
	}

	protected void setPositiveButton(String text, View.OnClickListener listener, boolean autoDismiss) {
		setButton(mRightButton, text, listener, autoDismiss);
	}

	/**
	 * Hides the button row, the divider and all four spacers, then shows only what the visible
	 * buttons need; the button divider is not shown again in this method.
	 */
	private void setDividers() {
		if(mRootView != null){
		    // Hide Button-Layout, Button-Divider and every Space
		    mButtonLayout.setVisibility(View.GONE);
		    mButtonDivider.setVisibility(View.GONE);
		    mSpacer1.setVisibility(View.GONE);
		    mSpacer2.setVisibility(View.GONE);
		    mSpacer3.setVisibility(View.GONE);
		    mSpacer4.setVisibility(View.GONE);

		    boolean left = (mLeftButton.getVisibility() == View.VISIBLE);
		    boolean middle = (mMiddleButton.getVisibility() == View.VISIBLE);
		    boolean right = (mRightButton.getVisibility() == View.VISIBLE);

		    // Set visibility of Button-Layout
		    if(left || middle ||right) {
		      mButtonLayout.setVisibility(View.VISIBLE);
		    }

		    // Set visibility of Spacers
		    if(left && middle && right) {
		      mSpacer1.setVisibility(View.VISIBLE);
		      mSpacer2.setVisibility(View.VISIBLE);
		      mSpacer3.setVisibility(View.VISIBLE);
		      mSpacer4.setVisibility(View.VISIBLE);
		    } else if(left && middle && !right) {
		      mSpacer1.setVisibility(View.VISIBLE);
		      mSpacer2.setVisibility(View.VISIBLE);
		      mSpacer3.setVisibility(View.VISIBLE);
		    } else if(left && !middle && right) {
		      mSpacer1.setVisibility(View.VISIBLE);
		      mSpacer3.setVisibility(View.VISIBLE);
		      mSpacer4.setVisibility(View.VISIBLE);
		    } else if(!left && middle && right) {
		      mSpacer2.setVisibility(View.VISIBLE);
		      mSpacer3.setVisibility(View.VISIBLE);
		      mSpacer4.setVisibility(View.VISIBLE);
		    } else if (left || middle || right) {
		      mSpacer1.setVisibility(View.VISIBLE);
		      mSpacer4.setVisibility(View.VISIBLE);
		    }
		}
	}


	private void setButton(Button buttonView, String text, final View.OnClickListener click, final boolean autoDismiss){
		if (mRootView != null) {
		    View buttonContainer = mRootView.findViewById(R.id.dialog_button_layout);
		    buttonContainer.setVisibility(View.VISIBLE);

		    // The button must be visible before setDividers runs, because setDividers reads button
		    // visibility to choose the spacers.
		    buttonView.setVisibility(View.VISIBLE);
		    setDividers();

		    buttonView.setText(text);
		    // Wraps the caller's listener so a null listener is allowed; the caller's onClick runs
		    // first and the dialog is dismissed only after it returns when autoDismiss is true.
		    buttonView.setOnClickListener(new View.OnClickListener() {
		      final View.OnClickListener clickListener = click;
		      final boolean isDismiss = autoDismiss;

		      @Override
		      public void onClick(View v) {
		        if(clickListener != null) {
		          clickListener.onClick(v);
		        }

		        if(isDismiss){
		          dismiss();
		        }
		      }
		      
		    });
		  }
	}	
	
	protected float getScaleFactor() {
		return scaleFactor;
	}	
	
	/**
	 * The request and error methods below forward unchanged to the host activity, so they fail
	 * before onCreate has set activity.
	 */
	public void doRequest(Request request, boolean showRequestError, boolean preventConcurrentRequests) {
		activity.doRequest(request, showRequestError, preventConcurrentRequests);
	}

	public void doRequest(Request request) {
		activity.doRequest(request);
	}

	public void doRequest(BaseRequest request, boolean showRequestError, boolean preventConcurrentRequests, Response.ErrorListener errorListener) {
		activity.doRequest(request, showRequestError, preventConcurrentRequests, errorListener);
	}

	public void doRequest(BaseRequest request, Response.ErrorListener errorListener) {
		activity.doRequest(request, errorListener);
	}

	public void showErrorOnViewTop(View viewToPutErrorOnTop, int errorTextResId, int duration) {
		activity.showErrorOnViewTop(viewToPutErrorOnTop, errorTextResId, duration);
	}

	public void showErrorOnViewTop(View viewToPutErrorOnTop, VolleyError error, int duration) {
		activity.showErrorOnViewTop(viewToPutErrorOnTop, error, duration);		
	}

	public void showErrorOnViewTop(View viewToPutErrorOnTop, String errorMessage, int duration) {
		activity.showErrorOnViewTop(viewToPutErrorOnTop, errorMessage, duration);
	}

	public void showErrorOnBottom(int resourceId, int duration) {
		activity.showErrorOnBottom(resourceId, duration);
	}

	public void showErrorOnBottom(String message, int duration) {
		activity.showErrorOnBottom(message, duration);
	}

	/**
	 * @return -1 by default; meant to be overridden.
	 */
	public int getErrorViewId() {
		return -1;
	}

	/**
	 * Sends IME actions to the view named as the editor's next-focus-forward target inside this
	 * dialog; if no such view is found, nothing happens.
	 */
	public TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			View nextView = null;

			if (mRootView != null) {
				nextView = mRootView.findViewById(v.getNextFocusForwardId());
			}

			if (nextView != null) {
				// NEXT falls through, so it both focuses and clicks the next view; DONE only
				// clicks it, and any other action is ignored.
				switch (actionId) {
				case EditorInfo.IME_ACTION_NEXT:
					nextView.requestFocus();
					// no break for fall-through!
				case EditorInfo.IME_ACTION_DONE:
					nextView.performClick();
				}
			}
			// Returning false leaves the action unconsumed, so the editor's default handling still
			// runs.
			return false;
		}
	};

	public void showProgress(int message, boolean cancelable) {
		activity.showProgress(message,cancelable);
	}
	
	public void dismissProgress(){
		activity.dismissProgress();
	}
}
