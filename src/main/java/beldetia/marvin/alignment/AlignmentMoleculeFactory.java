/*
 * Turns a Molecule into an AlignmentMolecule. generate prepares a clone of the input. build puts
 * one typed Gaussian on each atom and adds center points. When enabled, distanceRanges then
 * records the distance span of each pair of selected nodes. Coordinate rows hold the atoms first
 * and then the centers in the order they were added: ring centers, then the whole-molecule center
 * last. For a flexible molecule a second, separately built FlexibleMolecule is the working copy
 * for MinMaxDistance, and nodes are matched between the two builds by row.
 */
package beldetia.marvin.alignment;

import beldetia.marvin.modelling.mm.Dreiding;
import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

import java.util.ArrayList;
import java.util.List;

/**
 * Makes AlignmentMolecules: one atomic Gaussian per atom, typed by the coloring, optionally ring
 * centers, the shape points and the distance ranges of the selected nodes.
 */
class AlignmentMoleculeFactory {

    /**
     * Told how far the distance ranges of a molecule have got.
     */
    interface ProgressBarInterface {

        void setProgress(int done, int total);
    }

    /**
     * Types given to ring center nodes in build, chosen by isAromatic.
     */
    private static final int AROMATIC_RING_CENTER = 512;
    private static final int ALIPHATIC_RING_CENTER = 1024;

    private boolean aromatize = true;
    private boolean dehidrogenize = false;
    private boolean createRingCenters = false;
    private boolean generateDistanceRanges = false;
    private boolean forcedFlexible = false;
    private AlignmentProperties.NodeType nodeType = AlignmentProperties.NodeType.GAUSS_VOLUME_SIMPLE_FAST;
    private AlignmentProperties.ColoringScheme color = AlignmentProperties.ColoringScheme.EXTENDED_ATOMTYPES;
    private AlignmentProperties.ShapeDescriptorPoints shape =
            AlignmentProperties.ShapeDescriptorPoints.MAX_DISTANCE_WITH_CENTER;
    private ProgressBarInterface progressBar;
    /**
     * Integer.MAX_VALUE leaves every ring rigid, because FlexibleMolecule skips rings shorter than
     * this size.
     */
    private int flexibleRingSize = Integer.MAX_VALUE;
    private double p = 2.7;

    void setAromatize(boolean b) {
        aromatize = b;
    }

    void setDehidrogenize(boolean b) {
        dehidrogenize = b;
    }

    void setCreateRingCenters(boolean b) {
        createRingCenters = b;
    }

    void setNodeType(AlignmentProperties.NodeType t) {
        nodeType = t;
    }

    void setGenerateDistanceRanges(boolean b) {
        generateDistanceRanges = b;
    }

    void setColor(AlignmentProperties.ColoringScheme s) {
        color = s;
    }

    AlignmentProperties.ColoringScheme getColor() {
        return color;
    }

    void setShape(AlignmentProperties.ShapeDescriptorPoints s) {
        shape = s;
    }

    void setProgressBar(ProgressBarInterface bar) {
        progressBar = bar;
    }

    /**
     * Forced flexible molecules also turn bonds to end atoms such as hydrogens.
     */
    void setForcedFlexible(boolean b) {
        forcedFlexible = b;
    }

    /**
     * Rings of at least this many atoms are made flexible.
     */
    void setFlexibleRingSize(int s) {
        flexibleRingSize = s;
    }

    /**
     * Height of the atomic Gaussians.
     */
    void setP(double p) {
        this.p = p;
    }

