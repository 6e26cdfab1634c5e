/*
 * Ties s2.WeakHandler to an EpgGuide by passing the fragment to its constructor.
 */
package guide2;

import epg.EpgGuide;

public final class GuideHandler extends s2.WeakHandler<EpgGuide> {
    public GuideHandler(EpgGuide fragment) {
        super(fragment);
    }
}
