/*
 * Lists the users who liked a report, each with a follow button, and sends follow or cancel
 * requests when those buttons are used. onCreate finds the report by the id argument and builds
 * the adapter over its likes, and onViewCreated hands that adapter to the injected list view.
 * Follow, send-request and resend clicks all go to follow, and a cancel click goes to cancel. Each
 * successful response redraws the list.
 */
package de.melsanix.android.fragment.report.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.android.volley.Response;

import de.melsanix.android.R;
import de.melsanix.android.data.database.model.Like;
import de.melsanix.android.data.database.model.Report;
import de.melsanix.android.data.database.model.User;
import de.melsanix.android.fragment.dialog.LemonadeDialogFragment;
import de.melsanix.android.request.me.CancelRequest;
import de.melsanix.android.request.me.FollowRequest;
import de.melsanix.android.view.FollowButton;
import de.melsanix.android.view.adapter.FollowerAdapter;

import roboguice.inject.InjectView;

public class ReportLikeDialog extends LemonadeDialogFragment {
    public static final String TAG = ReportLikeDialog.class.getSimpleName();

    /**
     * Stays -1 when no arguments were given.
     */
    int reportId = -1;

    private FollowerAdapter<Like> likeAdapter;

    @InjectView(R.id.dialog_report_like_list)
    ListView likeListview;

    private Report report;

    public static ReportLikeDialog newInstance(final int id) {
        ReportLikeDialog fragment = new ReportLikeDialog();
        Bundle bundle = new Bundle();
        bundle.putInt("report_id", id);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // Without arguments the dialog dismisses itself. When the report isn't found, likeAdapter
        // stays null, so the list view receives a null adapter.
        if (getArguments() != null) {
            reportId = args.getInt("report_id");
            report = Report.getReportById(reportId);
            if (report != null) {
                likeAdapter = new FollowerAdapter<Like>(activity, getChildFragmentManager(), report.likes(),
                        followListener);
            }
        } else {
            dismiss();
        }
    }

    @Override
    protected Dialog onCreateDialog(Bundle savedInstanceState, AlertDialog.Builder builder) {
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final ViewGroup rootView = getRootView(R.layout.dialog_report_like);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        likeListview.setAdapter(likeAdapter);
    }

    /**
     * Created as a field initializer, so it already exists when onCreate passes it to the adapter.
     */
    private FollowButton.OnFollowClickListener followListener = new FollowButton.OnFollowClickListener() {

        @Override
        public void onFollowButtonClick(int userId) {
            follow(userId);
        }

        // Unfollow clicks send no request from this dialog.
        @Override
        public void onUnfollowButtonClick(int userId, String userName) {
        }

        @Override
        public void onSendRequestButtonClick(int userId) {
            follow(userId);
        }

        @Override
        public void onCancelRequestButtonClick(int sentRequestId) {
            // The sent request's id is passed as a string, just as follow passes the user id.
            cancel(String.valueOf(sentRequestId));
        }

        @Override
        public void onResendRequestButtonClick(int userId) {
            follow(userId);

        }

    };

    public void follow(int userId) {
        // Only a success listener is given. On success the list is redrawn through
        // notifyDataSetChanged.
        FollowRequest followRequest = new FollowRequest(activity, String.valueOf(userId), new Response.Listener<User>() {

            @Override
            public void onResponse(User response) {
                likeAdapter.notifyDataSetChanged();
            }

        }, null);

        doRequest(followRequest, networkErrorListener);
    }

    private void cancel(String sentRequestId) {
        // Uses getActivity() for the context where follow uses the activity field, and otherwise
        // mirrors follow by redrawing the list on success.
        CancelRequest cancelRequest = new CancelRequest(getActivity(), sentRequestId, new Response.Listener<User>() {

            @Override
            public void onResponse(User response) {
                likeAdapter.notifyDataSetChanged();
            }
        }, null);

        doRequest(cancelRequest, networkErrorListener);
    }

}
