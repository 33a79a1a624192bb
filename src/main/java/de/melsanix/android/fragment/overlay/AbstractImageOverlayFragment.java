package de.melsanix.android.fragment.overlay;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.melsanix.android.data.ITrackDataUpdateListener;
import de.melsanix.android.data.TrackDataUpdater;
import de.melsanix.android.data.database.model.Track;

/**
 * This class is the super class of all overlay templates,
 * it controls how regularly the views update itself w.r.t
 * the UI thread and provides it functionality for drawing
 * the overlay views into a canvas which would automatically 
 * flatten the layout onto a image and allow it to be written 
 * onto a image file.
 *
 */
public abstract class AbstractImageOverlayFragment extends AbstractOverlayFragment{
	/**
	 * Tag shared by subclasses for their log output.
	 */
	protected static final String TAG = AbstractImageOverlayFragment.class
            .getName();
	
	/**
	 * Listener for track data, used to update the UI 
	 */
	ITrackDataUpdateListener trackDataListener = new ITrackDataUpdateListener() {
		@Override
		public void onTrackDataUpdated(final Track track) {
			Log.d(TAG, "onTrackUpdated. track id:" + track.getId());
			// getActivity() is null once the fragment is detached, and then the update is dropped.
			Activity activity = getActivity();
			
			if (activity != null) {
				// Views are changed only on the UI thread, so the update is always posted there,
				// whatever thread delivered it.
				activity.runOnUiThread(new Runnable() {
					public void run() {
						updateViewTrackData(track);
					}
				});
			}
		}
		
	};
	
	/**
	 * Set before the draw job is posted and cleared at the end of that job; drawOverlay polls it
	 * to wait for the drawing. volatile so the UI thread's write is seen by the waiting thread.
	 */
	volatile boolean inflating = false;

	/**
	 * Kept from onCreateView and never cleared, so that a picture still being composed when the
	 * fragment is detached can finish its overlay.
	 */
	private FragmentActivity activity;

