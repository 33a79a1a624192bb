/*
 * Keeps a fragment bound to RequestManagerService while it is resumed, and mirrors the service's
 * request events onto a list of reports. Binding happens in onResume and unbinding in onPause, so
 * this fragment listens only while it is in the foreground. Each callback hops to the UI thread.
 * It then finds the matching report through the subclass adapter and either flags it as pending or
 * swaps in the finished copy. Subclasses supply the adapter and its backing list, which must be
 * the same list the adapter shows.
 */
package de.melsanix.android.fragment;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import de.melsanix.android.data.database.model.Report;
import de.melsanix.android.service.RequestManagerService;
import de.melsanix.android.view.adapter.BaseArrayAdapter;

import java.util.List;

public abstract class AbstractRequestManagerBindingFragment extends BaseFragment implements RequestManagerService.RequestManagerServiceListener {

	public static final String TAG = AbstractRequestManagerBindingFragment.class.getSimpleName();

	/**
	 * Set only between onServiceConnected and onServiceDisconnected; null before the first
	 * connection and after a disconnect.
	 */
	private RequestManagerService boundService;
	private boolean isBound;

	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			Log.d(TAG, "Service connected");
			boundService = ((RequestManagerService.LocalBinder) service).getService();
			boundService.addListener(AbstractRequestManagerBindingFragment.this);
			// Starting the service after binding keeps it alive on its own, so pending requests
			// survive when onPause unbinds.
			activity.startService(new Intent(activity, RequestManagerService.class));
		}

		public void onServiceDisconnected(ComponentName className) {
			Log.d(TAG, "Service disconnected");
			boundService.removeListener(AbstractRequestManagerBindingFragment.this);
			boundService = null;
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		doBindService();
	}

	@Override
	public void onPause() {
		super.onPause();
		doUnbindService();
	}

	void doBindService() {
		Log.d(TAG, "doBindService");
		activity.bindService(new Intent(activity, RequestManagerService.class), mConnection, Context.BIND_AUTO_CREATE);
		// Set as soon as bindService is called, not when the connection arrives; doUnbindService
		// relies on it so it unbinds at most once per bind.
		isBound = true;
	}

	void doUnbindService() {
		if (isBound) {
			Log.d(TAG, "doUnbindService");
			// Detach our existing connection.
			isBound = false;
			// The connection may not have arrived yet, in which case there is no listener to
			// remove.
			if (boundService != null) {
				boundService.removeListener(this);
			}
			if (activity != null) {
				activity.unbindService(mConnection);
			}
		}
	}

	public abstract BaseArrayAdapter<Report> getAdapter();

	public abstract List<Report> getList();

	/**
	 * Replaces the matching report in place and clears its pending flag. For example, if the old
	 * copy sits at index 3, the new one goes back to index 3; if no match exists, the new report
	 * is inserted at index 0, at the top.
	 */
	private void replaceItem(Report updatedReport) {
		if (updatedReport != null) {
			updatedReport.hasPendingRequests = false;
			Report oldReport = getAdapter().getCorrespondingItem(updatedReport);
			int position = 0;
			if (oldReport != null) {
				position = getList().indexOf(oldReport);
				getList().remove(oldReport);
			}
			getList().add(position, updatedReport);
			getAdapter().notifyDataSetChanged();
		}
	}

	@Override
	public void requestDone(final Object doneObject) {
		Log.d(TAG, "requestDone: " + doneObject);
		// Adapter changes and notifyDataSetChanged must happen on the UI thread, so the callback
		// posts its work there.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (doneObject instanceof Report) {
					// we got our results
					replaceItem((Report) doneObject);
				}
			}
		});
	}

	@Override
	public void requestPending(final Object pendingObject) {
		Log.d(TAG, "requestPending: " + pendingObject);
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (pendingObject instanceof Report) {
					Report correspondingReport = getAdapter().getCorrespondingItem((Report) pendingObject);
					if (correspondingReport != null) {
						correspondingReport.hasPendingRequests = true;
						getAdapter().notifyDataSetChanged();
					}
				}
			}
		});
	}

	@Override
	public void requestRunning(final Object runningObject) {
		Log.d(TAG, "requestRunning: " + runningObject);
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (runningObject instanceof Report) {
					// A running request is shown the same way as a pending one: the report is
					// flagged until requestDone replaces it.
					Report correspondingReport = getAdapter().getCorrespondingItem((Report) runningObject);
					if (correspondingReport != null) {
						correspondingReport.hasPendingRequests = true;
						getAdapter().notifyDataSetChanged();
					}
				}
			}
		});
	}

}
