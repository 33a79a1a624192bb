/*
 * Shows a running sports event on a map: it reads the event id from preferences, loads the event
 * from the local model, draws the joined course with its check points, and places user markers for
 * the members picked by a filter spinner (all, following, search, official). The member adapter is
 * the shared state: each filter refills it, and its member-changed callback clears and redraws
 * markers for users that have a known position. On resume, an incomplete event is fetched as
 * detail first, then member positions, and then the spinner item is reselected to refresh the
 * markers. Challenge events hide the course and member bar and host a condition-list child
 * fragment instead.
 */
package de.melsanix.android.fragment.event;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import de.melsanix.android.R;
import de.melsanix.android.data.database.model.SportsEvent;
import de.melsanix.android.data.database.model.SportsEventCourse;
import de.melsanix.android.data.database.model.SportsEventCourseCheckPoint;
import de.melsanix.android.data.database.model.SportsEventMemberAttribute;
import de.melsanix.android.data.database.model.SportsEventMemberPosition;
import de.melsanix.android.data.database.model.User;
import de.melsanix.android.mytracks.util.PreferencesUtils;
import de.melsanix.android.request.event.EventDetailRequest;
import de.melsanix.android.request.event.EventMemberPositionRequest;
import de.melsanix.android.request.me.CancelRequest;
import de.melsanix.android.request.me.FollowRequest;
import de.melsanix.android.util.CompatibleUtility;
import de.melsanix.android.util.DensityIndependentPixelUtility;
import de.melsanix.android.util.GAnalyticsUtility;
import de.melsanix.android.view.FollowButton;
import de.melsanix.android.view.SameSelectionListenableSpinner;
import de.melsanix.android.view.adapter.event.EventCourseAdapter;
import de.melsanix.android.view.adapter.event.EventMemberAdapter;
import de.melsanix.android.view.event.MapWrapperLayout;

import it.sephiroth.android.library.widget.HListView;

import java.util.ArrayList;
import java.util.List;

/**
 * This Fragment creates a map fragment containing the tracker of an event.
 */
public class EventTrackerMapFragment extends EventMapFragment {
    /**
     * Tag of the search dialog in the activity's fragment manager; onStop,
     * onSelectEventMembersSearch and the search result callback all find the same instance through
     * it.
     */
    private static final String FRAGMENT_EVENT_MEMBER_SEARCH_TAG = "EVENT_MEMBER_SEARCH";
    /**
     * Tag of the child fragment added in challenge mode; updateChallengeConditionList looks the
     * fragment up by it.
     */
    private static final String FRAGMENT_TAG_CHALLENGE_CONDITION_LIST = "fragment_tag_challenge_condition_list";

    // Constants.
    private static final String TAG = EventTrackerMapFragment.class.getSimpleName();
    /**
     * Read in onCreate; -1 is the default when nothing is stored, and onCreate throws in that
     * case.
     */
    private int sportsEventId;
    private SportsEvent sportsEvent; // the running event.
    private GoogleMap map;
    /**
     * The selected item's text, not its position, decides which filter runs.
     */
    private SameSelectionListenableSpinner eventDisplaySpinner; // spinner to filter the members to display in a map.
    /**
     * The order is fixed: index 0 all, 1 following, 2 search, 3 official. setupSpinner selects
     * index 1 by default, and onStop indexes this list by the spinner position, so it must match
     * the adapter order.
     */
    private ArrayList<String> spinnerValues; // values for the dropdown list.
    /**
     * Pixel value computed from 100 dp in onCreate and passed to moveCamera when a member is
     * tapped in the member list.
     */
    private int markerDownOffset = 0;
    private HListView eventCourseListView;
    private EventCourseAdapter eventCourseAdapter;
    private EventMemberAdapter eventMemberAdapter;
    private HListView eventMemberListView;
    private boolean state = false;
    /**
     * Marker last tapped in the member list, kept in a field so the delayed runnable can show its
     * info window again.
     */
    private Marker clickedMarker;
    private EventCourseAdapter.OnCourseSelectedListener onCourseSelectedListener;
    private EventMemberAdapter.IEventMemberInteractionListener eventMemberInteractionListener;
    /**
     * The same listener is registered both for normal selection and for reselection of the current
     * item, which updateEventMemberPositionView relies on.
     */
    private AdapterView.OnItemSelectedListener onItemClickListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // get the running event id.
        this.sportsEventId = PreferencesUtils.getInt(
                activity, R.string.event_key_event_id, -1);
        Log.d(TAG, "eventId = " + sportsEventId);
        // Everything below needs an event, so a missing id stops creation at once.
        if (sportsEventId == -1) {
            throw new RuntimeException("program error");
        }

