/*
 * Binds feed posts into list rows: each row shows the message, a relative posting time, an
 * optional photo and an optional poster block with portrait, name and follow button. Rows are
 * recycled through a ViewHolder stored in the row's tag, so every bind first resets visibility and
 * then shows only what the current item has. Images are requested at the exact pixel size of their
 * view, so a view not yet laid out defers its request until its first non-empty layout.
 */
package de.melsanix.android.view.adapter.event;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import de.melsanix.android.R;
import de.melsanix.android.data.database.model.SportsEventFeed;
import de.melsanix.android.data.database.model.User;
import de.melsanix.android.request.PictureRequest;
import de.melsanix.android.util.DateUtility;
import de.melsanix.android.view.CircularNetworkImageView;
import de.melsanix.android.view.FollowButton;
import de.melsanix.android.view.adapter.BaseArrayAdapter;

import java.util.List;

/**
 * Set the follow listener with setOnFollowButtonClickListener before rows are shown, because it is
 * copied onto each button only while binding.
 */
public class EventTimelineFeedAdapter extends BaseArrayAdapter<SportsEventFeed> {

    private static final String TAG = EventTimelineFeedAdapter.class.getSimpleName();

    private LayoutInflater layoutInflater;

    private FollowButton.OnFollowClickListener followButtonClickListener;

    public EventTimelineFeedAdapter(Context context, List<SportsEventFeed> objects) {
        super(context, R.layout.list_event_timeline_feed_item, objects);

        layoutInflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View view, ViewGroup container) {

        // A null view means a fresh row, so the child lookups happen once per inflated row and
        // later binds reuse the cached holder.
        ViewHolder holder = null;
        if (view == null) {
            view = layoutInflater.inflate(
                    R.layout.list_event_timeline_feed_item,
                    container,
                    false);

            holder = new ViewHolder();
            holder.messageView = (TextView) view.findViewById(R.id.event_feed_text);
            holder.postedAtView = (TextView) view.findViewById(R.id.event_feed_posted_at);

            holder.userLayout = (ViewGroup) view.findViewById(R.id.event_feed_user_layout);
            holder.iconView = (CircularNetworkImageView) view.findViewById(R.id.event_feed_user_icon);
            holder.nameView = (TextView) view.findViewById(R.id.event_feed_user_name);

            holder.photoView = (NetworkImageView) view.findViewById(R.id.event_feed_photo);
            holder.followButton = (FollowButton) view.findViewById(R.id.event_feed_follow_button);

            view.setTag(holder);

        } else {
            holder = (ViewHolder) view.getTag();
        }

        final SportsEventFeed sportsEventFeed = getItem(position);
        holder.messageView.setText(sportsEventFeed.message);
        holder.postedAtView.setText(DateUtility.getRelativePostedDateTime(sportsEventFeed.posted_at));

        // Hide the photo first because a recycled row may still show an earlier item's photo; it
        // is shown again only for a non-null, non-empty pictureId.
        holder.photoView.setVisibility(View.GONE);
        if (sportsEventFeed.pictureId != null && !sportsEventFeed.pictureId.isEmpty()) {
            holder.photoView.setVisibility(View.VISIBLE);
            loadPictureWhenMeasured(holder.photoView, "eventfeed", sportsEventFeed.pictureId);
        }

        // The poster block is likewise reset, so feed entries without a user never show a previous
        // row's poster.
        holder.userLayout.setVisibility(View.GONE);
        if (sportsEventFeed.user != null) {
            showUserData(holder, sportsEventFeed);
        }

        return view;
    }

    private void showUserData(ViewHolder holder, SportsEventFeed sportsEventFeed) {
        final User user = sportsEventFeed.user;

        holder.userLayout.setVisibility(View.VISIBLE);
        holder.nameView.setText(sportsEventFeed.user.name);
        // The default portrait is set before the request so it shows while loading or when no
        // portrait is found.
        holder.iconView.setDefaultImageResId(R.drawable.common_user_default);
        loadPictureWhenMeasured(holder.iconView, "portrait", sportsEventFeed.user.portraitPictureId);

        holder.followButton.updateButtonState(user);
        holder.followButton.setOnFollowClickListener(followButtonClickListener);
    }

    private void loadPictureWhenMeasured(final NetworkImageView imageView, final String type,
            final String pictureId) {
        // A measured view is loaded at once with its own width and height in the URL; clearing the
        // tag invalidates any listener still pending from an earlier bind of this view.
        if (imageView.getWidth() > 0 && imageView.getHeight() > 0) {
            imageView.setTag(null);
            imageView.setImageUrl(PictureRequest.buildUrl(
                    type, imageView.getWidth(), imageView.getHeight(), pictureId), imageLoader);
            return;
        }
        // A fresh token marks this bind: if the row is rebound before layout, the tag gets a new
        // token or null, so the older listener sees a mismatch and skips its stale picture. For
        // example, a row bound to picture A and then to picture B before layout loads only B.
        final Object binding = new Object();
        imageView.setTag(binding);
        imageView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                    int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Layouts with zero width or height are ignored, so the listener waits for a real
                // size before detaching.
                if (right - left <= 0 || bottom - top <= 0) {
                    return;
                }
                v.removeOnLayoutChangeListener(this);
                if (v.getTag() == binding) {
                    loadPictureWhenMeasured(imageView, type, pictureId);
                }
            }
        });
    }

    /**
     * Only rows bound after this call get the new listener; rows already on screen keep the old
     * one until they are rebound.
     */
    public void setOnFollowButtonClickListener(FollowButton.OnFollowClickListener listener) {
        followButtonClickListener = listener;
    }

    private class ViewHolder {
        CircularNetworkImageView iconView;
        TextView nameView;
        TextView messageView;
        TextView postedAtView;
        NetworkImageView photoView;

        FollowButton followButton;

        ViewGroup userLayout;
    }
}
