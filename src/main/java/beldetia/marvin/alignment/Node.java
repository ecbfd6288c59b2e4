package beldetia.marvin.alignment;

import java.util.BitSet;

/**
 * A point of the molecular model: an atom, a ring or shape center, or a product of these.
 */
interface Node {

    int getType();

    int getMolID();

    void setMolID(int molID);

    boolean isRealAtom();

    int getFirstAtomSeq();

    double[] getCrd();

    boolean isSelected();

    /**
     * Marks the atoms of this node in b.
     *
     * @return b
     */
    BitSet markAtoms(BitSet b);

    double getDistSQ(Node n);

    void setCenteringMember(boolean center);

    boolean isCenteringMembers();
}
