/*
 * Shows a sports event on a map: the encoded course becomes a polyline, checkpoints become markers
 * that open their URL when their info window is tapped, and users become markers whose icons are
 * either a downloaded portrait or a bundled default image. User marker icons are scaled in a
 * background task, and the marker is then added on the UI thread and stored in the user marker
 * manager. The info window adapter reads that same manager together with the checkpoint manager.
 * onCreate creates the managers and the adapter, and onViewCreated wires them to the map, so
 * drawing relies on both having run. User and checkpoint drawing do nothing when getMap returns
 * null.
 */
package de.melsanix.android.fragment.event;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.PolyUtil;

import de.melsanix.android.R;
import de.melsanix.android.data.database.model.SportsEventCourse;
import de.melsanix.android.data.database.model.SportsEventCourseCheckPoint;
import de.melsanix.android.data.database.model.User;
import de.melsanix.android.data.memory.CheckPointMarkerManager;
import de.melsanix.android.data.memory.UserMarkerData;
import de.melsanix.android.data.memory.UserMarkerDataManager;
import de.melsanix.android.fragment.AbstractMapFragment;
import de.melsanix.android.request.PictureRequest;
import de.melsanix.android.util.ImageUtility;
import de.melsanix.android.view.adapter.event.EventUserMarkerInfoWindowAdapter;

import java.util.List;

public class EventMapFragment extends AbstractMapFragment
{
	private static final String TAG = EventMapFragment.class.getSimpleName();
	
	/**
	 * Shared by every instance of the fragment. It is decoded from the default user drawable the
	 * first time it is needed and reused after that.
	 */
	private static Bitmap defaultUserIconBitmap;

	protected	EventUserMarkerInfoWindowAdapter	eventUserMarkerInfoWindowAdapter;
	protected	UserMarkerDataManager				userMarkerDataManager;
	protected	CheckPointMarkerManager				checkPointMarkerMarkerManager;
	
	/**
	 * Monitor held by addUserMarker while it stores a marker's data in userMarkerDataManager.
	 */
	private	Object			lock;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		lock			= new Object();
		userMarkerDataManager	= new UserMarkerDataManager();
		checkPointMarkerMarkerManager	= new CheckPointMarkerManager();
		eventUserMarkerInfoWindowAdapter = new EventUserMarkerInfoWindowAdapter(activity, imageLoader);
		// The adapter gets the same manager instances that the drawing methods fill, so markers
		// registered later show up in info windows without any rewiring.
		eventUserMarkerInfoWindowAdapter.setUserMarkerData(userMarkerDataManager);
		eventUserMarkerInfoWindowAdapter.setCheckPointMarkerManager(checkPointMarkerMarkerManager);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return super.onCreateView(inflater, container, savedInstanceState);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		
		final GoogleMap map = getMap();
		if(map!=null)
		{
			map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener()
			{
	            @Override
	            public boolean onMarkerClick(Marker marker)
	            {
	                // Disabled centering of map when clicked on marker
	                marker.showInfoWindow();
	                // Returning true consumes the click, so the map skips its default camera move
	                // and only the info window opened above is shown.
	                return true;
	            }
	        });
			
