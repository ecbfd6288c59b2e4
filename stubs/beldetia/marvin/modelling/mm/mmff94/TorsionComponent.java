// Stand-in that replaces the outside toolkit's MMFF94 torsion term: one generic threefold term
// E = V/2 (1 + cos 3 phi), V = 0.3, for every torsion, instead of MMFF94's typed parameters.
package beldetia.marvin.modelling.mm.mmff94;

import beldetia.marvin.modelling.struc.MolGeom;

public class TorsionComponent extends MMFFComponent {
    static final double V = 0.3;

    private final MMFF94 engine;
    private final InternalCoordinate torsion;
    private double dEdPhi;

    TorsionComponent(MMFF94 engine, int i, int j, int k, int l) {
        this.engine = engine;
        this.torsion = new InternalCoordinate(i, j, k, l);
    }

    /** Energy at the engine's current coordinates; 0 when the torsion is undefined (linear angle). */
    public double getEnergy() {
        int[] t = torsion.getAtomIndeces();
        try {
            double phi = MolGeom.getDihedral(engine.point(t[0]), engine.point(t[1]), engine.point(t[2]), engine.point(t[3]));
            dEdPhi = -1.5 * V * Math.sin(3 * phi);
            return V / 2 * (1 + Math.cos(3 * phi));
        } catch (MolGeom.LinearBondAngleException e) {
            dEdPhi = 0;
            return 0;
        }
    }

    /** {dE/dphi} (per radian) at the coordinates of the last getEnergy call. */
    public double[] getDerivative() {
        return new double[] {dEdPhi};
    }

    /** One internal coordinate, the torsion {i, j, k, l}. */
    public InternalCoordinate[] getInternalCoordinates() {
        return new InternalCoordinate[] {torsion};
    }
}
