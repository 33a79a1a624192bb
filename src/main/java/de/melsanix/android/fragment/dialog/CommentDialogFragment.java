/*
 * Lets the user write a comment on a report and post it. onCreate loads the report named in the
 * arguments, onCreateView builds the frame with the comment layout, and the post button sends a
 * POST request with the typed text. The dialog stays open while the request runs: success hides
 * the progress, tells the CommentListChangedListener and closes the dialog, while failure shows an
 * error above the text field and keeps the dialog open for another try.
 */
package de.melsanix.android.fragment.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import de.melsanix.android.R;
import de.melsanix.android.data.database.model.Comment;
import de.melsanix.android.data.database.model.Report;
import de.melsanix.android.fragment.listener.CommentListChangedListener;
import de.melsanix.android.request.report.CommentRequest;
import de.melsanix.android.util.ConstUtility;
import de.melsanix.android.util.GAnalyticsUtility;

import java.util.List;

import roboguice.inject.InjectView;

public class CommentDialogFragment extends LemonadeDialogFragment {
	
	public static final String TAG = CommentDialogFragment.class.getSimpleName();
	
	/**
	 * Holds the report id from the arguments once onCreate has run.
	 */
	private int id = -1;
	
	@InjectView(R.id.comment_edittext)
	EditText commentEditText;
	Report report;

	private CommentListChangedListener mListener;
	
	public static CommentDialogFragment newInstance(int reportId) {
		CommentDialogFragment d = new CommentDialogFragment();
		Bundle data = new Bundle();
		data.putInt("report_id", reportId);
		d.setArguments(data);
		return d;
	}
	
	public CommentDialogFragment() {
		
	}
	
	public void onAttach(Activity activity) {
        super.onAttach(activity);
		// Unlike CommentAlertDialog, this always resolves the listener from the parent fragment,
		// or the activity when there is none, and throws naming both if the cast fails.
		try {
			if (getParentFragment() != null)
				mListener = (CommentListChangedListener) getParentFragment();
			else
				mListener = (CommentListChangedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(String.format("Fragment %s or Activity %s must implement CommentListChangedListener",
            		getParentFragment(), activity));
        } 
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle data = getArguments();
		id = data.getInt("report_id");
		// A report missing from local storage closes the dialog before any view is built.
		report = Report.getReportById(id);
		if (report == null) {
			dismiss();
		}
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup rootView = getRootView(R.layout.fragment_comment);
		setTitle(R.string.comment_post_title);
		// Post passes false for autoDismiss so the dialog survives a failed request; only the
		// success callback dismisses it.
		setNegativeButton(R.string.dialog_cancel, null, true);
		setPositiveButton(R.string.dialog_comment_post, postComment, false);
		return rootView;
	}
	
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// super runs first because the RoboGuice base fills in the injected commentEditText during
		// onViewCreated.
		super.onViewCreated(view, savedInstanceState);
		// Pressing Next or Done on the keyboard focuses and clicks the text field's
		// next-focus-forward view, found by the inherited listener.
		commentEditText.setOnEditorActionListener(editorActionListener);
	}

	public View.OnClickListener postComment = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Empty text is ignored, so no request or progress dialog appears.
			if (commentEditText.getText().length() > 0) {
				CommentRequest request = getCommentRequest();
				request.setParams(commentEditText.getText().toString());
				// Passes networkErrorListener to the activity in addition to the request's own
				// error callback.
				doRequest(request, networkErrorListener);
				GAnalyticsUtility.trackEvent(getActivity(), R.array.E210501);
				
			}
		}
	};
	
	public CommentRequest getCommentRequest() {
		// Showing a non-cancelable progress dialog is a side effect of building the request, so
		// each call needs a matching dismissProgress, which the callbacks below supply.
		showProgress(R.string.dialog_progress_send, false);
		
		CommentRequest request = new CommentRequest(activity, Request.Method.POST, ConstUtility.LIKE_TYPE.REPORT,
																	   report.reportId,
																	   new Response.Listener<List<Comment>>() {

			@Override
			public void onResponse(List<Comment> response) {
				
				Log.d(TAG,"Comment posted");
				dismissProgress();
				// The null check keeps a successful post from failing if no listener is set.
				if(mListener != null) mListener.onCommentListchanged();
				dismiss();
				
				
			}
		}, new Response.ErrorListener() {
			
			@Override
			public void onErrorResponse(VolleyError error) {
				showErrorOnViewTop(commentEditText, R.string.comment_post_failed, Toast.LENGTH_SHORT);
				dismissProgress();
				Log.d(TAG,"Comment post failed : " + error);
			}
		});
		return request;
	}
}
