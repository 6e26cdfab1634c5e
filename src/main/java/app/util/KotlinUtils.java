/*
 * Gathers standalone static helpers that give Java callers Kotlin standard-library, kotlinx, okio
 * and AndroidX behaviour: list builders, unsigned number parsing, argument and state checks,
 * Result failure handling, a binary search over an okio segment directory and a few Android
 * helpers. The methods share no state and need no call order. createFailure and throwIfFailure
 * work as a pair: the first wraps a throwable in a Result failure, and the second later rethrows
 * it.
 */
package app.util;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelKt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Pair;
import kotlin.Result;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.collections.builders.ListBuilder;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.CharsKt;
import kotlin.reflect.KClass;
import kotlin.text.StringsKt;

import kotlinx.coroutines.CoroutineScope;
import kotlinx.serialization.descriptors.ContextAwareKt;
import kotlinx.serialization.descriptors.SerialDescriptor;

import okio.SegmentedByteString;

public class KotlinUtils {
    /**
     * Builds every ordered pair of the list's elements, n×n of them, then drops repeats through a
     * set while keeping first-seen order. For [a, b] this gives (a,a), (a,b), (b,a), (b,b), and
     * [a, a] gives only (a,a).
     */
    public static final List cartesianPairs(List list) {
        int size = list.size();
        ListBuilder builder = new ListBuilder(list.size() * size);
        for (Object first : list) {
            for (Object second : list) {
                builder.add(new Pair(first, second));
            }
        }
        builder.build();
        return CollectionsKt.toList(CollectionsKt.toSet(builder));
    }

    /**
     * The class that a contextual descriptor captured, looked up through nullable wrappers. Returns
     * null for any other descriptor.
     */
    public static final KClass<?> getCapturedKClass(SerialDescriptor descriptor) {
        Intrinsics.checkNotNullParameter(descriptor, "<this>");
        return ContextAwareKt.getCapturedKClass(descriptor);
    }

    public static final CoroutineScope getOrCreateViewModelScope(ViewModel viewModel) {
        return ViewModelKt.getViewModelScope(viewModel);
    }

    /**
     * Copies the non-null arguments into a new ArrayList in order; all-null or no arguments give
     * an empty list.
     */
    public static final <T> List<T> listOfNotNull(T... elements) {
        ArrayList<T> arrayList = new ArrayList<>();
        for (T element : elements) {
            if (element != null) {
                arrayList.add(element);
            }
        }
        return arrayList;
    }

    /**
     * Binary-searches the first segment-count entries of the directory for index + 1. It returns
     * the position of an equal entry or, if none, of the first larger one. With entries [4, 10],
     * index 3 finds 4 at position 0, while index 4 misses and lands on 1.
     */
    public static final int segment(SegmentedByteString byteString, int index) {
        int target = index + 1;
        int[] directory = byteString.getDirectory$okio();
        Intrinsics.checkNotNullParameter(directory, "<this>");
        int high = byteString.getSegments$okio().length - 1;
        int low = 0;
        while (true) {
            if (low <= high) {
                int mid = (low + high) >>> 1;
                int value = directory[mid];
                if (value >= target) {
                    if (value <= target) {
                        low = mid;
                        break;
                    }
                    high = mid - 1;
                } else {
                    low = mid + 1;
                }
            } else {
                low = -low - 1;
                break;
            }
        }
        if (low < 0) {
            return ~low;
        }
        return low;
    }

