/*
 * Turns a color resource into a ColorStateList. It first inflates the resource's XML against the
 * context's theme. When the value is a plain color or inflation fails, it asks the framework
 * instead. Drawables go straight to AppCompatResources.
 */
package app.resources;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.util.TypedValue;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.res.ColorStateListInflaterCompat;

@SuppressLint({"RestrictedAPI"})
public final class ResourceCompat {
    public static ColorStateList getColorStateList(Context context, int resId) {
        Resources resources = context.getResources();
        Resources.Theme theme = context.getTheme();
        TypedValue typedValue = new TypedValue();
        // Passing true resolves references, so a color that points at another resource is judged
        // by the final value's type.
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
                // A parse failure is only logged: inflatedList stays null, so the framework lookup
                // below still runs.
                inflatedList = ColorStateListInflaterCompat.createFromXml(resources, xml, theme);
            } catch (Exception e) {
                Log.w("ResourcesCompat", "Failed to inflate ColorStateList, leaving it to the framework", e);
            }
        }
        if (inflatedList != null) {
            return inflatedList;
        }
        // From API 23 the framework overload also takes the theme; older releases resolve without
        // it.
        if (Build.VERSION.SDK_INT >= 23) {
            return resources.getColorStateList(resId, theme);
        }
        return resources.getColorStateList(resId);
    }

    public static Drawable getDrawable(Context context, int resId) {
        return AppCompatResources.getDrawable(context, resId);
    }
}
