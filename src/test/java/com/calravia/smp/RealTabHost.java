// Robolectric set-up: the framework's own TabHost and TabSpec run (the tabs are views), in place of Robolectric's stand-ins that add none.
package com.calravia.smp;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
