/*
 * Member list adapter with a configurable row layout, an optional cap on the number of rows and an
 * optional listener. The listener hears about member clicks and every data change. getCount trims
 * the base count to the cap, so only the first members in the list are bound. The row layout id
 * falls back to a default member layout if none was set before the first inflate.
 */
package de.melsanix.android.view.adapter.event;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import de.melsanix.android.R;
import de.melsanix.android.data.database.model.User;
import de.melsanix.android.request.PictureRequest;
import de.melsanix.android.view.adapter.BaseArrayAdapter;

import java.util.List;

public class EventMemberAdapter extends BaseArrayAdapter<User> {

	private Context context;
	private LayoutInflater layoutInflater;

	/**
	 * -1 means unset. A value set here applies only to rows inflated afterwards; recycled rows
	 * keep the layout they were built with.
	 */
	private int itemResourceId = -1;

	private IEventMemberInteractionListener interactionListener;

	/**
	 * Only values of 0 or more limit the count; any negative value means no limit.
	 */
	private int visibleMemberLimit = -1;

	public EventMemberAdapter(Context context, List<User> objects) {
		super(context, R.id.event_member_imageview, objects);

		this.context = context;
		this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void setItemResourceId(int id) {
		this.itemResourceId = id;
	}

	/**
	 * A null listener is ignored, so once set, the listener cannot be cleared through this method.
	 */
	public void setOnClickListener(IEventMemberInteractionListener listener) {
		if (listener != null) {
			this.interactionListener = listener;
		}
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		if (interactionListener != null) {
			interactionListener.onMemberChanged();
		}
	}

	@Override
	public View getView(int position, View view, ViewGroup container) {

		if (view == null) {

			if (itemResourceId < 0) {
				itemResourceId = R.layout.list_event_member_item;
			}

			view = this.layoutInflater.inflate(itemResourceId, container, false);

			ViewHolder viewHolder = new ViewHolder(view);

			view.setTag(viewHolder);
		}

		ViewHolder viewHolder = (ViewHolder) view.getTag();

		final User user = getItem(position);

		// Clearing the URL first drops any image request left over from a recycled row, so a
		// member without a portrait falls back to the default picture.
		viewHolder.iconView.setImageUrl(null, null);
		viewHolder.iconView.setDefaultImageResId(R.drawable.common_user_default);
		// A null or empty portrait id triggers no request.
		if (user.portraitPictureId != null && !user.portraitPictureId.isEmpty()) {
			viewHolder.iconView.setImageUrl(PictureRequest.buildUrl("portrait", 100, 100,
			    user.portraitPictureId), imageLoader);
		}

		viewHolder.nameView.setText(user.name);

		if (interactionListener != null) {
			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					interactionListener.onMemberClick(v, user);
				}
			});
		}

		return view;
	}

	@Override
	public int getCount() {
		int count = super.getCount();
		// Example: with 10 members, a limit of 3 gives 3 and a limit of 0 gives 0, while a limit
		// of -1 or 20 gives 10.
		if (-1 < visibleMemberLimit && visibleMemberLimit < count) {
			count = visibleMemberLimit;
		}
		return count;
	}

	public void setVisibleMemberLimit(int limit) {

		this.visibleMemberLimit = limit;
	}

	private class ViewHolder {
		NetworkImageView iconView;
		TextView nameView;

		public ViewHolder(View root) {
			iconView = (NetworkImageView) root.findViewById(R.id.event_member_imageview);
			nameView = (TextView) root.findViewById(R.id.event_member_name_textview);
		}
	}

	public interface IEventMemberInteractionListener {
		void onMemberChanged();

		void onMemberClick(View view, User user);
	}

}
