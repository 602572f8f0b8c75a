package com.raldavik.widget;

/**
 * Holds the radius in px of the pitch page's arc; ArcSeekBar sets it when laid out and
 * MyViewPager's touch test reads it.
 */
public class ArcProgressBar {
    /**
     * Zero until an ArcSeekBar is laid out; the last one laid out sets it.
     */
    public static float radius;
}
