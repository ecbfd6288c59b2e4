package beldetia.marvin.alignment;

import static beldetia.marvin.alignment.MolecularVolumeGauss.VolumeCalculationMode.*;
import static beldetia.marvin.alignment.MolecularVolumeGauss.VolumeQuality.*;
import static org.junit.jupiter.api.Assertions.*;

import beldetia.license.LicenseException;
import beldetia.marvin.alignment.MolecularVolumeGauss.VolumeCalculationMode;
import beldetia.marvin.alignment.MolecularVolumeGauss.VolumeQuality;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;
import org.junit.jupiter.api.Test;

class MolecularVolumeTest {

    /** Begins behind the licence check. */
    static class Unlicensed extends MolecularVolumeGauss {
        @Override
        void checkLicense() {
        }
    }

    private static Molecule methanol() {
        return Molecules.of(new int[]{6, 8}, new int[]{0, 1, 1});
    }

    private static MolecularVolumeGauss volume(Molecule m, VolumeQuality q, VolumeCalculationMode mode, double p)
            throws AlignmentException {
        MolecularVolumeGauss g = new Unlicensed();
        if (q != null) {
            g.setVolumeQuality(q);
        }
        if (p > 0) {
            g.setP(p);
        }
        g.setVolumeCalculationMode(mode);
        g.setTryCount(16);
        g.setMolecule(m);
        g.run();
        return g;
    }

    @Test
    void methanolGaussianVolumeMatchesTheGridVolume() throws AlignmentException {
        Molecule m = methanol();
        MolecularVolumeGauss g = new Unlicensed();
        g.setMolecule(m);
        assertEquals(3, m.getDim(), "cleaned to 3D in place");
        g.run();
        double grid = new MolecularVolumeGrid(m).volume();
        // union of the two spheres: both volumes less the lens they share
        double r1 = PeriodicSystem.getVanDerWaalsRadius(6), r2 = PeriodicSystem.getVanDerWaalsRadius(8);
        double d = Molecules.dist(m, 0, 1);
        double lens = Math.PI * Math.pow(r1 + r2 - d, 2)
                * (d * d + 2 * d * (r1 + r2) - 3 * (r1 - r2) * (r1 - r2)) / (12 * d);
        assertEquals(4. / 3 * Math.PI * (Math.pow(r1, 3) + Math.pow(r2, 3)) - lens, grid, 0.01 * grid);
        assertEquals(grid, g.getVolume(), 0.1 * grid);
        assertEquals(m.getAtom(1).getX(), g.getMolecule().getAtom(1).getX(), 1e-9);
    }

    @Test
    void qualityAndHeightShapeTheModel() throws AlignmentException {
        Molecule m = Molecules.clean(methanol());
        double spheres = 0;
        for (int atno : new int[]{6, 8}) {
            spheres += 4. / 3 * Math.PI * Math.pow(PeriodicSystem.getVanDerWaalsRadius(atno), 3);
        }
        // FAST leaves out the overlap, whatever the height; the overlap depends on the height
        assertEquals(spheres, volume(m, FAST, AS_IN_INPUT, 0).getVolume(), 1e-6);
        assertEquals(spheres, volume(m, FAST, AS_IN_INPUT, 1.0).getVolume(), 1e-6);
        double accurate = volume(m, null, AS_IN_INPUT, 0).getVolume();
        assertTrue(accurate < spheres);
        assertNotEquals(accurate, volume(m, null, AS_IN_INPUT, 1.0).getVolume(), 0.1);
    }

    @Test
    void hexaneShrinksAndSwells() throws AlignmentException {
        Molecule m = Molecules.clean(Molecules.chain(6));
        double input = volume(m, null, AS_IN_INPUT, 0).getVolume();
        assertTrue(volume(m, null, MAXIMIZE, 0).getVolume() >= input);
        // all-anti hexane is stationary, so only the random restarts (here 15) shrink it
        MolecularVolumeGauss min = volume(m, null, MINIMIZE, 0);
        assertTrue(min.getVolume() < input - 1, min.getVolume() + " vs " + input);
        // getMolecule gives the conformer whose volume was reported
        assertEquals(min.getVolume(), volume(min.getMolecule(), null, AS_IN_INPUT, 0).getVolume(), 1e-6);
    }

    @Test
    void oneObjectServesSeveralModes() throws AlignmentException {
        Molecule m = Molecules.clean(Molecules.chain(6));
        double input = volume(m, null, AS_IN_INPUT, 0).getVolume();
        for (VolumeCalculationMode next : new VolumeCalculationMode[]{AS_IN_INPUT, MINIMIZE}) {
            MolecularVolumeGauss g = volume(m, null, MAXIMIZE, 0);
            g.setVolumeCalculationMode(next);
            g.run();
            // all-anti hexane is the largest conformer: MAXIMIZE keeps it
            assertEquals(input, next == AS_IN_INPUT ? g.getVolume() : Math.max(input, g.getVolume()), 1e-3 * input);
        }
    }

    @Test
    void fastCannotShrinkOrSwellAFlexibleMolecule() {
        Molecule m = Molecules.clean(Molecules.chain(6));
        for (VolumeCalculationMode mode : new VolumeCalculationMode[]{MINIMIZE, MAXIMIZE}) {
            AlignmentException e = assertThrows(AlignmentException.class, () -> volume(m, FAST, mode, 0));
            assertEquals("To swell or shrink the molecule select another VolumeQuality.", e.getMessage());
        }
    }

    @Test
    void callersAreRefusedByTheLicenceCheck() {
        assertThrows(LicenseException.class, MolecularVolumeGauss::new);
    }
}
