/*
 * Pages through event pictures, creating one picture fragment per position with only that
 * picture's id in its arguments. The constructor casts the context to Activity to read the display
 * size, so any other kind of context fails there with a ClassCastException.
 */
package de.melsanix.android.view.adapter.event;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;

import de.melsanix.android.data.database.model.SportsEventPicture;
import de.melsanix.android.fragment.event.EventPictureFragment;

import java.util.List;

public class EventPictureAdapter extends FragmentPagerAdapter {

	private Context context;
	private List<SportsEventPicture> pictures;

	private LayoutInflater layoutInflater;
	private Point displaySize;

	public EventPictureAdapter(Context context, FragmentManager fragmentManager, List<SportsEventPicture> pictures) {
		super(fragmentManager);

		this.context = context;
		this.pictures = pictures;

		this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		this.displaySize = new Point();
		((Activity) context).getWindowManager().getDefaultDisplay().getSize(displaySize);
	}

	@Override
	public Fragment getItem(int position) {

		Bundle bundle = new Bundle();
		// pictures.get throws if the list is null, but getCount reports 0 in that case, so the
		// pager does not ask for any position.
		bundle.putString("picture_id", pictures.get(position).pictureId);

		return EventPictureFragment.newInstance(bundle);
	}

	@Override
	public int getCount() {
		// A null or empty list counts as zero pages; otherwise each picture gets one page.
		return (pictures != null && pictures.size() > 0) ? pictures.size() : 0;
	}
}
