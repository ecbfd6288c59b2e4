package beldetia.marvin.alignment;

import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * Two dimensional molecule superposition
 */
public class HitAlignment2D {

    private double angle;
    private AlignRigidEasy aligner;
    /**
     * Compared against a squared length, so points closer than 1e-3 count as coincident.
     */
    private static final double NULL_VEC_SIZE = 1.e-6;
    private static final double Z_COORDINATE_LIMIT = 1.e-4;
    /**
     * Two directions count as non-collinear when the angle between them lies strictly between 10
     * and 170 degrees.
     */
    private static final double COS_ANGLE_LIMIT = Math.cos(0.17453292519943295); // 10 degrees
    private boolean flipped;
    private boolean alignWasPerformed = false;
    
    /**
     * Initializes the 2D alignment of molecule m.
     *
     * The first molecule is used as reference. The molecule to be
     * rotated is set by setMoleculeToRotate.
     *
     * @param m molecule used as reference
     */
    public HitAlignment2D(Molecule m) {
        check2D(m);
        aligner = new AlignRigidEasy();
        aligner.setReference(m);
    }

    /**
     * Set which molecule is to be rotated.
     * 
     * @param m2
     */
    public void setMoleculeToRotate(Molecule m2) {
        check2D(m2);
        aligner.setRotatable(m2);
        // Cleared so results from the previous molecule cannot be read.
        alignWasPerformed = false;
    }

    /**
     * Runs the alignment optimization for the given mapping.
     * 
     * @param map array of int arrays contains the atom index mapping
     * @throws AlignmentException if the 2D molecule is rotated out of the plane
     */
    public void align(int[][] map) throws AlignmentException {
        // The plane normal is taken before alignment and measured again on the same atom triple
        // afterwards. A sign change in its z component means the molecule was mirrored.
        Norm before = normalOfMolecule(aligner.getRotatedCoordinates());
        aligner.align(map);
        // Any rotation other than one within the plane or a half-turn flip lifts atoms off z = 0
        // and is rejected here.
        checkZExpansion(aligner.getRotatedCoordinates());
        double[] quaternion = aligner.getQuaternion();
        // Since w is in [-1,1], the angle is in [0, 2π]. For example, w ≈ 0.7071 gives π/2.
        angle = 2.0 * Math.acos(quaternion[0]);
        // With fewer than three atoms, or all atoms collinear, there is no normal and flipped
        // stays false.
        if (before != null) {
            Norm after = normalOfAtoms(aligner.getRotatedCoordinates(), before.i, before.j, before.k);
            if (after == null) {
                // A rigid rotation keeps a non-collinear triple non-collinear, so null here means
                // the geometry changed shape.
                throw new IllegalStateException("coordinates are messed up");
            }
            flipped = before.normalZ * after.normalZ < 0;
        } else {
            flipped = false;
        }
        alignWasPerformed = true;
    }
    
    boolean isFlipped() {
        checkAlignementConsistency();
        return flipped;
    }

    private void checkAlignementConsistency() {
        if (!alignWasPerformed) {
            throw new IllegalStateException("Incorrect usage: use align method first");
        }
    }

    /**
     * @return a rotated copy of the rotatable molecule.
     * 
     * @deprecated because of missleading name, use getRotatedMoleculeAndFlipBonds() instead.
     */
    @Deprecated
    public Molecule getRotatedMolecule() {
        return getRotatedMoleculeAndFlipBonds();
    }

    /**
     * @return a rotated copy of the rotatable molecule.
     * Bond orientation marks (single bond wedges) are flipped if the rotated
     * molecule has been mirrored during the alignment.
     */
    public Molecule getRotatedMoleculeAndFlipBonds() {
        checkAlignementConsistency();
        Molecule ret = aligner.getRotatedMolecule();
        if (flipped) {
            for (MolBond molBond : ret.getBondArray()) {
                flipWedge(molBond);
            }
        }
        return ret;
    }

