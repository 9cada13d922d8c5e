/*
 * Shadow declarations for TabHost and its TabSpec that override no methods, so under Robolectric
 * the framework's code for both runs as written.
 */
package com.dorvalia.LinkAid;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** Runs the framework's own TabHost, whose tab views MainActivity reaches, in place of Robolectric's legacy shadows. */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
