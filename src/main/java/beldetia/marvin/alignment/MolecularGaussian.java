package beldetia.marvin.alignment;

import beldetia.marvin.modelling.struc.MolGeom;

abstract class MolecularGaussian extends Gaussian implements Node {

    /**
     * Factor by which bigAndSoft divides and then restores p and alpha.
     */
    public static final double BLUR = 10;
    int molID;
    private boolean centeringMember = false;

    /**
     * @param crd - coordinates
     */
    MolecularGaussian(int molID, double p, double alpha, double[] crd) {
        super(p, alpha, crd);
        this.molID = molID;
    }

    MolecularGaussian(int molID) {
        this.molID = molID;
    }

    public abstract int getMemberCount();

    public abstract double getTypeScale(int type, NodeColor c);

    /**
     * Returns the squared distance between this and the given Node.
     *
     * @param n Node
     * @return squared distance
     */
    @Override
    public double getDistSQ(Node n) {
        // Returns the squared distance without a square root; compare it against squared
        // thresholds.
        return MolGeom.getDistSq(crd, n.getCrd());
    }

    /**
     * Returns the ID of molecule the Gaussian belongs to.
     *
     * @return ID
     */
    @Override
    public int getMolID() {
        return molID;
    }

    /**
     * Sets the ID of molecule the Gaussian belongs to.
     *
     * @param molID ID
     */
    @Override
    public void setMolID(int molID) {
        this.molID = molID;
    }

    /**
     * Sets whether this node is a centering member.
     */
    @Override
    public void setCenteringMember(boolean center) {
        this.centeringMember = center;
    }

    @Override
    public boolean isCenteringMembers() {
        return centeringMember;
    }

    public abstract boolean equalsForDisabling(Node al);

    // true makes the Gaussian bigger and softer, false reverts it
    public void bigAndSoft(boolean b) {
        if (b) {
            p /= BLUR;
            a /= BLUR;
        } else {
            p *= BLUR;
            a *= BLUR;

        }
    }
}
