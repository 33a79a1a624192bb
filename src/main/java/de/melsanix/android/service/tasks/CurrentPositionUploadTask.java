package de.melsanix.android.service.tasks;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import de.melsanix.android.R;
import de.melsanix.android.data.ITrackDataUpdateListener;
import de.melsanix.android.data.TrackDataUpdater;
import de.melsanix.android.data.database.model.SportsEvent;
import de.melsanix.android.data.database.model.SportsEventCourse;
import de.melsanix.android.data.database.model.SportsEventCourseCheckPoint;
import de.melsanix.android.data.database.model.SportsEventMemberPosition;
import de.melsanix.android.data.database.model.Track;
import de.melsanix.android.data.database.model.TrackPoint;
import de.melsanix.android.data.memory.CheckPointOptions;
import de.melsanix.android.mytracks.util.PreferencesUtils;
import de.melsanix.android.request.event.EventMemberPositionPostRequest;
import de.melsanix.android.service.RequestManagerService;
import de.melsanix.android.service.TrackRecordingService;
import de.melsanix.android.util.DateUtility;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;

/**
 * The Class CurrentPositionUploadTask responsible for uploading current position to server.
 */
public class CurrentPositionUploadTask implements PeriodicTask  {

  /** The Constant TAG. */
  private static final String TAG = CurrentPositionUploadTask.class.getSimpleName();
  
  /** The Context. */
  private Context context;
  
  /** The track update listener. */
  private ITrackDataUpdateListener trackDataUpdateListener;
  
  /** The track data updater. */
  private TrackDataUpdater trackDataUpdater;

  /** The sport events. */
  private SportsEvent sportsEvent;

  /** The joined course. */
  private SportsEventCourse joinedCourse;

  /** The check points options. */
  private List<CheckPointOptions> checkPointsOptions = null;

  /** The Current track. */
  private Track track;

  
  /** The post check point async task. */
  private PostCheckPointAsyncTask postCheckPointAsyncTask;

  /**
   * Last valid point from the most recent track update. Both the periodic upload and the
   * checkpoint check read it.
   */
  private TrackPoint lastTrackPoint;

  /**
   * Instantiates a new current position upload task.
   *
   * @param context the context
   */
  public CurrentPositionUploadTask(Context context) {
    this.context = context;
    // An id of -1 means no event is joined. Then no listener is created, start and shutdown do
    // nothing, and every upload is skipped.
    int eventId = PreferencesUtils.getInt(context, R.string.event_key_event_id, -1);
    if (eventId >= 0) {
      this.sportsEvent = SportsEvent.getSportsEventById(eventId);

      // initialize checkpoints list;
      prepareJoinedCourseCheckpoints();

      // prepare track update listener
      trackDataUpdater = TrackDataUpdater.getInstance();
      trackDataUpdateListener = new ITrackDataUpdateListener() {
        @Override
        public void onTrackDataUpdated(Track updatedTrack) {
          synchronized (CurrentPositionUploadTask.this) {
            track = updatedTrack;
            lastTrackPoint = track.getLastValidTrackPoint();
          }

          // Only one checkpoint check runs at a time. Updates that arrive while one is pending are
          // dropped, not queued, and the background task clears the field when it finishes.
          if (postCheckPointAsyncTask == null) {
            Log.d(TAG, "onTrackDataUpdated at " + System.currentTimeMillis());
            postCheckPointAsyncTask = new PostCheckPointAsyncTask();
            postCheckPointAsyncTask.execute(lastTrackPoint);
          }
        }
      };
    }
  }

  @Override
  public void start() {
    if (trackDataUpdater != null && trackDataUpdateListener != null) {
      // Checkpoint checks begin only after registration, so none run before start.
      trackDataUpdater.registerListener(trackDataUpdateListener);
    }
  }

  @Override
  public void run(TrackRecordingService trackRecordingService) {
    // Periodic runs post the plain position. Checkpoint posts come from track updates instead.
    postCurrentPosition();
  }

  @Override
  public void shutdown() {
    if (trackDataUpdater != null && trackDataUpdateListener != null) {
      trackDataUpdater.unregisterListener(trackDataUpdateListener);
    }
  }
  
  /**
   * Prepare list of checkpoint options.
   */
  private void prepareJoinedCourseCheckpoints() {
    joinedCourse = sportsEvent != null ? sportsEvent.getJoinedCourse() : null;
    if (joinedCourse != null) {
      List<SportsEventCourseCheckPoint> checkPoints = joinedCourse.getCheckPoints();
      // An empty list is kept even when the course has no checkpoints, so the background task does
      // not rebuild it. Checkpoints whose options fail to parse are left out.
      checkPointsOptions = new ArrayList<CheckPointOptions>();
      if (checkPoints != null) {
        for (int i = 0; i < checkPoints.size(); i++) {
          SportsEventCourseCheckPoint checkPoint = checkPoints.get(i);
          try {
            CheckPointOptions checkPointOptions = new CheckPointOptions(checkPoint);
            checkPointsOptions.add(checkPointOptions);
          } catch (JSONException e) {
          }
        }
      }
    }
  }

