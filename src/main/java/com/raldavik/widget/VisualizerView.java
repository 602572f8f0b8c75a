package com.raldavik.widget;

import android.media.audiofx.Visualizer;

/**
 * Holds the Visualizer on the playback session; MusicService enables it again when a song ends.
 */
public class VisualizerView {
    /**
     * Static, so it outlives any page; null until something assigns it.
     */
    public static Visualizer mVisualizer;
}
