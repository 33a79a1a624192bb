/*
 * Shows User items in rows built from list_user_item, each with the portrait, the name and a
 * FollowButton. Rows are inflated once and reused through a ViewHolder; each bind sets the
 * portrait URL, the name and the button state for the user at that position. All rows share the
 * one follow-click listener passed to the constructor.
 */
package de.melsanix.android.view.adapter;

import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import de.melsanix.android.R;
import de.melsanix.android.activity.LemonadeActivity;
import de.melsanix.android.data.database.model.User;
import de.melsanix.android.request.PictureRequest;
import de.melsanix.android.view.FollowButton;

import java.util.List;

public class FolloweeAdapter extends BaseArrayAdapter<User> {

    private static final String TAG = FolloweeAdapter.class.getSimpleName();

    private class ViewHolder {
        NetworkImageView iconImageView;
        TextView nameTextView;
        FollowButton followButton;

        /**
         * Computed once for each inflated row; the float pixel size from getDimension is truncated
         * by the cast, and both sides use the same dimension, so the icon is square.
         */
        int iconWidth = (int) context.getResources().getDimension(R.dimen.small_user_icon_diameter);
        int iconHeight = (int) context.getResources().getDimension(R.dimen.small_user_icon_diameter);
    }

    private final LemonadeActivity context;
    private final List<User> items;
    /**
     * One listener for all rows; the button is given the user's state on each bind through
     * updateButtonState.
     */
    private FollowButton.OnFollowClickListener listener;
    private FragmentManager mFragmentManager;

    public FolloweeAdapter(LemonadeActivity context, FragmentManager fragmentManager, List<User> items,
                           FollowButton.OnFollowClickListener listener) {
        super(context, R.layout.list_user_item, items);
        this.context = context;
        this.items = items;
        mFragmentManager = fragmentManager;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        // Counts the list passed to the constructor, the same list handed to the superclass.
        return items.size();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        View rowView = convertView;

        Log.d(TAG, "getView " + position + " " + convertView);

        // reuse views
        if (rowView == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            viewHolder = new ViewHolder();

            rowView = inflater.inflate(R.layout.list_user_item, null);
            viewHolder.iconImageView = (NetworkImageView) rowView.findViewById(R.id.list_user_icon);
            viewHolder.nameTextView = (TextView) rowView.findViewById(R.id.list_user_name);
            viewHolder.followButton = (FollowButton) rowView.findViewById(R.id.list_user_follow_button);

            viewHolder.iconImageView.setDefaultImageResId(R.drawable.common_user_default);

            rowView.setTag(viewHolder);
            // ViewHolder pattern, no repeat call findViewById
        } else {
            viewHolder = (ViewHolder) rowView.getTag();
        }

        // fill data
        User item = items.get(position);

        // Each bind sets the URL for this user's portrait at the icon's pixel size, so a recycled
        // row replaces the previous user's image, showing the default drawable until the new one
        // loads.
        viewHolder.iconImageView.setImageUrl(PictureRequest.buildUrl("portrait",
                viewHolder.iconWidth, viewHolder.iconHeight, item.portraitPictureId), imageLoader);

        viewHolder.nameTextView.setText(item.name);

        // These three calls run on every bind, not only on inflation, because a recycled button
        // still carries the previous user's state.
        viewHolder.followButton.setCanUnfollow(true);
        viewHolder.followButton.updateButtonState(item);
        viewHolder.followButton.setOnFollowClickListener(listener);

        return rowView;
    }

}
