package beldetia.marvin.alignment;

import java.util.BitSet;

/**
 * The Gaussian of one atom, or of a point placed at the center of some atoms (a ring or the
 * whole molecule). Its integral is the volume of the sphere of the given radius.
 */
class AtomicGaussian extends MolecularGaussian implements VanDerWaalsInterface {

    /**
     * Row of the coordinates in the molecule; for an atom, its index.
     */
    final int row;
    /**
     * The atom itself, or the atoms whose center this point is.
     */
    final int[] members;
    private final boolean realAtom;
    private final int type;
    private final double radius;
    private final NodeColor color;

    AtomicGaussian(int molID, int row, int[] members, boolean realAtom, int type, double radius, double p,
            double[] crd, NodeColor color) {
        super(molID, p, Math.PI * Math.pow(p / (4. / 3. * Math.PI * radius * radius * radius), 2. / 3.), crd);
        this.row = row;
        this.members = members;
        this.realAtom = realAtom;
        this.type = type;
        this.radius = radius;
        this.color = color;
    }

    @Override
    public int getMemberCount() {
        return 1;
    }

    @Override
    public double getTypeScale(int type, NodeColor c) {
        return c.isSameType(type, this.type) ? 1 : 0;
    }

    /**
     * True when the other node of the same molecule shares an atom with this one.
     */
    @Override
    public boolean equalsForDisabling(Node al) {
        if (al.getMolID() != molID) {
            return false;
        }
        return al.markAtoms(new BitSet()).intersects(markAtoms(new BitSet()));
    }

    @Override
    public int getType() {
        return type;
    }

    @Override
    public boolean isRealAtom() {
        return realAtom;
    }

    /**
     * @return the atom's index, or for a center its row, past the atoms
     */
    @Override
    public int getFirstAtomSeq() {
        return realAtom ? members[0] : row;
    }

    @Override
    public boolean isSelected() {
        return color.isSelected(type);
    }

    @Override
    public BitSet markAtoms(BitSet b) {
        for (int m : members) {
            b.set(m);
        }
        return b;
    }

    @Override
    public double getVanDerWaalsRadius() {
        return radius;
    }

    @Override
    public String toString() {
        return "AtomicGaussian MolID: " + molID + " row: " + row + " type: " + type;
    }
}
