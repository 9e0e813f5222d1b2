/*
 * Holds the shadow classes only as registration points: Activity and Host extend Robolectric's
 * shadows of ActivityGroup and ViewGroup, so behaviour shadowed for those superclasses still
 * applies, while Spec extends nothing and shadows no method.
 */
package com.zalnelix.phone.android.coupon.host;

import android.app.TabActivity;
import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own tab shadows build a TabHost apart from the layout and add no label indicators;
 * these empty shadows, named in robolectric.properties, let the platform's tab code run instead.
 */
public class RealTabs {

    @Implements(TabActivity.class)
    public static class Activity extends ShadowActivityGroup {
    }

    @Implements(TabHost.class)
    public static class Host extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }
}