  /**
   * Gets the position upload request.
   *
   * @return the position upload request
   */
  private EventMemberPositionPostRequest getPositionUploadRequest() {
    
    // Returns null until a track update has supplied both a track and a point, or when no event is
    // set. Callers then post nothing.
    if (track != null && lastTrackPoint!= null && sportsEvent != null) {
      return new EventMemberPositionPostRequest(
          context,
          sportsEvent.sportsEventId,
          new Response.Listener<List<SportsEventMemberPosition>>() {

            @Override
            public void onResponse(List<SportsEventMemberPosition> response) {
              // Nothing to do with this response..
            }
          },
          new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
              // do nothing with the error..
            }
          });
    }
    
    return null;
  }

  /**
   * Post current position with the id of the reached check point.
   *
   */
  private void postCurrentPositionWithCheckPointId(CheckPointOptions checkPointOptions) {
    if (checkPointOptions != null) {
      EventMemberPositionPostRequest eventMemberPositionPostRequest = getPositionUploadRequest();
      
      if (eventMemberPositionPostRequest != null) {
        // Unlike postCurrentPosition, this post does not check canShareUserPosition. It adds the
        // checkpoint id and is timestamped now.
        eventMemberPositionPostRequest.setParams(
            lastTrackPoint.getLocation(), 
            "", 
            track, 
            checkPointOptions.getCheckPointId(),
            new Date());
        
        RequestManagerService.addRequest(context, eventMemberPositionPostRequest);
      }
    }
  }

  /**
   * Post current position.
   *
   */
  private void postCurrentPosition() {
    EventMemberPositionPostRequest eventMemberPositionPostRequest = getPositionUploadRequest();
    
    if (eventMemberPositionPostRequest != null && canShareUserPosition()) {
      eventMemberPositionPostRequest.setParams(lastTrackPoint.getLocation(), "", track, new Date());
      RequestManagerService.addRequest(context, eventMemberPositionPostRequest);
    }
  }

  /**
   * Gets the reached Check point.
   *
   * @param curTrackPoint the current track point
   * @return the reached check point
   */
  private CheckPointOptions getReachedCheckPoint(TrackPoint curTrackPoint) {
    // Returns the first match in list order, so at most one checkpoint is reported per track
    // update.
    if (checkPointsOptions != null && checkPointsOptions.size() >= 1 && curTrackPoint != null) {
      Location curTrackPointLocation = curTrackPoint.getLocation();

      if (curTrackPointLocation == null) {
        return null;
      }

      for (int i = 0; i < checkPointsOptions.size(); i++) {
        CheckPointOptions cp = checkPointsOptions.get(i);
        // Seconds since this checkpoint was last posted, compared directly with its post interval.
        long lastPostTime = DateUtility.getSecondsBetween(new Date(cp.getPostedAt()));

        // A checkpoint counts only after its activation time, once its interval has passed since
        // the last post, and while the point lies within its radius.
        if (System.currentTimeMillis() >= cp.getActivateAt()
            && lastPostTime >= cp.getPostInterval()
            && isInCheckPoint(curTrackPointLocation, cp)) {
          Log.d(TAG, "reach checkpoint. id = " + cp.getCheckPointId() + " at " + System.currentTimeMillis());
          
          return cp;
        }
      }
    }
    return null;
  }

  /**
   * Checks if is in check point.
   *
   * @param curTrackPointLocation the cur track point location
   * @param cp the cp
   * @return true, if is in check point
   */
  private boolean isInCheckPoint(Location curTrackPointLocation, CheckPointOptions cp) {
    Location cpLocation = cp.getLocation();
    float distance = curTrackPointLocation.distanceTo(cpLocation);
    // distanceTo returns metres, so the radius is compared in metres. A point exactly on the
    // boundary counts as inside.
    return distance <= cp.getRadius();
  }
  
  /**
   * Checks whether Checkpoint reached and current position is posted.
   *
   */
  class PostCheckPointAsyncTask extends AsyncTask<TrackPoint, Void, Void> {

    protected Void doInBackground(TrackPoint... params) {
      // Retries building the list when it could not be built at construction, for example when no
      // course was joined yet.
      if (checkPointsOptions == null || joinedCourse == null) {
        prepareJoinedCourseCheckpoints();
      }
      
      synchronized (CurrentPositionUploadTask.this) {
        CheckPointOptions checkPointOptions = getReachedCheckPoint(lastTrackPoint);
        if (checkPointOptions != null) {
          // The post time is stamped first, so the interval check suppresses repeat posts for this
          // checkpoint on later updates.
          checkPointOptions.setPostedAt(System.currentTimeMillis());
          postCurrentPositionWithCheckPointId(checkPointOptions);
        }
      }

      // Cleared so the next track update may start a new check.
      postCheckPointAsyncTask = null;
      return null;
    }
  }
  
  /**
   * Checks if user can share his position.
   * User can share his position if event is not a challenge
   * or the user has passed both start masks.
   *
   * @return true, if can share user position
   */
  private boolean canShareUserPosition() {

    if (sportsEvent != null && sportsEvent.matchesEventType(SportsEvent.EventType.CHALLENGE)) {
      
      // Defaults apply when no mask is stored. The time mask is compared with a millisecond
      // difference, so 60000 means one minute.
      int startDistanceMask = PreferencesUtils.getInt(context, R.string.event_key_start_distance_mask, 500);
      
      int startTimeMask = PreferencesUtils.getInt(context, R.string.event_key_start_time_mask, 60000);

      int traveledDistance = 0;

      int traveledTime = 0;

      // Stats can only be calculated with a track and a valid last track point.
      if (track != null && lastTrackPoint!= null) {
        traveledDistance = track.getDistance();
        // The int cast holds spans up to about 24.8 days (2^31 ms).
        traveledTime = (int) (lastTrackPoint.getTime() - track.startTime.getTime());
      }
      
      Log.d(TAG, "Distance since start: " + traveledDistance + " vs mask: " + startDistanceMask);
      Log.d(TAG, "Time since start: " + traveledTime + " vs mask: " + startTimeMask);
      // Both values must be strictly greater. Without a track both stay 0, so sharing is refused.
      return traveledDistance > startDistanceMask && traveledTime > startTimeMask;
    }

    // Events that are not challenges, and a missing event, always allow sharing.
    return true;
  }
}
