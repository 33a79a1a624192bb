/*
 * Shows one event picture in a NetworkImageView. The image URL is built from the "picture_id"
 * argument and asks for a square image of the event detail size. newInstance passes the caller's
 * bundle through unchanged, so the caller must put the id under "picture_id".
 */
package de.melsanix.android.fragment.event;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.toolbox.NetworkImageView;

import de.melsanix.android.R;
import de.melsanix.android.fragment.BaseFragment;
import de.melsanix.android.request.PictureRequest;
import de.melsanix.android.util.ConstUtility;

public class EventPictureFragment extends BaseFragment 
{
	private String pictureId;
	
	public static EventPictureFragment newInstance( Bundle args )
	{
		EventPictureFragment eventPictureFragment = new EventPictureFragment();
		eventPictureFragment.setArguments(args);
		return eventPictureFragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if( args != null )
		{
			// When the key is missing, pictureId stays null and is passed to buildUrl as null.
			pictureId = args.getString("picture_id");
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		// The layout is inflated without a parent, so the root's XML layout parameters are not
		// resolved against the container.
		View rootView = inflater.inflate(R.layout.list_event_picture_item, null);
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) 
	{
		NetworkImageView networkImageView = (NetworkImageView)view.findViewById(R.id.event_picture_item_imageview);
		networkImageView.setImageUrl(PictureRequest.buildUrl("event", ConstUtility.PICTURE_EVENT_DETAIL_SIZE, ConstUtility.PICTURE_EVENT_DETAIL_SIZE, pictureId), imageLoader);
	}
}
