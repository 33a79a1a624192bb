/*
 * Supplies custom Google Maps info windows for the markers on an event map. A marker that the
 * UserMarkerDataManager knows gets a single pre-inflated user view, refilled on each call. Any
 * other marker is looked up as a course checkpoint and gets a freshly inflated view, or null if it
 * is not a checkpoint. Both managers must be set before getInfoWindow returns anything. The last
 * marker asked for is kept, so notifyDataChanged can ask the map to rebuild that window with newer
 * data.
 */
package de.melsanix.android.view.adapter.event;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import de.melsanix.android.R;
import de.melsanix.android.data.database.model.SportsEventCourseCheckPoint;
import de.melsanix.android.data.database.model.User;
import de.melsanix.android.data.memory.CheckPointMarkerManager;
import de.melsanix.android.data.memory.UserMarkerData;
import de.melsanix.android.data.memory.UserMarkerDataManager;
import de.melsanix.android.request.PictureRequest;
import de.melsanix.android.util.DateUtility;
import de.melsanix.android.view.CircularNetworkImageView;
import de.melsanix.android.view.FollowButton;
import de.melsanix.android.view.event.MapWrapperLayout;

public class EventUserMarkerInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

    private static final String TAG = EventUserMarkerInfoWindowAdapter.class.getSimpleName();

    private LayoutInflater layoutInflater;
    private Context context;
    /**
     * One view shared by all user markers; every fill must overwrite each field, since it still
     * holds the previous user's data.
     */
    private View userMarkerInfoWindowView;
    private MapWrapperLayout mapContainer;

    private UserMarkerDataManager userMarkerDataManager;
    private CheckPointMarkerManager checkPointMarkerManager;

    private ImageLoader imageLoader;

    private FollowButton.OnFollowClickListener onFollowButtonClickListener;

    private Marker activeMarker;

    public void setMapContainer(MapWrapperLayout mapContainer) {
        this.mapContainer = mapContainer;
    }

    public EventUserMarkerInfoWindowAdapter(Context context, ImageLoader imageLoader) {
        this.context = context;
        this.layoutInflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        this.imageLoader = imageLoader;
        userMarkerInfoWindowView = layoutInflater.inflate(R.layout.view_user_marker, null);
    }

    @Override
    public View getInfoWindow(Marker marker) {
        View view = null;

        // Without both managers, null is returned, and with getInfoContents also null the map
        // falls back to its default info window.
        if (marker != null && userMarkerDataManager != null && checkPointMarkerManager != null) {
            activeMarker = marker;

            UserMarkerData userMarkerData = userMarkerDataManager.getUserMarkerData(marker);

            if (userMarkerData == null) {
                view = getCheckPointMarkerView(marker);
            } else {
                view = getUserMarkerView(userMarkerData);
            }

            // The chosen view is passed to the wrapper layout along with its marker; a null
            // checkpoint view is passed too.
            if (mapContainer != null) {
                mapContainer.setMarkerWithInfoWindow(marker, view);
            }
        }

        return view;
    }

    @Override
    public View getInfoContents(Marker marker) {
        return null;
    }

    public void setUserMarkerData(UserMarkerDataManager userMarkerDataManager) {
        this.userMarkerDataManager = userMarkerDataManager;
    }

    public void setCheckPointMarkerManager(CheckPointMarkerManager checkPointMarkerMarkerManager) {
        this.checkPointMarkerManager = checkPointMarkerMarkerManager;
    }

    /**
     * Requires setMapContainer to have been called, because the width is read from the container
     * even though getInfoWindow tolerates a null one.
     */
    private View getUserMarkerView(UserMarkerData userMarkerData) {

        View view = userMarkerInfoWindowView;
        // The window takes half the container width, e.g. a 1080 px container gives 540 px, while
        // its height wraps the content.
        int layoutWidth = (int) (mapContainer.getWidth() * 0.50);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(layoutWidth, ViewGroup.LayoutParams.WRAP_CONTENT);

        view.setLayoutParams(layoutParams);

        CircularNetworkImageView icon = (CircularNetworkImageView) view.findViewById(R.id.event_user_marker_icon);
        // Clearing the URL and setting the default image right away keeps the previous user's
        // portrait from showing on the shared view.
        icon.setImageUrl(null, null);
        icon.setDefaultImageResId(R.drawable.common_user_default);
        icon.setImageResource(R.drawable.common_user_default);

        if (userMarkerData.getUser().portraitPictureId != null && !userMarkerData.getUser().portraitPictureId.isEmpty()) {
            // The same diameter dimension is used for both sides, so the portrait is requested as
            // a square of that size in pixels.
            int w = (int) context.getResources().getDimension(R.dimen.small_user_icon_diameter);
            int h = (int) context.getResources().getDimension(R.dimen.small_user_icon_diameter);

            String url = PictureRequest.buildUrl("portrait", w, h,
                    userMarkerData.getUser().portraitPictureId);
            icon.setImageUrl(url, imageLoader);
        }

        TextView userName = (TextView) view.findViewById(R.id.event_user_marker_name);
        userName.setText(userMarkerData.getUser().name);

        TextView updatedAt = (TextView) view.findViewById(R.id.event_user_marker_updated_at_textview);
        updatedAt.setText(DateUtility.getRelativePostedDateTime(userMarkerData.getUpdatedAt()));

        view.setClickable(false);

        final User user = userMarkerData.getUser();

        FollowButton followButton = (FollowButton) view.findViewById(R.id.event_user_marker_follow_button);
        followButton.updateButtonState(user);
        followButton.setOnFollowClickListener(onFollowButtonClickListener);

        return view;
    }

    public void setOnFollowButtonClickListener(FollowButton.OnFollowClickListener listener) {
        onFollowButtonClickListener = listener;
    }

    /**
     * Returns null when the marker is not a known checkpoint.
     */
    private View getCheckPointMarkerView(Marker marker) {

        View view = null;

        if (checkPointMarkerManager != null) {
            SportsEventCourseCheckPoint checkPoint = checkPointMarkerManager.getCheckPoint(marker);

            if (checkPoint != null) {
                view = layoutInflater.inflate(R.layout.view_checkpoint_marker, null);

                TextView checkPointNameTextView = (TextView) view.findViewById(R.id.event_checkpoint_name_textview);
                checkPointNameTextView.setText(checkPoint.name);

                TextView checkPointDetailTextView = (TextView) view.findViewById(R.id.event_checkpoint_detail_textview);
                // The detail line is shown only for checkpoints with a non-empty url; its text is
                // not set here.
                if (checkPoint.url == null || checkPoint.url.isEmpty()) {
                    checkPointDetailTextView.setVisibility(View.GONE);
                } else {
                    checkPointDetailTextView.setVisibility(View.VISIBLE);
                }
            }
        }

        return view;
    }

    /**
     * Calling showInfoWindow on the open marker makes the map call getInfoWindow again, so the
     * window is rebuilt with current data. Nothing happens when the window is already closed.
     */
    public void notifyDataChanged() {
        if (activeMarker != null && activeMarker.isInfoWindowShown()) {
            activeMarker.showInfoWindow();
        }
    }
}
