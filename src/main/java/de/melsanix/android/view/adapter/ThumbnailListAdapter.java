/*
 * Shows picture thumbnails that the user toggles between selected and unselected by clicking. A
 * remote picture is loaded by an 80 by 80 URL into the network image view. A local picture is
 * decoded from 80 by 80 image bytes into the plain image view, and is flagged corrupted when those
 * bytes are null. A later click on a corrupted picture removes it from the list and shows an error
 * instead of toggling it. Selection state lives on each Picture object, so getSelectedPictures and
 * getUnselectedPictures read it back, filtered by type, from the same list the rows are built
 * from.
 */
package de.melsanix.android.view.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Toast;

import de.melsanix.android.R;
import de.melsanix.android.activity.LemonadeActivity;
import de.melsanix.android.data.memory.LocalPicture;
import de.melsanix.android.data.memory.Picture;
import de.melsanix.android.data.memory.RemotePicture;
import de.melsanix.android.view.SquareHeightNetworkImageView;

import java.util.ArrayList;
import java.util.List;

public class ThumbnailListAdapter extends BaseArrayAdapter<Picture> {

	private static final String TAG = ThumbnailListAdapter.class.getSimpleName();

	public interface ThumbnailClickListener {
		public void onThumbnailClick(Picture picture);
	}

	protected LemonadeActivity context;
	protected LayoutInflater layoutInflater;
	/**
	 * Read by getCount, getView and both selection queries; setList swaps this reference.
	 */
	protected List<Picture> picturesTaken;

	private ThumbnailClickListener listener;

	public ThumbnailListAdapter(LemonadeActivity context, List<Picture> picturesTaken, ThumbnailClickListener listener) {
		super(context, R.layout.list_thumbnail_item, picturesTaken);
		this.context = context;
		this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.picturesTaken = picturesTaken;
		this.listener = listener;
	}

	@Override
	public int getCount() {
		return picturesTaken.size();
	}

	/**
	 * The adapter is not notified here, so rows reflect the new list only after
	 * notifyDataSetChanged is called.
	 */
	public void setList(List<Picture> pictures) {
		this.picturesTaken = pictures;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup container) {

		View rowView = convertView;
		Log.d(TAG, "getView " + position + " " + convertView);
		if (rowView == null) {

			final ViewHolder viewHolder = new ViewHolder();

			rowView = layoutInflater.inflate(R.layout.list_thumbnail_item, null);

			// cache views
			viewHolder.networkImageView = (SquareHeightNetworkImageView) rowView
			    .findViewById(R.id.checkable_thumbnail_networkimageview);
			viewHolder.imageView = (ImageView) rowView.findViewById(R.id.thumbnail_item_imageview);
			viewHolder.checkBox = (CheckBox) rowView.findViewById(R.id.thumbnail_item_checkbox);

			rowView.setTag(viewHolder);
		}

		// fill data
		final ViewHolder holder = (ViewHolder) rowView.getTag();

		final Picture item = picturesTaken.get(position);

		// Set on every bind so a recycled row never shows the check state of its previous picture.
		holder.checkBox.setChecked(item.isSelected());

		// A new listener replaces the previous one on each bind, so the closure always refers to
		// this position's picture and holder.
		holder.networkImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A corrupted picture is removed from picturesTaken, which lowers getCount, and
				// the rows refresh before the error shows. It is never toggled and never passed to
				// the listener.
				if (item.isCorrupted()) {
					picturesTaken.remove(item);
					ThumbnailListAdapter.this.notifyDataSetChanged();
					context.showErrorOnBottom(R.string.image_processing_failed, Toast.LENGTH_SHORT);
				} else {
					// The selection is flipped first, so the optional listener receives the
					// picture already in its new state; the checkbox is synced afterwards.
					if (item.isSelected()) {
						item.setSelected(false);
					} else {
						item.setSelected(true);
					}
					if (listener != null) {
						listener.onThumbnailClick(item);
					}
					holder.checkBox.setChecked(item.isSelected());
				}
			}
		});

		// A picture that is neither a RemotePicture nor a LocalPicture gets no image set here.
		if (item instanceof RemotePicture) {
			updateRemotePictureView(holder, position, (RemotePicture) item);
		} else if (item instanceof LocalPicture) {
			updateLocalPictureView(holder, position, (LocalPicture) item);
		}

		return rowView;
	}

	/**
	 * isInstance filters by runtime type before the cast. Example: asking for LocalPicture from a
	 * list holding one selected local and one selected remote picture returns only the local one.
	 * With no match the result is an empty list, not null.
	 */
	public <T extends Picture> List<T> getSelectedPictures(Class<T> classType) {
		List<T> selectedPictures = new ArrayList<T>();
		for (Picture picture : picturesTaken) {
			if (classType.isInstance(picture) && picture.isSelected()) {
				selectedPictures.add((T) picture);
			}
		}

		return selectedPictures;
	}

	/**
	 * Same type filter as getSelectedPictures with the selection test inverted; a picture of
	 * another type shows up in neither result.
	 */
	public <T extends Picture> List<T> getUnselectedPictures(Class<T> classType) {
		List<T> unselectedPictures = new ArrayList<T>();
		for (Picture picture : picturesTaken) {
			if (classType.isInstance(picture) && !picture.isSelected()) {
				unselectedPictures.add((T) picture);
			}
		}

		return unselectedPictures;

	}

	public void updateRemotePictureView(final ViewHolder holder, final int position, final RemotePicture item) {
		holder.networkImageView.setImageUrl(item.getUrl(80, 80), imageLoader);
	}

	public void updateLocalPictureView(final ViewHolder holder, final int position, final LocalPicture item) {

		// Null bytes leave the image view untouched and mark the picture corrupted, which the
		// click handler then acts on.
		byte[] imageByteArray = item.getImage(80, 80);
		if (imageByteArray != null) {
			holder.imageView.setImageBitmap(BitmapFactory.decodeByteArray(imageByteArray, 0, imageByteArray.length));
		} else {
			item.setCorrupted(true);
		}
	}

	private class ViewHolder {
		SquareHeightNetworkImageView networkImageView;
		ImageView imageView;
		CheckBox checkBox;
	}

}
