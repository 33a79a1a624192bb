/*
 * Callback contract for being told that a comment list has changed.
 */
package de.melsanix.android.fragment.listener;

public interface CommentListChangedListener {

    public void onCommentListchanged();
}
