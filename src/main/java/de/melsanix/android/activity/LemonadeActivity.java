/*
 * Serves as the base for the app's screens: on create it sets the theme, a portrait lock and
 * action bar options, and it reports start and stop to analytics. It gives subclasses helpers for
 * fragments, custom action bars, error toasts and a progress dialog. Network work goes through
 * doRequest, which picks either a per-activity Volley queue that onDestroy cancels and stops, or a
 * second queue built on first use that outlives the screen. For that second queue, the destroyed
 * flag and the openPostRequests counter decide whether onDestroy or the queue's finish listener
 * stops it. registerToken gets a push registration id on a background task and posts it to the
 * server.
 */
package de.melsanix.android.activity;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.RequestQueue.RequestFilter;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.facebook.Session;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import de.melsanix.android.LemonadeApplication;
import de.melsanix.android.R;
import de.melsanix.android.data.database.model.SocialSetting;
import de.melsanix.android.fragment.NetworkErrorWrapper;
import de.melsanix.android.fragment.dialog.LemonadeProgressDialog;
import de.melsanix.android.mytracks.util.PreferencesUtils;
import de.melsanix.android.request.BaseRequest;
import de.melsanix.android.request.DeviceTokenPostRequest;
import de.melsanix.android.util.ConstUtility;
import de.melsanix.android.util.DensityIndependentPixelUtility;
import de.melsanix.android.util.IntentUtility;
import de.melsanix.android.util.JSONUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

import roboguice.activity.RoboFragmentActivity;

abstract public class LemonadeActivity extends RoboFragmentActivity {
    public static final String TAG = LemonadeActivity.class.getSimpleName();

    /**
     * Per-screen queue built in onCreate; onDestroy cancels every request on it and stops it, so
     * none of its responses arrive after teardown.
     */
    protected RequestQueue activityRequestQueue;
    /**
     * Null until the first context-independent doRequest; it is built by
     * LemonadeApplication.createRequestQueue rather than from this Context.
     */
    protected RequestQueue activityPostRequestQueue;
    // Requests added to activityPostRequestQueue and not finished yet.
    private final AtomicInteger openPostRequests = new AtomicInteger();

    protected ImageLoader imageLoader;

    /**
     * One dialog instance reused by every showProgress call; null until the first call.
     */
    protected LemonadeProgressDialog progress;
    /**
     * Set first in onDestroy, so a post-queue request that finishes later sees it and its finish
     * listener stops that queue.
     */
    private boolean destroyed = false;
    private SharedPreferences.OnSharedPreferenceChangeListener sharedPreferenceChangeListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before any content view is set, so it comes before
        // subclasses call setContentView.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        // The theme is applied before inflation; subclasses pick it through getApptheme, e.g.
        // MainActivity returns NoTitleAppTheme.
        setTheme(getApptheme());

        activityRequestQueue = Volley.newRequestQueue(this);
        // The image loader comes from the application object rather than being built for each
        // activity.
        imageLoader = ((LemonadeApplication)getApplicationContext()).getImageLoader();

