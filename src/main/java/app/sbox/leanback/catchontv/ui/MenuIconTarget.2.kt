package app.sbox.leanback.catchontv.ui

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.view.MenuItem
import s3.g_2
import t3.d_2

/**
 * Loads a bitmap at a fixed 128 by 128 size and installs it as the menu item's icon once
 * delivered.
 */
class MenuIconTarget(
    private val item: MenuItem,
    private val fragment: SubRowBrowseFragment.ContentGridFragment
) : g_2<Bitmap>(128, 128) {
    override fun e(resource: Bitmap, transition: d_2<in Bitmap>?) {
        val iconDrawable = BitmapDrawable(fragment.resources, resource)
        item.setIcon(iconDrawable)
    }
}
