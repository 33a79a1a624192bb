package de.melsanix.android;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets the framework's own TabHost and TabSpec run (named in robolectric.properties): Robolectric's ShadowTabHost
 * puts the tab indicators beside the TabWidget, whose tab views FollowersActivity retitles.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

	@Implements(TabHost.TabSpec.class)
	public static class Spec {
	}
}