        // On devices with a hardware menu key, the action bar home icon is hidden.
        if (ViewConfiguration.get(this).hasPermanentMenuKey()) {
            showActionBarIcon(false);
        }

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // The key can arrive null (for example when preferences are cleared), so it is checked
        // before equals.
        sharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                if (key != null && key.equals(PreferencesUtils.getKey(LemonadeActivity.this, R.string.registration_id))) {
                    registerToken();
                }
            }
        };
    }

    // Override this to change apptheme
    protected int getApptheme() {
        return R.style.AppTheme;
    }

    @Override
    public void onStart() {
        super.onStart();
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        networkErrorWrapper = new NetworkErrorWrapper(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        cancelToast();
        networkErrorWrapper = null;
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }

    /**
     * Replaces whatever is in container. With addToBackStack, the tag also names the back-stack
     * entry. commit (not commitAllowingStateLoss) throws if called after the state has been saved.
     */
    public void replaceFragment(int container, Fragment fragment, String tag, boolean addToBackStack) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(container, fragment, tag);
        if (addToBackStack) {
            fragmentTransaction.addToBackStack(tag);
        }
        fragmentTransaction.commit();
    }

    /**
     * DialogFragment.show adds the fragment and commits the given transaction itself, so there is
     * no commit here.
     */
    public void showDialogFragment(DialogFragment fragment, String tag, boolean addToBackStack) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        if (addToBackStack) {
            fragmentTransaction.addToBackStack(tag);
        }
        fragment.show(fragmentTransaction, tag);
    }

    public void popFullBackStack() {
        // A null name with POP_BACK_STACK_INCLUSIVE pops every back-stack entry.
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /**
     * Runs off the main thread because GoogleCloudMessaging.register blocks on the network. A
     * stored id is reused; otherwise a new one is requested with the project number. Either way
     * the id is posted and then written to preferences. An IOException is only logged and leaves
     * the preference unchanged.
     */
    protected void registerToken() {
        final Context activity = this;

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    String registrationId = PreferencesUtils.getString(activity, R.string.registration_id, null);
                    if (registrationId == null) {
                        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(activity);
                        registrationId = gcm.register(getString(R.string.project_number));
                    }

                    // The post happens on every call, even when the id came from preferences, and
                    // before the preference write.
                    storeRegistrationId(registrationId);

                    Log.i("registrationId", "registration id obtained");
                    PreferencesUtils.setString(activity, R.string.registration_id, registrationId);
                } catch (IOException ex) {
                    Log.i("Registration Error", ex.getMessage());

                    // FIXME: should register later somehow.
                }
                return null;
            }
        }.execute(null, null, null);
    }

    private void storeRegistrationId(String registrationId) {
        DeviceTokenPostRequest deviceTokenPostRequest = new DeviceTokenPostRequest(this, null, null);
        deviceTokenPostRequest.setParams(registrationId);
        // The application queue: a screen's queues, the context independent one too, lose every
        // BaseRequest whenever a load of the screen cancels by tag (Home's joined events do).
        ((LemonadeApplication) getApplicationContext()).getQueue().add(deviceTokenPostRequest);
    }

    /**
     * Inflates layout as the custom action bar view and puts text into its child titleResourceId.
     * That child must exist in the layout and be a TextView.
     */
    public void setCustomActionBarTitle(int layout, int titleResourceId, String text) {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setCustomView(layout);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            TextView textView = (TextView)actionBar.getCustomView().findViewById(titleResourceId);
            textView.setText(text);
        }
    }

    /**
     * Same as the String overload, but the text comes from a string resource.
     */
    public void setCustomActionBarTitle(int layout, int titleResourceId, int textResourceId) {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setCustomView(layout);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            TextView textView = (TextView)actionBar.getCustomView().findViewById(titleResourceId);
            textView.setText(textResourceId);
        }
    }

    /**
     * Custom view only; no title text is set into it.
     */
    public void setCustomActionBar(int resourceId) {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setCustomView(resourceId);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
        }
    }

    public void showActionBarIcon(boolean b) {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            // true shows the home icon area, false hides it.
            actionBar.setDisplayShowHomeEnabled(b);
        }
    }

    /*
     * hide and show action bar
     */
    public void hideActionBar() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
    }

    public void showActionBar() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // super dispatches the result to fragments first, then any active Facebook Session gets
        // it, so a login started from any subclass can complete.
        super.onActivityResult(requestCode, resultCode, intent);
        Log.d(TAG, "onActivityResult for : " + TAG);
        if (Session.getActiveSession() != null) {
            Session.getActiveSession().onActivityResult(this, requestCode, resultCode, intent);
        }
    }

    /**
     * With contextIndependent false, the request goes to the activity queue and is dropped when
     * the activity is destroyed. With true, it goes to activityPostRequestQueue, created here on
     * first use, never cancelled in onDestroy and stopped once the activity is destroyed and its
     * last request has finished. With cancel true, queued requests sharing this
     * request's tag are cancelled first; an untagged request cancels nothing.
     */
    public void doRequest(Request request, boolean cancel, boolean contextIndependent) {
        final RequestQueue queue;
        if (!contextIndependent) {
            queue = activityRequestQueue;
        } else {
            if (activityPostRequestQueue == null) {
                activityPostRequestQueue = LemonadeApplication.createRequestQueue();
                activityPostRequestQueue.addRequestFinishedListener(new RequestQueue.RequestFinishedListener<Object>() {
                    @Override
                    public void onRequestFinished(Request<Object> request) {
                        // Decremented once per finished request; the queue is stopped only when
                        // the count hits zero after destroy. E.g. with two posts open and the
                        // activity destroyed, the first finish leaves 1, and the second leaves 0
                        // and stops the queue.
                        if (openPostRequests.decrementAndGet() == 0 && destroyed) {
                            activityPostRequestQueue.stop();
                        }
                    }
                });
            }
            // Counted before add, so a request that finishes at once is already included in the
            // count.
            openPostRequests.incrementAndGet();
            queue = activityPostRequestQueue;
        }
        if (cancel && request.getTag() != null) {
            queue.cancelAll(request.getTag());
        }
        queue.add(request);
    }

    public void doRequest(Request request) {
        doRequest(request, false, false);
    }

    public void doRequest(BaseRequest request, boolean cancel, boolean contextIndependent, Response.ErrorListener errorListener) {
        // The listener is attached before queueing, so it is in place for any error.
        request.addErrorListener(errorListener);
        doRequest(request, cancel, contextIndependent);
    }

    public void doRequest(BaseRequest request, Response.ErrorListener errorListener) {
        request.addErrorListener(errorListener);
        doRequest(request);
    }

    public void doRequest(BaseRequest request, boolean cancel, Response.ErrorListener errorListener) {
        request.addErrorListener(errorListener);
        // Always the activity queue; it is never context-independent.
        doRequest(request, cancel, false);
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();

        if (activityRequestQueue != null) {
            // A filter that accepts every request cancels all of them, tagged or not, unlike
            // cancelAll with a tag.
            activityRequestQueue.cancelAll(new RequestFilter() {
                @Override
                public boolean apply(Request<?> request) {
                    return true;
                }
            });
            activityRequestQueue.stop();
        }
        // do not cancel postRequestQueue; it stops once its last request has finished
        if (activityPostRequestQueue != null && openPostRequests.get() == 0) {
            // Stopped here only when nothing is pending; otherwise the finish listener in
            // doRequest stops it after the last request.
            activityPostRequestQueue.stop();
        }
    }

    public RequestQueue getActivityRequestQueue() {
        return activityRequestQueue;
    }

    // TOAST for ERRORS

    private Toast currentToast = null;
    /**
     * Default y offset of a newly built Toast, read once at creation so showErrorOnViewTop can
     * subtract it.
     */
    private long toastOriginalYOffset = 0;

    public void showErrorOnBottom(int stringResourceId, int toastDuration) {
        showErrorOnBottom(getResources().getString(stringResourceId), toastDuration);
    }

    public void showErrorOnBottom(String error, int toastDuration) {
        Toast toast = updateToast(error, toastDuration);
        // BOTTOM with FILL_HORIZONTAL stretches the toast across the full width at the bottom of
        // the screen.
        toast.setGravity(Gravity.BOTTOM | Gravity.FILL_HORIZONTAL, 0, 0);
        toast.show();
    }

    public void showErrorOnViewTop(View v, int stringResourceId, int toastDuration) {
        showErrorOnViewTop(v, getResources().getString(stringResourceId), toastDuration);
    }

    public void showErrorOnViewTop(View v, String error, int toastDuration) {
        // getLocationOnScreen writes x to index 0 and y to index 1; only y is used.
        int yOffset[] = {0, 0};   // position on the screen
        v.getLocationOnScreen(yOffset);
        Toast toast = updateToast(error, toastDuration);
        // E.g. a view at y 600 with a converted offset of 64 puts the toast top at 536.
        yOffset[1] -= DensityIndependentPixelUtility.convertToDp(this, toastOriginalYOffset);
        toast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, yOffset[1]);
        toast.show();
    }

    /**
     * Tries the "message" field of the error body's JSON, passing the default string as
     * JSONUtil.getString's fallback. A null error, no network response, or a body that is not JSON
     * leaves the default message.
     */
    public void showErrorOnViewTop(View view, VolleyError error, int toastDuration) {
        String message = getResources().getString(R.string.error_display_default);
        try {
            if (error != null && error.networkResponse != null) {
                String response = new String(error.networkResponse.data, "utf-8");
                JSONObject obj = new JSONObject(response);
                message = JSONUtil.getString(obj, "message", false, message);
            }
        } catch (JSONException e) {
            Log.d(TAG, "Login failed JSONException: " + error);
        } catch(UnsupportedEncodingException  e){
            Log.d(TAG, "Login failed UnsupportedEncodingException: " + error);
        }
        showErrorOnViewTop(view, message, toastDuration);
    }

    /**
     * -1 here; subclasses override it to give the view id that networkErrorListener passes to the
     * wrapper.
     */
    public int getErrorViewId() {
        return -1;
    }

    /**
     * Inflates a new error view on each call but reuses one Toast, setting its duration and view
     * each time. The Toast's y offset is captured only when the Toast is created.
     */
    private Toast updateToast(String text, int toastDuration) {
        LayoutInflater inflater = getLayoutInflater();

        View view = inflater.inflate(R.layout.common_error, (ViewGroup) findViewById(R.id.common_error_root_layout));

        TextView textView = (TextView) view.findViewById(R.id.common_error_textView);
        textView.setText(text);

        if (currentToast == null) {   // Create
            currentToast = new Toast(this);
            toastOriginalYOffset = currentToast.getYOffset();
        }
        currentToast.setDuration(toastDuration);
        currentToast.setView(view);

        return currentToast;
    }

    /**
     * Nulling the field makes the next error build a new Toast and read its offset again.
     */
    public void cancelToast() {
        if (currentToast != null) {
            currentToast.cancel();
            currentToast = null;
        }
    }

    // PROGRESS DIALOG

    public void showProgress(int messageId, boolean cancelable) {
        if (progress == null) {
            progress = LemonadeProgressDialog.newInstance(true);
        }
        progress.setMessage(messageId);
        progress.setCancelable(cancelable);
        if (!progress.isAdded()) {
            progress.show(getSupportFragmentManager(), null);
        }
    }

    public void dismissProgress() {
        if (progress != null) {
            // Make sure not to throw exceptions on onDestroy.
            progress.dismissAllowingStateLoss();
        }
    }

    public String getReturnIntentString() {
        // Builds the settings redirect string from this activity's extras; MeActivity overrides it
        // to use the activities redirect URL.
        return IntentUtility.getIntentString(ConstUtility.REDIRECT_URL_SETTINGS, getIntent().getExtras());
    }

    /**
     * Has an effect only for a URI with the redirect scheme and source "twitter": the stored
     * SocialSetting for that service is marked connected, if one exists. A null URI does nothing.
     */
    public void updateSettings(Uri data) {
        Log.d(TAG, "update settings: " + data);
        if (data != null && data.getScheme().equals(ConstUtility.REDIRECT_SCHEME)) {
            String redirectSource = data.getQueryParameter(ConstUtility.REDIRECT_SOURCE);
            Log.d(TAG, "redirectSource: " + redirectSource);
            if (redirectSource != null && redirectSource.equals("twitter")) {
                Log.d(TAG, "update twitter settings");
                SocialSetting tweeterSetting = SocialSetting.getSocialSettingByService("twitter");
                if (tweeterSetting != null) {
                    tweeterSetting.setConnected(true);
                }
            }
        }
    }

    /**
     * Package-private. It exists only between onResume and onPause, so errors that arrive while
     * paused show nothing.
     */
    NetworkErrorWrapper networkErrorWrapper;

    /**
     * Shared listener that subclasses can pass to doRequest; it shows the error through the
     * wrapper with getErrorViewId and a short duration.
     */
    protected Response.ErrorListener networkErrorListener = new Response.ErrorListener() {
        public void onErrorResponse(VolleyError error) {
            if (networkErrorWrapper != null) {
                networkErrorWrapper.showError(error, getErrorViewId(), Toast.LENGTH_SHORT);
            }
        }
    };

}
