/*
 * Models the overlap of two Gaussians from one molecule as a new Gaussian whose members are the
 * union of the atoms behind both parts, so a product can itself be combined again. Its sign
 * alternates with the summed member counts of its two parts. update folds that sign, together with
 * the mmsign factor, into the stored integral and into the distance derivative. The members BitSet
 * of atom sequence numbers drives atom iteration, equality and the overlap test used for
 * disabling.
 */
package beldetia.marvin.alignment;

import java.util.BitSet;

class MolecularGaussianProduct extends MolecularGaussian implements Interaction {

    MolecularGaussian node1, node2;
    private int memberIndex = 0;
    /**
     * Atom sequence numbers covered by this product; an atomic part contributes its own atom, and
     * a product part contributes its whole set.
     */
    BitSet members;
    double signedIntegral = 0;
    double derivateDivDist = 0;
    double dist;
    /**
     * Extra sign multiplier; setMmsign changes the stored integral and derivative only at the next
     * update.
     */
    double mmsign = 1;
    /**
     * typeScales[i] belongs to possibleTypes[i], so the two arrays must be set with matching order
     * and length.
     */
    double[] typeScales;
    int[] possibleTypes;

    /**
     * Rejects parts from different molecules. Returns null when the union of members holds a
     * single atom, for example when both parts stand for the same atom.
     */
    static public MolecularGaussianProduct create(MolecularGaussian g1, MolecularGaussian g2) {
        if (g1.getMolID() != g2.getMolID()) {
            throw new UnsupportedOperationException();
        }
        BitSet members = new BitSet();
        if (g1 instanceof AtomicGaussian) {
            members.set(g1.getFirstAtomSeq(), true);
        } else {

            MolecularGaussianProduct prod = (MolecularGaussianProduct) g1;
            members.or(prod.members);
        }
        if (g2 instanceof AtomicGaussian) {
            members.set(g2.getFirstAtomSeq(), true);
        } else {

            MolecularGaussianProduct prod = (MolecularGaussianProduct) g2;
            members.or(prod.members);
        }
        if (members.cardinality() == 1) {
            return null;
        }
        return new MolecularGaussianProduct(g1, g2, members);
    }

    MolecularGaussianProduct(MolecularGaussian g1, MolecularGaussian g2, BitSet members) {
        super(g1.getMolID());
        node1 = g1;
        node2 = g2;
        this.members = members;
        // update runs last, because it reads node1, node2 and members.
        update();
    }
    /*
     * return the square of distance
     */


    public double getDistSQ() {
        return node1.getDistSQ((Gaussian) node2);
    }

    

    /*
     * Return -1 or 1 if the interaction is attractive or repulsive
     */
    public double sign() {
        double sign = 1;
        // A member-count sum of 2 gives -1, and a sum of 3 gives +1.
        if ((node1.getMemberCount() + node2.getMemberCount()) % 2 == 0) {
            sign = -1;
        }
        return sign;
    }

    /*
     * updates distance, signedIntegral etc.
     */
    public final void update() {
        // productOf receives this object and runs before a and p are read below, so this order
        // must be kept.
        dist = Math.sqrt(productOf(node1, node2, this));
        double sign = sign();
        double x = Math.PI / a;
        x = Math.sqrt(x * x * x);
        // Derivative over distance: -2·(a1·a2/a)·p·(π/a)^1.5, times both signs.
        derivateDivDist = -2 * ((node1.a * node2.a) / a) * p * x * sign * mmsign;
        signedIntegral = super.integral() * sign * mmsign;
    }

    public int getMemberCount() {
        return members.cardinality();
    }

    public void setPossibleTypes(int types[]) {
        this.possibleTypes = types;
    }

    /*
     * set type scale of each type
     */
    public void setTypeScales(double s[]) {
        typeScales = s;
    }

    public void printTypes(NodeColor c) {
        for (int i = 0; i < typeScales.length; i++) {
            System.err.println(c.typeLabel(possibleTypes[i]) + " " + typeScales[i]);
        }
    }

    /**
     * Linear search through possibleTypes using the color's type comparison; throws when nothing
     * matches, and requires both setters to have been called.
     */
    public double getTypeScale(int type, NodeColor c) {
        for (int i = 0; i < possibleTypes.length; i++) {
            if (c.isSameType(type, possibleTypes[i])) {
                return typeScales[i];
            }
        }
        throw new UnsupportedOperationException("type scale error");
    }

    @Override
    public String toString() {

        String s = "MolecularGaussianProduct MolID: " + molID;
        if (members != null) {
            s += " members: " + members.toString();
        }
        return s;
    }

    /**
     * Overloads rather than overrides Object.equals, so it applies only to calls with a Node
     * argument. It requires the same molecule and identical member sets.
     */
    public boolean equals(Node al) {
        if (!(al instanceof MolecularGaussianProduct)) {
            return false;
        }
        if (al.getMolID() != molID) {
            return false;
        }
        MolecularGaussianProduct other = (MolecularGaussianProduct) al;
        return other.members.equals(members);
    }

    public boolean isRealAtom() {
        return false;
    }

    /**
     * Walks the set bits with the shared memberIndex cursor. For members {2,5}, getFirstAtomSeq
     * gives 2, then getNextAtomSeq gives 5 and then -1. Interleaved iterations over one product
     * disturb each other.
     */
    private int getAtomSeqs() {

        if (members == null) {
            return -1;
        }
        while (memberIndex < members.length()) {
            if (members.get(memberIndex)) {
                return memberIndex++;
            }
            memberIndex++;
        }
        return -1;

    }

    public int getFirstAtomSeq() {
        memberIndex = 0;
        return getAtomSeqs();
    }

    public int getNextAtomSeq() {
        return getAtomSeqs();
    }

    public double getDist() {
        return dist;
    }

    public double derivateDividedByDist() {
        return derivateDivDist;
    }

    /**
     * Applies the same sign rule as sign(), but leaves out mmsign.
     */
    public double getValue(double rSquare) {
        double sign = 1;
        if ((node1.getMemberCount()
                + node2.getMemberCount()) % 2 == 0) {
            sign = -1;
        }
        return super.getValue(rSquare) * sign;
    }

    public double getEnergy() {
        return signedIntegral;
    }

    public Node getNode1() {
        return node1;
    }

    public Node getNode2() {
        return node2;
    }

    /**
     * Clears b first, so its earlier contents are lost, and returns the same object.
     */
    public BitSet markAtoms(BitSet b) {
        b.clear();
        b.or(members);
        return b;
    }

    public boolean hasCommonMember(Node node) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public int getType() {
        return 0;
    }

    /**
     * Identical to getEnergy; both stay stale until update runs again.
     */
    public double integral() {
        return signedIntegral;
    }

    public void setMmsign(double mmsign) {
        this.mmsign = mmsign;
    }

    public void setType(int t) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public int getOriginalAtomType() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public boolean isSelected() {
        return false;
    }

    @Override
    public boolean equalsForDisabling(Node al) {
        if (!(al instanceof MolecularGaussianProduct)) {
            return false;
        }
        if (al.getMolID() != molID) {
            return false;
        }
        MolecularGaussianProduct other = (MolecularGaussianProduct) al;
        // True when the two member sets share at least one atom, so {1,2} and {2,3} match here,
        // although equals would reject them.
        BitSet tmp = new BitSet();
        other.markAtoms(tmp);
        tmp.and(members);
        return tmp.cardinality() > 0;
    }
}
