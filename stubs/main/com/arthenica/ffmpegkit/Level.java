/*
 * Stand-in for FFmpegKit's log level (com.arthenica:ffmpeg-kit is not served); see FFmpegKit.
 */
package com.arthenica.ffmpegkit;

/**
 * FFmpegKit's Level also has the other ffmpeg levels; only this one exists here.
 */
public enum Level {
    AV_LOG_QUIET
}
