package app.resources;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;

import androidx.appcompat.widget.b0_2;

import content.ContextSupport;

import privodex.ColorStateListCache;
import privodex.ColorStateListInflater;

import java.util.WeakHashMap;

@SuppressLint({"RestrictedAPI"})
public final class ResourceCompat {
    // A cached list is returned only if it was inflated under the current configuration and the
    // same theme hash. Otherwise the entry is dropped and the list is rebuilt.
    public static ColorStateList getColorStateList(Context context, int resId) {
        Object contextLock = ContextSupport.lock;
        Resources resources = context.getResources();
        Resources.Theme theme = context.getTheme();
        ColorStateListCache.CacheKey cacheKey = new ColorStateListCache.CacheKey(resources, theme);
        ColorStateList cachedList = null;
        synchronized (ColorStateListCache.lock) {
            SparseArray<ColorStateListCache.CacheEntry> sparseArray = ColorStateListCache.cache.get(cacheKey);
            if (sparseArray != null && sparseArray.size() > 0) {
                ColorStateListCache.CacheEntry cacheEntry = sparseArray.get(resId);
                if (cacheEntry != null) {
                    // A null theme matches only entries stored with a theme hash of 0.
                    if (cacheEntry.configuration.equals(resources.getConfiguration()) && ((theme == null && cacheEntry.themeHashCode == 0) || (theme != null && cacheEntry.themeHashCode == theme.hashCode()))) {
                        cachedList = cacheEntry.colorStateList;
                    } else {
                        sparseArray.remove(resId);
                    }
                }
            }
        }
        // Inflation runs outside the lock, so two threads may inflate the same id at once. The
        // later append replaces the earlier entry.
        if (cachedList != null) {
            return cachedList;
        }
        // One TypedValue is reused per thread to avoid an allocation on each cache miss.
        ThreadLocal<TypedValue> threadLocal = ColorStateListCache.tempValue;
        TypedValue typedValue = threadLocal.get();
        if (typedValue == null) {
            typedValue = new TypedValue();
            threadLocal.set(typedValue);
        }
        resources.getValue(resId, typedValue, true);
        int type = typedValue.type;
        // Types 28..31 are plain color ints, which are left to the framework.
        boolean isColorInt = true;
        if (type < 28 || type > 31) {
            isColorInt = false;
        }
        ColorStateList inflatedList = null;
        if (!isColorInt) {
            XmlResourceParser xml = resources.getXml(resId);
            try {
                inflatedList = ColorStateListInflater.createFromXml(resources, xml, theme);
            } catch (Exception e) {
                // An inflation failure is logged, not thrown, so the framework loaders below get a
                // chance.
                Log.w("ResourcesCompat", "Failed to inflate ColorStateList, leaving it to the framework", e);
            }
        }
        if (inflatedList != null) {
            synchronized (ColorStateListCache.lock) {
                WeakHashMap<ColorStateListCache.CacheKey, SparseArray<ColorStateListCache.CacheEntry>> weakHashMap = ColorStateListCache.cache;
                SparseArray<ColorStateListCache.CacheEntry> entries = weakHashMap.get(cacheKey);
                if (entries == null) {
                    entries = new SparseArray<>();
                    weakHashMap.put(cacheKey, entries);
                }
                entries.append(resId, new ColorStateListCache.CacheEntry(inflatedList, cacheKey.resources.getConfiguration(), theme));
            }
            return inflatedList;
        }
        // From API 23 the theme is passed through. The older call cannot resolve theme attributes.
        if (Build.VERSION.SDK_INT >= 23) {
            return ColorStateListCache.ColorStateListLoader.load(resources, resId, theme);
        }
        return resources.getColorStateList(resId);
    }

    public static Drawable getDrawable(Context context, int resId) {
        return b0_2.d().f(context, resId);
    }
}
