/*
 * Holds a parsed media playlist as immutable data: segments, trailing parts, init segments and
 * server control settings, with the lists and the map copied into Guava immutable collections. The
 * constructor derives the total duration from the last trailing part, or else from the last
 * segment, and clamps the start offset into that duration. Segments and parts share a base class
 * that carries timing, byte range and encryption fields and compares itself to a Long by start
 * time. copy ignores its stream keys and returns the same instance.
 */
package hls.playlist;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.drm.DrmInitData;
import com.google.android.exoplayer2.offline.StreamKey;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;

import java.util.List;
import java.util.Map;

public final class MediaPlaylist extends Playlist {

    public static final class Segment extends SegmentBase {
        public final String title;
        public final List<Part> parts;

        /**
         * Short form for a standalone segment: no init segment, empty title, zero relative start,
         * discontinuity sequence -1, start time C.TIME_UNSET, no DRM data, no gap tag and no
         * parts.
         */
        public Segment(String url, long byteRangeOffset, long byteRangeLength, String encryptionKey, String encryptionIv) {
            this(url, null, "", 0L, -1, C.TIME_UNSET, null, encryptionKey, encryptionIv, byteRangeOffset, byteRangeLength, false, ImmutableList.of());
        }

        public Segment(String url, Segment initSegment, String title, long relativeStartTimeUs, int relativeDiscontinuitySequence, long startTimeUs, DrmInitData drmInitData, String encryptionKey, String encryptionIv, long byteRangeOffset, long byteRangeLength, boolean hasGapTag, List<Part> parts) {
            super(url, initSegment, relativeStartTimeUs, relativeDiscontinuitySequence, startTimeUs, drmInitData, encryptionKey, encryptionIv, byteRangeOffset, byteRangeLength, hasGapTag);
            this.title = title;
            // ImmutableList.copyOf throws on a null list or a null element, so parts must be
            // non-null and hold no nulls.
            this.parts = ImmutableList.copyOf(parts);
        }
    }

    public static final class InitSegment {
        public final Uri url;
        public final long byteRangeOffset;
        public final int byteRangeLength;

        public InitSegment(Uri url, long byteRangeOffset, int byteRangeLength) {
            this.url = url;
            this.byteRangeOffset = byteRangeOffset;
            this.byteRangeLength = byteRangeLength;
        }
    }

    public static final class Part
            extends SegmentBase {
        public final boolean isIndependent;
        public final boolean isPreloadHint;

        public Part(String url, Segment initSegment, long relativeStartTimeUs, int relativeDiscontinuitySequence, long startTimeUs, DrmInitData drmInitData, String encryptionKey, String encryptionIv, long byteRangeOffset, long byteRangeLength, boolean hasGapTag, boolean isIndependent, boolean isPreloadHint) {
            super(url, initSegment, relativeStartTimeUs, relativeDiscontinuitySequence, startTimeUs, drmInitData, encryptionKey, encryptionIv, byteRangeOffset, byteRangeLength, hasGapTag);
            this.isIndependent = isIndependent;
            this.isPreloadHint = isPreloadHint;
        }
    }

    /**
     * The constructor is private, so only Segment and Part can extend this class, because nested
     * classes share private access within the enclosing class.
     */
    public static class SegmentBase
            implements Comparable<Long> {
        public final String url;
        public final Segment initSegment;
        public final long relativeStartTimeUs;
        public final int relativeDiscontinuitySequence;
        public final long startTimeUs;
        public final DrmInitData drmInitData;
        public final String encryptionKey;
        public final String encryptionIv;
        public final long byteRangeOffset;
        public final long byteRangeLength;
        public final boolean hasGapTag;

        private SegmentBase(String url, Segment initSegment, long relativeStartTimeUs, int relativeDiscontinuitySequence, long startTimeUs, DrmInitData drmInitData, String encryptionKey, String encryptionIv, long byteRangeOffset, long byteRangeLength, boolean hasGapTag) {
            this.url = url;
            this.initSegment = initSegment;
            this.relativeStartTimeUs = relativeStartTimeUs;
            this.relativeDiscontinuitySequence = relativeDiscontinuitySequence;
            this.startTimeUs = startTimeUs;
            this.drmInitData = drmInitData;
            this.encryptionKey = encryptionKey;
            this.encryptionIv = encryptionIv;
            this.byteRangeOffset = byteRangeOffset;
            this.byteRangeLength = byteRangeLength;
            this.hasGapTag = hasGapTag;
        }

        /**
         * Returns 1, -1 or 0 by comparing startTimeUs with the given microsecond value, so a list
         * sorted by start time can be searched with Collections.binarySearch against a Long. A
         * null argument throws when it is unboxed.
         */
        @Override
        public int compareTo(Long other) {
            return this.startTimeUs > other ? 1 : (this.startTimeUs < other ? -1 : 0);
        }
    }