    /**
     * Parses an unsigned 32-bit value in the given radix. It returns null for an empty string, a
     * bad digit, a lone '+', any other leading character below '0', or a value past 4294967295.
     * Results above Integer.MAX_VALUE come back as negative ints with the same bits, so
     * "4294967295" gives -1.
     */
    public static final Integer parseUInt(String str, int radix) {
        Intrinsics.checkNotNullParameter(str, "<this>");
        CharsKt.checkRadix(radix);
        int length = str.length();
        if (length == 0) {
            return null;
        }
        int result = 0;
        char charAt = str.charAt(0);
        int start = 1;
        if (Intrinsics.compare(charAt, 48) < 0) {
            if (length == 1 || charAt != '+') {
                return null;
            }
        } else {
            start = 0;
        }
        // A first bound that, once the running value passes it, is swapped a single time for the
        // exact unsigned maximum divided by the radix; passing that second bound means the next
        // multiply would overflow.
        int limit = 119304647;
        for (int position = start; position < length; position++) {
            int digit = Character.digit((int) str.charAt(position), radix);
            if (digit < 0) {
                return null;
            }
            if (Integer.compareUnsigned(result, limit) > 0) {
                if (limit != 119304647) {
                    return null;
                }
                limit = (int) ((-1 & 0xffffffffL) / (0xffffffffL & radix));
                if (Integer.compareUnsigned(result, limit) > 0) {
                    return null;
                }
            }
            int shifted = result * radix;
            result = digit + shifted;
            // An unsigned wrap on adding the digit shows up as a result below shifted: in radix
            // 10, "4294967296" reaches 4294967290 + 6, which wraps to 0 and returns null.
            if (Integer.compareUnsigned(result, shifted) < 0) {
                return null;
            }
        }
        return result;
    }

    /**
     * Parses a base-10 unsigned 64-bit value with the same sign and overflow rules as parseUInt,
     * but fails through numberFormatError instead of returning null. Values past Long.MAX_VALUE
     * come back as negative longs with the same bits.
     */
    public static final long parseULong(String str) {
        Long uLong;
        Intrinsics.checkNotNullParameter(str, "<this>");
        CharsKt.checkRadix(10);
        int length = str.length();
        parsed:
        {
            if (length != 0) {
                char charAt = str.charAt(0);
                int position;
                if (Intrinsics.compare(charAt, 48) < 0) {
                    if (length == 1 || charAt != '+') {
                        uLong = null;
                        break parsed;
                    }
                    position = 1;
                } else {
                    position = 0;
                }
                long radix = 10;
                long result = 0L;
                long limit = 512409557603043100L;
                while (true) {
                    if (position >= length) {
                        uLong = result;
                        break parsed;
                    }
                    int digit = Character.digit((int) str.charAt(position), 10);
                    if (digit < 0) {
                        break;
                    }
                    if (Long.compareUnsigned(result, limit) > 0) {
                        if (limit != 512409557603043100L) {
                            break;
                        }
                        if (radix < 0L) {
                            if (Long.compareUnsigned(-1L, radix) < 0) {
                                limit = 0L;
                            } else {
                                limit = 1L;
                            }
                        } else {
                            // For radix 10 this gives the unsigned maximum divided by 10,
                            // 1844674407370955161. It doubles the signed quotient and adds one,
                            // because the remainder left over, 15, is at least the radix.
                            long quotient = Long.MAX_VALUE / radix << 1;
                            limit = quotient + (Long.compareUnsigned(-1L - quotient * radix, radix) >= 0 ? 1 : 0);
                        }
                        if (Long.compareUnsigned(result, limit) > 0) {
                            break;
                        }
                    }
                    long shifted = result * radix;
                    result = (digit & 0xffffffffL) + shifted;
                    if (Long.compareUnsigned(result, shifted) < 0) {
                        break;
                    }
                    position++;
                }
            }
            // Reached when the string is empty, or when the digit loop breaks on a bad digit or an
            // overflow.
            uLong = null;
        }
        if (uLong == null) {
            StringsKt.numberFormatError(str);
            throw null;
        }
        return uLong;
    }

    /**
     * These checks build their messages with String.valueOf, so a null message becomes the text
     * "null".
     */
    public static void checkArgument(boolean condition, Object message) {
        if (!condition) {
            throw new IllegalArgumentException(String.valueOf(message));
        }
    }

    public static int checkNonNegative(int value) {
        if (value >= 0) {
            return value;
        }
        throw new IllegalArgumentException();
    }

    public static int checkNonNegative(int value, String message) {
        if (value < 0) {
            throw new IllegalArgumentException(message);
        }
        return value;
    }

    public static <T> T checkNotNull(T value, Object message) {
        if (value != null) {
            return value;
        }
        throw new NullPointerException(String.valueOf(message));
    }

