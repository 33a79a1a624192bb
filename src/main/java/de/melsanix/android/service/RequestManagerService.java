/*
 * Drains persisted RequestModel entries through a Volley queue. addRequest saves a request and
 * starts the service. Each start posts a message to a background handler, which takes the next
 * stored request, marks it RUNNING and queues it. A success or a 404 marks it DONE and starts the
 * service again, which pulls the next request; any other error sets it back to PENDING with a
 * higher retry count and stops the service. Bound clients register listeners to hear when a
 * request's target is running, pending or done.
 */
package de.melsanix.android.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import de.melsanix.android.LemonadeApplication;
import de.melsanix.android.data.database.model.RequestModel;
import de.melsanix.android.request.BaseRequest;

import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RequestManagerService extends Service {

	private static final String TAG = RequestManagerService.class.getSimpleName();
	private Looper mServiceLooper;
	private ServiceHandler mServiceHandler;

	private RequestQueue dependencyQueue;

	/**
	 * CopyOnWriteArrayList lets listeners be added or removed from another thread while a notify
	 * loop iterates, without a ConcurrentModificationException.
	 */
	private List<RequestManagerServiceListener> listeners = new CopyOnWriteArrayList<RequestManagerServiceListener>();

	private final IBinder binder = new LocalBinder();

	/**
	 * Lets a client in the same process that binds to the service get the service instance itself,
	 * so it can add or remove listeners.
	 */
	public class LocalBinder extends Binder {
		public RequestManagerService getService() {
			// Return this service instance so clients can call public methods
			return RequestManagerService.this;
		}
	}

	// Handler that receives messages from the thread
	private final class ServiceHandler extends Handler {
		public ServiceHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			// Holding the service lock keeps the lookup of the next request and its switch to
			// RUNNING in one step relative to other code synchronized on this service.
			synchronized (RequestManagerService.this) {
				// queue requests
				RequestModel requestModel = RequestModel.getNextRequest();
				Log.d(TAG, "Next request : " + requestModel);
				RequestModel.printAllRequests();

				if (requestModel != null) {
					// Message.obtain makes a copy because the looper recycles msg once
					// handleMessage returns. The copy keeps arg1, the start id, for a later stop.
					queueRequest(requestModel, Message.obtain(msg));
				} else {
					// With nothing left to run, the service stops with this start's id, so it ends
					// only if no newer start has arrived.
					stop(msg.arg1);
				}
			}
		}
	}

	public interface RequestManagerServiceListener {
		public void requestDone(Object requestDone);

		public void requestRunning(Object requestRunning);

		public void requestPending(Object requestPending);
	}

	/**
	 * Saving before startService means the request is already stored when the started service
	 * looks for the next one.
	 */
	public static void addRequest(Context context, BaseRequest pendingRequest) {
		RequestModel.updateRequest(pendingRequest);

		context.startService(new Intent(context, RequestManagerService.class));
	}

	@Override
	public void onCreate() {
		Log.d(TAG, "Service onCreate.");

		// The application context must be a LemonadeApplication, or this cast throws
		// ClassCastException.
		dependencyQueue = ((LemonadeApplication) getApplicationContext()).getManagerQueue();

		// A background HandlerThread keeps handleMessage off the main thread. Its looper lives
		// until onDestroy quits it.
		HandlerThread thread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
		thread.start();

		mServiceLooper = thread.getLooper();
		mServiceHandler = new ServiceHandler(mServiceLooper);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "Service onStartCommand.");

		Message msg = mServiceHandler.obtainMessage();
		// The start id travels in arg1 so that the stop at the end of the chain can pass it to
		// stopSelf.
		msg.arg1 = startId;

		mServiceHandler.sendMessage(msg);

		// START_STICKY has the system recreate the service after it is killed. The intent is not
		// read here, so a null one on restart changes nothing.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "Service destroyed.");
		mServiceLooper.quit();
	}

	@Override
	public IBinder onBind(Intent pIntent) {
		return binder;
	}

	/**
	 * The order matters: the model is saved as RUNNING and listeners are told before the request
	 * goes to Volley. A reply therefore cannot arrive, and set DONE, before RUNNING is written.
	 */
	private void queueRequest(final RequestModel requestModel, final Message msg) {
		requestModel.status = RequestModel.StatusType.RUNNING;
		requestModel.updatedAt = new Date(System.currentTimeMillis());
		requestModel.save();
		notifyRequestRunning(requestModel.request.getTargetModel());

		// Every still-pending request is reported each time one starts, so listeners see the whole
		// queue state.
		List<RequestModel> requestModels = RequestModel.getAllPendingRequests();
		for(RequestModel pendingRequestModel : requestModels) {
			notifyRequestPending(pendingRequestModel.request.getTargetModel());
		}

		Log.d(TAG, "Set request to running : " + requestModel);

		// Each listener removes itself after firing, so a later queueRequest on the same request
		// object does not fire this run's handlers again.
		requestModel.request.addSuccessListener(new Response.Listener<Object>() {
			@Override
			public void onResponse(Object o) {
				requestDone(o, requestModel, msg);
				requestModel.request.removeSuccessListener(this);
			}
		});

		requestModel.request.addErrorListener(new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				resetRequest(volleyError, requestModel, msg);
				requestModel.request.removeErrorListener(this);
			}
		});

		Log.d(TAG, "Queue request : " + requestModel.request);
		dependencyQueue.add(requestModel.request);
	}

	private void requestDone(Object o, RequestModel requestModel, Message msg) {
		Log.d(TAG, "Request success : " + requestModel.request);

		requestModel.status = RequestModel.StatusType.DONE;
		requestModel.save();

		RequestModel.clearDoneRequests();

		notifyRequestDone(o);

		// Starting the service again posts a new message with a new start id, and that message
		// pulls the next request from storage.
		startService(new Intent(this, RequestManagerService.class));
	}

	private void resetRequest(VolleyError volleyError, RequestModel requestModel, Message msg) {
		Log.d(TAG, "Request error : " + requestModel.request + " \nerror : " + volleyError);

		NetworkResponse networkResponse = volleyError.networkResponse;
		// A 404 closes the request as DONE without notifying listeners, and the chain moves on to
		// the next request.
		if(networkResponse != null && networkResponse.statusCode == 404) {
			requestModel.status = RequestModel.StatusType.DONE;
			requestModel.save();

			startService(new Intent(this, RequestManagerService.class));
		} else {
			// Any other failure, including one with no response such as a Volley timeout, returns
			// the request to PENDING, counts the retry and stops the service. The request stays
			// stored for a later start.
			requestModel.status = RequestModel.StatusType.PENDING;
			requestModel.retryCount++;
			requestModel.save();

			stop(msg.arg1);
		}
	}

	/**
	 * stops the service
	 */
	public void stop(int arg) {
		// stopForeground(true) also removes any foreground notification, and stopSelf(arg) has no
		// effect if a newer start id exists.
		stopForeground(true);
		stopSelf(arg);
	}

	/**
	 * notifies the listeners of a finished request
	 */
	private void notifyRequestDone(Object doneManager) {
		Log.d(TAG, "notifyRequestDone: " + doneManager);

		for(RequestManagerServiceListener listener : listeners) {
			if(listener != null) listener.requestDone(doneManager);
		}
	}

	private void notifyRequestPending(Object pendingManager) {
		Log.d(TAG, "notifyRequestPending: " + pendingManager);

		for(RequestManagerServiceListener listener : listeners) {
			if(listener != null) listener.requestPending(pendingManager);
		}
	}

	private void notifyRequestRunning(Object runningManager) {
		Log.d(TAG, "notifyRequestRunning: " + runningManager);

		for(RequestManagerServiceListener listener : listeners) {
			if(listener != null) listener.requestRunning(runningManager);
		}
	}

	/**
	 * Null listeners are refused, but duplicates are not, so a listener added twice is notified
	 * twice, and removeListener drops only one copy.
	 */
	public void addListener(RequestManagerServiceListener listener) {
		if(listener != null) {
			Log.d(TAG, "addListener: " + listener);

			listeners.add(listener);
		}
	}

	public void removeListener(RequestManagerServiceListener listener) {
		Log.d(TAG, "removeListener: " + listener);

		listeners.remove(listener);
	}
}