        // Loaded from the local model; it may lack courses or the joined course, which onResume
        // checks before deciding to fetch the detail.
        this.sportsEvent = SportsEvent.getSportsEventById(sportsEventId);
        // The course list starts with the locally known courses.
        this.eventCourseAdapter = new EventCourseAdapter(activity, sportsEvent.getCourses());
        this.onCourseSelectedListener = new EventCourseAdapter.OnCourseSelectedListener() {
            @Override
            public void onCourseSelected(SportsEventCourse sportsEventCourse) {
                // Selecting a course in the horizontal list redraws the course line and its name
                // only; check points are drawn only by updateSportsEventCourse.
                drawSportsEventCourse(sportsEventCourse);
            }
        };
        eventCourseAdapter.setOnCourseSelectedListener(onCourseSelectedListener);
        // Starts empty; a spinner filter or updateEventDetail fills it.
        this.eventMemberAdapter = new EventMemberAdapter(activity, new ArrayList<User>());
        // Computed here because it needs the activity; onCreateView only logs it.
        this.markerDownOffset = (int) DensityIndependentPixelUtility.convertToPixel(getActivity(), 100);
        this.eventMemberInteractionListener = new EventMemberAdapter.IEventMemberInteractionListener() {
            @Override
            public void onMemberClick(View v, User user) {
                // Null when the member has no marker drawn, for example when no position is known,
                // and then the tap does nothing.
                Marker marker = getUserMarker(user);
                if (marker != null) {
                    // Moves the camera to the marker, passing the offset computed above.
                    moveCamera(marker, markerDownOffset, true);
                    marker.showInfoWindow();
                    // A second tap within 500 ms replaces this field, so the pending runnable then
                    // shows the newer marker.
                    clickedMarker= marker;
                    // Show the info window again shortly after the camera move.
                    handler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Runs on the handler 500 ms after the tap, reading the field at that
                            // moment.
                            clickedMarker. showInfoWindow();
                        }
                    }, 500);
                }
            }

            @Override
            public void onMemberChanged() {
                // All user markers are removed first so users no longer in the adapter lose
                // theirs.
                clearUserMaker();
                int count = eventMemberAdapter.getCount();
                for (int i = 0; i < count; i++) {
                    User user = eventMemberAdapter.getItem(i);
                    // The position comes from the event; members without one get no marker.
                    SportsEventMemberPosition sportsEventMemberPosition = sportsEvent.getMemberPosition(user);
                    if (sportsEventMemberPosition != null) {
                        drawUserMarker(sportsEventMemberPosition.toUserMarkerData());
                    }
                }
            }
        };
        eventMemberAdapter.setOnClickListener(eventMemberInteractionListener);
        // Follow actions from the marker info window go to onFollowClickListener, a field
        // initializer, which has already run before onCreate.
        this.eventUserMarkerInfoWindowAdapter.setOnFollowButtonClickListener(onFollowClickListener);

        // Items are added in the order the field comment describes; setupSpinner and onStop depend
        // on it.
        this.spinnerValues = new ArrayList<String>();
        this.spinnerValues.add(getString(R.string.tracker_event_map_dropdown_item_all));
        this.spinnerValues.add(getString(R.string.tracker_event_map_dropdown_item_following));
        this.spinnerValues.add(getString(R.string.tracker_event_map_dropdown_item_search));
        this.spinnerValues.add(getString(R.string.tracker_event_map_dropdown_item_official));

        // Start drawing the course route.
       startDrawingTrackRoute();
    }

    /**
     * Follow, send-request and resend-request clicks all call follow; cancel calls
     * cancelFollowRequeest with the sent request id.
     */
    private FollowButton.OnFollowClickListener onFollowClickListener = new FollowButton.OnFollowClickListener() {
        @Override
        public void onFollowButtonClick(int userId) {
           follow(userId);
        }

        @Override
        public void onSendRequestButtonClick(int userId) {
            follow(userId);
        }

        @Override
        public void onUnfollowButtonClick(int userId, String userName) {

        }

        @Override
        public void onCancelRequestButtonClick(int sentRequestId) {
            cancelFollowRequeest(sentRequestId);
        }

        @Override
        public void onResendRequestButtonClick(int userId) {
            follow(userId);
        }
    };

    /**
     * Sends a FollowRequest with the user id as a string. On success the info window is refreshed,
     * and under the following filter the member list is rebuilt so the newly followed user
     * appears; errors are logged, and network errors go to networkErrorListener through doRequest.
     */
    private void follow(int userId) {
        FollowRequest request = new FollowRequest(
                getActivity().getApplicationContext(), String.valueOf(userId),
                new Response.Listener<User>() {
                    @Override
                    public void onResponse(User user) {
                        // The response arrives later, so views are touched only while the activity
                        // still exists.
                        if (!CompatibleUtility.isActivityDestroyed(getActivity())) {
                            // The spinner is null until onViewCreated has run with a map.
                            if (eventDisplaySpinner != null &&
                                    eventDisplaySpinner.getSelectedItem().equals(
                                            getString(R.string.tracker_event_map_dropdown_item_following))) {
                                onSelectEventMembersFollowing();
                            }
                            eventUserMarkerInfoWindowAdapter.notifyDataChanged();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        Log.d(TAG, "VolleyError: " + volleyError);
                    }
                }
        );

        doRequest(request, networkErrorListener);
    }

    /**
     * Sends a CancelRequest for the sent request id; success only refreshes the info window.
     */
    private void cancelFollowRequeest(int sentRequestId) {
        CancelRequest request = new CancelRequest(
                getActivity().getApplicationContext(), String.valueOf(sentRequestId),
                new Response.Listener<User>() {
                    @Override
                    public void onResponse(User user) {
                        eventUserMarkerInfoWindowAdapter.notifyDataChanged();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        Log.d(TAG, "VolleyError: " + volleyError);
                    }
                }
        );

        doRequest(request, networkErrorListener);
    }

    /**
     * Inflate the view for the fragment based on layout XML. Here is also where
     * we do the internal initial configuration on the map.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_event_tracker_map, container, false);
        // The wrapper hosts the base map view added below and is handed to the info window
        // adapter.
        MapWrapperLayout mapContainer = (MapWrapperLayout) v.findViewById(R.id.event_map_container);

        // Do the map configuration.
        View mapView = super.onCreateView(inflater, container, savedInstanceState);
        // Null when the map is not available; the container setup and the info window adapter are
        // then skipped, but the map view is still added.
        map = getMap();
        if (map != null) {
            // The wrapper receives the map and a pixel value converted from 30 dp.
            mapContainer.init(map, (int) DensityIndependentPixelUtility.convertToPixel(activity, 30));
            // marker down offset is defined in onCreate method.
            Log.d(TAG, "markerDownOffset = " + markerDownOffset);
            eventUserMarkerInfoWindowAdapter.setMapContainer(mapContainer);
            map.setInfoWindowAdapter(null);
            map.setInfoWindowAdapter(eventUserMarkerInfoWindowAdapter);
        }

        // Add the base view.
        mapContainer.addView(mapView);

        // Bar holding the course selector and the member list.
        View courseAndMemberView = v.findViewById(R.id.event_tracker_course_and_member);

        // Challenge events show their condition list instead of the course and member selectors.
        if (sportsEvent.matchesEventType(SportsEvent.EventType.CHALLENGE)) {
            courseAndMemberView.setVisibility(View.GONE);
            // The child fragment manager ties the condition list to this fragment's lifecycle; the
            // tag lets updateChallengeConditionList find it.
            FragmentManager fragmentManager = getChildFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            ChallengeConditionListFragment challengeConditionListFragment =
                    ChallengeConditionListFragment.newInstance(sportsEventId);
            fragmentTransaction.replace(R.id.event_tracker_menu_container, challengeConditionListFragment, FRAGMENT_TAG_CHALLENGE_CONDITION_LIST);
            // The commit is asynchronous, so the fragment can be found by tag only after the
            // transaction has executed.
            fragmentTransaction.commit();
        } else {
            courseAndMemberView.setVisibility(View.VISIBLE);
        }
        return v;
    }

    /**
     * Set up the course list, the member list and the filter spinner once the
     * layout is built and the map is available.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This local map shadows the field. Without a map, the list views and spinner stay null,
        // which onResume, onStop, follow and updateEventMemberPositionView check for.
        GoogleMap map = getMap();
        if (map != null) {
            eventCourseListView = (HListView)view.findViewById(R.id.event_course_selector_listview);
            eventCourseListView.setAdapter(eventCourseAdapter);
            eventMemberListView = (HListView)view.findViewById(R.id.event_members_grid);
            eventMemberListView.setAdapter(eventMemberAdapter);
            eventDisplaySpinner = (SameSelectionListenableSpinner) view.findViewById(R.id.event_display_filter_spinner);
            setupSpinner();
            // Draws the joined course and its check points; a null course draws nothing.
            updateSportsEventCourse(sportsEvent.getJoinedCourse());
        }
    }

    /**
     * Builds a new adapter from spinnerValues each time. It runs from onViewCreated and again in
     * each onResume, so every resume resets the filter to following.
     */
    private void setupSpinner() {
        // Create the spinner adapter.
        ArrayAdapter<String> filterSpinner = new ArrayAdapter<String>(activity, R.layout.common_simple_spinner_item);
        filterSpinner.setDropDownViewResource(R.layout.common_simple_spinner_dropdown_item);
        filterSpinner.addAll(spinnerValues);
        eventDisplaySpinner.setAdapter(filterSpinner);
        eventDisplaySpinner.setSelection(1);
        onItemClickListener =
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                        // Matching is by localized string, so spinnerValues must hold exactly
                        // these resource strings.
                        String item = (String) eventDisplaySpinner.getSelectedItem();
                        if (item.equals(getString(R.string.tracker_event_map_dropdown_item_all))) {
                            onSelectEventMembersAsAllUsers();
                            GAnalyticsUtility.trackEvent(getActivity(),  R.array.E091202);
                        }
                        else if (item.equals(getString(R.string.tracker_event_map_dropdown_item_following))) {
                            onSelectEventMembersFollowing();
                            GAnalyticsUtility.trackEvent(getActivity(),  R.array.E091201);
                        }
                        else if (item.equals(getString(R.string.tracker_event_map_dropdown_item_search))) {
                            onSelectEventMembersSearch();
                            GAnalyticsUtility.trackEvent(getActivity(),  R.array.E091203);
                        }
                        else {
                            // official
                            onSelectEventMembersOfficial();
                            // Any item that is not all, following or search ends up here as
                            // official.
                            GAnalyticsUtility.trackEvent(getActivity(),  R.array.E091204);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                        // When nothing is selected, the search dialog is reopened only if search
                        // is the current item.
                        String item = (String) eventDisplaySpinner.getSelectedItem();
                        if (item != null && item.equals(getString(R.string.tracker_event_map_dropdown_item_search))) {
                            onSelectEventMembersSearch();
                        }
                    }
                };
        eventDisplaySpinner.setOnItemSelectedListener(onItemClickListener);
        // Choosing the same item again reruns its filter: choosing search again reopens the
        // dialog, and choosing all again rebuilds the list from the latest positions.
        eventDisplaySpinner.setOnItemSelectedEvenIfUnchangedListener(onItemClickListener);
    }

    /**
     * Override onResume() to redraw the route, or to load the event detail if it is incomplete.
     */
    @Override
    public void onResume() {
        // The spinner exists only after onViewCreated found a map.
        if (eventDisplaySpinner != null) {
            setupSpinner();
        }
        super.onResume();
        Log.d(TAG, "EventTrackerMap.onResume");

        // A missing event, course list or joined course triggers the network chain in
        // getEventDetail instead of drawing the route.
        if (sportsEvent == null ||
                sportsEvent.getCourses() == null ||
                sportsEvent.getJoinedCourse() == null) {
            getEventDetail(sportsEventId);
        }
        else {
            // startDrawingTrackRoute also runs in onCreate, so the first resume calls it a second
            // time.
            startDrawingTrackRoute();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Without a spinner no search dialog was opened by this fragment.
        if (eventDisplaySpinner == null) {
            return;
        }
        int selectedItemPosition = eventDisplaySpinner.getSelectedItemPosition();
        // The spinner position indexes spinnerValues, which works because the adapter was filled
        // from this list in the same order.
        if (spinnerValues.get(selectedItemPosition).equals(getString(R.string.tracker_event_map_dropdown_item_search))) {
            EventMembersSearchFragment eventMembersFragment = (EventMembersSearchFragment) activity.getSupportFragmentManager()
                    .findFragmentByTag(FRAGMENT_EVENT_MEMBER_SEARCH_TAG);
            if (eventMembersFragment != null) {
                // dismissAllowingStateLoss does not throw if the activity state was already saved,
                // which a plain dismiss would do at this point.
                eventMembersFragment.dismissAllowingStateLoss();
            }
        }
    }

    /**
     * Public entry point that only acts for challenge events and relies on the child fragment
     * committed in onCreateView.
     */
    public void updateChallengeConditionList() {
        if (sportsEvent != null && sportsEvent.matchesEventType(SportsEvent.EventType.CHALLENGE)) {
            ChallengeConditionListFragment conditionListFragment = (ChallengeConditionListFragment) getChildFragmentManager().findFragmentByTag(FRAGMENT_TAG_CHALLENGE_CONDITION_LIST);
            conditionListFragment.updateConditionList();
        }
    }

    /**
     * Starts the chain: event detail, then storing it and filling the member list and joined
     * course, then member positions.
     */
    private void getEventDetail(int eventId) {
        if (activity != null) {
            EventDetailRequest eventDetailRequest = new EventDetailRequest(activity, eventId,
                    new Response.Listener<SportsEvent>() {
                        @Override
                        public void onResponse(SportsEvent sportsEvent) {
                            if (activity != null
                                    && !CompatibleUtility.isActivityDestroyed(activity)) {
                                // Replacing the field makes later filters read the fresh members,
                                // positions and attributes.
                                EventTrackerMapFragment.this.sportsEvent = sportsEvent;
                                updateEventDetail(sportsEvent);
                                // Positions are requested only after the detail has arrived, so
                                // they apply to the new event object.
                                getEventMemberPositions();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            if (activity != null
                                    && !CompatibleUtility.isActivityDestroyed(activity)) {
                            }
                        }
                    }
            );
            doRequest(eventDetailRequest, networkErrorListener);
        }
    }

    /**
     * Requests positions by the event's id. The list passed to the listener is only logged; the
     * refresh reads sportsEvent.getMemberPositions() instead.
     */
    private void getEventMemberPositions() {
        if (activity != null && sportsEvent != null) {
            EventMemberPositionRequest eventMemberPositionRequest = new EventMemberPositionRequest(activity, sportsEvent.sportsEventId,
                    new Response.Listener<List<SportsEventMemberPosition>>() {
                        @Override
                        public void onResponse(List<SportsEventMemberPosition> memberPositions) {
                            if (memberPositions != null) {
                                Log.d(TAG, "member positions.length= " + memberPositions.size());
                                updateEventMemberPositionView();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            if (activity != null) {
                            }
                        }
                    }
            );
            doRequest(eventMemberPositionRequest, networkErrorListener);
        }
    }

    /**
     * Update the view based on the data from the server.
     */
    private void updateEventDetail(SportsEvent sportsEvent) {
        // A null member list counts as empty so the adapter is still cleared.
        List<User> eventMembers = sportsEvent.getMembers();
        if (eventMembers == null) {
            eventMembers = new ArrayList<User>();
        }
        eventMemberAdapter.clear();
        eventMemberAdapter.addAll(eventMembers);
        // Reads the sportsEvent field, which onResponse has just set to this same object.
        updateJoinedEventCourse();
    }




    /**
     * update the view of joined event course.
     * If sportsEvent.getJoinedCourse() returns null, the view is not updated.
     */
    private void updateJoinedEventCourse() {
        if (sportsEvent != null) {
            SportsEventCourse sportsEventCourse = sportsEvent.getJoinedCourse();
            if (sportsEventCourse != null) {
                updateSportsEventCourse(sportsEventCourse);
            }
        }
    }



    /**
     * Draws the course line (which also sets the course name) and then each check point; when
     * getCheckPoints returns null only the line is drawn.
     */
    private void updateSportsEventCourse(SportsEventCourse sportsEventCourse) {
        if (sportsEventCourse != null) {
            // Draw the course
            drawSportsEventCourse(sportsEventCourse);

            // Draw the check points.
            List<SportsEventCourseCheckPoint> checkPoints = sportsEventCourse.getCheckPoints();
            if (checkPoints != null) {
                for (int i = 0; i < checkPoints.size(); i++) {
                    SportsEventCourseCheckPoint checkPoint = checkPoints.get(i);
                    drawSportsEventCheckPoint(checkPoint);
                }
            }
        }
    }



    /**
     * Update the position of markers by selecting the current spinner item again,
     * unless the search item is selected.
     */
    private void updateEventMemberPositionView() {

        // With no spinner the view is not built yet; with no positions the method returns and the
        // current markers stay.
        if (sportsEvent != null && eventDisplaySpinner != null) {
            List<SportsEventMemberPosition> memberPositions = sportsEvent.getMemberPositions();
            if (memberPositions == null || memberPositions.size() == 0) {
                return;
            }

            Log.d(TAG, "memberPositions.size=" + memberPositions.size());

            // Search is skipped so that each position update does not reopen the search dialog.
            if (!eventDisplaySpinner.getSelectedItem().equals(getString(R.string.tracker_event_map_dropdown_item_search))) {
                int position = eventDisplaySpinner.getSelectedItemPosition();
                // Setting the current position again fires the same-selection listener from
                // setupSpinner, which reruns the filter and refills the member list from the fresh
                // positions.
                eventDisplaySpinner.setSelection(position);
            }
        }
    }

    /**
     * Draw the sports event course on the map. Change map configurations according to the new course.
     */
    @Override
    public void drawSportsEventCourse(SportsEventCourse sportsEventCourse) {
        // The base class draws the course, and the name is shown afterwards.
        super.drawSportsEventCourse(sportsEventCourse);

        // Show the course name.
        TextView nameView = (TextView) getActivity().findViewById(R.id.event_course_name_textview);
        // The name view is looked up in the activity, not in this fragment's view, and is null
        // when the layout has none.
        if (nameView != null) {
            nameView.setText(sportsEventCourse.name);
        }
    }


    /**
     * Update markers to show all members in the running event.
     */
    private void onSelectEventMembersAsAllUsers() {
        // Lists every user that has a position entry, in list order. For example, positions for A
        // and B give the list A, B; members without a position are not listed.
        eventMemberAdapter.clear();
        List<SportsEventMemberPosition> eventMemberPositions = sportsEvent.getMemberPositions();
        List<User> startedEventMembers = new ArrayList<User>();
        if (eventMemberPositions != null) {
            for (int i = 0; i < eventMemberPositions.size(); i++) {
                SportsEventMemberPosition eventMemberPosition = eventMemberPositions.get(i);
                startedEventMembers.add(eventMemberPosition.user);
            }
            if (startedEventMembers != null) {
                eventMemberAdapter.addAll(startedEventMembers);
                eventMemberAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Like the all filter but keeps only users whose isFollowee is true. For example, positions
     * for A (followed) and B give the list A.
     */
    private void onSelectEventMembersFollowing() {
        eventMemberAdapter.clear();
        List<SportsEventMemberPosition> eventMemberPositions = sportsEvent.getMemberPositions();
        List<User> startedEventMembers = new ArrayList<User>();
        if (eventMemberPositions != null) {
            for (int i = 0; i < eventMemberPositions.size(); i++) {
                SportsEventMemberPosition eventMemberPosition = eventMemberPositions.get(i);
                if (eventMemberPosition.user.isFollowee()) {
                    startedEventMembers.add(eventMemberPosition.user);
                }
            }
            if (startedEventMembers != null) {
                eventMemberAdapter.addAll(startedEventMembers);
                eventMemberAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The search dialog lives in the activity's fragment manager. An existing instance found by
     * tag is shown again with the listener it already has; only a new instance gets the listener
     * below.
     */
    private void onSelectEventMembersSearch() {
        final FragmentManager fragmentManager = activity.getSupportFragmentManager();
        EventMembersSearchFragment eventMembersFragment = (EventMembersSearchFragment) fragmentManager.findFragmentByTag(FRAGMENT_EVENT_MEMBER_SEARCH_TAG);
        if (eventMembersFragment == null) {
            eventMembersFragment = EventMembersSearchFragment.newInstance(sportsEvent.sportsEventId);
            eventMembersFragment.setOnSearchResultClickListener(new EventMembersSearchFragment.OnSearchResultClickListener() {
                @Override
                public void onClick(View view, User selectedUser) {
                    // The chosen user replaces the whole list, so only that user is shown.
                    eventMemberAdapter.clear();
                    eventMemberAdapter.add(selectedUser);
                    eventMemberAdapter.notifyDataSetChanged();

                    // The dialog is looked up again by tag rather than captured, so whichever
                    // instance is registered under the tag is dismissed.
                    EventMembersSearchFragment eventMembersFragment = (EventMembersSearchFragment) fragmentManager.findFragmentByTag(FRAGMENT_EVENT_MEMBER_SEARCH_TAG);
                    if (eventMembersFragment != null) {
                        eventMembersFragment.dismiss();
                    }
                }
            });
        }
        eventMembersFragment.show(fragmentManager, FRAGMENT_EVENT_MEMBER_SEARCH_TAG);
    }

    /**
     * Keeps members whose role equals "official" ignoring case; a null role is skipped. The
     * adapter is notified even when nothing was added, leaving an empty list.
     */
    private void onSelectEventMembersOfficial() {
        eventMemberAdapter.clear();
        List<SportsEventMemberAttribute> memberAttributes = sportsEvent.getMemberAttributes();
        if (memberAttributes != null) {
            for (int i = 0; i < memberAttributes.size(); i++) {
                SportsEventMemberAttribute sportsEventMemberAttribute = memberAttributes.get(i);
                if (sportsEventMemberAttribute.role != null && sportsEventMemberAttribute.role.equalsIgnoreCase("official")) {
                    // Each user is looked up locally by the attribute's user id and added as
                    // returned.
                    eventMemberAdapter.add(User.getUserByUserId(sportsEventMemberAttribute.userId));
                }
            }
        }
        eventMemberAdapter.notifyDataSetChanged();
    }


}
