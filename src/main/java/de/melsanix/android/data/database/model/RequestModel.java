/*
 * Keeps a persistent queue of BaseRequest objects in the states PENDING, RUNNING and DONE.
 * updateRequest appends a new pending entry. getNextRequest returns a candidate only when it is
 * valid and ready. A running entry that has not been updated for more than one minute is offered
 * again, and while a fresher one runs nothing is returned. With nothing running, the oldest
 * pending entry is the candidate. Invalid entries are deleted as they are found, and
 * clearDoneRequests purges finished entries whose updated_at is at or before a cutoff three
 * minutes from now.
 */
package de.melsanix.android.data.database.model;

import android.util.Log;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import de.melsanix.android.data.database.serializer.DateToLongSerializer;
import de.melsanix.android.data.database.serializer.RequestStatusSerializer;
import de.melsanix.android.request.BaseRequest;
import de.melsanix.android.util.DateUtility;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

@Table(name = "request_model")
public class RequestModel extends BaseModel {
    private static final String TAG = RequestModel.class.getSimpleName();
    public enum StatusType {
        PENDING, RUNNING, DONE
    }

    /**
     * Minute offset passed to DateUtility.getDateOffset to build the cutoff for purging done
     * requests.
     */
    private static final int MINUTE_DELETE_DONE = -3;

    /**
     * The comparison is strict: a running request is picked again only when getMinutesBetween
     * reports more than one minute, for example 2 but not 1.
     */
    private static final int MINUTES_RETRY_RUNNING_REQUEST_AFTER = 1;

    /**
     * isValid rejects an entry once getMinutesBetween on its updatedAt reaches 60.
     */
    private static final int MINUTES_DELETE_REQUEST = 60;


    @Column(name = "status")
    public StatusType status = StatusType.PENDING;

    @Column(name = "request")
    public BaseRequest request;

    @Column(name = "created_at")
    public Date createdAt;

    @Column(name = "updated_at")
    public Date updatedAt;

    @Column(name = "retry_count")
    public int retryCount = 0;

    public static List<RequestModel> clearDoneRequests() {
        // Status and date are passed through the same serializers the query methods use, and the
        // date through a long conversion, so both compare as stored values.
        List<RequestModel> models = new Delete().from(RequestModel.class)
                .where("status=?", new RequestStatusSerializer().serialize(RequestModel.StatusType.DONE))
                .and("updated_at<=?", new DateToLongSerializer().serialize(DateUtility.getDateOffset(Calendar.MINUTE, MINUTE_DELETE_DONE)))
                .execute();
        return models;
    }

    public static List<RequestModel> getAllRequests() {
        return new Select()
            .from(RequestModel.class)
            .execute();
    }

    /**
     * Oldest first, so pending requests are taken in the order they were added.
     */
    public static List<RequestModel> getAllPendingRequests() {
        return new Select()
            .from(RequestModel.class)
            .where("status=?", new RequestStatusSerializer().serialize(RequestModel.StatusType.PENDING))
            .orderBy("created_at ASC")
            .execute();
    }

    public static List<RequestModel> getAllRunningRequests() {
        return new Select()
            .from(RequestModel.class)
            .where("status=?", new RequestStatusSerializer().serialize(RequestModel.StatusType.RUNNING))
            .execute();
    }

    public static List<RequestModel> getAllDoneRequests() {
        return new Select()
            .from(RequestModel.class)
            .where("status=?", new RequestStatusSerializer().serialize(RequestModel.StatusType.DONE))
            .execute();
    }

    /**
     * A null request adds nothing and returns null. A new entry starts pending with zero retries
     * and updatedAt equal to createdAt, so its age for isValid counts from creation.
     */
    public static RequestModel updateRequest(BaseRequest request) {
        RequestModel requestModel = null;
        if (request != null) {
            Log.d(TAG, "Add request to the database : " + request);
            requestModel = new RequestModel();
            requestModel.request = request;
            requestModel.status = StatusType.PENDING;
            requestModel.createdAt = new Date(System.currentTimeMillis());
            requestModel.updatedAt = requestModel.createdAt;
            requestModel.retryCount = 0;
            requestModel.save();
            Log.d(TAG, "Added request to the database : " + requestModel);
        }
        return requestModel;
    }