    public static final class ServerControl {
        public final long canSkipUntilUs;
        public final boolean canSkipDateRanges;
        public final long holdBackUs;
        public final long partHoldBackUs;
        public final boolean canBlockReload;

        public ServerControl(long canSkipUntilUs, boolean canSkipDateRanges, long holdBackUs, long partHoldBackUs, boolean canBlockReload) {
            this.canSkipUntilUs = canSkipUntilUs;
            this.canSkipDateRanges = canSkipDateRanges;
            this.holdBackUs = holdBackUs;
            this.partHoldBackUs = partHoldBackUs;
            this.canBlockReload = canBlockReload;
        }
    }

    public final long startTimeUs;
    public final int discontinuitySequence;
    public final boolean hasProgramDateTime;
    public final boolean hasIndependentSegments;
    public final int version;
    public final long targetDurationUs;
    public final int mediaSequence;
    public final long partTargetDurationUs;
    public final long holdBackUs;
    public final boolean hasEndList;
    public final boolean hasPreloadHint;
    public final DrmInitData drmInitData;
    public final List<Segment> segments;
    public final List<Part> trailingParts;
    public final ServerControl serverControl;
    public final Map<Uri, InitSegment> initSegments;
    public final long durationUs;
    public final long startOffsetUs;
    public final boolean hasPreciseStart;

    public MediaPlaylist(int discontinuitySequence, String baseUri, List<String> tags, long startOffsetUs, boolean hasProgramDateTime, long startTimeUs, boolean hasIndependentSegments, int version, long targetDurationUs, int mediaSequence, long partTargetDurationUs, long holdBackUs, boolean hasEndTag, boolean hasEndList, boolean hasPreloadHint, DrmInitData drmInitData, List<Segment> segments, List<Part> trailingParts, ServerControl serverControl, Map<Uri, InitSegment> initSegments) {
        // hasEndTag goes to Playlist, while hasEndList is stored separately in this class.
        super(baseUri, tags, hasEndTag);
        this.discontinuitySequence = discontinuitySequence;
        this.startTimeUs = startTimeUs;
        this.hasProgramDateTime = hasProgramDateTime;
        this.hasIndependentSegments = hasIndependentSegments;
        this.version = version;
        this.targetDurationUs = targetDurationUs;
        this.mediaSequence = mediaSequence;
        this.partTargetDurationUs = partTargetDurationUs;
        this.holdBackUs = holdBackUs;
        this.hasEndList = hasEndList;
        this.hasPreloadHint = hasPreloadHint;
        this.drmInitData = drmInitData;
        this.segments = ImmutableList.copyOf(segments);
        this.trailingParts = ImmutableList.copyOf(trailingParts);
        this.initSegments = ImmutableMap.copyOf(initSegments);
        // Trailing parts take priority over segments, and with neither the duration is 0. Example:
        // a last part with startTimeUs 2,000,000 and relativeStartTimeUs 500,000 gives durationUs
        // 2,500,000.
        if (!trailingParts.isEmpty()) {
            Part part = Iterables.getLast(trailingParts);
            this.durationUs = part.startTimeUs + part.relativeStartTimeUs;
        } else if (segments.isEmpty()) {
            this.durationUs = 0L;
        } else {
            Segment segment = Iterables.getLast(segments);
            this.durationUs = segment.startTimeUs + segment.relativeStartTimeUs;
        }
        // C.TIME_UNSET passes through unchanged. A non-negative offset is capped at durationUs,
        // and a negative one counts back from the end with a floor of 0. Example: with durationUs
        // 10,000,000, an offset of 15,000,000 gives 10,000,000, an offset of -3,000,000 gives
        // 7,000,000 and an offset of -12,000,000 gives 0.
        this.startOffsetUs = startOffsetUs == C.TIME_UNSET ? C.TIME_UNSET : (startOffsetUs >= 0L ? Math.min(this.durationUs, startOffsetUs) : Math.max(0L, this.durationUs + startOffsetUs));
        // Taken from the raw argument, not the clamped value. C.TIME_UNSET is a negative long, so
        // an unset offset also yields false, just as any negative offset does.
        this.hasPreciseStart = startOffsetUs >= 0L;
        this.serverControl = serverControl;
    }

    /**
     * Adds the derived duration to the playlist start time, both in microseconds.
     */
    public long getEndTimeUs() {
        return this.startTimeUs + this.durationUs;
    }

    @Override
    public Playlist copy(List<StreamKey> streamKeys) {
        // Returns this same instance without consulting streamKeys.
        return this;
    }
}