    /**
     * Works on a clone of m, which becomes the molecule's getMoleculeOrig(): hydrogens removed and
     * aromatized when set to, cleaned to 3D when not 3D.
     *
     * @param translateAndRotate the starting value of initVariables' flag
     * @param flexible a FlexibleMolecule, else a rigid one
     */
    AlignmentMolecule generate(int molID, Molecule m, boolean translateAndRotate, boolean flexible)
            throws AlignmentException {
        // The hydrogen removal, aromatization and 3D cleaning below act on this clone, not on m.
        Molecule mol = m.cloneMolecule();
        if (dehidrogenize) {
            mol.removeHydrogens();
        }
        if (aromatize) {
            mol.aromatize();
        }
        // Any dimension other than 3 gets 3D coordinates first, because build reads the
        // coordinates straight from mol.
        if (mol.getDim() != 3) {
            mol.clean(3, "");
        }
        AlignmentMolecule am = build(molID, mol, flexible);
        am.initVariables(translateAndRotate);
        if (generateDistanceRanges) {
            // A rigid molecule passes null and gets fixed distances; a flexible one gets its own
            // working copy, built again from the same mol.
            am.distanceRanges = distanceRanges(am, flexible ? (FlexibleMolecule) build(molID, mol, true) : null);
        }
        return am;
    }

    private AlignmentMolecule build(int molID, Molecule mol, boolean flexible) throws AlignmentException {
        NodeColor nc = NodeColor.create(color);
        int n = mol.getAtomCount();
        List<int[]> centers = new ArrayList<>();
        List<Integer> centerTypes = new ArrayList<>();
        if (createRingCenters) {
            // One center per SSSR ring, added before the shape center so that the whole-molecule
            // center ends up in the last row.
            for (int[] ring : mol.getSSSR()) {
                centers.add(ring);
                centerTypes.add(isAromatic(mol, ring) ? AROMATIC_RING_CENTER : ALIPHATIC_RING_CENTER);
            }
        }
        double[][] atomCrd = MolGeom.getCoordniates(mol);
        int[] far = null;
        // An empty molecule gets no shape points, since farthest would have no pair and the center
        // no members.
        if (shape != null && n > 0) {
            far = farthest(atomCrd);
            int[] all = new int[n];
            for (int i = 0; i < n; i++) {
                all[i] = i;
            }
            centers.add(all);
            centerTypes.add(nc.labelWithShape(0));
        }
        // Row n+k holds centers.get(k); for example, 10 atoms, 2 rings and a shape center give 13
        // rows, with the shape center in row 12.
        double[][] crd = new double[n + centers.size()][];
        // Copies references, so crd[i] and atomCrd[i] are the same arrays for each atom.
        System.arraycopy(atomCrd, 0, crd, 0, n);
        int[] types = new int[n];
        NodeSum nodes = new NodeSum(nc);
        nodes.setNodeType(nodeType);
        for (int i = 0; i < n; i++) {
            types[i] = type(mol, i);
            // Only the two farthest atoms carry the shape label; with a single atom far is {0,0}
            // and that one atom does.
            boolean shapePoint = far != null && (i == far[0] || i == far[1]);
            nodes.add(new AtomicGaussian(molID, i, new int[]{i}, true, shapePoint ? nc.labelWithShape(types[i]) : types[i],
                    PeriodicSystem.getVanDerWaalsRadius(mol.getAtom(i).getAtno()), p, crd[i], nc));
        }
        for (int k = 0; k < centers.size(); k++) {
            // Center coordinates start at the origin until am.update() below places each center
            // among its member atoms.
            crd[n + k] = new double[3];
            // A center uses carbon's van der Waals radius whatever its members are.
            nodes.add(new AtomicGaussian(molID, n + k, centers.get(k), false, centerTypes.get(k),
                    PeriodicSystem.getVanDerWaalsRadius(6), p, crd[n + k], nc));
        }
        if (far != null) {
            // Nodes were added in row order, so get(row) returns that row's node and crd.length-1
            // is the whole-molecule center.
            nodes.setShapeNodes(new Node[]{nodes.get(far[0]), nodes.get(far[1]), nodes.get(crd.length - 1)});
        }
        AlignmentMolecule am = flexible
                ? new FlexibleMolecule(mol, crd, nodes, centers, types, flexibleRingSize, forcedFlexible)
                : new AlignmentMolecule(mol, crd, nodes, centers, types);
        am.setMolID(molID);
        // Required before use, as it fills the center coordinates left at zero above.
        am.update();
        return am;
    }

