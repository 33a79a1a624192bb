/*
 * Shows one follow-related control for a user and forwards taps to a listener. The constructors
 * inflate a layout holding five child views and register this class as click handler for four of
 * them. updateButtonState stores the user, hides all five, then shows at most one according to the
 * user's relationship flags. onClick reads the stored user, so updateButtonState must run before
 * any tap. The request-sent button opens a popup menu whose cancel and resend items also report to
 * the listener, and setCanUnfollow only takes effect on the next updateButtonState call.
 */
package de.melsanix.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.PopupMenu;

import de.melsanix.android.R;
import de.melsanix.android.data.database.UserInterface;

public class FollowButton extends FrameLayout implements View.OnClickListener {
    private static final String TAG = FollowButton.class.getSimpleName();

    /**
     * Last user passed to updateButtonState; null until then, and every click path dereferences
     * it.
     */
    UserInterface user;
    private OnFollowClickListener listener;
    /**
     * Chooses between the unfollow button and the plain following text for a followed user; read
     * only in updateButtonState, so changing it does not refresh the view by itself.
     */
    private boolean canUnfollow = false;

    /**
     * Callbacks for each action; most take the user id, but cancel receives the id of the sent
     * request instead.
     */
    public interface OnFollowClickListener {
        void onFollowButtonClick(int userId);

        void onCancelRequestButtonClick(int userId);

        void onUnfollowButtonClick(int userId, String userName);

        void onSendRequestButtonClick(int userId);

        void onResendRequestButtonClick(int userId);
    }

    public FollowButton(Context context) {
        super(context);
        init(context, null, 0);
    }

    public FollowButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public FollowButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        LayoutInflater.from(context).inflate(R.layout.view_follow_button, this);

        // The following text is not registered, so it only displays state and never produces a
        // callback.
        findViewById(R.id.follow_button).setOnClickListener(this);
        findViewById(R.id.follow_button_send_request_button).setOnClickListener(this);
        findViewById(R.id.follow_button_request_sent_button).setOnClickListener(this);
        findViewById(R.id.follow_button_unfollow_button).setOnClickListener(this);
    }

    public void updateButtonState(UserInterface user) {
        this.user = user;
        View followButton = findViewById(R.id.follow_button);
        View followingText = findViewById(R.id.follow_button_following_text);
        View sendRequestButton = findViewById(R.id.follow_button_send_request_button);
        View requestSentButton = findViewById(R.id.follow_button_request_sent_button);
        View unfollowButton = findViewById(R.id.follow_button_unfollow_button);

        // Hiding all five first leaves at most one visible, even when the previous call showed a
        // different view.
        followButton.setVisibility(GONE);
        followingText.setVisibility(GONE);
        sendRequestButton.setVisibility(GONE);
        requestSentButton.setVisibility(GONE);
        unfollowButton.setVisibility(GONE);

        // Branches are tested in order, so earlier flags win: a followed user who also has a sent
        // request shows the follow state, and of users with no request, a protected one gets the
        // send-request button while an unprotected one gets the plain follow button.
        if (user.isMyself() || user.isBlocking()) {
            // don't show anything
        } else if (user.isFollowee()) {
            if (canUnfollow) {
                unfollowButton.setVisibility(VISIBLE);
            } else {
                followingText.setVisibility(VISIBLE);
            }
        } else if (user.hasSentRequest()) {
            requestSentButton.setVisibility(VISIBLE);
        } else if (user.isProtected()) {
            sendRequestButton.setVisibility(VISIBLE);
        } else {
            followButton.setVisibility(VISIBLE);
        }
    }

    public void setCanUnfollow(boolean canUnfollow) {
        this.canUnfollow = canUnfollow;
    }

    public void setOnFollowClickListener(OnFollowClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // Each case calls the listener only when one is set; with no listener, taps do nothing
        // except on the request-sent button, which still opens its menu.
        switch (v.getId()) {
            case R.id.follow_button:
                if (listener != null) {
                    listener.onFollowButtonClick(user.getUserId());
                }
                break;
            case R.id.follow_button_unfollow_button:
                if (listener != null) {
                    listener.onUnfollowButtonClick(user.getUserId(), user.getName());
                }
                break;
            case R.id.follow_button_send_request_button:
                if (listener != null) {
                    listener.onSendRequestButtonClick(user.getUserId());
                }
                break;
            case R.id.follow_button_request_sent_button:
                // The menu is anchored to the tapped button and built anew on each tap.
                PopupMenu popup = new PopupMenu(getContext(), v);
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.me_user_sent_request, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        boolean retval = true;
                        switch (item.getItemId()) {
                            case R.id.action_cancel:
                                if (listener != null) {
                                    // Passes the sent request's id rather than the user id, unlike
                                    // every other callback.
                                    listener.onCancelRequestButtonClick(user.getSentRequestId());
                                }
                                break;
                            case R.id.action_resend:
                                if (listener != null) {
                                    listener.onResendRequestButtonClick(user.getUserId());
                                }
                                break;
                            default:
                                // Items other than cancel and resend are reported as not handled.
                                retval = false;
                        }
                        return retval;
                    }
                });
                popup.show();
                break;
        }
    }

}
