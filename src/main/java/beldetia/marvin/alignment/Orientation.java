package beldetia.marvin.alignment;

import java.util.ArrayList;
import java.util.List;

/**
 * Starting orientations of am2 relative to am1. Each addConstraints call adds the constraints of
 * the next orientation to constr, which the caller empties between orientations.
 */
abstract class Orientation {

    AlignmentMolecule am1;
    AlignmentMolecule am2;
    List<AlignmentConstraint> constr = new ArrayList<>();

    Orientation(AlignmentMolecule am1, AlignmentMolecule am2) {
        this.am1 = am1;
        this.am2 = am2;
    }

    /**
     * @return false when there are no more orientations
     */
    public abstract boolean addConstraints();

    public abstract void reset();

    /**
     * @return true when the constraints stay meaningful during the overlap optimization
     */
    public abstract boolean areConstraintsAddable();

    public abstract int getOrientationCount();
}
