/*
 * Manages a client binding to TrackRecordingService and exposes its ITrackRecordingService
 * interface while the binding is alive. The connection callbacks, a death recipient and the alive
 * check in getServiceIfBound all go through setTrackRecordingService. That method runs the owner's
 * callback each time the interface is set, even to the same value. Callers either start and bind,
 * bind only if the service is already running, or unbind with or without stopping it.
 */
package de.melsanix.android.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import de.melsanix.android.mytracks.util.TrackRecordingServiceConnectionUtils;

public class TrackRecordingServiceConnection {

	private static final String TAG = TrackRecordingServiceConnection.class.getSimpleName();
	private ITrackRecordingService trackRecordingService;
	private final Context context;
	private final Runnable callback;

	/**
	 * When the remote binder dies, the interface is cleared and the callback runs from this
	 * notification.
	 */
	private final IBinder.DeathRecipient deathRecipient = new IBinder.DeathRecipient() {
		@Override
		public void binderDied() {
			Log.d(TAG, "Service died.");
			setTrackRecordingService(null);
		}
	};

	private final ServiceConnection serviceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			Log.i(TAG, "Connected to the service.");
			try {
				// If linking fails, the error is only logged and the interface is still stored, so
				// a death is then noticed only by onServiceDisconnected or the alive check in
				// getServiceIfBound.
				service.linkToDeath(deathRecipient, 0);
			} catch (RemoteException e) {
				Log.e(TAG, "Failed to bind a death recipient.", e);
			}
			setTrackRecordingService(ITrackRecordingService.Stub.asInterface(service));
		}

		public void onServiceDisconnected(ComponentName name) {
			Log.i(TAG, "Disconnected from the service.");
			setTrackRecordingService(null);
		}
	};

	public TrackRecordingServiceConnection(Context pContext, Runnable pCallback) {
		context = pContext;
		callback = pCallback;
	}

	public void startAndBind() {
		bindService(true);
	}

	public void bindIfStarted() {
		bindService(false);
	}

	public void unbindAndStop() {
		// Unbinding comes first, so this connection is released before stopService is asked to end
		// the service.
		unbind();
		{
			Intent intent = new Intent(context, TrackRecordingService.class);
			context.stopService(intent);
		}
	}

	public void unbind() {
		try {
			// unbindService throws IllegalArgumentException when this connection is not bound, for
			// example after bindIfStarted found no running service. The interface is cleared and
			// the callback runs either way.
			context.unbindService(serviceConnection);
		} catch (IllegalArgumentException e) {
			// Ignore if the service is not bound
		}
		setTrackRecordingService(null);
	}

	public ITrackRecordingService getServiceIfBound() {
		// An interface whose binder has died is dropped here, so callers get null instead of a
		// dead proxy.
		if (trackRecordingService != null && !trackRecordingService.asBinder().isBinderAlive()) {
			setTrackRecordingService(null);
		}
		return trackRecordingService;
	}

	private void bindService(boolean startIfNeeded) {
		// If an interface is already held, nothing happens, so repeated calls do not bind twice.
		if (trackRecordingService == null) {
			if (!startIfNeeded && !TrackRecordingServiceConnectionUtils.isRecordingServiceRunning(context)) {
				Log.d(TAG, "Service is not started. Not binding it.");
				return;
			}

			if(startIfNeeded) {
				Log.i(TAG, "Starting the service.");
				context.startService(
						new Intent(context, TrackRecordingService.class));
			}

			Log.i(TAG, "Binding the service.");

			// Flags of 0 leave out BIND_AUTO_CREATE, so binding never creates the service. This is
			// why startAndBind starts it first and bindIfStarted checks that it is running.
			int flags = 0;
			context.bindService(
					new Intent(context, TrackRecordingService.class),
					serviceConnection,
					flags);
		}
	}

	private void setTrackRecordingService(ITrackRecordingService value) {
		trackRecordingService = value;
		if (callback != null) {
			callback.run();
		}
	}
}
