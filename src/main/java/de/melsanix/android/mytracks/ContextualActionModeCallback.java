package de.melsanix.android.mytracks;

import android.view.Menu;

/**
 * A contextual action mode call back.
 *
 */
public interface ContextualActionModeCallback {

  /**
   * Call back when user click OK. Returns true if the mode should remain after
   * this operation.
   * @param itemId The menu item id clicked.
   * @param positions The position of the selected items.
   * @param ids the id of the selected items.
   * @return True to have the mode stayed after the current operation.
   */
  boolean onClick(int itemId, int[] positions, long[] ids);

  /**
   * Call back for preparing menu (show/hide).
   * @param menu The menu.
   * @param positions The position of the selected items.
   * @param ids The id of the selected items.
   * @param sharedWithMe true if the items are shared with me.
   */
  void onPrepare(Menu menu, int[] positions, long[] ids, boolean sharedWithMe);
}
