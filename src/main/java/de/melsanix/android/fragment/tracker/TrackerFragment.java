/*
 * Shows the live figures of a running track (elapsed time, distance, pace and the last two
 * statistics waypoints) through a bound TrackViewModel, and passes lap and finish taps to the
 * hosting activity. Two paths feed the model: TrackDataUpdater pushes each Track to
 * trackDataListener, which stores start time, distance and average speed in fields, while
 * viewUpdater reads those fields once a second on the handler and writes formatted values.
 * onResume registers the listener and starts the loop, and onStop removes both. The activity must
 * implement OnTrackerControllInteractionListener, and finishing goes through a confirmation dialog
 * first.
 */
package de.melsanix.android.fragment.tracker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import de.melsanix.android.R;
import de.melsanix.android.data.ITrackDataUpdateListener;
import de.melsanix.android.data.TrackDataUpdater;
import de.melsanix.android.data.database.model.Setting;
import de.melsanix.android.data.database.model.SportsType;
import de.melsanix.android.data.database.model.Track;
import de.melsanix.android.data.database.model.Waypoint;
import de.melsanix.android.fragment.dialog.LemonadeDialogFragment;
import de.melsanix.android.mytracks.util.PreferencesUtils;
import de.melsanix.android.mytracks.util.StringUtils;
import de.melsanix.android.util.GAnalyticsUtility;
import de.melsanix.android.viewmodel.TrackViewModel;

import gueei.binding.Binder;

import java.util.List;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

public class TrackerFragment extends RoboFragment {

    private static final String TAG = TrackerFragment.class.getSimpleName();

    /**
     * Delay in milliseconds between viewUpdater runs.
     */
    private static final int VIEW_UPDATE_INTERVAL = 1000;

    @InjectView(R.id.tracker_left_button)
    Button trackerLeftButton;
    @InjectView(R.id.tracker_right_button)
    Button trackerRightButton;

    private OnTrackerControllInteractionListener mListener;

    private TrackViewModel trackViewModel;
    private Handler handler;

    /**
     * Holds the fragment's creation time until the first track update replaces it with the track's
     * start, so elapsed time counts from creation until then.
     */
    private long startTime = System.currentTimeMillis();

    private Resources resources;

    /**
     * Reschedules itself at the end of each run, so one call keeps it going until
     * handler.removeCallbacks in onStop ends the chain.
     */
    Runnable viewUpdater = new Runnable() {
        @Override
        public void run() {
            // retrieve units
            boolean isMetric = Setting.getSetting().isMetric();

            // Wall-clock time since the start, not the track's moving time: a start 90 000 ms ago
            // formats 90 seconds even if the runner stood still.
            trackViewModel.TotalTime.set(StringUtils.formatElapsedTimeUnpaddedHour(System.currentTimeMillis() - startTime));
            trackViewModel.Distance.set(StringUtils.formatDistance(getActivity(), totalDistanceValue, isMetric, false));

            trackViewModel.setUnits(isMetric);

            // The sports type comes from preferences, defaulting to running, and selects how
            // setPace presents the speed.
            int sportsTypeId = PreferencesUtils.getInt(getActivity(), R.string.tracker_key_sports_type, SportsType.SPORTS_TYPE_RUN);
            SportsType sportsType = SportsType.getBySportsTypeId(sportsTypeId);
            trackViewModel.setPace(avgPace, isMetric, sportsType);

            // Posting at the end means the next refresh runs one interval after this one finishes.
            handler.postDelayed(this, VIEW_UPDATE_INTERVAL);
        }
    };

