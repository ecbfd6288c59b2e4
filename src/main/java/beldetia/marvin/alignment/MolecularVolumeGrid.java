/*
 * Estimates the volume of the union of all atoms' van der Waals spheres. It samples a regular grid
 * over the bounding box of the atom centers, widened by a margin on each side, and each grid point
 * inside any sphere adds one cubic bin.
 */
package beldetia.marvin.alignment;

import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

/**
 * Grid based volume of the van der Waals spheres of a molecule.
 */
class MolecularVolumeGrid {

    private static class Sphere {

        double[] center;
        double radius;
        

        public Sphere(double[] center, double radius) {
            this.center = center;
            this.radius = radius;
        }

        public boolean isIn(double[] crdPos) {
            double r = MolGeom.getLength(center, crdPos);
            // The comparison is strict, so a point exactly on the surface counts as outside.
            return r < radius;
        }
    }
    /**
     * Starts at 2.5 and is raised to the largest atomic radius, so no sphere reaches past the
     * sampled box.
     */
    private float margin = 2.5f;
    /**
     * Grid step. Cost grows with the cube of 1/bin; a 10-unit span gives 1000 points per axis,
     * which is 10^9 points in total.
     */
    private float bin = 0.01f;
    private Sphere[] sphere;

    public MolecularVolumeGrid(Molecule m) {
        double crd[][] = MolGeom.getCoordniates(m);
        sphere = new Sphere[m.getAtomCount()];
        for (int i = 0; i < m.getAtomCount(); i++) {
            MolAtom a = m.getAtom(i);
            double r = PeriodicSystem.getVanDerWaalsRadius(a.getAtno());
            if (margin < r) {
                margin = (float) r;
            }
            sphere[i] = new Sphere(crd[i], r);
        }

    }

    /**
     * Returns the smallest or largest center coordinate on axis i; with no spheres it returns
     * negative infinity.
     */
    private double getMinMax(int i, boolean max) {
        double val = Double.NEGATIVE_INFINITY;
        boolean first = true;
        for (Sphere s : sphere) {
            double c = s.center[i];
            if (first) {
                val = c;
                first = false;
            }
            if (max) {
                if (c > val) {
                    val = c;
                }
            } else {
                if (c < val) {
                    val = c;
                }
            }
        }

        return val;
    }

    public double volume() {
        double v = 0D;
        double[] crdPos = new double[3];
        float[] origo = new float[3];
        origo[0] = (float) (getMinMax(0, false) - margin);
        double maxX = getMinMax(0, true) + margin;
        origo[1] = (float) (getMinMax(1, false) - margin);
        double maxY = getMinMax(1, true) + margin;
        origo[2] = (float) (getMinMax(2, false) - margin);
        double maxZ = getMinMax(2, true) + margin;
        // The division is truncated, so any partial last bin is skipped; a span of 10.005 gives
        // 1000 steps.
        int sizeX = (int) ((maxX - origo[0]) / bin);
        int sizeY = (int) ((maxY - origo[1]) / bin);
        int sizeZ = (int) ((maxZ - origo[2]) / bin);
        for (int ix = 0; ix < sizeX; ix++) {
            crdPos[0] = origo[0] + ix * bin;
            for (int iy = 0; iy < sizeY; iy++) {
                crdPos[1] = origo[1] + iy * bin;

                for (int iz = 0; iz < sizeZ; iz++) {
                    crdPos[2] = origo[2] + iz * bin;
                    v += getFunctionValue(crdPos);
                }

            }
        }
        return v;
    }

    private double getFunctionValue(double[] crdPos) {
        // The search stops at the first sphere that contains the point, so a point where spheres
        // overlap is counted only once.
        for (Sphere s : sphere) {
            if (s.isIn(crdPos)) {
                return bin * bin * bin;
            }
        }
        return 0.0D;
    }
}
