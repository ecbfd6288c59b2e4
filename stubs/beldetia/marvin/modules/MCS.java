// Stand-in that replaces the outside toolkit's maximum common substructure search: one plain
// backtracking search for a connected common substructure of maximum atom count (atoms match by
// colour or atomic number, bonds by type, bonds among mapped atoms must agree both ways).
// setMode and setDontBreakRingBonds are stored but change nothing: there is only this one search.
// A search stops early, keeping what it has, after 5 million search steps.
package beldetia.marvin.modules;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MCS {
    private static final int MAX_CS = 200;
    private static final long STEP_LIMIT = 5_000_000;

    private Molecule m1, m2;
    private int[] color1, color2;
    private int mode;
    private boolean dontBreakRingBonds;
    private int minSize = 1;
    private boolean allCS;

    private int n1, n2, colors;
    private int[] col1, col2;
    private int[][] bond1, bond2, nb1, nb2;
    private int[] map, rev, mapped;
    private boolean[] excluded;
    private int size;
    private boolean collect;
    private long steps;
    private int[] best;
    private int bestSize;
    private final List<int[]> found = new ArrayList<>();
    private final Set<String> seen = new HashSet<>();

    public MCS() {
    }

    /** Atoms match when their colours (indexed by atom) are equal. */
    public void setMolecules(Molecule m1, int[] color1, Molecule m2, int[] color2) {
        this.m1 = m1;
        this.m2 = m2;
        this.color1 = color1;
        this.color2 = color2;
    }

    /** Atoms match by atomic number. */
    public void setMolecules(Molecule m1, Molecule m2) {
        setMolecules(m1, null, m2, null);
    }

    /** Stored only: the stand-in has one search. */
    public void setMode(int mode) {
        this.mode = mode;
    }

    /** Stored only: the stand-in has one search. */
    public void setDontBreakRingBonds(boolean b) {
        this.dontBreakRingBonds = b;
    }

    public void setMinimumCommonSize(int n) {
        minSize = n;
    }

    public void setAllCS(boolean b) {
        allCS = b;
    }

    /** Finds one connected common substructure of maximum atom count. */
    public void search() {
        run(false);
    }

    /** Per atom of the first molecule its partner in the second, or -1 (all -1 when nothing was found). */
    public int[] getResult() {
        if (best == null) {
            int[] none = new int[m1.getAtomCount()];
            Arrays.fill(none, -1);
            return none;
        }
        return best.clone();
    }

    /** Copies of the common atoms (ascending first-molecule index) and of the bonds among them. */
    public Molecule getResultAsMolecule() {
        Molecule c = new Molecule();
        int[] r = getResult();
        Map<MolAtom, MolAtom> copies = new HashMap<>();
        for (int i = 0; i < r.length; i++) {
            if (r[i] != -1) {
                MolAtom a = m1.getAtom(i);
                MolAtom na = new MolAtom(a.getAtno(), a.getX(), a.getY(), a.getZ());
                copies.put(a, na);
                c.add(na);
            }
        }
        for (MolBond b : m1.getBondArray()) {
            if (copies.containsKey(b.getAtom1()) && copies.containsKey(b.getAtom2())) {
                MolBond nb = new MolBond(copies.get(b.getAtom1()), copies.get(b.getAtom2()));
                nb.setType(b.getType());
                nb.setFlags(b.getFlags(), ~0);
                c.add(nb);
            }
        }
        c.setDim(m1.getDim());
        return c;
    }

    /**
     * Collects the distinct mappings of the largest size (all of them with setAllCS(true), at most
     * 200; else the one search() finds). False when nothing reaches the minimum size.
     */
    public boolean findFirst() {
        run(allCS);
        if (!allCS && best != null) {
            found.add(best.clone());
        }
        return !found.isEmpty();
    }

    public int getCSCount() {
        return found.size();
    }

    public int[] getCS(int i) {
        return found.get(i).clone();
    }

    public int getCSSize(int i) {
        int s = 0;
        for (int p : found.get(i)) {
            s += p != -1 ? 1 : 0;
        }
        return s;
    }

    private void run(boolean collectAll) {
        prepare();
        collect = collectAll;
        best = null;
        bestSize = minSize - 1;
        found.clear();
        seen.clear();
        steps = 0;
        extend();
        if (collect && !found.isEmpty()) {
            best = found.get(0).clone();
        }
    }

    private void prepare() {
        n1 = m1.getAtomCount();
        n2 = m2.getAtomCount();
        Map<Integer, Integer> ids = new HashMap<>();
        col1 = new int[n1];
        col2 = new int[n2];
        for (int i = 0; i < n1; i++) {
            col1[i] = ids.computeIfAbsent(color1 != null ? color1[i] : m1.getAtom(i).getAtno(), k -> ids.size());
        }
        for (int i = 0; i < n2; i++) {
            col2[i] = ids.computeIfAbsent(color2 != null ? color2[i] : m2.getAtom(i).getAtno(), k -> ids.size());
        }
        colors = ids.size();
        bond1 = new int[n1][n1];
        bond2 = new int[n2][n2];
        nb1 = neighbours(m1, bond1);
        nb2 = neighbours(m2, bond2);
        map = new int[n1];
        rev = new int[n2];
        Arrays.fill(map, -1);
        Arrays.fill(rev, -1);
        mapped = new int[n1];
        excluded = new boolean[n1];
        size = 0;
    }

    private static int[][] neighbours(Molecule m, int[][] bond) {
        int n = m.getAtomCount();
        List<List<Integer>> l = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            l.add(new ArrayList<>());
        }
        for (MolBond b : m.getBondArray()) {
            int i = m.indexOf(b.getAtom1());
            int j = m.indexOf(b.getAtom2());
            if (i >= 0 && j >= 0 && i != j && bond[i][j] == 0) {
                bond[i][j] = b.getType();
                bond[j][i] = b.getType();
                l.get(i).add(j);
                l.get(j).add(i);
            }
        }
        int[][] nb = new int[n][];
        for (int i = 0; i < n; i++) {
            nb[i] = l.get(i).stream().mapToInt(Integer::intValue).toArray();
        }
        return nb;
    }

    /**
     * One node of the search: picks an undecided first-molecule atom u next to the mapped part
     * (any undecided atom while nothing is mapped) and tries each consistent partner, then leaves u
     * out. So every connected mapping is reached once.
     */
    private void extend() {
        if (++steps > STEP_LIMIT) {
            return;
        }
        record();
        int bound = size + remainingBound();
        if (bound < minSize || (collect ? bound < bestSize || (bound == bestSize && found.size() >= MAX_CS)
                : bound <= bestSize)) {
            return;
        }
        int u = -1;
        int anchor = -1;
        for (int i = 0; i < n1 && u < 0; i++) {
            if (map[i] == -1 && !excluded[i]) {
                if (size == 0) {
                    u = i;
                }
                for (int k : nb1[i]) {
                    if (map[k] != -1) {
                        u = i;
                        anchor = k;
                        break;
                    }
                }
            }
        }
        if (u < 0) {
            return;
        }
        int[] candidates = anchor < 0 ? null : nb2[map[anchor]];
        int count = candidates == null ? n2 : candidates.length;
        for (int c = 0; c < count; c++) {
            int v = candidates == null ? c : candidates[c];
            if (rev[v] == -1 && col1[u] == col2[v] && consistent(u, v)) {
                map[u] = v;
                rev[v] = u;
                mapped[size++] = u;
                extend();
                size--;
                map[u] = -1;
                rev[v] = -1;
            }
        }
        excluded[u] = true;
        extend();
        excluded[u] = false;
    }

    private boolean consistent(int u, int v) {
        for (int k = 0; k < size; k++) {
            int w = mapped[k];
            if (bond1[u][w] != bond2[v][map[w]]) {
                return false;
            }
        }
        return true;
    }

    private void record() {
        if (size == 0 || size < minSize) {
            return;
        }
        if (size > bestSize) {
            bestSize = size;
            best = map.clone();
            found.clear();
            seen.clear();
        }
        if (collect && size == bestSize && found.size() < MAX_CS && seen.add(Arrays.toString(map))) {
            found.add(map.clone());
        }
    }

    /**
     * How many more pairs could still be added: per colour, the smaller count of atoms reachable
     * from the mapped part through undecided atoms on each side (all undecided atoms at the start).
     */
    private int remainingBound() {
        int[] c1 = new int[colors];
        int[] c2 = new int[colors];
        reach(n1, nb1, map, excluded, c1, col1);
        reach(n2, nb2, rev, null, c2, col2);
        int s = 0;
        for (int i = 0; i < colors; i++) {
            s += Math.min(c1[i], c2[i]);
        }
        return s;
    }

    private void reach(int n, int[][] nb, int[] partner, boolean[] skip, int[] count, int[] col) {
        boolean[] seenAtom = new boolean[n];
        int[] queue = new int[n];
        int head = 0;
        int tail = 0;
        for (int i = 0; i < n; i++) {
            boolean free = partner[i] == -1 && (skip == null || !skip[i]);
            if (size == 0 ? free : partner[i] != -1) {
                seenAtom[i] = true;
                queue[tail++] = i;
            }
        }
        while (head < tail) {
            int i = queue[head++];
            if (partner[i] == -1) {
                count[col[i]]++;
            }
            for (int k : nb[i]) {
                if (!seenAtom[k] && partner[k] == -1 && (skip == null || !skip[k])) {
                    seenAtom[k] = true;
                    queue[tail++] = k;
                }
            }
        }
    }
}
