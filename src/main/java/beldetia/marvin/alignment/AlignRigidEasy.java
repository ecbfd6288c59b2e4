package beldetia.marvin.alignment;

import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.struc.Molecule;

/**
 * Least-squares superposition of the rotatable molecule on the reference over mapped atom pairs:
 * the mapped atoms' centroids are brought together and the best rotation found by quaternion.
 */
class AlignRigidEasy {

    private Molecule reference;
    private Molecule rotatable;
    private double[][] rotated;
    private double[] quaternion = {1, 0, 0, 0};
    private int[][] map = new int[0][];

    void setReference(Molecule m) {
        reference = m;
    }

    void setRotatable(Molecule m) {
        rotatable = m;
        rotated = MolGeom.getCoordniates(m);
    }

    /**
     * @return the rotatable molecule's coordinates, rotated once align has run
     */
    double[][] getRotatedCoordinates() {
        return rotated;
    }

    /**
     * @param map pairs {reference atom, rotatable atom}
     */
    void align(int[][] map) {
        this.map = map;
        double[][] input = MolGeom.getCoordniates(rotatable);
        double[][] ref = new double[map.length][];
        double[][] mov = new double[map.length][];
        for (int i = 0; i < map.length; i++) {
            ref[i] = crd(reference, map[i][0]);
            mov[i] = input[map[i][1]];
        }
        quaternion = Util.fitQuaternion(ref, mov);
        double[][] r = Util.rotationMatrix(quaternion);
        double[] from = Util.centroid(mov);
        double[] to = Util.centroid(ref);
        for (int i = 0; i < input.length; i++) {
            double[] y = Util.apply(r, MolGeom.sub(input[i], from), false);
            for (int k = 0; k < 3; k++) {
                rotated[i][k] = y[k] + to[k];
            }
        }
    }

    /**
     * @return {w, x, y, z}
     */
    double[] getQuaternion() {
        return quaternion;
    }

    /**
     * @return a copy of the rotatable molecule with the rotated coordinates
     */
    Molecule getRotatedMolecule() {
        Molecule m = rotatable.cloneMolecule();
        MolGeom.putCoordinates(m, rotated);
        return m;
    }

    /**
     * @return root mean square distance of the mapped pairs
     */
    double rmsd() {
        double s = 0;
        for (int[] pair : map) {
            s += MolGeom.getDistSq(crd(reference, pair[0]), rotated[pair[1]]);
        }
        return map.length == 0 ? 0 : Math.sqrt(s / map.length);
    }

    private static double[] crd(Molecule m, int i) {
        return new double[]{m.getAtom(i).getX(), m.getAtom(i).getY(), m.getAtom(i).getZ()};
    }
}