    /**
     * SAME, like any scheme not listed, gives every atom type 0.
     */
    private int type(Molecule mol, int i) {
        switch (color) {
            case ATOM_TYPES:
                return mol.getAtom(i).getAtno();
            case EXTENDED_ATOMTYPES:
                return Dreiding.getDreidingAtomType(mol.getAtom(i)) + NodeColor.ExtendedAtomColoring.OFFSET;
            case PHARMACOPHORE:
                return Pharmacophore3D.type(mol.getAtom(i));
            default:
                return 0;
        }
    }

    /**
     * Returns false as soon as a bond between two consecutive ring atoms, last to first included,
     * has a type other than 4. A pair with no bond found does not change the result.
     */
    private static boolean isAromatic(Molecule mol, int[] ring) {
        for (int k = 0; k < ring.length; k++) {
            for (MolBond b : mol.getBondArray()) {
                int i = mol.indexOf(b.getAtom1());
                int j = mol.indexOf(b.getAtom2());
                int r1 = ring[k];
                int r2 = ring[(k + 1) % ring.length];
                if ((i == r1 && j == r2 || i == r2 && j == r1) && b.getType() != 4) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * @return the two atoms farthest apart
     */
    private static int[] farthest(double[][] crd) {
        // max starts at -1 so the first pair is taken even when all atoms coincide; on a tie the
        // earlier pair stays, and squared distances rank pairs the same as distances.
        int[] far = {0, 0};
        double max = -1;
        for (int i = 0; i < crd.length; i++) {
            for (int j = i + 1; j < crd.length; j++) {
                double d = MolGeom.getDistSq(crd[i], crd[j]);
                if (d > max) {
                    max = d;
                    far = new int[]{i, j};
                }
            }
        }
        return far;
    }

    /**
     * The ranges of the selected nodes' distances: their current distance for a rigid molecule,
     * the minimum and maximum over the conformations, computed on the copy work, for a flexible
     * one.
     */
    private DistanceRangeStore distanceRanges(AlignmentMolecule am, FlexibleMolecule work) throws AlignmentException {
        Node[] sel = am.nodes.getSelectedNodes();
        // One entry per unordered pair, stored with i<j in row order: 5 selected nodes give 10
        // pairs, with (0,1) at 0 and (1,2) at 4.
        int count = sel.length * (sel.length - 1) / 2;
        double[] mins = new double[count];
        double[] maxs = new double[count];
        MinMaxDistance mmd = null;
        if (work != null) {
            mmd = newMinMaxDistance();
            mmd.setMolecule(work);
        }
        int pos = 0;
        for (int i = 0; i < sel.length; i++) {
            for (int j = i + 1; j < sel.length; j++) {
                // For a rigid molecule the range collapses to the current distance, so min equals
                // max.
                if (mmd == null) {
                    mins[pos] = Math.sqrt(sel[i].getDistSQ(sel[j]));
                    maxs[pos] = mins[pos];
                } else {
                    // Each pair starts from a reset calculator. Its nodes are looked up in the
                    // working copy by their row in am, because the copy holds distinct node
                    // objects.
                    mmd.resetMap();
                    mmd.setNode1(work.getNodes().get(am.row(sel[i])));
                    mmd.setNode2(work.getNodes().get(am.row(sel[j])));
                    mins[pos] = mmd.calcMinDist();
                    maxs[pos] = mmd.calcMaxDist();
                }
                pos++;
                // Progress is reported after every pair, as pairs done out of count.
                if (progressBar != null) {
                    progressBar.setProgress(pos, count);
                }
            }
        }
        // Leaves the calculator reset once the last pair is done.
        if (mmd != null) {
            mmd.resetMap();
        }
        return new DistanceRangeStore(mins, maxs, am.nodes.color, sel);
    }

    /**
     * The calculator of the distance ranges of flexible molecules.
     */
    MinMaxDistance newMinMaxDistance() {
        return new MinMaxDistance();
    }
}
