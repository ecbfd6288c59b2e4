/*
 * Immutable pair of flexibility and accuracy settings read by the MMPAlignment constructor.
 */
package beldetia.marvin.alignment;

public final class MMPAlignmentProperties{
    private final AlignmentProperties.FlexibilityMode flexibilityMode;
    private final AlignmentAccuracyMode accuracyMode;

    /**
     * Defaults to both molecules flexible and ACCURATE shape alignment.
     */
    public MMPAlignmentProperties() {
        this(AlignmentProperties.FlexibilityMode.KEEP_BOTH_FLEXIBLE, AlignmentAccuracyMode.ACCURATE);
    }
    
    /**
     * Nothing is checked here; in MMPAlignment a null accuracy mode acts as NORMAL.
     */
    public MMPAlignmentProperties(final AlignmentProperties.FlexibilityMode flex, final AlignmentAccuracyMode mode) {
        flexibilityMode = flex;
        accuracyMode = mode;
    }

    public AlignmentAccuracyMode getAccuracyMode() {
        return accuracyMode;
    }

    public AlignmentProperties.FlexibilityMode getFlexibilityMode() {
        return flexibilityMode;
    }
    
    
    
    
}
