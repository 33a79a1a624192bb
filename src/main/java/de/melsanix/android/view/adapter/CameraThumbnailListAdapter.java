/*
 * Feeds a list of picture file paths into rows of CheckableThumbnailView and keeps a selection
 * flag for each position. An empty path marks a picture that is not ready yet and shows a progress
 * bar. In SINGLE or MULTI mode a tap toggles a row's flag; in SINGLE mode it also clears all other
 * flags. getSelectedPicturePath reads the flags back as paths. Any call that changes the list
 * length rebuilds the flag array, so selections are cleared then.
 */
package de.melsanix.android.view.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import de.melsanix.android.R;
import de.melsanix.android.util.ImageUtility;
import de.melsanix.android.view.event.CheckableThumbnailView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CameraThumbnailListAdapter extends ArrayAdapter<String> {
    private static final String TAG = CameraThumbnailListAdapter.class.getSimpleName();

    public enum SelectStyle {
        NONE, SINGLE, MULTI
    }

    private class ViewHolder {
        CheckableThumbnailView checkableThumbView;
        int position;
    }

    /**
     * Holds the row view last bound to each position. Rows are recycled, so an entry may by now
     * show another position, which switchSelectedPictureStatus checks with holder.position.
     * Entries are never removed.
     */
    private Map<Integer, View> listItemViews = new HashMap<Integer, View>();

    private Context context;
    private List<String> picturesTaken;
    /**
     * Parallel to picturesTaken, one flag per index. It is recreated all false whenever the list
     * length may change; updateThumbnail keeps it.
     */
    private boolean[] selectedPictureFlags;
    private LayoutInflater layoutInflater;
    private SelectStyle selectStyle = SelectStyle.NONE;

    public CameraThumbnailListAdapter(Context context, List<String> picturesTaken) {
        super(context, R.layout.list_camera_thumbnail_item, picturesTaken);

        this.context = context;
        this.picturesTaken = picturesTaken;
        selectedPictureFlags = new boolean[picturesTaken.size()];

        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setThumbnailList(List<String> imageFilePathList) {
        clear();
        // clear and addAll change the list the adapter was built on, which picturesTaken keeps
        // referring to.
        addAll(imageFilePathList);
        selectedPictureFlags = new boolean[picturesTaken.size()];
        notifyDataSetChanged();
    }

    public void addThumbnail(String pictureFilePath) {
        // Inserting at index 0 shifts every index by one, so the old flags would point at the
        // wrong pictures; they are discarded instead.
        picturesTaken.add(0, pictureFilePath);
        selectedPictureFlags = new boolean[picturesTaken.size()];
        notifyDataSetChanged();
    }

    public void updateThumbnail(int position, String pictureFilePath) {
        // Replaces the path in place without changing the length, for example an empty placeholder
        // becoming a real file path, so the selection at that index is kept.
        picturesTaken.set(position, pictureFilePath);
        notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        final View rowView;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = layoutInflater.inflate(R.layout.list_camera_thumbnail_item, null);
            holder.checkableThumbView = (CheckableThumbnailView) convertView;
            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }
        rowView = convertView;
        // Recorded so SINGLE mode can tell whether a recycled view still shows this position
        // before unchecking it.
        holder.position = position;

        listItemViews.put(position, rowView);

        String imageFilePath = picturesTaken.get(position);

        // An empty path shows the spinner and clears the image, so a recycled row does not keep
        // showing an old thumbnail.
        if (imageFilePath.isEmpty()) {
            holder.checkableThumbView.showProgressBar();
            holder.checkableThumbView.setImageBitmap(null);
        } else {
            holder.checkableThumbView.hideProgressBar();
            // The thumbnail is decoded again on each bind, with no caching in this adapter.
            Bitmap thumbnailBitmap = ImageUtility.getThumbnail(imageFilePath, 1, getContext());
            holder.checkableThumbView.setImageBitmap(thumbnailBitmap);
        }

        // A new listener is set on each bind so it captures this bind's position and row view.
        holder.checkableThumbView.setOnClickListener(new CheckableThumbnailView.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchSelectedPictureStatus(rowView, position);
                if (listener != null) {
                    listener.onThumbnailClick(picturesTaken.get(position));
                }
            }
        });

        CheckableThumbnailView currentItemView = (CheckableThumbnailView) rowView;
        // The checked state comes from the flags, not from the recycled view, so a reused row
        // shows the right state for its new position.
        currentItemView.setChecked(selectedPictureFlags[position]);

        return rowView;
    }

    private void switchSelectedPictureStatus(View clickedView, int position) {
        CheckableThumbnailView clickedThumbView = (CheckableThumbnailView) clickedView;
        // In NONE mode no case matches, so a tap changes no flag, though the click listener is
        // still called.
        switch (selectStyle) {
            case SINGLE:
                // Clears every other flag; a row view is unchecked only while it is still bound to that position.
                for (int i = 0; i < selectedPictureFlags.length; i++) {
                    if (selectedPictureFlags[i] && i != position) {
                        selectedPictureFlags[i] = false;
                        View itemView = listItemViews.get(i);
                        if (itemView != null && ((ViewHolder) itemView.getTag()).position == i) {
                            ((CheckableThumbnailView) itemView).setChecked(false);
                        }
                    }
                }

                // With two rows and row 0 selected, a tap on row 1 clears flag 0, unchecks row 0's
                // view if it still shows position 0, and sets flag 1. A second tap on row 1 clears
                // it, leaving nothing selected.
                selectedPictureFlags[position] = !selectedPictureFlags[position] ? true : false;
                clickedThumbView.setChecked(selectedPictureFlags[position]);
                break;
            case MULTI:
                selectedPictureFlags[position] = !selectedPictureFlags[position] ? true : false;
                clickedThumbView.setChecked(selectedPictureFlags[position]);
                break;
        }
    }

    public void setSelectStyle(SelectStyle style) {
        selectStyle = style;
    }

    public List<String> getSelectedPicturePath() {
        List<String> selectedPicturePath = new ArrayList<String>();

        // Paths come back in list order; with no flags set the result is an empty list.
        for (int i = 0; i < selectedPictureFlags.length; i++) {
            if (selectedPictureFlags[i]) selectedPicturePath.add(picturesTaken.get(i));
        }

        return selectedPicturePath;
    }

    public static interface OnThumbnailClickListener {
        public abstract void onThumbnailClick(String imagePath);
    }

    private OnThumbnailClickListener listener;

    public void setOnThumbnailClickListener(OnThumbnailClickListener listener) {
        this.listener = listener;
    }
}
