/*
 * Asks the user to confirm deleting a comment and, on confirmation, sends a DELETE request for it.
 * newInstance stores an id in the arguments, onCreateView uses it to load the comment and put its
 * text into the confirmation message, and the delete button runs deleteComment. A successful
 * response calls the CommentListChangedListener, which comes from setListener or, if none was set
 * before attach, from the parent fragment or the activity.
 */
package de.melsanix.android.fragment.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import de.melsanix.android.R;
import de.melsanix.android.data.database.model.Comment;
import de.melsanix.android.fragment.listener.CommentListChangedListener;
import de.melsanix.android.request.report.CommentRequest;
import de.melsanix.android.util.ConstUtility;

import java.util.List;

public class CommentAlertDialog extends LemonadeDialogFragment {

    /**
     * This nested interface is not used by the dialog itself; notifications go through
     * CommentListChangedListener.
     */
    public interface CommentAlertDialogListener {
        public void onDelete();

        public void onCancel();
    }

    /**
     * Despite the parameter name, the value is stored under "comment_id" and looked up as a
     * comment id in onCreateView.
     */
    public static CommentAlertDialog newInstance(int position) {
        CommentAlertDialog d = new CommentAlertDialog();

        Bundle data = new Bundle();
        data.putInt("comment_id", position);
        d.setArguments(data);
        return d;
    }

    private Comment comment;

    protected Dialog onCreateDialog(Bundle savedInstanceState, AlertDialog.Builder builder) {
        return null;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // A listener given through setListener before attach takes precedence; otherwise the
        // parent fragment is preferred over the activity, and a host that does not implement the
        // interface fails immediately with a message naming it.
        if (mListener == null) {
            try {
                if (getParentFragment() != null) {
                    mListener = (CommentListChangedListener) getParentFragment();
                } else {
                    mListener = (CommentListChangedListener) activity;
                }
            } catch (ClassCastException e) {
                if (getParentFragment() != null) {
                    throw new ClassCastException(getParentFragment().toString() + " must implement CommentListChangedListener");
                } else {
                    throw new ClassCastException(activity.toString() + " must implement CommentListChangedListener");
                }
            }

        }
    }


    /**
     * Must be called before onAttach to replace the automatic lookup; afterwards it simply
     * overwrites the listener.
     */
    public void setListener(CommentListChangedListener listener) {
        mListener = listener;
    }

    private CommentListChangedListener mListener;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = getRootView(NO_CONTENT);

        Bundle data = getArguments();

        if (data == null) {
            dismiss();
        } else {

            int postion = data.getInt("comment_id");

            // Looks up the comment stored locally; if it no longer exists the dialog closes
            // instead of asking.
            comment = Comment.getCommentByCommentId(postion);

            if (comment == null) {
                dismiss();
            }else{
                String baseMessage =  getResources().getString(
                        R.string.dialog_message_comment_confirmation);
                // The resource string is a format pattern whose placeholder receives the comment's
                // text.
                setMessage(String.format(baseMessage, comment.comment));
            }
        }

        // The click runs deleteComment first and auto-dismiss closes the dialog right after, so
        // the response is handled after the dialog is gone through the listener captured in
        // mListener.
        setPositiveButton(R.string.dialog_delete, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                deleteComment();
            }
        }, true);
        setNegativeButton(R.string.dialog_cancel, null, true);
        return rootView;
    }

    public void deleteComment(){
        // DELETE needs both the report id of the comment's report and the comment's own id; errors
        // are passed to an empty listener.
        CommentRequest commentRequest = new CommentRequest(activity, Request.Method.DELETE, ConstUtility.LIKE_TYPE.REPORT, comment.report.reportId, comment.commentId,
                new Response.Listener<List<Comment>>() {

                    @Override
                    public void onResponse(List<Comment> data) {
                        // The response body is not used; the listener is only told that the list
                        // changed.
                        mListener.onCommentListchanged();
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                });

        // Uses the one-argument doRequest, which forwards to the activity's default request
        // handling.
        doRequest(commentRequest);
    }

}
