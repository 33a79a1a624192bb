/*
 * Shows one sports event: it loads the event from local storage by an id taken from the fragment
 * arguments or, failing that, from preferences, and draws it at once in onStart. It then fetches a
 * fresh copy from the server and draws that over it. Drawing fills the texts, pictures, course
 * picker with its map, join or leave buttons, member grid and, for challenges, the condition list.
 * Pull-to-refresh and successful join or leave requests all reload through getEventDetail. Joining
 * passes through a course choice and an opt-in dialog, and the chosen course is kept in
 * selectedCourse between those steps. Child fragments and dialogs live in the child fragment
 * manager and are found again by the tags below.
 */
package de.melsanix.android.fragment.event;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;

import de.melsanix.android.R;
import de.melsanix.android.activity.MeActivity;
import de.melsanix.android.data.database.model.SportsEvent;
import de.melsanix.android.data.database.model.SportsEventCourse;
import de.melsanix.android.data.database.model.SportsEventPicture;
import de.melsanix.android.data.database.model.User;
import de.melsanix.android.fragment.BaseFragment;
import de.melsanix.android.fragment.dialog.EventAllMemberDialogFragment;
import de.melsanix.android.fragment.dialog.EventCourseSelectDialogFragment;
import de.melsanix.android.fragment.dialog.EventOptinDialogFragment;
import de.melsanix.android.fragment.dialog.LemonadeDialogFragment;
import de.melsanix.android.fragment.dialog.LemonadeProgressDialog;
import de.melsanix.android.mytracks.util.PreferencesUtils;
import de.melsanix.android.request.BaseRequest;
import de.melsanix.android.request.event.EventDetailRequest;
import de.melsanix.android.request.event.EventJoinRequest;
import de.melsanix.android.request.event.EventLeaveRequest;
import de.melsanix.android.util.CompatibleUtility;
import de.melsanix.android.util.DateUtility;
import de.melsanix.android.util.GAnalyticsUtility;
import de.melsanix.android.view.AutosizeLinePageIndicator;
import de.melsanix.android.view.FontButton;
import de.melsanix.android.view.FontTextView;
import de.melsanix.android.view.adapter.event.EventCourseAdapter;
import de.melsanix.android.view.adapter.event.EventMemberAdapter;
import de.melsanix.android.view.adapter.event.EventPictureAdapter;
import de.melsanix.android.view.event.EventMemberGridView;

import it.sephiroth.android.library.widget.HListView;

import java.util.List;

import org.apache.commons.lang3.ObjectUtils.Null;

import roboguice.inject.InjectView;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.Options;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * This fragment shows detail information of a sportEvent.
 */
