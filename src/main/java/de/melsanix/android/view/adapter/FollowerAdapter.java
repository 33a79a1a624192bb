/*
 * Binds a list of users to rows that each show a portrait loaded over the network, the user's name
 * and a follow button. getView inflates a row only when the list offers no recycled view. It
 * caches the row's child views in a ViewHolder stored as the row's tag, then fills the row from
 * the item at its position. getCount and getView read the same list that is passed to the
 * constructor, so changes to that list show up on the next redraw.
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
import de.melsanix.android.data.database.UserInterface;
import de.melsanix.android.request.PictureRequest;
import de.melsanix.android.view.FollowButton;

import java.util.List;

public class FollowerAdapter<T extends UserInterface> extends BaseArrayAdapter<T>
{
    private static final String TAG = FollowerAdapter.class.getSimpleName();

    private final List<T> items;
    private final LemonadeActivity context;
    private FragmentManager mFragmentManager;
    private FollowButton.OnFollowClickListener listener;

    public FollowerAdapter(final LemonadeActivity context,
                           final FragmentManager fragmentManager,
                           final List<T> items,
                           final FollowButton.OnFollowClickListener listener)
    {
        super(context, R.layout.list_user_item, items);
        this.context = context;
        this.items = items;
        this.mFragmentManager = fragmentManager;
        this.listener = listener;
    }

    @Override
    public int getCount()
    {
        // Counts the list kept here, which is the same list handed to the base adapter in the
        // constructor.
        return items.size();
    }

    @Override
    public View getView(int position, final View convertView, final ViewGroup parent)
    {
        View rowView = convertView;

        Log.d(TAG, "getView " + position + " " + convertView);
        // Only a fresh row needs inflating and view lookups. A recycled row already carries its
        // ViewHolder in its tag, so the cast below works for both cases.
        if (rowView == null)
        {
            final LayoutInflater inflater = context.getLayoutInflater();
            ViewHolder viewHolder = new ViewHolder();
            rowView = inflater.inflate(R.layout.list_user_item, null);
            viewHolder.iconImageView = (NetworkImageView) rowView.findViewById(R.id.list_user_icon);
            viewHolder.nameTextView = (TextView) rowView.findViewById(R.id.list_user_name);
            viewHolder.followButton = (FollowButton) rowView.findViewById(R.id.list_user_follow_button);
            // This default user image is what the NetworkImageView shows while the portrait is
            // still loading.
            viewHolder.iconImageView.setDefaultImageResId(R.drawable.common_user_default);
            rowView.setTag(viewHolder);
        }

        // fill data
        ViewHolder holder = (ViewHolder) rowView.getTag();
        final T item = items.get(position);

        // The portrait URL is built from the fixed picture name "portrait", the holder's pixel
        // size and the item's picture id, and is fetched through imageLoader.
        holder.iconImageView.setImageUrl(PictureRequest.buildUrl(
                "portrait", holder.iconWidth, holder.iconHeight, item.getPortraitPictureId()), imageLoader);
        holder.nameTextView.setText(item.getName());
        // The button state and the listener are set again on every bind, because a recycled row
        // still holds the previous user's state.
        holder.followButton.updateButtonState(item);
        holder.followButton.setOnFollowClickListener(listener);
        return rowView;
    }

    private class ViewHolder
    {
        NetworkImageView iconImageView;
        TextView nameTextView;
        FollowButton followButton;

        /**
         * Width and height come from the same dimension resource and are truncated to whole pixels
         * once per holder, so every icon is square.
         */
        int iconWidth =
                (int) context.getResources().getDimension(R.dimen.small_user_icon_diameter);
        int iconHeight =
                (int) context.getResources().getDimension(R.dimen.small_user_icon_diameter);
    }
}