	@Override
	public void onResume() {
		super.onResume();
		// Removed again in onStop.
		addTrackDataListener(trackDataListener);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		removeTrackDataListener(trackDataListener);
	}
	/*
	 * selects the layout resource, inflate it and sets the appropriate
	 * typefaces for the views
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ViewGroup rootView = (ViewGroup)super.onCreateView(inflater, container, savedInstanceState);
		activity = getActivity();
		
		// define font for the layouts
		Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "Roboto-Light.ttf"); 
		
		// Walks the whole tree, so TextViews in nested groups get the font too.
		applyFont(rootView, font);
		return rootView;
	}

	
	
	/***
	 * Draw the overlay views onto a canvas 
	 * @param canvas
	 * @param xScale
	 * @param yScale
	 * @param bitmap
	 * @param matrix
	 */
	public void drawOverlay(final Canvas canvas, final float xScale, final float yScale, final Bitmap bitmap, final Matrix matrix) {
		// Must be set before posting, or the wait loop below could see false and return before
		// anything is drawn. The caller then blocks in one-second steps until the canvas holds the
		// overlay.
		inflating = true;
		activity.runOnUiThread(new Runnable(){
			
			@Override
			public void run() {
				//draw on canvas - 
				Paint paint = new Paint();
				paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
	    		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    		// A fresh copy of the layout, inflated without a parent, so it is not part of the
	    		// on-screen hierarchy and can be sized to the canvas.
	    		ViewGroup r = (ViewGroup)inflater.inflate(mResId, null);
	    		// First measure at canvas size, so scaleViews can read each child's measured size.
	    		r.measure(View.MeasureSpec.makeMeasureSpec(canvas.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(canvas.getHeight(), View.MeasureSpec.EXACTLY));
	    		updateOverlayView(r, bitmap, matrix);
	    		
	    		Typeface font = Typeface.createFromAsset(activity.getAssets(), "Roboto-Light.ttf"); 
	    		scaleViews(r, xScale, yScale, canvas.getWidth(), canvas.getHeight(), font);
	    		// Measured again because scaleViews has changed padding, margins and layout
	    		// params.
	    		r.measure(View.MeasureSpec.makeMeasureSpec(canvas.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(canvas.getHeight(), View.MeasureSpec.EXACTLY));
	    		r.layout(0, 0, r.getMeasuredWidth(), r.getMeasuredHeight());
	    		r.draw(canvas);
	    		inflating = false;
			}
			
		});
		
		// wait till inflation is over
		while (inflating) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Set a particular font for the view group
	 * @param viewGroup
	 * @param font
	 */
	protected void applyFont(ViewGroup viewGroup, Typeface font) {
		// Recursive. ImageViews match the second test but are left unchanged; only TextViews get
		// the font.
		for (int i=0; i < viewGroup.getChildCount(); i++){
			View v = viewGroup.getChildAt(i);
			if (v instanceof ViewGroup) {
				ViewGroup vg = (ViewGroup) v;
				applyFont(vg, font);
			}else if (v instanceof ImageView || v instanceof TextView) {
				if (v instanceof TextView){
					((TextView)v).setTypeface(font);
				}
			}
		}
	}
	
	/**
	 * Scale the views in width and height
	 * @param viewGroup
	 * @param xScale
	 * @param yScale
	 * @param maxWidth
	 * @param maxHeight
	 * @param font
	 */
	protected void scaleViews(ViewGroup viewGroup, float xScale, float yScale, float maxWidth, float maxHeight, Typeface font){
		// getTextSize() returns pixels, and setTextSize with DIP multiplies by density again, so
		// dividing the scale by density cancels that. Example: density 2, scales 3 and 4, text
		// 20px: 20 * min(1.5, 2) = 30dip, which is 60px, three times the original.
		float density = activity.getResources().getDisplayMetrics().density;
		float xDensityScale = xScale/density;
		float yDensityScale = yScale/density;
		
		for (int i=0; i < viewGroup.getChildCount(); i++){
			View v = viewGroup.getChildAt(i);
			if (v instanceof ViewGroup) {
				ViewGroup vg = (ViewGroup) v;
				// The unscaled padding is kept so the children's bounds shrink by the space the
				// group used before scaling.
				int previousHorizontalPadding = vg.getPaddingLeft()+vg.getPaddingRight();
				int previousVerticalPadding = vg.getPaddingTop()+vg.getPaddingBottom();
				vg.setPadding((int)(vg.getPaddingLeft()*xScale), (int)(vg.getPaddingTop()*yScale), (int)(vg.getPaddingRight()*xScale), (int)(vg.getPaddingBottom()*yScale));
				// A group measured as large as the remaining bounds keeps its size, so scaling
				// cannot push it past the canvas.
				ViewGroup.LayoutParams layoutParams = vg.getLayoutParams();
				// limit the scaling to the maximum size of the canvas
				if (vg.getMeasuredHeight() < maxHeight) {
					layoutParams.height = (int)Math.min(vg.getMeasuredHeight()*yScale, maxHeight);
				}
				if (vg.getMeasuredWidth() < maxWidth) {
					layoutParams.width = (int)Math.min(vg.getMeasuredWidth()*xScale, maxWidth);
				}
				v.setLayoutParams(layoutParams);
				// Recurses with the bounds reduced by this group's original padding.
				scaleViews(vg, xScale, yScale, maxWidth-previousHorizontalPadding, maxHeight-previousVerticalPadding, font);
			}else if (v instanceof ImageView || v instanceof TextView) {
				if (v instanceof TextView){
					((TextView)v).setTextSize(TypedValue.COMPLEX_UNIT_DIP, ((TextView)v).getTextSize() * Math.min(xDensityScale, yDensityScale));
					((TextView)v).setTypeface(font);
				}
				// Only ImageViews get an explicit new size; TextViews keep their params and grow
				// through the font size.
				ViewGroup.LayoutParams lp = v.getLayoutParams();
				if (v instanceof ImageView) {
					lp.height = (int)(v.getMeasuredHeight()*yScale);
					lp.width = (int)(v.getMeasuredWidth()*xScale);
				}
				
				// Margins are scaled for any view whose params support them.
				if (lp instanceof ViewGroup.MarginLayoutParams) {
					ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams)lp;
					mlp.setMargins((int)(mlp.leftMargin*xScale), (int)(mlp.topMargin*yScale), (int)(mlp.rightMargin*xScale), (int)(mlp.bottomMargin*yScale));
					v.setLayoutParams(mlp);
				}else {
					v.setLayoutParams(lp);
				}				
			}
		}
	}
	
	// subclass needs to implement how the view will update as track data is updated in each interval
	protected abstract void updateViewTrackData(Track track);
	
	// subclass needs to implement how the overlay view is to be drawn onto a canvas
	protected abstract void updateOverlayView(ViewGroup viewGroup, Bitmap bitmap, Matrix matrix);
	
	protected void addTrackDataListener(ITrackDataUpdateListener trackDataListener) {
		TrackDataUpdater trackDataUpdater = TrackDataUpdater.getInstance();
		if (trackDataUpdater != null && trackDataListener != null) {
			trackDataUpdater.registerListener(trackDataListener);
		}
	}
	
	protected void removeTrackDataListener(ITrackDataUpdateListener trackDataListener) {
		TrackDataUpdater trackDataUpdater = TrackDataUpdater.getInstance();
		if (trackDataUpdater != null && trackDataListener != null) {
			trackDataUpdater.unregisterListener(trackDataListener);
		}
	}

	
		
}
