/*
 * Builds a QR code for the given url with shared color and shape settings and a logo tied to this
 * fragment. On the main thread it then shows the code with the label from the app config's
 * homeInfo and makes the QR view visible.
 */
package app.livetv.guide

import android.view.View
import app.channels.ContentsManager
import com.github.alexzhirkevich.customqrgenerator.QrData
import com.github.alexzhirkevich.customqrgenerator.vector.QrCodeDrawable
import com.github.alexzhirkevich.customqrgenerator.vector.createQrVectorOptions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal fun MainFragment.updateQrcode(scope: CoroutineScope, qrUrl: String) {

    val data = QrData.Url(qrUrl)
    val vectorOptions = createQrVectorOptions {
        colors(ColorsConfigurator.instance)
        logo(LogoConfigurator(this@updateQrcode))
        shapes(true, ShapesConfigurator.instance)
    }
    val qrDrawable = QrCodeDrawable(data, vectorOptions, null)
    scope.launch(Dispatchers.Main) {
        qrCodeImg.setImageDrawable(qrDrawable)
        qrCodeMsg.text = ContentsManager.getInstance().appConfig.getJSONObject("homeInfo")
            .getString("qrCodeLabel")
        mQrcodeView.visibility = View.VISIBLE
    }
}
