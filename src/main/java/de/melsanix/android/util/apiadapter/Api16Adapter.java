/*
 * Supplies API 16 behavior for the adapter chain: backgrounds via setBackground, destruction
 * checks that use the platform call on API 17 and above, and URI lists read from an intent's
 * ClipData before falling back to the API 8 logic.
 */
package de.melsanix.android.util.apiadapter;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.Button;

import de.melsanix.android.activity.LemonadeActivity;

import java.util.ArrayList;
import java.util.List;

@TargetApi(16)
public class Api16Adapter extends Api8Adapter {
    private static final String TAG = Api16Adapter.class.getSimpleName();

    @Override
    public void setBackground(Button button, Drawable drawable) {
        button.setBackground(drawable);
    }

    @SuppressLint("NewApi")
    @Override
    public boolean isDestroyed(Activity activity) {
		// A null activity counts as destroyed; below API 17 only LemonadeActivity can answer, and
		// any other activity type lands in the catch and is reported as not destroyed.
		boolean isDestroyed = false;
		if (activity == null) {
			isDestroyed = true;
		} else {
			if (Build.VERSION.SDK_INT >= 17) {
				isDestroyed = activity.isDestroyed();
			} else {
				try {
					LemonadeActivity lemonadeActivity = (LemonadeActivity)activity;
					isDestroyed = lemonadeActivity.isDestroyed();
				} catch (ClassCastException e) {
					Log.d(TAG, e.getLocalizedMessage());
				}
			}
		}
		return isDestroyed;
	}
    
	@Override
	public List<Uri> getUris(Intent intent) {
		// Every ClipData item contributes its URI in order, so an intent sharing three files
		// yields three entries; with no ClipData the parent returns at most the single getData()
		// value.
		ClipData clipData = intent != null ? intent.getClipData() : null;
		List<Uri> uris = new ArrayList<Uri>();
		if (clipData != null) {
			for (int i = 0; i < clipData.getItemCount(); i++) {
				uris.add(clipData.getItemAt(i).getUri());
			}
		} else {
			uris = super.getUris(intent);
		}
		return uris;
	}
}
