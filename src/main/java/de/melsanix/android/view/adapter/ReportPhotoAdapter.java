/*
 * Fills a list with one row per report picture. Each row shows the picture, loaded from a built
 * URL, and the picture's text when it is not empty. A row is inflated only when no recycled view
 * is offered. A holder stored in the row's tag caches the two child views, so rebinding a reused
 * row skips the view lookups.
 */
package de.melsanix.android.view.adapter;

import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.melsanix.android.R;
import de.melsanix.android.activity.LemonadeActivity;
import de.melsanix.android.data.database.model.ReportPictureContent;
import de.melsanix.android.request.PictureRequest;
import de.melsanix.android.view.SquareWidthNetworkImageView;

import java.util.List;

public class ReportPhotoAdapter extends BaseArrayAdapter<ReportPictureContent> {

	private static final String TAG = ReportAdapter.class.getSimpleName();

	private final LemonadeActivity context;
	private final List<ReportPictureContent> items;

	private FragmentManager mFragmentManager;

	public ReportPhotoAdapter(LemonadeActivity context, FragmentManager fm, List<ReportPictureContent> items) {
		super(context, R.layout.list_report_photo_item, items);

		this.context = context;
		this.items = items;

		this.mFragmentManager = fm;
	}

	@Override
	public int getCount() {
		// The count is read from the items list kept in this class, so it follows whatever that
		// list holds at the time it is asked.
		return items.size();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		View rowView = convertView;
		Log.d(TAG, "getView " + position + " " + convertView);
		// Only a null convertView leads to inflating and attaching a new holder; a recycled row
		// already carries its holder in its tag.
		if (rowView == null) {
			LayoutInflater layoutInflater = context.getLayoutInflater();

			ViewHolder viewHolder = new ViewHolder();

			rowView = layoutInflater.inflate(R.layout.list_report_photo_item, null);

			// cache views
			viewHolder.imageView = (SquareWidthNetworkImageView) rowView.findViewById(R.id.report_photo_item_imageview);
			viewHolder.textTextView = (TextView) rowView.findViewById(R.id.report_photo_item_textview);

			rowView.setTag(viewHolder);
		}

		// fill data
		ViewHolder holder = (ViewHolder) rowView.getTag();
		ReportPictureContent reportPictureContent = items.get(position);

		// Every picture is requested as a 400 by 400 "moment" image through the inherited
		// imageLoader.
		holder.imageView.setImageUrl(
		    PictureRequest.buildUrl("moment", 400, 400, reportPictureContent.pictureId), imageLoader);

		// Visibility is set in both branches because a recycled row may still carry the state of
		// the item it showed before. Empty text uses GONE, so the view takes no space. The text
		// must be non-null, or isEmpty throws.
		if (!reportPictureContent.text.isEmpty()) {
			holder.textTextView.setVisibility(View.VISIBLE);
			holder.textTextView.setText(reportPictureContent.text);
		} else {
			holder.textTextView.setVisibility(View.GONE);
		}

		return rowView;
	}

	private class ViewHolder {
		SquareWidthNetworkImageView imageView;
		TextView textTextView;
	}
}
