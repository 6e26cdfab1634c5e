package permission

import android.Manifest
import androidx.leanback.widget.SearchBar
import search.SearchFragment

/** Asks for the microphone when voice search starts; the answer comes back to the fragment. */
class SearchPermissionListener(private val fragment: SearchFragment) : SearchBar.SearchBarPermissionListener {
  override fun requestAudioPermission() {
    // The result comes back to the fragment's permission callback under this request code.
    fragment.requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), SearchFragment.PERMISSION_REQUEST_CODE)
  }
}
