/*
 * Plain static fields with no locking, shared across threads: ExportVideo.runToEnd polls
 * progressVal and vidProcess every 20 ms and sets the cancel flag.
 */
package com.fenrevel.squarevideomaker;

/**
 * The state that the export service shares with the screens: its progress, its phase, the cancel
 * signal and the file it writes.
 */
public class AppFlags {

    // 0 while frames are encoded, 1 while sound is copied.
    public static int vidProcess = 0;
    public static int progressVal = 0;

    public static boolean isVideoConversionProgress = false;
    // A screen sets this to cancel the running export.
    public static boolean isVideoDeleteConversionProgress = false;

    public static String strVidPath;
    // The output file of the current export.
    public static String strname;

    /**
     * Tests expect a finished export to put this back to 24.
     */
    public static float frameValue = 24;
}
