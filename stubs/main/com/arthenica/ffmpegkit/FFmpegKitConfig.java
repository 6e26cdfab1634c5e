/*
 * Stand-in for FFmpegKit's configuration (com.arthenica:ffmpeg-kit is not served); see FFmpegKit.
 */
package com.arthenica.ffmpegkit;

public final class FFmpegKitConfig {
    static volatile Level logLevel;

    /** AV_LOG_QUIET keeps the sessions from calling their log callbacks. */
    public static void setLogLevel(Level level) {
        logLevel = level;
    }
}
