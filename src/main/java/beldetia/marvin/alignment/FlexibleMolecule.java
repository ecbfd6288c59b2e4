package beldetia.marvin.alignment;

import beldetia.marvin.modelling.mm.mmff94.MMFF94Exception;
import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.Random;

/**
 * A molecule whose rotatable bonds turn. A bond is rotatable when it is single, not in a ring,
 * not next to a triple bond, and both its ends have another heavy neighbour (any neighbour when
 * forced flexible). In a ring of at least the flexible ring size one single bond is cut, its
 * length and every bond angle at its two atoms held by IntraMolDistanceConstraints, and the
 * ring's other single bonds turn too. The internal
 * energy is the force field's torsion and long-range terms plus the intra-molecular constraints.
 */
class FlexibleMolecule extends AlignmentMolecule {

    /**
     * Atom that stays in place when a dihedral turns one side only.
     */
    private static final int ROOT = 0;
    private static final double PROXIMITY_DISTANCE = 8;
    private static final double RING_CLOSURE_WEIGHT = 100;

    private final List<Dihedral> dihedrals = new ArrayList<>();
    private final List<Dihedral> order = new ArrayList<>();
    private final List<MolecularConstraint> intraMolConstr = new ArrayList<>();
    private final List<int[]> longRange = new ArrayList<>();
    private List<int[]> near = longRange;
    private boolean proximity;
    private boolean rigid;
    private final ForceFieldInterface ff;
    /**
     * Neighbours of each atom without the cut ring bonds.
     */
    private final List<List<Integer>> tree = new ArrayList<>();

    FlexibleMolecule(Molecule m, double[][] crd, NodeSum nodes, List<int[]> centerMembers, int[] types,
            int flexibleRingSize, boolean forcedFlexible) throws AlignmentException {
        super(m, crd, nodes, centerMembers, types);
        int n = m.getAtomCount();
        int[] ringCount = new int[m.getBondCount()];
        BitSet cut = new BitSet();
        BitSet ringRotatable = new BitSet();
        int[][] rings = m.getSSSR();
        for (int[] ring : rings) {
            for (int k = 0; k < ring.length; k++) {
                ringCount[bondIndex(m, ring[k], ring[(k + 1) % ring.length])]++;
            }
        }
        for (int[] ring : rings) {
            if (ring.length < flexibleRingSize) {
                continue;
            }
            int cut0 = -1;
            for (int k = 0; k < ring.length; k++) {
                int bi = bondIndex(m, ring[k], ring[(k + 1) % ring.length]);
                if (m.getBond(bi).getType() == 1 && ringCount[bi] == 1) {
                    if (cut0 == -1) {
                        cut0 = k;
                        cut.set(bi);
                    } else {
                        ringRotatable.set(bi);
                    }
                }
            }
            // the cut bond and every bond angle at its two atoms are held: each neighbour of one
            // end keeps its distance to the other end
            for (int e = 0; cut0 != -1 && e < 2; e++) {
                MolAtom end = m.getAtom(ring[(cut0 + e) % ring.length]);
                int p2 = ring[(cut0 + 1 - e) % ring.length];
                for (int k = e - 1; k < end.getBondCount(); k++) {
                    int p1 = m.indexOf(k == -1 ? end : end.getBond(k).getOtherAtom(end));
                    if (p1 == p2) {
                        continue;
                    }
                    IntraMolDistanceConstraint c = new IntraMolDistanceConstraint(p1, p2,
                            new QuadraticPotential(MolGeom.getLength(crd[p1], crd[p2]), RING_CLOSURE_WEIGHT, 0.1));
                    c.tryToMap(nodes.get(p1), p1);
                    c.tryToMap(nodes.get(p2), p2);
                    intraMolConstr.add(c);
                }
            }
        }
        for (int i = 0; i < n; i++) {
            tree.add(new ArrayList<>());
        }
        for (int bi = 0; bi < m.getBondCount(); bi++) {
            if (!cut.get(bi)) {
                int i = m.indexOf(m.getBond(bi).getAtom1());
                int j = m.indexOf(m.getBond(bi).getAtom2());
                tree.get(i).add(j);
                tree.get(j).add(i);
            }
        }
        for (int bi = 0; bi < m.getBondCount(); bi++) {
            MolBond bond = m.getBond(bi);
            int i = m.indexOf(bond.getAtom1());
            int j = m.indexOf(bond.getAtom2());
            if (cut.get(bi) || bond.getType() != 1 || ringCount[bi] > 0 && !ringRotatable.get(bi)) {
                continue;
            }
            int a = otherNeighbour(m, i, j, forcedFlexible);
            int d = otherNeighbour(m, j, i, forcedFlexible);
            if (a == -1 || d == -1) {
                continue;
            }
            BitSet sideC = reach(j, i);
            if (sideC.get(i)) {
                continue;
            }
            BitSet sideB = new BitSet();
            sideB.set(0, n);
            sideB.andNot(sideC);
            dihedrals.add(new Dihedral(a, i, j, d, sideB, sideC, getMolCrd()));
        }
        try {
            ff = new MMFF();
        } catch (MMFF94Exception e) {
            throw new AlignmentException(e.getMessage());
        }
        ff.init(m);
        int[][] topo = new int[n][];
        for (int i = 0; i < n; i++) {
            topo[i] = bondDistances(m, i);
        }
        for (int i = 0; i < n; i++) {
            for (int j = i + 1; j < n; j++) {
                if (topo[i][j] > 3 && separated(i, j)) {
                    longRange.add(new int[]{i, j});
                }
            }
        }
        createDFIterator();
    }

