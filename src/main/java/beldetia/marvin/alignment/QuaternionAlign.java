package beldetia.marvin.alignment;

import java.util.ArrayList;
import java.util.List;

/**
 * Moves a molecule as a rigid body so that its constrained nodes come closest to their partners.
 */
class QuaternionAlign {

    /**
     * @throws AlignmentException when a constraint does not join a node of am to a node of
     * another molecule
     */
    void align(List<AlignmentConstraint> constr, AlignmentMolecule am) throws AlignmentException {
        List<double[]> ref = new ArrayList<>();
        List<double[]> mov = new ArrayList<>();
        for (AlignmentConstraint c : constr) {
            boolean own1 = am.row(c.getNode1()) >= 0;
            boolean own2 = am.row(c.getNode2()) >= 0;
            if (own1 == own2) {
                throw new AlignmentException("The constraint does not join the molecule to another one.");
            }
            mov.add((own1 ? c.getNode1() : c.getNode2()).getCrd());
            ref.add((own1 ? c.getNode2() : c.getNode1()).getCrd());
        }
        if (mov.isEmpty()) {
            return;
        }
        double[][] r = ref.toArray(new double[0][]);
        double[][] m = mov.toArray(new double[0][]);
        double[] from = Util.centroid(m);
        double[] to = Util.centroid(r);
        am.transform(Util.rotationMatrix(Util.fitQuaternion(r, m)), from, to);
    }
}