    /**
     * Entries without a request or failing isValid are deleted and the lookup repeats until a
     * valid entry or none is left. A valid entry that is not ready ends the call with null and
     * stays queued, so later pending entries are not considered on this call.
     */
    public static RequestModel getNextRequest() {
        RequestModel requestModelNext = getNextPotentialRequest();
        while (requestModelNext != null) {
            if (requestModelNext.request != null && requestModelNext.isValid()) {
                if (requestModelNext.isReady()) {
                    Log.d(TAG, "Request is ready : " + requestModelNext);
                    return requestModelNext;
                } else {
                    Log.d(TAG, "Request is not ready : " + requestModelNext);
                }
            } else {
                Log.d(TAG, "Request is not runnable : " + requestModelNext);
                requestModelNext.delete();
                requestModelNext = getNextPotentialRequest();
                continue;
            }
            break;
        }
        return null;
    }

    /**
     * A running entry takes precedence: if it is recent, the result is null even when pending
     * entries exist.
     */
    private static RequestModel getNextPotentialRequest() {
        RequestModel requestModelNext = null;
        RequestModel requestModelRunning = runningRequest();
        if (requestModelRunning != null) {
            if (DateUtility.getMinutesBetween(requestModelRunning.updatedAt) > MINUTES_RETRY_RUNNING_REQUEST_AFTER) {
                requestModelNext = requestModelRunning;
                Log.d(TAG, "Re-run running request from " +
                            DateUtility.getMinutesBetween(requestModelRunning.updatedAt) + "minutes ago : " + requestModelNext);
            } else {
                Log.d(TAG, "Running request already in the queue " +
                        DateUtility.getMinutesBetween(requestModelRunning.updatedAt) + " minutes ago : " + requestModelRunning);
            }
        } else {
            List<RequestModel> pendingRequests = getAllPendingRequests();
            if (pendingRequests.isEmpty()) {
                Log.d(TAG, "Pending requests empty : " + pendingRequests);
            } else {
                requestModelNext = pendingRequests.get(0);
                Log.d(TAG, "Next request : " + requestModelNext);
            }
        }
        return requestModelNext;
    }

    /**
     * Takes the first running row with no ordering; any further running rows are not looked at
     * here.
     */
    public static RequestModel runningRequest() {
        List<RequestModel> runningRequests = getAllRunningRequests();
        return runningRequests.isEmpty() ? null : runningRequests.get(0);
    }

    public static void printAllRequests() {
        List<RequestModel> requestModels = getAllRequests();
        Log.d(TAG, "******* Start request table *********");
        for (RequestModel requestModel : requestModels) {
            Log.d(TAG, requestModel.toString());
        }
        Log.d(TAG, "******* End request table *********");
    }

    @Override
    public String toString() {
        return String.format("RequestModel created at %s is %s after %s re-tries, using request %s.", createdAt, status, retryCount, request);
    }

    /**
     * Requires a non-null request, which getNextRequest checks first. Example: retryCount 10 or an
     * updatedAt 60 minutes old makes the entry invalid, and getNextRequest deletes it.
     */
    public boolean isValid() {
        return request.isValid() && retryCount < 10 && DateUtility.getMinutesBetween(updatedAt) < MINUTES_DELETE_REQUEST;
    }

    /**
     * When the request is not ready it is asked to update and the model is saved to persist any
     * change, then readiness is checked again. The save does not change updatedAt.
     */
    public boolean isReady() {
        boolean ready = request.isReady();
        if (!ready) {
            request.update();
            save();
        }
        return request.isReady();
    }
}
