/*
 * Abstract column set shared by picture models: caption text, picture id, created and updated
 * dates, and a posting time kept as a String.
 */
package de.melsanix.android.data.database.model;

import com.activeandroid.annotation.Column;

import java.util.Date;

public abstract class BasePicture extends BaseModel {
    @Column(name = "text")
    public String text;
    @Column(name = "picture_id")
    public String pictureId;
    @Column(name = "created_at")
    public Date createdAt;
    @Column(name = "posted_at")
    public String postedAt;
    @Column(name = "updated_at")
    public Date updatedAt;
}
