/*
 * Shows a pick list of media sources (camera, then gallery) as its own view instead of an
 * AlertDialog. Each row is a MediaSelection rendered by the inner adapter, and a tap runs that
 * entry's listener. onResume acts only when mShowDialog is set. If a track is being recorded and
 * the recording service is running, it opens ImageOverlayDialog with the selected images;
 * otherwise it calls applyCameraImages. In both cases it then empties the selection.
 */
package de.melsanix.android.fragment.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.melsanix.android.R;
import de.melsanix.android.mytracks.util.PreferencesUtils;
import de.melsanix.android.mytracks.util.TrackRecordingServiceConnectionUtils;

import java.util.ArrayList;
import java.util.List;

public class MediaSourceDialogFragment extends AbstractMediaDialogFragment {
	
	protected static final String TAG = MediaSourceDialogFragment.class.getSimpleName();
	MediaSourceAdapter mMediaSourceAdapter;
	/**
	 * One-shot flag read in onResume; it is cleared before the work is done, so each setting
	 * triggers that work once.
	 */
	private boolean mShowDialog = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Every creation starts with a fresh, empty selection list.
		selectedImages = new ArrayList<String>();
	}

	@Override
	protected Dialog onCreateDialog(Bundle savedInstanceState, AlertDialog.Builder builder) {
		// No AlertDialog is built here; the visible content comes from onCreateView.
		return null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.media_source_selector, container, false);
		
		// Row order in the list follows the order of createList.
		mMediaSourceAdapter = new MediaSourceAdapter(getActivity(), createList());
        ListView lv = (ListView) v.findViewById(R.id.listview);
        lv.setAdapter(mMediaSourceAdapter);
        
		return v;
	}
	
	public void startMediaPicker() {
	}
	
	@Override
	public void onActivityResult(int requestCode, int responseCode, Intent data) {
	}

	/**
	 * Builds the entries in display order: index 0 is the camera, index 1 is the gallery.
	 */
	public List<MediaSelection> createList() {
		List<MediaSelection> list = new ArrayList<MediaSelection>();
		MediaSelection picturePicker = new MediaSelection(
				android.R.drawable.ic_menu_camera, 
				R.string.media_source_camera, 
				new MediaSelection.MediaSelectionListener() {
					@Override
					public void onMediaSelected() {
					}
		});
		list.add(picturePicker);
		MediaSelection gallery = new MediaSelection(
				android.R.drawable.ic_menu_gallery, 
				R.string.media_source_gallery, 
				new MediaSelection.MediaSelectionListener() {
					@Override
					public void onMediaSelected() {
						startMediaPicker();
						// The picker is started before the fragment is dismissed.
						dismiss();
					}
		});
		list.add(gallery);
		return list;
	}
	
    /**
     * Holds a drawable resource id, a string resource id and an optional callback for one row.
     */
    public static class MediaSelection {
    	
    	private int mImage;
    	private int mText;
    	private MediaSelectionListener mListener;
    	
    	public MediaSelection(int image, int text, MediaSelectionListener listener) {
    		mImage = image;
    		mText = text;
    		mListener = listener;
    	}

    	public int getImageId() {
    		return mImage;
    	}
    	
    	public int getTextId() {
    		return mText; 
    	}
    	
    	public void selected() {
    		// A null listener makes a tap do nothing.
    		if (mListener != null) mListener.onMediaSelected();
    	}
    	
    	public interface MediaSelectionListener {
    		public void onMediaSelected();
    	}
    	
    }
	    
    /**
     * Keeps its own reference to the entry list and reads each row's entry by position.
     */
    public class MediaSourceAdapter extends ArrayAdapter<MediaSelection> {
		private final Activity context;
		private final List<MediaSelection> list;
		
		public MediaSourceAdapter(Activity context, List<MediaSelection> list) {
			super(context, R.layout.media_selector_item, list);
			this.context = context;
			this.list = list;
		}
		
		/**
		 * Caches a row's views in the row's tag so a recycled row needs no findViewById calls.
		 */
		private class ViewHolder {
			protected TextView textView;
			protected ImageView imageView;
			protected RelativeLayout layout;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			if(convertView == null) {
				LayoutInflater inflator = context.getLayoutInflater();
				view = inflator.inflate(R.layout.media_selector_item, null);
				final ViewHolder viewHolder = new ViewHolder();
				viewHolder.imageView = (ImageView) view.findViewById(R.id.item_icon);
				viewHolder.textView = (TextView) view.findViewById(R.id.item_text);
				viewHolder.layout = (RelativeLayout) view.findViewById(R.id.item_parent);
				// The click listener is attached once, when the row is inflated. It reads the
				// entry from the text view's tag at click time, so a recycled row always acts for
				// the entry it currently shows.
				viewHolder.layout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						((MediaSelection) viewHolder.textView.getTag()).selected();
					}
				});
				view.setTag(viewHolder);
				// The tag must hold the entry for this position; the click listener depends on it.
				viewHolder.textView.setTag(list.get(position));
			} else {
				// A reused row is retagged with the current entry; otherwise a tap would run the
				// listener of the entry it showed before.
				view = convertView;
				((ViewHolder) view.getTag()).textView.setTag(list.get(position));
			}
			// Both branches end with a holder in the view's tag, so text and icon are bound the
			// same way for new and reused rows.
			ViewHolder holder = (ViewHolder) view.getTag();
			holder.textView.setText(list.get(position).getTextId());
			holder.imageView.setImageResource(list.get(position).getImageId());
			return view;
		}
	}
	    
    @Override
    public void onResume() {
    	super.onResume();
    	
    	if(mShowDialog) {
    		mShowDialog = false;
			
    		// A stored track id other than -1 together with a running recording service means a
    		// recording is active. In that case the images go to the overlay dialog instead of
    		// applyCameraImages.
    		if(PreferencesUtils.getLong(activity, R.string.recording_track_id_key) != -1
    				&& TrackRecordingServiceConnectionUtils.isRecordingServiceRunning(activity)) {
    			FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
				ImageOverlayDialog imageOverlayDialog = ImageOverlayDialog.newInstance(selectedImages);
				imageOverlayDialog.show(fragmentManager, null);
	    	} else {
	    		applyCameraImages();
	    	}
			
    		// The list is cleared after either branch, so the next round starts empty.
    		selectedImages.clear();
    	}

    }
	
}
