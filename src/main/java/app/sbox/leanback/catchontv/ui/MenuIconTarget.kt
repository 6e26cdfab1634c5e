package app.sbox.leanback.catchontv.ui

import android.app.Fragment
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.view.MenuItem
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition

/**
 * Glide target sized 128x128; the bitmap becomes the menu item's icon once loaded. The fragment
 * is the browse rows or grid that shows the menu.
 */
class MenuIconTarget(private val item: MenuItem, private val fragment: Fragment) : SimpleTarget<Bitmap>(128, 128) {
    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
        item.icon = BitmapDrawable(fragment.resources, resource)
    }
}
