/*
 * Holds a multivariant playlist: variants, audio and subtitle renditions, muxed formats, variables
 * and DRM data, each wrapped as an unmodifiable view. The constructor builds urls, a de-duplicated
 * list with every variant url first, then each non-null rendition url from videos, audios,
 * subtitles and closed captions, in that order. copy rebuilds the playlist keeping only the
 * entries named by stream keys, using group index 0 for variants, 1 for audio and 2 for subtitles.
 */
package hls.playlist;

import android.net.Uri;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.drm.DrmInitData;
import com.google.android.exoplayer2.offline.StreamKey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class MultivariantPlaylist extends Playlist {

    public static final class Variant {
        public final Uri url;
        public final Format format;
        public final String codecs;
        public final String audioGroupId;
        public final String videoGroupId;
        public final String captionGroupId;

        public Variant(Uri url, Format format, String codecs, String audioGroupId, String videoGroupId, String captionGroupId) {
            this.url = url;
            this.format = format;
            this.codecs = codecs;
            this.audioGroupId = audioGroupId;
            this.videoGroupId = videoGroupId;
            this.captionGroupId = captionGroupId;
        }
    }

    public static final class Rendition {
        public final Uri url;
        public final Format format;
        public final String name;

        public Rendition(Uri url, Format format, String groupId, String name) {
            this.url = url;
            this.format = format;
            this.name = name;
        }
    }

    /**
     * A shared instance with no entries, a null muxed audio format, an empty caption format list
     * and no end tag.
     */
    public static final MultivariantPlaylist EMPTY = new MultivariantPlaylist("", Collections.emptyList(), Collections.emptyList(), Collections.emptyList(), Collections.emptyList(), Collections.emptyList(), Collections.emptyList(), null, Collections.emptyList(), false, Collections.emptyMap(), Collections.emptyList());
    public final List<Uri> urls;
    public final List<Variant> variants;

    public final List<Rendition> audios;
    public final List<Rendition> subtitles;
    public final Format muxedAudioFormat;
    public final List<Format> muxedCaptionFormats;
    public final Map<String, String> variables;
    public final List<DrmInitData> drmInitDataList;

    public MultivariantPlaylist(String baseUri, List<String> tags, List<Variant> variants, List<Rendition> videos, List<Rendition> audios, List<Rendition> subtitles, List<Rendition> closedCaptions, Format muxedAudioFormat, List<Format> muxedCaptionFormats, boolean hasEndTag, Map<String, String> variables, List<DrmInitData> drmInitDataList) {
        super(baseUri, tags, hasEndTag);
        int index;
        ArrayList<Uri> urlList = new ArrayList<Uri>();
        // List.contains keeps only the first occurrence of each variant url, so variant urls keep
        // their order and precede all rendition urls.
        for (index = 0; index < variants.size(); ++index) {
            Uri url = variants.get(index).url;
            if (urlList.contains(url)) continue;
            urlList.add((url));
        }
        MultivariantPlaylist.addUrlsFrom(videos, urlList);
        MultivariantPlaylist.addUrlsFrom(audios, urlList);
        MultivariantPlaylist.addUrlsFrom(subtitles, urlList);
        MultivariantPlaylist.addUrlsFrom(closedCaptions, urlList);
        this.urls = Collections.unmodifiableList(urlList);
        // unmodifiableList wraps the given list without copying it, so any later change to the
        // caller's list shows through this field.
        this.variants = Collections.unmodifiableList(variants);
        Collections.unmodifiableList(videos);
        this.audios = Collections.unmodifiableList(audios);
        this.subtitles = Collections.unmodifiableList(subtitles);
        Collections.unmodifiableList(closedCaptions);
        this.muxedAudioFormat = muxedAudioFormat;
        // A null muxedCaptionFormats stays null and is not replaced by an empty list.
        this.muxedCaptionFormats = muxedCaptionFormats != null ? Collections.unmodifiableList(muxedCaptionFormats) : null;
        this.variables = Collections.unmodifiableMap(variables);
        this.drmInitDataList = Collections.unmodifiableList(drmInitDataList);
    }

    /**
     * Appends each rendition url not already present, skipping null urls, and modifies urls in
     * place. Example: urls [a] with renditions whose urls are b, null and a becomes [a, b].
     */
    public static void addUrlsFrom(List<Rendition> renditions, List<Uri> urls) {
        for (int i = 0; i < renditions.size(); ++i) {
            Rendition rendition = renditions.get(i);
            if (rendition.url == null || urls.contains(rendition.url)) continue;
            urls.add(rendition.url);
        }
    }

    @Override
    public Playlist copy(List<StreamKey> streamKeys) {
        // Video and closed-caption renditions are passed as empty lists, so the copy's urls come
        // only from the kept variants, audios and subtitles.
        return new MultivariantPlaylist(this.baseUri, this.tags, MultivariantPlaylist.filterByStreamKeys(this.variants, 0, streamKeys), Collections.emptyList(), MultivariantPlaylist.filterByStreamKeys(this.audios, 1, streamKeys), MultivariantPlaylist.filterByStreamKeys(this.subtitles, 2, streamKeys), Collections.emptyList(), this.muxedAudioFormat, this.muxedCaptionFormats, this.hasEndTag, this.variables, this.drmInitDataList);
    }

    /**
     * Keeps the items at indexes named by keys whose groupIndex equals type, in list order. Each item is
     * added at most once even if several keys name it. Example: with type 0, keys (groupIndex, trackIndex) = (0, 2),
     * (0, 0), (1, 0) keep items 0 and 2.
     */
    public static <T> List<T> filterByStreamKeys(List<T> items, int type, List<StreamKey> streamKeys) {
        ArrayList<T> filtered = new ArrayList<T>(streamKeys.size());
        for (int i = 0; i < items.size(); ++i) {
            T item = items.get(i);
            for (int j = 0; j < streamKeys.size(); ++j) {
                StreamKey streamKey = streamKeys.get(j);
                if (streamKey.groupIndex != type || streamKey.trackIndex != i) continue;
                filtered.add(item);
                break;
            }
        }
        return filtered;
    }
}