    // checks z coordinate of all rotated atoms making sure they are all zero
    private static void checkZExpansion(double[][] crds)
            throws AlignmentException {
        for (double[] a : crds) {
            if (Math.abs(a[2]) > Z_COORDINATE_LIMIT) {
                throw new AlignmentException(
                        "2D molecule has been rotated into the 3D space. "
                        + "Atom/atom mapping error!");
            }
        }
    }

    // swaps up and down wedges
    private static void flipWedge(MolBond bond) {
        // Only the values 16 and 32 in bits 0x30 are swapped. The mask 48 leaves the other flag
        // bits untouched, and 0 or 48 stay as they are.
        if ((bond.getFlags() & 0x30) == 16) {
            bond.setFlags(32, 48);
        } else if ((bond.getFlags() & 0x30) == 32) {
            bond.setFlags(16, 48);
        }
    }

    /**
     * @return measured root mean square deviation of the molecules
     */
    public double rmsd() {
        checkAlignementConsistency();
        return aligner.rmsd();
    }

    /**
     * @return measured rotation angle (between 0 and 2 Pi radian)
     */
    public double getRotationAngle() {
        checkAlignementConsistency();
        return angle;
    }

    // finds three atoms that are not collinear and returns the
    // z component of the normal vector of their plane
    private static Norm normalOfMolecule(double[][] crd) {
        if (crd.length < 3) {
            return null;
        }

        //Try atom 0, the middle one and the last first.
        int last = crd.length - 1;
        // Tries the first, middle and last atom before the cubic search. For example, 7 atoms give
        // 0, 3, 6.
        Norm norm = normalOfAtoms(crd, 0, last / 2, last);
        if (norm != null) {
            return norm;
        } else {
            //Otherwise try all atom triples.
            for (int i = 0; i < crd.length; i++) {
                for (int j = i + 1; j < crd.length; j++) {
                    for (int k = j + 1; k < crd.length; k++) {
                        Norm other = normalOfAtoms(crd, i, j, k);
                        if (other != null) {
                            return other;
                        }
                    }
                }

            }
        }
        return null;
    }

    // unit vector from aj to ai in the xy plane, null if they coincide
    private static double[] normalVectorFor(double[] ai, double[] aj) {
        double[] v = new double[2];
        v[0] = ai[0] - aj[0];
        v[1] = ai[1] - aj[1];
        // l is the squared length here.
        double l = v[0] * v[0] + v[1] * v[1];
        if (l < NULL_VEC_SIZE) {
            return null;
        }
        l = 1.D / Math.sqrt(l);
        v[0] *= l;
        v[1] *= l;
        return v;
    }

    private static Norm normalOfAtoms(double[][] crd, int i, int j, int k) {
        double a1[] = crd[i];
        double a2[] = crd[j];
        double a3[] = crd[k];

        double v1[] = normalVectorFor(a1, a2);
        if (v1 == null) {
            return null;
        }
        double v2[] = normalVectorFor(a3, a2);

        if (v2 == null) {
            return null;
        }

        if (Math.abs(v1[0] * v2[0] + v1[1] * v2[1]) < COS_ANGLE_LIMIT) {
            return new Norm(normalZ(v1, v2), i, j, k);
        }
        return null;
    }

    private static class Norm {

        double normalZ;
        private int i, j, k;

        public Norm(double z, int i, int j, int k) {
            this.i = i;
            this.j = j;
            this.k = k;
            this.normalZ = z;
        }
    }

    // returns the z component of the cross product of v and u vectors
    private static double normalZ(double[] v, double[] u) {
        // Only the sign is used, to compare orientation before and after alignment.
        return v[0] * u[1] - v[1] * u[0];
    }

    private static void check2D(Molecule m) {
        // The molecule must report dimension 2 and every z must be within 1e-4 of zero.
        if (m.getDim() != 2) {
            throw new IllegalArgumentException("Molecule has to be in 2D.");
        }

        for (int i = 0; i < m.getAtomCount(); i++) {
            if (Math.abs(m.getAtom(i).getZ()) > Z_COORDINATE_LIMIT) {
                throw new IllegalStateException(
                        "2D molecule extends to Z direction");
            }
        }

    }

}