			map.setInfoWindowAdapter(eventUserMarkerInfoWindowAdapter);
			map.setMyLocationEnabled(false);
			map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener()
			{
				@Override
				public void onInfoWindowClick(Marker marker)
				{
					// Only checkpoint markers are registered in this manager, so a tap on a user
					// marker's info window gets null here and is ignored; a checkpoint without a
					// url is ignored as well.
					SportsEventCourseCheckPoint checkPoint = checkPointMarkerMarkerManager.getCheckPoint(marker);
					
					if( checkPoint != null )
					{
						if( checkPoint.url != null )
						{
							// Open the checkpoint url
							Intent intent = new Intent();
					        intent.setAction(Intent.ACTION_VIEW);
							intent.setData(Uri.parse(checkPoint.url));
							// Without this check, startActivity would throw
							// ActivityNotFoundException when no installed app can view the URI;
							// that case is only logged here.
							if ( intent.resolveActivity(activity.getPackageManager()) != null )
							{
						        activity.startActivity( intent );
							}
							else
							{
								Log.d(TAG, "No activity to handle checkpoint with url: "+checkPoint.url);
								
							}
						}
					}
				}
			});

			UiSettings uiSettings = map.getUiSettings();
            uiSettings.setMyLocationButtonEnabled(false);
            uiSettings.setCompassEnabled(false);
            uiSettings.setZoomGesturesEnabled(true);
		}		
	}
	/**
	 * Decodes the Google encoded-polyline string into points, removes the previous course lines,
	 * draws the new course in the course colour and width, and centres the map on it.
	 */
	public void drawSportsEventCourse(SportsEventCourse sportsEventCourse)
	{			
		List<LatLng> latLngList 	= PolyUtil.decode(sportsEventCourse.encodedRouteData);
		LatLng[] latlngArray 		= latLngList.toArray(new LatLng[0]);

		// Remove old event course		
		removeSportsCoursePolylines();
		
		// Apply new event course
		PolylineOptions polylineOptions = new PolylineOptions();
		polylineOptions.color(routeEventCourseColor);
		polylineOptions.width(routeWidth);
		
		drawRoute(latlngArray, polylineOptions);		
		setRouteCenter(latlngArray);
	}
	
	/**
	 * Course lines are recognised only by their colour: lines equal to routeEventCourseColor are
	 * removed from the map. After that the whole tracking list is dropped, and any lines of other
	 * colours stay on the map untracked.
	 */
	private void removeSportsCoursePolylines()
	{
		if(polylines != null && polylines.size()>0)
		{
			for (int i = 0; i < polylines.size(); i++)
			{
				Polyline line = polylines.get(i);
				if( line.getColor() == routeEventCourseColor)
				{
					line.remove();
				}
			}
			polylines = null;
		}
	}
	
	/**
	 * A user with a non-empty portraitPictureId gets a 100 by 100 "portrait" picture request. On
	 * success the marker is built from that picture, and on an error it is built from the default
	 * icon. Users without a portrait get the default icon straight away.
	 */
	public void drawUserMarker(UserMarkerData userMarkerData)
	{	
		GoogleMap map = getMap();
		if( map != null )
		{
			// Check if user has portrait picture
			if( userMarkerData.getUser().portraitPictureId!=null && !userMarkerData.getUser().portraitPictureId.isEmpty())
			{
				// Request the portrait picture
				PictureRequest portraitPictureRequest = new PictureRequest(
						"portrait", 100, 100, 
						userMarkerData.getUser().portraitPictureId, 
						new Response.Listener<Bitmap>() 
						{	
							@Override
							public void onResponse(Bitmap response)
							{
								// A success with a null bitmap, or one that arrives after the
								// activity is gone, creates no marker at all. Unlike the error
								// path, it does not fall back to the default icon.
								if( map !=null && response != null && activity !=null)
								{
									new CreateUserMarkerTask(userMarkerData, response).execute();
								}
							}
						},
						new Response.ErrorListener()
						{
	
							@Override
							public void onErrorResponse(VolleyError error)
							{
								if(defaultUserIconBitmap==null)
									defaultUserIconBitmap = BitmapFactory.decodeResource(getResources(),R.drawable.common_user_default);
								
								new CreateUserMarkerTask(userMarkerData, defaultUserIconBitmap).execute();
								if( error != null)
								{
									Log.d(TAG,"Picture ERROR: "+error.getMessage());
								}
							}
						});
				doRequest(portraitPictureRequest,false,false);
			}
			else// User does not have portrait picture
			{
				// Use default image
				if(defaultUserIconBitmap==null)
					defaultUserIconBitmap = BitmapFactory.decodeResource(getResources(),R.drawable.common_user_default);
				
				new CreateUserMarkerTask(userMarkerData, defaultUserIconBitmap).execute();
			}
		}
	}
	
	/**
	 * Scales the icon and builds MarkerOptions off the UI thread. onPostExecute then runs on the
	 * UI thread, where the marker can be added to the map.
	 */
	private class CreateUserMarkerTask extends AsyncTask<Void, Void, MarkerOptions>
	{	
		private final UserMarkerData 	userMarkerData;
		private final Bitmap 			userIcon;
	
		public CreateUserMarkerTask(UserMarkerData userMarkerData, Bitmap userIcon)
		{
			this.userMarkerData = userMarkerData;
			this.userIcon		= userIcon;
		}
		
		@Override
		protected MarkerOptions doInBackground(Void... params)
		{
			Bitmap resizeUserIcon	= ImageUtility.getUserMarkerBitmap(activity, userIcon);
			
			// Create marker
			BitmapDescriptor userIconBitmapDescriptor = BitmapDescriptorFactory.fromBitmap(resizeUserIcon);
			MarkerOptions markerOption = new MarkerOptions();
			// The position is taken from the marker data when the task runs, not when
			// drawUserMarker was called.
			markerOption.position(userMarkerData.getLatLng());
			markerOption.icon(userIconBitmapDescriptor);
			
			return markerOption;
		}
		
		@Override
		protected void onPostExecute(MarkerOptions markerOption)
		{
			GoogleMap map = getMap();
			// If the map is gone by the time the task finishes, the marker is neither added nor
			// registered.
			if(map!=null)
			{
				// Add marker to map. By added to map, the marker will be displayed on the map
				Marker userMarker = map.addMarker(markerOption);
				addUserMarker(userMarker, userMarkerData);
			}
		}
	}
	
	public void addUserMarker(Marker userMarker, UserMarkerData userMarkerData)
	{
		synchronized (lock)
		{			
			userMarkerDataManager.setUserMarkerData(userMarker, userMarkerData);
		}
	}
	
	public Marker getUserMarker(UserMarkerData userMarkerData)
	{
		return userMarkerDataManager.getUserMarker(userMarkerData);
	}
	
	public Marker getUserMarker(User user)
	{
		return userMarkerDataManager.getUserMarker(user);
	}
	
	/**
	 * Clears only the marker-to-data mapping; this code does not remove the markers themselves
	 * from the map.
	 */
	public void clearUserMaker()
	{
		userMarkerDataManager.clear();
	}

	public void drawSportsEventCheckPoint(SportsEventCourseCheckPoint checkPoint)
	{
		GoogleMap map = getMap();
		if( map != null )
		{	
			MarkerOptions markerOption = new MarkerOptions();
			markerOption.position( checkPoint.toLatLng() );
			markerOption.icon(BitmapDescriptorFactory.fromResource(R.drawable.common_map_checkpoint));
			
			Marker checkPointMarker = map.addMarker(markerOption);
			// The checkpoint is registered so the info window click listener can look up its url
			// from the marker.
			checkPointMarkerMarkerManager.setCheckPointMarker(checkPointMarker, checkPoint);
		}
	}
}
