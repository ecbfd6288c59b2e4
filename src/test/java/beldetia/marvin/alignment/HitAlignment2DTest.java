/*
 * Tests HitAlignment2D, which fits a 2D molecule onto a 2D reference from an atom mapping. It
 * checks that a turned and shifted copy is put back exactly with its flags kept, and that a
 * mirrored copy comes back with wedge flags 16 and 32 swapped. It also checks the errors for 3D
 * input, for results read before align or after a new molecule is set, and for a mapping whose fit
 * lifts atoms off the plane.
 */
package beldetia.marvin.alignment;

import static org.junit.jupiter.api.Assertions.*;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import org.junit.jupiter.api.Test;

class HitAlignment2DTest {

    // four atoms, not collinear; bond 0-1 wedged up, 1-2 down with an extra flag bit, 2-3 plain
    private static final double[][] XY = {{0, 0}, {1.5, 0}, {2.2, 1.3}, {0.5, -1.2}};
    private static final int[][] BONDS = {{0, 1, 16}, {1, 2, 32 | 1}, {2, 3, 0}};
    /**
     * Each reference atom is paired with the target atom of the same index.
     */
    private static final int[][] MAP = {{0, 0}, {1, 1}, {2, 2}, {3, 3}};

    private static Molecule mol2d(double[][] xy, int[][] bonds) {
        Molecule m = new Molecule();
        for (double[] p : xy) {
            m.add(new MolAtom(6, p[0], p[1], 0));
        }
        for (int[] b : bonds) {
            MolBond bond = new MolBond(m.getAtom(b[0]), m.getAtom(b[1]));
            bond.setFlags(b[2], ~0);
            m.add(bond);
        }
        // The molecule is marked 2D, which HitAlignment2D requires, as the third test shows.
        m.setDim(2);
        return m;
    }

    private static int[] flags(Molecule m) {
        int[] f = new int[m.getBondCount()];
        for (int i = 0; i < f.length; i++) {
            f[i] = m.getBond(i).getFlags();
        }
        return f;
    }

    @Test
    void turnedAndShiftedCopyIsPutBackOnTheReference() throws AlignmentException {
        Molecule ref = mol2d(XY, BONDS);
        double[][] turned = new double[XY.length][];
        for (int i = 0; i < XY.length; i++) {
            // Each point (x, y) becomes (-y + 5, x + 3), a quarter turn plus a shift, so a pure
            // rigid fit reaches rmsd 0 with an angle of π/2.
            turned[i] = new double[]{-XY[i][1] + 5, XY[i][0] + 3};
        }
        HitAlignment2D h = new HitAlignment2D(ref);
        h.setMoleculeToRotate(mol2d(turned, BONDS));
        h.align(MAP);
        assertEquals(0, h.rmsd(), 1e-6);
        assertEquals(Math.PI / 2, h.getRotationAngle(), 1e-6);
        Molecule out = h.getRotatedMoleculeAndFlipBonds();
        for (int i = 0; i < XY.length; i++) {
            assertEquals(XY[i][0], out.getAtom(i).getX(), 1e-6);
            assertEquals(XY[i][1], out.getAtom(i).getY(), 1e-6);
        }
        assertArrayEquals(flags(ref), flags(out), "not mirrored: wedges kept");
    }

    @Test
    void mirroredCopyComesBackWithWedgesFlipped() throws AlignmentException {
        // atoms 0, 2 and 4 (first, middle, last) are collinear, so the mirror is seen on another triple
        double[][] xy = {{0, 0}, {1, 1}, {2, 0}, {3, 1.5}, {4, 0}};
        int[][] bonds = {{0, 1, 16}, {1, 2, 32 | 1}, {2, 3, 0}, {3, 4, 48}};
        double[][] mirrored = new double[xy.length][];
        for (int i = 0; i < xy.length; i++) {
            // Negating y and shifting x by 2 is a reflection that no rotation can undo, so the
            // result must be mirrored: flags 16 and 32 swap, while 48 and the extra bit 1 stay.
            mirrored[i] = new double[]{xy[i][0] + 2, -xy[i][1]};
        }
        HitAlignment2D h = new HitAlignment2D(mol2d(xy, bonds));
        h.setMoleculeToRotate(mol2d(mirrored, bonds));
        h.align(new int[][]{{0, 0}, {1, 1}, {2, 2}, {3, 3}, {4, 4}});
        assertEquals(0, h.rmsd(), 1e-6);
        Molecule out = h.getRotatedMoleculeAndFlipBonds();
        assertArrayEquals(new int[]{32, 16 | 1, 0, 48}, flags(out));
        // Atom 3 was at y = -1.5 in the mirrored input, so y = 1.5 shows the output was mirrored
        // back.
        assertEquals(1.5, out.getAtom(3).getY(), 1e-6);
    }

    @Test
    void refusesThreeDimensionsResultsBeforeAlignAndOutOfPlaneMappings() throws AlignmentException {
        Molecule ref = mol2d(XY, BONDS);
        Molecule m3 = mol2d(XY, BONDS);
        m3.setDim(3);
        // A molecule marked 3D is refused both as the reference and as the molecule to rotate.
        assertThrows(IllegalArgumentException.class, () -> new HitAlignment2D(m3));
        HitAlignment2D h = new HitAlignment2D(ref);
        assertThrows(IllegalArgumentException.class, () -> h.setMoleculeToRotate(m3));
        Molecule lifted = mol2d(XY, BONDS);
        // Atom 2 is given z = 0.5 while the molecule is still marked 2D; this is refused with
        // IllegalStateException rather than IllegalArgumentException.
        lifted.getAtom(2).setXYZ(2.2, 1.3, 0.5);
        assertThrows(IllegalStateException.class, () -> h.setMoleculeToRotate(lifted));

        h.setMoleculeToRotate(mol2d(XY, BONDS));
        // Every result getter throws until align has run.
        assertThrows(IllegalStateException.class, h::rmsd);
        assertThrows(IllegalStateException.class, h::getRotationAngle);
        assertThrows(IllegalStateException.class, h::getRotatedMoleculeAndFlipBonds);
        h.align(MAP);
        h.setMoleculeToRotate(mol2d(XY, BONDS));
        assertThrows(IllegalStateException.class, h::rmsd, "a new molecule clears the last result");

        // Two reference atoms on the x axis mapped onto two atoms on a line parallel to the y axis:
        // the turn about that line is free, and the fit found lifts atoms 0 and 1 off the plane.
        double[][] xy = {{0, 0}, {1.5, 0}, {2.2, 1.3}, {2.2, -1.3}};
        h.setMoleculeToRotate(mol2d(xy, BONDS));
        assertThrows(AlignmentException.class, () -> h.align(new int[][]{{0, 2}, {1, 3}}));
    }
}
