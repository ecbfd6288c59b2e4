package beldetia.marvin.alignment;

import static org.junit.jupiter.api.Assertions.*;

import beldetia.license.LicenseException;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import org.junit.jupiter.api.Test;

class MinMaxDistanceTest {

    /** Begins behind the licence check. */
    static class Unlicensed extends MinMaxDistance {
        @Override
        void checkLicense() {
        }
    }

    /** Turns atoms 3-5 half a turn about the bond 1-2: the chain folds back. */
    private static Molecule folded(Molecule m) {
        Molecule c = m.cloneMolecule();
        MolAtom a = c.getAtom(1), b = c.getAtom(2);
        double[] u = {b.getX() - a.getX(), b.getY() - a.getY(), b.getZ() - a.getZ()};
        double uu = u[0] * u[0] + u[1] * u[1] + u[2] * u[2];
        for (int i = 3; i < 6; i++) {
            MolAtom p = c.getAtom(i);
            double[] v = {p.getX() - a.getX(), p.getY() - a.getY(), p.getZ() - a.getZ()};
            double t = 2 * (u[0] * v[0] + u[1] * v[1] + u[2] * v[2]) / uu;
            p.setXYZ(a.getX() + t * u[0] - v[0], a.getY() + t * u[1] - v[1], a.getZ() + t * u[2] - v[2]);
        }
        return c;
    }

    @Test
    void hexaneEndsStretchAndFold() throws AlignmentException {
        Molecule m = Molecules.clean(Molecules.chain(6));
        MinMaxDistance d = new Unlicensed();
        d.setMolecule(m);
        d.setMinDistTryCount(1);
        d.setAtom1(0);
        d.setAtom2(5);
        double max = d.calcMaxDist();
        double min = d.calcMinDist();
        assertTrue(max >= 6, "max " + max);
        assertTrue(min < max && min > 0, "min " + min);
        assertTrue(min < Molecules.dist(m, 0, 5), "min " + min + " not below the input distance");

        Molecule f = folded(m);
        assertTrue(Molecules.dist(f, 0, 5) < 5);
        d.setMolecule(f);
        d.setAtom1(0);
        d.setAtom2(5);
        assertEquals(max, d.calcMaxDist(), 0.05, "stretched from a folded start too");
    }

    @Test
    void atomsWithoutRotatableBondBetweenKeepTheirDistance() throws AlignmentException {
        // benzene has no rotatable bond at all; in ethylbenzene the ring atoms lie on one side of it
        for (Molecule m : new Molecule[]{Molecules.phenyl(), Molecules.phenyl(6, 6)}) {
            Molecules.clean(m);
            MinMaxDistance d = new Unlicensed();
            d.setMolecule(m);
            d.setAtom1(0);
            d.setAtom2(3);
            assertEquals(Molecules.dist(m, 0, 3), d.calcMinDist(), 1e-9);
            assertEquals(Molecules.dist(m, 0, 3), d.calcMaxDist(), 1e-9);
        }
    }

    @Test
    void bothAtomsNeededAndResetMapClearsThem() throws AlignmentException {
        Molecule m = Molecules.clean(Molecules.chain(5));
        MinMaxDistance d = new Unlicensed();
        d.setMolecule(m);
        d.setAtom1(0);
        AlignmentException e = assertThrows(AlignmentException.class, d::calcMinDist);
        assertEquals("Set both atoms to calculate distance", e.getMessage());
        assertThrows(AlignmentException.class, d::calcMaxDist);

        d.setAtom2(4);
        double max = d.calcMaxDist();
        d.resetMap();
        assertThrows(AlignmentException.class, d::calcMaxDist, "resetMap forgets the atoms");
        // a new pair is measured, not the cached answer of the last one
        d.setAtom1(0);
        d.setAtom2(1);
        assertEquals(Molecules.dist(m, 0, 1), d.calcMaxDist(), 1e-9);
        assertTrue(max > 4, "max " + max);
    }

    @Test
    void callersAreRefusedByTheLicenceCheck() {
        assertThrows(LicenseException.class, MinMaxDistance::new);
    }
}
