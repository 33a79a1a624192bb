/*
 * Holds the camera output file and the list of selected image paths for media dialogs; here
 * createCameraIntent returns null and applyCameraImages does nothing, so subclasses can override
 * both.
 */
package de.melsanix.android.fragment.dialog;

import android.content.Intent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Base class for dialogs which add pictures as media.
 */
public abstract class AbstractMediaDialogFragment extends LemonadeDialogFragment {
    protected File cameraOutput;
    /**
     * Starts as an empty list, so code adding paths never needs a null check.
     */
    protected List<String> selectedImages = new ArrayList<String>();

    protected Intent createCameraIntent() {
        return null;
    }

    protected void applyCameraImages() {
    }

}
