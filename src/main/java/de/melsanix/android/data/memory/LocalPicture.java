/*
 * A Picture backed by an image file path on the device, which loads a size-reduced copy of the
 * file on demand.
 */
package de.melsanix.android.data.memory;

import android.content.Context;

import de.melsanix.android.util.ImageUtility;

import java.util.ArrayList;
import java.util.List;

public class LocalPicture extends Picture {

    Context context;
    String imagePath;

    /**
     * Wraps each path in a LocalPicture that shares the same context and initial selection flag.
     * An empty list yields an empty list.
     */
    public static List<Picture> createList(Context context, List<String> list, boolean autoSelected){
        List<Picture> listOfPicture = new ArrayList<Picture>();
        for (String imagePathes : list){
            listOfPicture.add ( new LocalPicture(context, imagePathes, autoSelected) );
        }
        return listOfPicture;
    }

    public LocalPicture(Context context, String imagePath, boolean autoSelected) {
        super();
        this.context = context;
        this.imagePath = imagePath;
        // selected is inherited from Picture.
        this.selected = autoSelected;
    }

    public byte[] getImage(int maxWidth, int maxHeight){
        // Reads and scales the file on every call, and nothing is cached here.
        return ImageUtility.reduceImageAspect(context, imagePath, maxWidth, maxHeight, 9);
    }

    public String getImagePath() {
        return imagePath;
    }

}