    public static void checkState(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }

    /**
     * The returned Result.Failure holds the throwable until throwIfFailure finds it and rethrows
     * it.
     */
    public static final Object createFailure(Throwable exception) {
        Intrinsics.checkNotNullParameter(exception, "exception");
        return new Result.Failure(exception);
    }

    /**
     * Scales by densityDpi over the 160 dpi baseline, so 10 dp on a 320 dpi screen gives 20 px.
     */
    public static float dpToPx(float dp, Context context) {
        return (context.getResources().getDisplayMetrics().densityDpi / 160.0f) * dp;
    }

    /**
     * Returns -1 for an empty list.
     */
    public static final <T> int getLastIndex(List<? extends T> list) {
        Intrinsics.checkNotNullParameter(list, "<this>");
        return list.size() - 1;
    }

    // Returns the next of the three positions after the current one that is allowed by the mask.
    public static int nextValidIndex(int current, int mask) {
        // Position 0 is always allowed, 1 needs mask bit 1, and 2 needs mask bit 2. From 0 with
        // mask 2, position 1 is skipped and 2 is returned. From 0 with mask 0, both are rejected
        // and 0 comes back.
        for (int step = 1; step <= 2; step++) {
            int candidate = (current + step) % 3;
            if (candidate == 0 || (candidate != 1 ? candidate == 2 && (mask & 2) != 0 : (mask & 1) != 0)) {
                return candidate;
            }
        }
        return current;
    }

    public static final <T> List<T> singletonList(T element) {
        List<T> singletonList = Collections.singletonList(element);
        Intrinsics.checkNotNullExpressionValue(singletonList, "singletonList(element)");
        return singletonList;
    }

    /**
     * A non-empty array is wrapped as a fixed-size list view, not copied; no arguments give the
     * shared EmptyList.
     */
    public static final <T> List<T> listOf(T... elements) {
        Intrinsics.checkNotNullParameter(elements, "elements");
        if (elements.length > 0) {
            return ArraysKt.asList(elements);
        }
        return EmptyList.INSTANCE;
    }

    /**
     * Always returns a new, growable ArrayList, copying the arguments when there are any.
     */
    public static final <T> List<T> mutableListOf(T... elements) {
        Intrinsics.checkNotNullParameter(elements, "elements");
        if (elements.length == 0) {
            return new ArrayList();
        }
        return new ArrayList(ArraysKt.asList(elements));
    }

    /**
     * An empty list becomes the shared EmptyList and a one-element list becomes a new singleton
     * list; larger lists are returned as the same object.
     */
    public static final <T> List<T> normalizeList(List<? extends T> list) {
        int size = list.size();
        if (size != 0) {
            return size != 1 ? (List<T>) list : singletonList(list.get(0));
        }
        return EmptyList.INSTANCE;
    }

    /**
     * Puts a 0-to-0 ValueAnimator at the front of the list, lasting as long as the longest
     * duration plus start delay, so the set spans its slowest child. For 300 ms after a 100 ms
     * delay and 500 ms with none, it lasts 500 ms. The passed list is changed in place and must
     * allow adding.
     */
    public static void playTogetherSynced(AnimatorSet animatorSet, List<Animator> list) {
        long totalDuration = 0;
        for (int index = 0; index < list.size(); index++) {
            Animator animator = list.get(index);
            long startDelay = animator.getStartDelay();
            totalDuration = Math.max(totalDuration, animator.getDuration() + startDelay);
        }
        Animator ofInt = ValueAnimator.ofInt(0, 0);
        ofInt.setDuration(totalDuration);
        list.add(0, ofInt);
        animatorSet.playTogether(list);
    }

    public static final void throwIndexOverflow() {
        throw new ArithmeticException("Index overflow has happened.");
    }

    /**
     * Does nothing for a success value; a Result.Failure has its exception rethrown as it is,
     * checked or not.
     */
    public static final void throwIfFailure(Object obj) {
        if (obj instanceof Result.Failure) {
            throw sneakyThrow(((Result.Failure) obj).exception);
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable leaves unchanged and
        // the method never returns normally.
        throw (T) thrown;
    }
}
