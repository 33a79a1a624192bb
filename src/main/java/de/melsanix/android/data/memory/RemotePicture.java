/*
 * A Picture backed by a report photo stored on a server. It builds an image URL at the requested
 * size from the content's picture id instead of holding image data.
 */
package de.melsanix.android.data.memory;

import de.melsanix.android.data.database.model.Report;
import de.melsanix.android.data.database.model.ReportPictureContent;
import de.melsanix.android.request.PictureRequest;

import java.util.ArrayList;
import java.util.List;

public class RemotePicture extends Picture {

    ReportPictureContent content;

    /**
     * Creates one RemotePicture per photo content of the report, all with the same selection flag.
     * report must be non-null.
     */
    public static List<Picture> createList(Report report, boolean autoSelected){
        List<Picture> listOfPicture = new ArrayList<Picture>();
        for (ReportPictureContent reportPictureContent : report.photoContents()){
            listOfPicture.add(new RemotePicture(reportPictureContent, autoSelected));
        }
        return listOfPicture;
    }


    public RemotePicture(ReportPictureContent content, boolean autoSelected){
        super();
        this.content = content;
        // selected is inherited from Picture.
        this.selected = autoSelected;
    }

    public String getUrl(int maxWidth, int maxHeight){
        // Only builds the URL, and no request is made here.
        return PictureRequest.buildUrl("moment", maxWidth, maxHeight, content.pictureId);
    }

    public ReportPictureContent getContent() {
        return content;
    }
}