    ITrackDataUpdateListener trackDataListener = new ITrackDataUpdateListener() {
        @Override
        public void onTrackDataUpdated(Track track) {
            // Used only to log how long the update took.
            long start = System.currentTimeMillis();
            if (track != null) {
                startTime = track.startTime.getTime();
                movingTimeValue = track.movingTime > 0 ? track.movingTime : 0;

                // Distance only grows: updates of 1200 then 1150 leave 1200 shown.
                if (totalDistanceValue < track.totalDistance) {
                    totalDistanceValue = track.totalDistance;
                }

                // Despite its name, avgPace stores the trip's average speed, with non-positive
                // values clamped to 0.
                avgPace = track.getTripStatistics().getAverageSpeed() > 0 ? track.getTripStatistics().getAverageSpeed() : 0;
                Log.d(TAG, "avgPace = " + String.valueOf(avgPace));

                List<Waypoint> waypoints = track.getWaypoints(Waypoint.WaypointType.STATISTICS, "ASC");
                // The last waypoint goes to lap 2 and the one before it to lap 1; with a single
                // waypoint only lap 1 is set and lap 2 keeps whatever it showed before.
                if (waypoints != null && waypoints.size() > 0) {
                    if (waypoints.size() > 1) {
                        Waypoint waypoint2 = waypoints.get(waypoints.size() - 1);
                        trackViewModel.updateLap2(waypoint2);

                        Waypoint waypoint1 = waypoints.get(waypoints.size() - 2);
                        trackViewModel.updateLap1(waypoint1);

                    } else {
                        Waypoint waypoint1 = waypoints.get(waypoints.size() - 1);
                        trackViewModel.updateLap1(waypoint1);
                    }
                }
            }
            Log.d(TAG, "TrackerFragment.trackDataListener.onTrackDataUpdated spent time was " + String.valueOf(System.currentTimeMillis() - start) + " [ms]");
        }
    };
    private long movingTimeValue = 0;
    private double totalDistanceValue = 0;
    private double avgPace = 0;

    public TrackerFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Built here because onCreateView binds the layout to it.
        trackViewModel = new TrackViewModel(getActivity());
        // Bound to the thread that calls onCreate, so viewUpdater runs there.
        handler = new Handler();

        resources = getResources();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates through the binding library so the layout's bindings resolve against
        // trackViewModel.
        final Binder.InflateResult inflateResult = Binder.inflateView(getActivity(), R.layout.fragment_tracker, container, false);
        Binder.bindView(getActivity(), inflateResult, trackViewModel);
        return inflateResult.rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);

        // Right button records a lap and left button asks to finish.
        trackerRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLapButtonPressed(v);
            }
        });
        trackerLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFinishButtonPressed(v);
            }
        });
    }

    public void onLapButtonPressed(View view) {
        // Skipped once onDetach has cleared the listener, but the analytics event is still sent.
        if (mListener != null) {
            mListener.onLapClick();
        }
        GAnalyticsUtility.trackEvent(getActivity(), R.array.E090301);
    }

    public void onFinishButtonPressed(View view) {
        // Shown through the child fragment manager, so the dialog's getParentFragment returns this
        // fragment.
        LemonadeDialogFragment dialog = new FinishDialogFragment();
        dialog.show(getChildFragmentManager(), null);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Fails fast at attach time if the activity does not implement the callback interface.
        try {
            mListener = (OnTrackerControllInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        TrackDataUpdater.getInstance().registerListener(trackDataListener);
        // Called directly so the figures fill in at once, and this first run starts the
        // once-a-second loop.
        viewUpdater.run();
    }

    @Override
    public void onStop() {
        super.onStop();
        handler.removeCallbacks(viewUpdater);
        TrackDataUpdater.getInstance().unregisterListener(trackDataListener);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so clicks after detach fall through the null checks.
        mListener = null;
    }

    /**
     * Callbacks to the host activity; this fragment calls only onLapClick and, through the dialog,
     * onFinishClick.
     */
    public interface OnTrackerControllInteractionListener {
        void onFinishClick();

        void onLapClick();

        void onPauseClick();

        void onResumeClick();
    }

    /**
     * Asks whether to finish the run. A named class, so that the fragment manager can create it
     * again when the screen is rebuilt; it reaches the listener through its parent, this fragment.
     */
    public static class FinishDialogFragment extends LemonadeDialogFragment {
        @Override
        protected Dialog onCreateDialog(Bundle savedInstanceState, AlertDialog.Builder builder) {
            ViewGroup rootView = getRootView(NO_CONTENT);
            builder.setView(rootView);

            setMessage(R.string.tracker_finish_dialog_message);
            setPositiveButton(R.string.dialog_yes, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Assumes the parent is a TrackerFragment, which holds when the dialog is
                    // shown from onFinishButtonPressed.
                    OnTrackerControllInteractionListener listener = ((TrackerFragment) getParentFragment()).mListener;
                    if (listener != null) {
                        listener.onFinishClick();
                    }
                    GAnalyticsUtility.trackEvent(getActivity(), R.array.E090201);
                }
            }, true);
            setNegativeButton(R.string.dialog_no, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Nothing to do.
                }
            }, true);

            return builder.create();
        }
    }
}
