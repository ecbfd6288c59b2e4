package beldetia.marvin.alignment;

/**
 * Preset factory settings: the node type and the coloring scheme a preset names.
 */
public class AlignmentProperties {

    public static final AlignmentProperties GAUSS_FAST_EXTENDED_ATOMTYPE =
            new AlignmentProperties(NodeType.GAUSS_VOLUME_SIMPLE_FAST, ColoringScheme.EXTENDED_ATOMTYPES);
    public static final AlignmentProperties GAUSS_44_SAME =
            new AlignmentProperties(NodeType.GAUSS_VOLUME_SIMPLE_44, ColoringScheme.SAME);
    public static final AlignmentProperties PAIRED =
            new AlignmentProperties(NodeType.GAUSS_VOLUME_SIMPLE_FAST, ColoringScheme.SAME);

    final NodeType nodeType;
    final ColoringScheme coloring;

    private AlignmentProperties(NodeType nodeType, ColoringScheme coloring) {
        this.nodeType = nodeType;
        this.coloring = coloring;
    }

    /**
     * Highest order of the Gaussian products in the volume sum: FAST none, 44 four, 45 five, FULL
     * no cap.
     */
    public enum NodeType {
        GAUSS_VOLUME_SIMPLE_FAST(1),
        GAUSS_VOLUME_SIMPLE_FULL(Integer.MAX_VALUE),
        GAUSS_VOLUME_SIMPLE_44(4),
        GAUSS_VOLUME_SIMPLE_45(5);

        final int maxOrder;

        NodeType(int maxOrder) {
            this.maxOrder = maxOrder;
        }
    }

    public enum FlexibilityMode {
        KEEP_BOTH_FLEXIBLE,
        KEEP_FIRST_RIGID_SECOND_FLEXIBLE_EXTRA,
        KEEP_BOTH_RIGID
    }

    public enum ColorNotSpecifiedCase {
        ACCEPT_ONLY_SAME,
        DENY_IF_NOT_SPECIFIED,
        EVERY_WEIGHT_IS_ONE
    }

    public enum ColoringScheme {
        ATOM_TYPES,
        EXTENDED_ATOMTYPES,
        PHARMACOPHORE,
        SAME
    }

    /**
     * MAX_DISTANCE_WITH_CENTER: the two atoms farthest apart and the center of the molecule.
     */
    public enum ShapeDescriptorPoints {
        MAX_DISTANCE_WITH_CENTER
    }
}