    private static int bondIndex(Molecule m, int i, int j) {
        MolAtom ai = m.getAtom(i);
        for (int k = 0; k < ai.getBondCount(); k++) {
            if (ai.getBond(k).getOtherAtom(ai) == m.getAtom(j)) {
                for (int bi = 0; bi < m.getBondCount(); bi++) {
                    if (m.getBond(bi) == ai.getBond(k)) {
                        return bi;
                    }
                }
            }
        }
        throw new IllegalStateException("no bond " + i + "-" + j);
    }

    /**
     * @return a neighbour of atom i other than j across a bond that is not cut, heavy unless any
     * will do, and -1 when i has none or a triple bond
     */
    private int otherNeighbour(Molecule m, int i, int j, boolean any) {
        MolAtom ai = m.getAtom(i);
        for (int k = 0; k < ai.getBondCount(); k++) {
            if (ai.getBond(k).getType() == 3) {
                return -1;
            }
        }
        for (int o : tree.get(i)) {
            if (o != j && (any || m.getAtom(o).getAtno() > 1)) {
                return o;
            }
        }
        return -1;
    }

    /**
     * @return the atoms reached from start without crossing the cut bonds or the bond to
     * blocked
     */
    private BitSet reach(int start, int blocked) {
        BitSet seen = new BitSet();
        Deque<Integer> todo = new ArrayDeque<>();
        seen.set(start);
        todo.add(start);
        while (!todo.isEmpty()) {
            int u = todo.poll();
            for (int v : tree.get(u)) {
                if (!seen.get(v) && !(u == start && v == blocked)) {
                    seen.set(v);
                    todo.add(v);
                }
            }
        }
        return seen;
    }

    private static int[] bondDistances(Molecule m, int start) {
        int[] dist = new int[m.getAtomCount()];
        Arrays.fill(dist, Integer.MAX_VALUE);
        dist[start] = 0;
        Deque<Integer> todo = new ArrayDeque<>();
        todo.add(start);
        while (!todo.isEmpty()) {
            int u = todo.poll();
            MolAtom au = m.getAtom(u);
            for (int k = 0; k < au.getBondCount(); k++) {
                int v = m.indexOf(au.getBond(k).getOtherAtom(au));
                if (dist[v] == Integer.MAX_VALUE) {
                    dist[v] = dist[u] + 1;
                    todo.add(v);
                }
            }
        }
        return dist;
    }

    private boolean separated(int i, int j) {
        for (Dihedral d : dihedrals) {
            if (d.sideB.get(i) != d.sideB.get(j)) {
                return true;
            }
        }
        return false;
    }

    List<Dihedral> getDihedrals() {
        return dihedrals;
    }

    void setOneSideRotationForAllDihedrals(boolean b) {
        for (Dihedral d : dihedrals) {
            d.oneSide = b;
        }
    }

    /**
     * Takes the long-range pairs closer than PROXIMITY_DISTANCE now as the ones to evaluate.
     */
    void resetProximities() {
        if (!proximity) {
            return;
        }
        near = new ArrayList<>();
        for (int[] p : longRange) {
            if (MolGeom.getLength(getMolCrd()[p[0]], getMolCrd()[p[1]]) < PROXIMITY_DISTANCE) {
                near.add(p);
            }
        }
    }

    /**
     * With proximity only the long-range pairs found close by resetProximities are evaluated.
     */
    void setProximity(boolean proximity) {
        this.proximity = proximity;
        near = longRange;
        resetProximities();
    }

    static void updateConstraints(List<AlignmentConstraint> constr) {
        for (AlignmentConstraint c : constr) {
            c.update();
        }
    }

    void updateConstraints() {
        for (MolecularConstraint c : intraMolConstr) {
            c.update();
        }
    }

    double constraintEnergy() {
        double e = 0;
        for (MolecularConstraint c : intraMolConstr) {
            if (c.getNode1() != null && c.getNode2() != null) {
                e += c.getEnergy();
            }
        }
        return e;
    }

    /**
     * @return the internal energy: torsions, long-range pairs and intra-molecular constraints
     */
    double functionValue() {
        ff.setCoordinates(getMolCrd());
        double e = constraintEnergy();
        for (Dihedral d : dihedrals) {
            e += ff.dihedralEnergy(Math.min(d.b, d.c), Math.max(d.b, d.c));
        }
        for (int[] p : near) {
            e += ff.longRangeEnergy(p[0], p[1]);
        }
        return e;
    }