public class EventDetailFragment extends BaseFragment
	implements EventOptinDialogFragment.OnOptinButtonClickListener,
					EventCourseSelectDialogFragment.OnCourseSelectedListener, OnClickListener,
					OnRefreshListener {

	/**
	 * Tags under which child fragments are stored in the child fragment manager; the opt-in and
	 * challenge-list tags are also used to look those fragments up again later.
	 */
	private static final String FRAGMENT_TAG_OPTIN = "optin";

	private static final String FRAGMENT_TAG_CONFIRM_LEAVE_DIALOG = "confirm_leave_dialog";

	private static final String FRAGMENT_TAG_ALL_MEMBER_DIALOG = "all_member_dialog";

	private static final String FRAGMENT_TAG_COURSE_SELECTION_DIALOG = "course_selection_dialog";

	private static final String FRAGMENT_TAG_CHALLENGE_CONDITION_LIST = "fragment_tag_challenge_condition_list";

	private static final String FRAGMENT_TAG_PROGRESS_FOR_JOIN = "progress_for_join";

	private static final String FRAGMENT_TAG_PROGRESS_FOR_LEAVE = "progress_for_leave";

	private static final String TAG = EventDetailFragment.class.getSimpleName();

	// The number we limit the member to show.
	private static final int VISIBLE_MEMBER_LIMIT = 15;

	// These widgets shows data or origin situation.
	@InjectView(R.id.event_detail_refresh_layout)
	PullToRefreshLayout refreshLayout;

	/**
	 * Pages through the event pictures together with the indicator below; both are hidden when the
	 * event has no pictures.
	 */
	@InjectView(R.id.event_pictures_view)
	private ViewPager picturesHorizontalListView;

	@InjectView(R.id.event_pictures_page_indicator)
	private AutosizeLinePageIndicator pictureHorizontalListIndicator;

	/**
	 * Horizontal course picker; updateEventCourses gives it a new adapter on each update, and
	 * switchSelectedCourse reads that adapter back to mark the chosen entry.
	 */
	@InjectView(R.id.event_course_selector_listview)
	private HListView sportsEventCourseListView;

	/**
	 * Only one of the leave and join buttons is visible at a time, set by
	 * switchJoinAndLeaveButton; for inactive events both are hidden.
	 */
	@InjectView(R.id.event_leave_button)
	private Button eventLeaveButton;

	@InjectView(R.id.event_join_button)
	private Button eventJoinButton;

	/**
	 * Visible only while joined; a click reopens the terms in view-only mode.
	 */
	@InjectView(R.id.event_terms_of_use)
	private FontTextView termsOfUseTextView;

	@InjectView(R.id.event_date_text)
	private TextView eventDateTextView;

	@InjectView(R.id.event_place_text)
	private TextView eventPlaceTextView;

	@InjectView(R.id.event_description_text)
	private TextView eventDescriptionTextView;

	/**
	 * Shows at most VISIBLE_MEMBER_LIMIT members; it is hidden together with the more button when
	 * the detail request fails.
	 */
	@InjectView(R.id.event_members_grid)
	private EventMemberGridView eventMemberGridView;

	@InjectView(R.id.event_member_index_text)
	private FontTextView eventMemberIndexTextView;

	/**
	 * Visible only when the member count exceeds VISIBLE_MEMBER_LIMIT; its click is handled by
	 * this fragment's onClick.
	 */
	@InjectView(R.id.event_member_more_button)
	private FontButton moreButton;

	/**
	 * Holds the local copy from onCreate first; each server response replaces it, even when the
	 * response is null.
	 */
	private SportsEvent sportsEvent;
	/**
	 * Created anew in each onCreateView and placed in event_map_container.
	 */
	private EventMapFragment eventMapFragment;
	/**
	 * Course to join with; every update resets it to the event's joined course, and it may then be
	 * null. Before the opt-in it is set from the single course or from the course dialog, and
	 * onOptinButtonClick reads it.
	 */
	private SportsEventCourse selectedCourse;

	// the member adapter for member grid view
	private EventMemberAdapter eventMemberAdapter;

	/**
	 * Stays -1 when neither the arguments nor the preferences supply an id.
	 */
	private int sportsEventId = -1;

	private Context context;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();

		Bundle bundle = getArguments();
		// The argument wins and the stored preference is the fallback. Example: with no "event_id"
		// key and 7 stored under event_key_event_id, event 7 is loaded.
		if (bundle != null && bundle.containsKey("event_id")) {
			sportsEventId = bundle.getInt("event_id", -1);
		} else {
			sportsEventId = PreferencesUtils.getInt(context, R.string.event_key_event_id, -1);
		}

		// finish only asks the activity to close; this method keeps running, so the lookup below
		// still runs with -1.
		if (sportsEventId == -1) {
			getActivity().finish();
		}
		sportsEvent = SportsEvent.getSportsEventById(sportsEventId);
		// Without a local copy the activity is closed; otherwise the title is set and the options
		// menu enabled, which is what makes onCreateOptionsMenu run.
		if (sportsEvent == null) {
			getActivity().finish();
		} else {
			setCustomActionBarTitle(R.layout.custom_action_bar_text, R.id.text_action_bar_textview, sportsEvent.name);
			setHasOptionsMenu(true);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_event_detail, container, false);
		// replace rather than add, so a view created again does not put a second map into the same
		// container.
		eventMapFragment = new EventMapFragment();
		FragmentManager fragmentManager = getChildFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

		fragmentTransaction.replace(R.id.event_map_container, eventMapFragment);

		// The condition list is added only for challenge events, and it is judged from the local
		// copy. Its tag lets updateChallengeConditions find it.
		if (sportsEvent != null && sportsEvent.matchesEventType(SportsEvent.EventType.CHALLENGE)) {
			ChallengeConditionListFragment fragment = ChallengeConditionListFragment.newInstance(sportsEvent.sportsEventId, ChallengeConditionListFragment.ViewType.DIALOG);
			fragmentTransaction.replace(R.id.event_detail_challenge_container, fragment, FRAGMENT_TAG_CHALLENGE_CONDITION_LIST);
		}

		// commit runs the transaction later, so lookups of these fragments can return null at
		// first; the finders below check for that.
		fragmentTransaction.commit();
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Now find the PullToRefreshLayout to setup
		Options.Builder optionsBuilder = Options.create();
		optionsBuilder.refreshOnUp(true);
		// Every child of the layout can start a pull, and this fragment is the listener, so a pull
		// ends in onRefreshStarted.
		ActionBarPullToRefresh.from(activity).allChildrenArePullable().listener(this).options(optionsBuilder.build()).setup(refreshLayout);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Draws the stored copy at once; getEventDetail then draws the server copy over it when
		// the response arrives.
		if (sportsEvent != null) {
			updateEventDetail(sportsEvent);
		}

		getEventDetail();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Drops items already in the menu before inflating this screen's share menu.
		menu.clear();
		inflater.inflate(R.menu.event_detail, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		// Without a loaded event nothing happens, but result stays true, so the click still counts
		// as handled.
		if (item.getItemId() == R.id.event_share) {
			if (sportsEvent != null) {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_SEND);
				intent.setType("text/plain");
				// The link replaces "?" in HOST + "/event/?/" with the event code; for example,
				// code "abc" gives HOST + "/event/abc/".
				String extraString = activity.getString(R.string.event_detail_invite_text, sportsEvent.name, (BaseRequest.HOST + "/event/?/").replace("?", sportsEvent.code));
				intent.putExtra(Intent.EXTRA_TEXT, extraString);
				String titleOrSubject = activity.getString(R.string.event_detail_invite_text_title, User.getMe().name);
				// The same text, naming the current user, is sent as both title and subject.
				intent.putExtra(Intent.EXTRA_TITLE, titleOrSubject);
				intent.putExtra(Intent.EXTRA_SUBJECT, titleOrSubject);
				Intent choosedIntent = Intent.createChooser(intent, getString(R.string.dialog_title_event_share));
				startActivity(choosedIntent);
				GAnalyticsUtility.trackEvent(getActivity(), R.array.E110701, Long.valueOf(sportsEvent.sportsEventId));
			}
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/**
	 * Called from onStart, pull-to-refresh and after a successful join or leave; the refresh
	 * indicator turns on here and either listener turns it off.
	 */
	private void getEventDetail() {
		EventDetailRequest eventDetailRequest = new EventDetailRequest(activity,
			sportsEventId, new Listener<SportsEvent>() {
				@Override
				public void onResponse(SportsEvent sportsEvent) {
					// The field is replaced by the server copy before the check, so later clicks
					// and dialogs read the newest event. The views are updated only while the
					// activity is still alive and this tab shows them.
					EventDetailFragment.this.sportsEvent = sportsEvent;
					if (EventDetailFragment.this.sportsEvent != null && !CompatibleUtility.isActivityDestroyed(getActivity()) && getView() != null) {
						updateEventDetail(sportsEvent);
					}
					refreshLayout.setRefreshComplete();
				}
			}, new ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					Log.d(TAG, "Volley error:" + error);
					// On failure only the member area is cleared and the count shows "-"; the
					// other views keep their earlier contents.
					disableMemberList();
					refreshLayout.setRefreshComplete();
				}
			});
		doRequest(eventDetailRequest, networkErrorListener);
		refreshLayout.setRefreshing(true);
	}

	private void disableMemberList() {
		eventMemberGridView.setVisibility(View.GONE);
		moreButton.setVisibility(View.GONE);
		eventMemberIndexTextView.setText(getString(R.string.event_detail_member_index, "-"));
	}

	/**
	 * Called with the local copy in onStart and with the server copy on each response. Courses are
	 * set before the buttons, and the condition list is refreshed last for challenges.
	 */
	private void updateEventDetail(final SportsEvent sportsEvent) {
		eventDateTextView.setText(DateUtility.getFullDateDuration(sportsEvent.getStartDate(), sportsEvent.getEndDate()));
		eventPlaceTextView.setText(sportsEvent.place);
		eventDescriptionTextView.setText(sportsEvent.description);

		updateEventPictures(sportsEvent);
		updateEventCourses(sportsEvent);

		// Inactive events show neither button nor the terms link.
		if (sportsEvent.isActive()) {
			switchJoinAndLeaveButton(sportsEvent.isJoined);
		} else {
			hideJoinAndLeaveButton();
		}

		List<User> eventMembers = sportsEvent.getMembers();
		updateEventMembers(eventMembers);

		if (sportsEvent.matchesEventType(SportsEvent.EventType.CHALLENGE)) {
			updateChallengeConditions();
		}
	}

	/**
	 * Part of updateEventDetail operation: update challenge condition list
	 */
	private void updateChallengeConditions() {
		// The fragment exists only for challenge events and is null until the transaction from
		// onCreateView has run.
		ChallengeConditionListFragment fragment = (ChallengeConditionListFragment) getChildFragmentManager().findFragmentByTag(FRAGMENT_TAG_CHALLENGE_CONDITION_LIST);
		if (fragment != null) {
			fragment.updateConditionList();
		}
	}

	/**
	 * Part of updateEventDetail operation: update event pictures
	 */
	private void updateEventPictures(SportsEvent sportsEvent) {
		List<SportsEventPicture> pictures = sportsEvent.getPictures();
		// A null list and an empty list both hide the pager and its indicator.
		if (pictures == null || pictures.size() == 0) {
			picturesHorizontalListView.setVisibility(View.GONE);
			pictureHorizontalListIndicator.setVisibility(View.GONE);
		} else {
			picturesHorizontalListView.setVisibility(View.VISIBLE);
			pictureHorizontalListIndicator.setVisibility(View.VISIBLE);
			// A new adapter is built on each update, and the indicator is bound to the pager again
			// afterwards so it follows the new pages.
			EventPictureAdapter eventPictureAdapter = new EventPictureAdapter(
				context, getChildFragmentManager(), pictures);
			picturesHorizontalListView.setAdapter(eventPictureAdapter);
			pictureHorizontalListIndicator.setViewPager(picturesHorizontalListView);
		}
	}

	/**
	 * Part of updateEventDetail operation: update event courses
	 */
	private void updateEventCourses(final SportsEvent sportsEvent) {
		List<SportsEventCourse> courses = sportsEvent.getCourses();
		// Reset on each update, so a course picked in the dialog but not yet joined is replaced by
		// the joined course, or by null, on the next refresh.
		selectedCourse = sportsEvent.getJoinedCourse();

		// With no courses the route lines are removed and joining is disabled; the picker keeps
		// whatever adapter it had.
		if (courses == null || courses.size() == 0) {
			Log.d(TAG, "courses is null");
			eventMapFragment.removeRoutePolylines();
			eventJoinButton.setEnabled(false);
		} else {
			Log.d(TAG, "courses size = " + courses.size());
			eventJoinButton.setEnabled(true);
			EventCourseAdapter sportsEventCourseAdapter = new EventCourseAdapter(context, courses);
			sportsEventCourseAdapter.setOnCourseSelectedListener(new EventCourseAdapter.OnCourseSelectedListener() {
				@Override
				public void onCourseSelected(SportsEventCourse course) {
					if (!CompatibleUtility.isActivityDestroyed(getActivity())) {
						// The index comes from indexOf on the event's course list and tells the
						// adapter which entry to mark.
						switchSelectedCourse(sportsEvent.getCourses().indexOf(course), course);
						GAnalyticsUtility.trackEvent(getActivity(), R.array.E110201);
					}
				}
			});
			sportsEventCourseListView.setAdapter(sportsEventCourseAdapter);
			// Shows the joined course, otherwise the first one. Example: not joined with three
			// courses, course 0 is drawn on the map and marked.
			SportsEventCourse courseToView = selectedCourse == null ? courses.get(0) : selectedCourse;
			switchSelectedCourse(sportsEvent.getCourses().indexOf(courseToView), courseToView);
			// With a single course the name and picker are hidden; both views are found through
			// the activity, not the fragment's own view.
			if (courses.size() == 1) {
				// hide the listview if there's only one course
				getActivity().findViewById(R.id.event_course_name_textview).setVisibility(View.GONE);
				getActivity().findViewById(R.id.event_course_selector_listview).setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Part of updateEventDetail operation: update event members
	 */
	private void updateEventMembers(List<User> eventMembers) {
		// Hidden first so that a list that has shrunk to the limit or below loses the button; it
		// is shown again only further down.
		moreButton.setVisibility(View.GONE);
		// For a null list the count shows 0, and the grid and its adapter stay as they were.
		int memberNum = 0;
		if (eventMembers != null) {
			memberNum = eventMembers.size();
			Log.d(TAG, "eventMembers.size = " + eventMembers.size());
			eventMemberAdapter = new EventMemberAdapter(context, eventMembers);
			eventMemberAdapter.setOnClickListener(new EventMemberAdapter.IEventMemberInteractionListener() {
				@Override
				public void onMemberClick(View v, User member) {
					Intent intent = new Intent(context, MeActivity.class);
					intent.putExtra("user_id", member.getUserId());
					getActivity().startActivity(intent);
					GAnalyticsUtility.trackEvent(getActivity(), R.array.E110501);
				}

				@Override
				public void onMemberChanged() {
				}
			});

			eventMemberGridView.setVisibility(View.VISIBLE);
			eventMemberGridView.setAdapter(eventMemberAdapter);
			// The adapter gets the whole list plus the limit. Example: 20 members show 15 in the
			// grid, the more button appears and the count reads 20.
			eventMemberAdapter.setVisibleMemberLimit(VISIBLE_MEMBER_LIMIT);
			if (eventMembers.size() > VISIBLE_MEMBER_LIMIT) {
				moreButton.setVisibility(View.VISIBLE);
				moreButton.setOnClickListener(this);
			}
		}
		// The count shows the full list size, not the number shown in the grid.
		eventMemberIndexTextView.setText(getString(R.string.event_detail_member_index, String.valueOf(memberNum)));
	}

	/**
	 * Switch the selected course to the given one
	 */
	private void switchSelectedCourse(int index, SportsEventCourse selectedCourse) {
		// The map is found by container id instead of through eventMapFragment, and nothing is
		// drawn while the transaction is still pending.
		EventMapFragment mapFragment = (EventMapFragment) getChildFragmentManager().findFragmentById(R.id.event_map_container);
		if (mapFragment != null) {
			mapFragment.drawSportsEventCourse(selectedCourse);
		}

		TextView selectedCourseTextView = (TextView) getActivity().findViewById(
				R.id.event_course_name_textview);
		if (selectedCourseTextView != null) {
			selectedCourseTextView.setText(selectedCourse.name);
		}

		HListView sportsCourseListView = (HListView) getActivity().findViewById(
				R.id.event_course_selector_listview);
		if(sportsCourseListView != null) {
			// The cast relies on updateEventCourses having set an EventCourseAdapter before it
			// calls this method.
			EventCourseAdapter sportsEventCourseAdapter = (EventCourseAdapter) sportsCourseListView.getAdapter();
			sportsEventCourseAdapter.setCourseSelected(index);
		}
	}

	/**
	 * Switch the state of join button and leave button with the given isJoined state
	 * When we click the join button, we will make the join button to be invisible, and the leave button becomes visible.
	 */
	private void switchJoinAndLeaveButton(boolean isJoined) {
		// Listeners are attached again on each call; the terms link is shown only in the joined
		// state.
		if (isJoined) {
			eventJoinButton.setVisibility(View.GONE);
			eventLeaveButton.setVisibility(View.VISIBLE);
			eventLeaveButton.setOnClickListener(onLeaveClickListener);
			termsOfUseTextView.setVisibility(View.VISIBLE);
			termsOfUseTextView.setOnClickListener(onTermsOfUseClickListener);
		} else {
			eventLeaveButton.setVisibility(View.GONE);
			eventJoinButton.setVisibility(View.VISIBLE);
			eventJoinButton.setOnClickListener(onJoinClickListener);
			termsOfUseTextView.setVisibility(View.GONE);
		}
	}

	private void hideJoinAndLeaveButton() {
		eventLeaveButton.setVisibility(View.GONE);
		eventJoinButton.setVisibility(View.GONE);
		termsOfUseTextView.setVisibility(View.GONE);
	}

	@Override
	public void onOptinButtonClick(int which) {
		// Only CLICK_OK acts, joining with whatever selectedCourse holds at that moment; other
		// values are ignored.
		switch(which) {
		case EventOptinDialogFragment.CLICK_OK:
			join(sportsEvent, selectedCourse);
			break;
		}
	}

	/**
	 * Show the opt-in dialog with the given data
	 * @param termsOfUse The terms of use content
	 * @param optinDialogActionType The dialog type.
	 */
	private void showOptin(final String termsOfUse, int optinDialogActionType) {
		// A showing opt-in is dismissed first, so two opt-ins never stack under the same tag.
		EventOptinDialogFragment fragment = (EventOptinDialogFragment) getChildFragmentManager().findFragmentByTag(FRAGMENT_TAG_OPTIN);
		if (fragment != null && fragment.isShowing()) {
			fragment.dismiss();
		}
		fragment = EventOptinDialogFragment.newInstance(termsOfUse, optinDialogActionType);
		fragment.show(getChildFragmentManager(), FRAGMENT_TAG_OPTIN);
	}

	private OnClickListener onJoinClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// With one course it is chosen directly and the opt-in opens. Otherwise the course
			// dialog opens, and its choice comes back through onCourseSelected. The button is
			// disabled when there are no courses.
			final List<SportsEventCourse> courses = sportsEvent.getCourses();
			if (courses.size() == 1) {
				selectedCourse = courses.get(0);
				showOptin(sportsEvent.termsOfUse, EventOptinDialogFragment.ACTION_TYPE_COMMIT);
			} else {
				EventCourseSelectDialogFragment dialog = EventCourseSelectDialogFragment
						.newInstance(sportsEvent.getCourses());
				dialog.show(getChildFragmentManager(), FRAGMENT_TAG_COURSE_SELECTION_DIALOG);
			}
		}
	};

	private OnClickListener onLeaveClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// A named static dialog class, found by tag, that calls leave on this fragment through
			// getParentFragment.
			LemonadeDialogFragment dialog = new LeaveDialogFragment();
			dialog.show(getChildFragmentManager(), FRAGMENT_TAG_CONFIRM_LEAVE_DIALOG);
		}
	};

	private OnClickListener onTermsOfUseClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			showOptin(sportsEvent.termsOfUse, EventOptinDialogFragment.ACTION_TYPE_VIEW);
			GAnalyticsUtility.trackEvent(getActivity(), R.array.E110401);
		}
	};

	private void join(final SportsEvent sportsEvent, SportsEventCourse selectedCourse) {
		// A progress dialog the user cannot cancel; both listeners dismiss it.
		final LemonadeProgressDialog progress = LemonadeProgressDialog.newInstance(true);
		progress.setMessage(R.string.dialog_progress_default);
		progress.setCancelable(false);
		progress.show(getChildFragmentManager(), FRAGMENT_TAG_PROGRESS_FOR_JOIN);

		final EventJoinRequest eventJoinRequest = new EventJoinRequest(getActivity(),
			sportsEvent, new Listener() {
				@Override
				public void onResponse(Object response) {
					// The flag and the buttons switch before the reload, so the screen shows the
					// joined state at once; getEventDetail then replaces the event. Nothing is
					// done once the activity is destroyed.
					if (!CompatibleUtility.isActivityDestroyed(getActivity())) {
						progress.dismiss();
						// This writes to the field, which a refresh may already have replaced with
						// a different object than the parameter.
						EventDetailFragment.this.sportsEvent.isJoined = true;
						switchJoinAndLeaveButton(true);
						getEventDetail();
						GAnalyticsUtility.trackEvent(getActivity(), R.array.E110301, Long.valueOf(sportsEvent.sportsEventId));
					}
				}
			}, new ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					// On error only the progress dialog closes, and the buttons keep their
					// previous state.
					Log.d(TAG, "VolleyError:" + error.getStackTrace());
					progress.dismiss();
				}
			});
		// The course picked before the opt-in is sent with the join request.
		eventJoinRequest.setParams(selectedCourse);
		doRequest(eventJoinRequest, true, false, networkErrorListener);
	}

	private void leave(final SportsEvent sportsEvent) {
		final LemonadeProgressDialog progress = LemonadeProgressDialog.newInstance(true);
		progress.setMessage(R.string.dialog_progress_default);
		progress.setCancelable(false);
		progress.show(getChildFragmentManager(), FRAGMENT_TAG_PROGRESS_FOR_LEAVE);

		EventLeaveRequest eventLeaveRequest = new EventLeaveRequest(getActivity(),
			sportsEvent, new Listener<Null>() {
				@Override
				public void onResponse(Null response) {
					if (!CompatibleUtility.isActivityDestroyed(getActivity())) {
						progress.dismiss();
						// Mirrors the join success path, with the flag cleared and the join button
						// shown again.
						EventDetailFragment.this.sportsEvent.isJoined = false;
						switchJoinAndLeaveButton(false);
						getEventDetail();
						GAnalyticsUtility.trackEvent(getActivity(), R.array.E110302, Long.valueOf(sportsEvent.sportsEventId));
					}
				}
			}, new ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					Log.d(TAG, "Volley error." + error.getStackTrace());
					progress.dismiss();
				}
			});

		doRequest(eventLeaveRequest, true, false, networkErrorListener);
	}

	@Override
	public void onCourseSelected(SportsEventCourse course) {
		// The course from the selection dialog is stored first, because the opt-in's OK reaches
		// join through onOptinButtonClick and reads it from there.
		this.selectedCourse = course;
		showOptin(sportsEvent.termsOfUse, EventOptinDialogFragment.ACTION_TYPE_COMMIT);
	}

	@Override
	public int getErrorViewId() {
		// Reports the course picker as this fragment's error view id.
		return R.id.event_course_selector_listview;
	}

	@Override
	public void onClick(View view) {
		// Only the more button is handled here; it is the only view that registers this fragment
		// as its click listener.
		switch (view.getId()) {
		case R.id.event_member_more_button:
			// The dialog receives the full member list, not only the members visible in the grid.
			showAllMember(sportsEvent.getMembers());
			GAnalyticsUtility.trackEvent(getActivity(), R.array.E110601);
			break;
		}
	}

	private void showAllMember(List<User> members) {
		EventAllMemberDialogFragment fragment = EventAllMemberDialogFragment.newInstance(members);
		fragment.show(getChildFragmentManager(), FRAGMENT_TAG_ALL_MEMBER_DIALOG);
	}

	@Override
	public void onRefreshStarted(View view) {
		// A pull reloads exactly as onStart does, and additionally records an analytics event.
		getEventDetail();
		GAnalyticsUtility.trackEvent(getActivity(), R.array.E110101);
	}

	/**
	 * Asks whether to leave the event. A named class, so that the fragment manager can create it
	 * again when the screen is rebuilt; it leaves through its parent, this fragment.
	 */
	public static class LeaveDialogFragment extends LemonadeDialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState, AlertDialog.Builder builder) {
			// The dialog is shown through the child fragment manager, so getParentFragment returns
			// this screen; its event is read when the dialog is built.
			final EventDetailFragment parent = (EventDetailFragment) getParentFragment();
			ViewGroup viewGroup = getRootView(NO_CONTENT);
			builder.setView(viewGroup);

			setMessage(getString(R.string.event_detail_confirm_leave, parent.sportsEvent.name));
			setPositiveButton(R.string.dialog_ok, new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Leaves with the parent's current event, which a refresh may have replaced
					// since the dialog opened.
					parent.leave(parent.sportsEvent);
				}
			}, true);
			setNegativeButton(R.string.dialog_cancel, new OnClickListener() {
				@Override
				public void onClick(View v) {
					// do nothing
				}
			}, true);
			return builder.create();
		}
	}
}
