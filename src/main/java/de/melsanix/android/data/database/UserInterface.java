/*
 * Getters for a user's id, name and portrait picture id, and for their follow, block, request and
 * protection status.
 */
package de.melsanix.android.data.database;

public interface UserInterface {

	public int getUserId();
	public String getName();
	public int getSentRequestId();
	public boolean isProtected();
	public boolean isMyself();
	public boolean isFollowee();
	public boolean isBlocking();
	public boolean isBlocked();
	public boolean hasSentRequest();
	public String getPortraitPictureId();

}
