package app.resources;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.res.ResourcesCompat;

@SuppressLint({"RestrictedAPI"})
public final class ResourceCompat {
    public static ColorStateList getColorStateList(Context context, int resId) {
        return ResourcesCompat.getColorStateList(context.getResources(), resId, context.getTheme());
    }

    public static Drawable getDrawable(Context context, int resId) {
        return AppCompatResources.getDrawable(context, resId);
    }
}
