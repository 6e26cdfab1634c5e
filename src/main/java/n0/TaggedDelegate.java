/*
 * One class that implements four callback interfaces, with the constructor choosing the target. A
 * View serves committed IME content, a MediaMetadata or a Player serves ExoPlayer listener events,
 * and an Exception serves DRM error dispatch. Each callback casts target to the type it needs, so
 * it must be called only through the interface that matches the constructor used.
 */
package n0;

import android.content.ClipData;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputContentInfo;

import androidx.core.view.ContentInfoCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.inputmethod.InputConnectionCompat;
import androidx.core.view.inputmethod.InputContentInfoCompat;

import com.google.android.exoplayer2.MediaMetadata;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.drm.DrmSessionEventListener;
import com.google.android.exoplayer2.util.Consumer;
import com.google.android.exoplayer2.util.ExoFlags;
import com.google.android.exoplayer2.util.ListenerSet;

public final class TaggedDelegate implements InputConnectionCompat.OnCommitContentListener, ListenerSet.Event, ListenerSet.IterationFinishedEvent, Consumer {
    public final int kind;
    public final Object target;

    public TaggedDelegate(View target) {
        this.kind = 0;
        this.target = target;
    }

    public TaggedDelegate(MediaMetadata target) {
        this.kind = 2;
        this.target = target;
    }

    public TaggedDelegate(Player target) {
        this.kind = 3;
        this.target = target;
    }

    public TaggedDelegate(Exception target) {
        this.kind = 5;
        this.target = target;
    }

    /**
     * Returns false only when requestPermission fails. Otherwise it returns true only when
     * ViewCompat.performReceiveContent returns null.
     */
    @Override
    public boolean onCommitContent(InputContentInfoCompat contentInfoCompat, int flags, Bundle opts) {
        View view = (View) this.target;
        // On API 25 and above, when flag bit 1 is set, permission is requested first and a failure
        // rejects the content. The platform content info is then stored under the extras key in a
        // copy of opts, so the caller's bundle stays unchanged.
        if (Build.VERSION.SDK_INT >= 25 && (flags & 1) != 0) {
            try {
                contentInfoCompat.requestPermission();
            } catch (Exception e) {
                Log.w("InputConnectionCompat", "Can't insert content from IME; requestPermission() failed", e);
                return false;
            }
            InputContentInfo info = (InputContentInfo) contentInfoCompat.unwrap();
            if (opts == null) {
                opts = new Bundle();
            } else {
                opts = new Bundle(opts);
            }
            opts.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", info);
        }
        ClipData clip = new ClipData(contentInfoCompat.getDescription(), new ClipData.Item(contentInfoCompat.getContentUri()));
        ContentInfoCompat.Builder builder = new ContentInfoCompat.Builder(clip, 2);
        builder.setLinkUri(contentInfoCompat.getLinkUri());
        builder.setExtras(opts);
        // performReceiveContent returns the part of the content that was not consumed. A null
        // result therefore means the view took all of it, and the commit is reported as handled.
        return ViewCompat.performReceiveContent(view, builder.build()) == null;
    }

    @Override
    public void invoke(Object listener, ExoFlags flags) {
        ((Player.EventListener) listener).onEvents((Player) target, new Player.Events(flags));
    }

    @Override
    public void accept(Object dispatcher) {
        ((DrmSessionEventListener.EventDispatcher) dispatcher).drmSessionManagerError((Exception) target);
    }

    @Override
    public void invoke(Object listener) {
        ((Player.EventListener) listener).onMediaMetadataChanged((MediaMetadata) target);
    }
}
