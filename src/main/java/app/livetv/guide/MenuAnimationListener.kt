/*
 * Drives the main menu's open and close animation frame by frame. On each update the animated
 * value is read as a fraction, applied as alpha to four views of MainFragment, and used to set the
 * menu layout's width.
 */
package app.livetv.guide

import android.animation.ValueAnimator

internal class MenuAnimationListener : ValueAnimator.AnimatorUpdateListener {

    private val mainFragment: MainFragment
    private val startWidth: Float
    private val finalWidth: Float
    private val menuState: Int

    constructor(mainFragment: MainFragment,startWidth: Float, finalWidth: Float, menuState:Int) {
        this.mainFragment = mainFragment
        this.startWidth = startWidth
        this.finalWidth = finalWidth
        this.menuState = menuState
    }

    /**
     * Both menuState branches apply the same alpha and width formula.
     */
    override fun onAnimationUpdate(animation: ValueAnimator) {
        when (menuState) {

            0 -> {
                // The animator must produce Float values; any other type makes this cast throw
                // ClassCastException.
                val animatedFraction = animation.animatedValue as Float

                mainFragment.mMainBgView.alpha = animatedFraction
                mainFragment.mQrcodeView.alpha = animatedFraction
                mainFragment.mOperatorNotiLbl.alpha = animatedFraction
                mainFragment.mExpiryNotiLbl.alpha = animatedFraction
                // finalWidth is scaled and added to startWidth, so it acts as the change in width:
                // start 100, finalWidth 300 and fraction 0.5 give 250.
                val animationPercent = startWidth + finalWidth * animatedFraction
                val width = animationPercent.toInt()
                mainFragment.mMainMenuLay.layoutParams.width = width
                // Changing layoutParams.width does not by itself re-measure the view, so
                // requestLayout is needed for the new width to show.
                mainFragment.mMainMenuLay.requestLayout()
            }

            else -> {
                val animatedFraction = animation.animatedValue as Float

                mainFragment.mMainBgView.alpha = animatedFraction
                mainFragment.mQrcodeView.alpha = animatedFraction
                mainFragment.mOperatorNotiLbl.alpha = animatedFraction
                mainFragment.mExpiryNotiLbl.alpha = animatedFraction
                val animationPercent = startWidth + finalWidth * animatedFraction
                val width = animationPercent.toInt()
                mainFragment.mMainMenuLay.layoutParams.width = width
                mainFragment.mMainMenuLay.requestLayout()
            }

        }


    }

}