    /**
     * Adds the internal energy's derivative to cg (coordinates) and to g (torsions), then turns cg
     * into the derivative by the variables.
     */
    @Override
    void addGradient(double[][] cg, double[] g) {
        if (rigid) {
            super.addGradient(cg, g);
            return;
        }
        ff.setCoordinates(getMolCrd());
        double[][] x = getMolCrd();
        for (int[] p : near) {
            double r = MolGeom.getLength(x[p[0]], x[p[1]]);
            double k = ff.longRangeGradient(p[0], p[1]) / r;
            for (int i = 0; i < 3; i++) {
                cg[p[0]][i] += k * (x[p[0]][i] - x[p[1]][i]);
                cg[p[1]][i] -= k * (x[p[0]][i] - x[p[1]][i]);
            }
        }
        for (MolecularConstraint c : intraMolConstr) {
            if (c.getNode1() != null && c.getNode2() != null) {
                addConstraintGradient(cg, c);
            }
        }
        super.addGradient(cg, g);
        for (Dihedral d : dihedrals) {
            g[d.getPosition()] += d.gradient(cg) + ff.dihedralGradient(Math.min(d.b, d.c), Math.max(d.b, d.c));
        }
    }

    @Override
    int assignPositions(int pos) {
        pos = super.assignPositions(pos);
        if (!rigid) {
            for (Dihedral d : dihedrals) {
                d.setPosition(pos);
                pos += d.getLength();
            }
        }
        return pos;
    }

    @Override
    void readVariables(double[] v) {
        super.readVariables(v);
        if (!rigid) {
            for (Dihedral d : dihedrals) {
                d.recalcAngleQuietly();
                d.getVariable(v);
            }
        }
    }

    /**
     * Turns the dihedrals, in depth-first order, to the values at their positions, then applies
     * the rigid-body variables.
     */
    @Override
    void setVariables(double[] variables) {
        if (!rigid) {
            for (Dihedral d : order) {
                d.setAngle(variables[d.getPosition()]);
            }
        }
        super.setVariables(variables);
    }

    /**
     * Marks the dihedrals whose bond lies between two of the given atoms: randomizing skips them.
     */
    void disableDihedralsForRandomize(int[] index) {
        BitSet s = new BitSet();
        for (int i : index) {
            s.set(i);
        }
        for (Dihedral d : dihedrals) {
            d.setDisableForRandomize(s.get(d.b) && s.get(d.c));
        }
    }

    void randomizeDihedrals(Random random) {
        for (Dihedral d : dihedrals) {
            if (!d.isDisableForRandomize()) {
                d.rotate((2 * random.nextDouble() - 1) * Math.PI);
            }
        }
        update();
    }

    void setRigidMol() {
        rigid = true;
    }

    @Override
    boolean isRigid() {
        return rigid;
    }

    @Override
    boolean isRigidMol() {
        return rigid || dihedrals.isEmpty();
    }

    /**
     * Orders the dihedrals as a depth-first walk from the root meets their bonds, and makes each
     * turn the side away from the root when one side turns.
     */
    @Override
    void createDFIterator() {
        int[] seen = new int[tree.size()];
        int count = 0;
        for (int s = 0; s < tree.size(); s++) {
            if (seen[s] > 0) {
                continue;
            }
            Deque<Integer> stack = new ArrayDeque<>();
            stack.push(s);
            while (!stack.isEmpty()) {
                int u = stack.pop();
                if (seen[u] == 0) {
                    seen[u] = ++count;
                    for (int v : tree.get(u)) {
                        stack.push(v);
                    }
                }
            }
        }
        order.clear();
        order.addAll(dihedrals);
        order.sort(Comparator.comparingInt(d -> Math.max(seen[d.b], seen[d.c])));
        for (Dihedral d : dihedrals) {
            d.defaultSide = d.sideC.get(ROOT) ? 0 : 1;
        }
    }

    @Override
    void updateIterator() {
        for (Dihedral d : order) {
            d.recalcAngleQuietly();
        }
    }

    void updateDihedrals() {
        for (Dihedral d : dihedrals) {
            d.recalcAngleQuietly();
        }
    }

    /**
     * Places the ring and shape centers at the centers of their atoms.
     */
    void updateRingCenters() {
        super.update();
    }

    @Override
    void update() {
        super.update();
        updateDihedrals();
        updateConstraints();
    }

    /**
     * An index past the atoms is the row of a center, which moves with every dihedral that turns
     * any of its atoms against the other end.
     */
    boolean isThereFlexiblePathBetween(int atom1, int atom2) {
        BitSet other = nodes.get(atom2).markAtoms(new BitSet());
        return !rigid && nodes.get(atom1).markAtoms(new BitSet()).stream()
                .anyMatch(i -> other.stream().anyMatch(j -> separated(i, j)));
    }

    void resetToOriginalCoordinates() {
        MolGeom.arrayCopy(origCrd, getMolCrd());
        update();
    }

    void addIntraMolConstr(MolecularConstraint c) {
        intraMolConstr.add(c);
    }

    /**
     * Turns every dihedral to anti (180 degrees).
     */
    void extend() {
        for (Dihedral d : dihedrals) {
            d.setAngle(Math.PI);
        }
        update();
    }
}
