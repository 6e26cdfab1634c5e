package n0;

import android.content.ClipData;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputContentInfo;

import androidx.fragment.app.Fragment;
import androidx.leanback.widget.SearchBar;
import androidx.leanback.widget.l0_2;

import c6.g_2;
import c6.l_2;
import c6.p_2;

import com.google.android.exoplayer2.ext.ffmpeg.FfmpegAudioDecoder;
import com.synedor.leanback.fragment.GridFragment;

import d4.k0_2;
import d4.w0_2;

import d6.j_2;

import h4.h_2;

import h5.a0_2;

import java.util.Objects;

import k0.z_2;

import m4.n_2;
import m4.r_2;

import p9.s_2;

import search.SearchFragment;

import z5.k_2;

/**
 * Holds one target and answers many single-method callback interfaces. The constructor sets `kind`
 * from the target's type, and each method casts `target` to the type it expects. Calling a method
 * meant for another kind throws ClassCastException.
 */
public final class TaggedDelegate implements e_2, p_2.a_2, p_2.b_2, g_2, h_2.a_2, m4.a_2.d_2, a0_2.a_2, j_2.b_2.a_2, l0_2, SearchBar.k_2, s_2.b_2 {
    public final int kind;
    public final Object target;

    public TaggedDelegate(View target) {
        this.kind = 0;
        this.target = target;
    }

    public TaggedDelegate(FfmpegAudioDecoder target) {
        this.kind = 6;
        this.target = target;
    }

    public TaggedDelegate(GridFragment target) {
        this.kind = 12;
        this.target = target;
    }

    public TaggedDelegate(k0_2 target) {
        this.kind = 2;
        this.target = target;
    }

    public TaggedDelegate(w0_2 target) {
        this.kind = 3;
        this.target = target;
    }

    public TaggedDelegate(j_2 target) {
        this.kind = 10;
        this.target = target;
    }

    public TaggedDelegate(Exception target) {
        this.kind = 5;
        this.target = target;
    }

    public TaggedDelegate(n_2 target) {
        this.kind = 8;
        this.target = target;
    }

    public TaggedDelegate(r_2 target) {
        this.kind = 7;
        this.target = target;
    }

    public TaggedDelegate(s_2 target) {
        this.kind = 14;
        this.target = target;
    }

    public TaggedDelegate(q5.c_2 target) {
        this.kind = 9;
        this.target = target;
    }

    public TaggedDelegate(q8.s_2 target) {
        this.kind = 11;
        this.target = target;
    }

    public TaggedDelegate(SearchFragment target) {
        this.kind = 13;
        this.target = target;
    }

    public TaggedDelegate(k_2 target) {
        this.kind = 4;
        this.target = target;
    }

    /**
     * Returns false only when requestPermission fails. Otherwise it returns true only when z_2.q
     * returns null.
     */
    public boolean f(f_2 contentInfoCompat, int flags, Bundle opts) {
        View view = (View) this.target;
        // Flag bit 1 asks for a permission request before inserting. This branch runs only on API
        // 25 and up.
        if (Build.VERSION.SDK_INT >= 25 && (flags & 1) != 0) {
            try {
                contentInfoCompat.a.d();
            } catch (Exception e) {
                Log.w("InputConnectionCompat", "Can't insert content from IME; requestPermission() failed", e);
                return false;
            }
            InputContentInfo info = (InputContentInfo) contentInfoCompat.a.b();
            if (opts == null) {
                opts = new Bundle();
            } else {
                // Copies the Bundle so the caller's bundle is not changed by the put below.
                opts = new Bundle(opts);
            }
            opts.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", info);
        }
        ClipData clip = new ClipData(contentInfoCompat.a.a(), new ClipData.Item(contentInfoCompat.a.c()));
        k0.c_2.b_2 builder;
        if (Build.VERSION.SDK_INT >= 31) {
            builder = new k0.c_2.a_2(clip, 2);
        } else {
            builder = new k0.c_2.c_3(clip, 2);
        }
        builder.c(contentInfoCompat.a.e());
        builder.b(opts);
        return z_2.q(view, builder.a()) == null;
    }

    public void h(h_2 buffer) {
        // Kind 6 goes to the ffmpeg decoder. Every other kind treats the target as q5.c_2.
        switch (kind) {
            case 6:
                ((FfmpegAudioDecoder) target).o((h4.k_2) buffer);
                return;
            default:
                q5.c_2 decoder = (q5.c_2) target;
                p5.l_2 outputBuffer = (q5.c_2.c_3) buffer;
                Objects.requireNonNull(decoder);
                outputBuffer.f();
                decoder.b.add(outputBuffer);
                break;
        }
    }

    @Override
    public void a(Object listener, l_2 flags) {
        ((w0_2.c_2) listener).k((w0_2) target, new w0_2.d_2(flags));
    }

    @Override
    public void accept(Object dispatcher) {
        ((com.google.android.exoplayer2.drm.e_2.a_2) dispatcher).e((Exception) target);
    }

    @Override
    public void c() {
        Fragment fragment = (SearchFragment) target;
        w2.b_2.g(fragment, "this$0");
        fragment.f0(new String[]{"android.permission.RECORD_AUDIO"}, 0);
    }

    @Override
    public void b(ViewGroup viewGroup, View view, int i, long j) {
        GridFragment.onGridChildEvent((GridFragment) target, viewGroup, view, i, j);
    }

    @Override
    public void d(Object listener) {
        // Kind 2 holds a k0_2. Every other kind must hold a k_2, or the cast fails.
        switch (kind) {
            case 2:
                ((w0_2.c_2) listener).f0((k0_2) target);
                return;
            default:
                ((w0_2.c_2) listener).N((k_2) target);
                return;
        }
    }

    @Override
    public long e(long j) {
        return ((r_2) target).g(j);
    }

    public void g(Display display) {
        j_2 j_2Var = (j_2) target;
        Objects.requireNonNull(j_2Var);
        long frameTime;
        if (display != null) {
            // Nanoseconds per frame. At 60 Hz, k is 16,666,666 and l is 80% of that, 13,333,332.
            frameTime = (long) (1.0E9d / display.getRefreshRate());
            j_2Var.k = frameTime;
            frameTime = (frameTime * 80) / 100;
        } else {
            Log.w("VideoFrameReleaseHelper", "Unable to query display refresh rate");
            // Long.MIN_VALUE + 1 goes into both fields when no display is given.
            frameTime = -9223372036854775807L;
            j_2Var.k = -9223372036854775807L;
        }
        j_2Var.l = frameTime;
    }
}
