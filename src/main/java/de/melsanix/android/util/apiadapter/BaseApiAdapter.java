/*
 * Declares the operations whose implementation differs by platform level: view ID generation,
 * button backgrounds, activity destruction checks and collecting URIs from an intent.
 */
package de.melsanix.android.util.apiadapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.Button;

import java.util.List;

public interface BaseApiAdapter {

	public int generateViewId();

	public void setBackground(Button button, Drawable drawable);

	public boolean isDestroyed(Activity activity);

	public List<Uri> getUris(Intent intent);
}
