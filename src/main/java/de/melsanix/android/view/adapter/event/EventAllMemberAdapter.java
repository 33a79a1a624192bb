/*
 * Lists event members as rows with a portrait, a name and a follow button. Clicking a row's
 * portrait opens that user's profile screen with the user id and logs an analytics event. The
 * follow button gets the row's user to set its state, plus the single follow listener handed in at
 * construction. Rows are inflated once and reused through a holder stored in the view tag.
 */
package de.melsanix.android.view.adapter.event;

import android.content.Intent;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import de.melsanix.android.R;
import de.melsanix.android.activity.LemonadeActivity;
import de.melsanix.android.activity.MeActivity;
import de.melsanix.android.data.database.model.User;
import de.melsanix.android.request.PictureRequest;
import de.melsanix.android.util.GAnalyticsUtility;
import de.melsanix.android.view.FollowButton;
import de.melsanix.android.view.adapter.BaseArrayAdapter;

import java.util.List;

public class EventAllMemberAdapter extends BaseArrayAdapter<User> {

	public static final String TAG = EventAllMemberAdapter.class.getSimpleName();

	private final LemonadeActivity context;
	private FollowButton.OnFollowClickListener listener;

	public EventAllMemberAdapter(LemonadeActivity context, FragmentManager fm, List<User> items,
	    FollowButton.OnFollowClickListener listener) {
		super(context, R.layout.list_event_all_member_item, items);

		this.context = context;
		this.listener = listener;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		View rowView = convertView;
		ViewHolder holder;
		if (rowView == null) {

			rowView = context.getLayoutInflater().inflate(R.layout.list_event_all_member_item, null);

			holder = new ViewHolder(rowView);
			rowView.setTag(holder);
		} else {
			holder = (ViewHolder) rowView.getTag();
		}

		// getItem reads from the list passed to the base adapter at construction.
		final User item = getItem(position);

		holder.nameTextView.setText(item.getName());
		// The default image is set before the URL, so it shows while the portrait loads or when no
		// image arrives.
		holder.iconImageView.setDefaultImageResId(R.drawable.common_user_default);
		// The portrait is requested at the holder's icon size in whole pixels.
		holder.iconImageView.setImageUrl(
		    PictureRequest.buildUrl("portrait", holder.iconWidth, holder.iconHeight,
		        item.getPortraitPictureId()), imageLoader);

		// Replaced on every bind, so a recycled row opens the profile of the user it currently
		// shows.
		holder.iconImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent(context, MeActivity.class);
				intent.putExtra("user_id", item.getUserId());
				context.startActivity(intent);

				GAnalyticsUtility.trackEvent(context, R.array.E120101);
			}
		});

		// The button state is updated from this row's user, and the same listener instance is
		// attached to every row.
		holder.followBtn.updateButtonState(item);
		holder.followBtn.setOnFollowClickListener(listener);

		return rowView;
	}

	private class ViewHolder {

		NetworkImageView iconImageView;
		int iconWidth;
		int iconHeight;
		TextView nameTextView;
		FollowButton followBtn;

		/**
		 * Width and height both come from the same dimension, truncated to int, so the portrait is
		 * always requested square; they are read once per inflated row.
		 */
		public ViewHolder(View rootView) {
			iconImageView = (NetworkImageView) rootView.findViewById(R.id.list_event_all_member_user_icon);
			iconWidth = (int) context.getResources().getDimension(R.dimen.small_button_diameter);
			iconHeight = (int) context.getResources().getDimension(R.dimen.small_button_diameter);
			nameTextView = (TextView) rootView.findViewById(R.id.list_event_all_member_user_name);
			followBtn = (FollowButton) rootView.findViewById(R.id.list_event_all_member_follow_button);

		}
	}
}
