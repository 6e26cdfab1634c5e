package guide2;

/**
 * Hands the fragment to the superclass constructor and adds no behavior.
 */
public final class GuideFragmentHolder extends s2.d_2<GuideFragment> {
    public GuideFragmentHolder(GuideFragment fragment) {
        super(fragment);
    }
}
