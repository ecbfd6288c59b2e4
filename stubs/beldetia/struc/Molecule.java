// Stand-in that replaces the outside toolkit's molecule class: a plain graph of atoms and bonds in
// insertion order with a property map. Aromaticity and rings are not computed here but asked of
// CDK through one private conversion; graph invariants are a simple class refinement.
package beldetia.struc;

import beldetia.calculations.clean.Cleaner;
import org.openscience.cdk.aromaticity.Aromaticity;
import org.openscience.cdk.aromaticity.Kekulization;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.graph.Cycles;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Molecule {
    private final List<MolAtom> atoms = new ArrayList<>();
    private final List<MolBond> bonds = new ArrayList<>();
    private MolProperties properties = new MolProperties();
    private int dim;

    public Molecule() {
    }

    public void add(MolAtom a) {
        atoms.add(a);
    }

    /** Appends the bond and registers it with both its atoms. */
    public void add(MolBond b) {
        bonds.add(b);
        b.getAtom1().bonds.add(b);
        b.getAtom2().bonds.add(b);
    }

    public int getAtomCount() {
        return atoms.size();
    }

    public MolAtom getAtom(int i) {
        return atoms.get(i);
    }

    /** Index of a (by identity), or -1. */
    public int indexOf(MolAtom a) {
        for (int i = 0; i < atoms.size(); i++) {
            if (atoms.get(i) == a) {
                return i;
            }
        }
        return -1;
    }

    public int getBondCount() {
        return bonds.size();
    }

    public MolBond getBond(int i) {
        return bonds.get(i);
    }

    public MolBond[] getBondArray() {
        return bonds.toArray(new MolBond[0]);
    }

    public int getDim() {
        return dim;
    }

    public void setDim(int dim) {
        this.dim = dim;
    }

    public void clean(int dim, String opts) {
        Cleaner.clean(this, dim, opts);
    }

    public MolProperties properties() {
        return properties;
    }

    public void setProperty(String key, String value) {
        properties.set(key, value);
    }

    /** Deep copy: new atoms and bonds in the same order, same dim, a copy of the properties. */
    public Molecule cloneMolecule() {
        Molecule c = new Molecule();
        Map<MolAtom, MolAtom> map = new IdentityHashMap<>();
        for (MolAtom a : atoms) {
            MolAtom na = new MolAtom(a.getAtno(), a.getX(), a.getY(), a.getZ());
            map.put(a, na);
            c.add(na);
        }
        for (MolBond b : bonds) {
            MolBond nb = new MolBond(map.get(b.getAtom1()), map.get(b.getAtom2()));
            nb.setType(b.getType());
            nb.setFlags(b.getFlags(), ~0);
            c.add(nb);
        }
        c.dim = dim;
        c.properties.map.putAll(properties.map);
        return c;
    }

    /** Appends m's own atom and bond objects (not copies). */
    public void fuse(Molecule m) {
        atoms.addAll(m.atoms);
        bonds.addAll(m.bonds);
    }

    /**
     * Graph invariants: classes start from atomic numbers and are refined by (own class, sorted
     * neighbour classes) until their number stops growing. Equal value = same class; the values
     * do not depend on atom order.
     */
    public void getGrinv(int[] inv) {
        int n = atoms.size();
        Map<MolAtom, Integer> index = indexMap();
        int[] cls = new int[n];
        for (int i = 0; i < n; i++) {
            cls[i] = atoms.get(i).getAtno();
        }
        int count = -1;
        while (true) {
            int[][] keys = new int[n][];
            for (int i = 0; i < n; i++) {
                MolAtom a = atoms.get(i);
                int[] key = new int[a.getBondCount() + 1];
                int k = 1;
                for (int j = 0; j < a.getBondCount(); j++) {
                    Integer nb = index.get(a.getBond(j).getOtherAtom(a));
                    if (nb != null) {
                        key[k++] = cls[nb];
                    }
                }
                key = Arrays.copyOf(key, k);
                Arrays.sort(key, 1, k);
                key[0] = cls[i];
                keys[i] = key;
            }
            TreeMap<int[], Integer> ranks = new TreeMap<>(Arrays::compare);
            for (int[] key : keys) {
                ranks.put(key, 0);
            }
            if (ranks.size() <= count) {
                break;
            }
            int r = 0;
            for (Map.Entry<int[], Integer> e : ranks.entrySet()) {
                e.setValue(r++);
            }
            for (int i = 0; i < n; i++) {
                cls[i] = ranks.get(keys[i]);
            }
            count = ranks.size();
        }
        System.arraycopy(cls, 0, inv, 0, n);
    }

    /** Bonds that CDK (daylight model) finds aromatic get type 4. */
    public void aromatize() {
        IAtomContainer ac = CdkConversion.toCdk(this);
        try {
            if (hasUnsetOrders(ac)) {
                // type 4 input: give it a Kekule form first, so that atom types can be perceived
                CdkConversion.configure(ac);
                Kekulization.kekulize(ac);
                Aromaticity.clear(ac);
            }
            CdkConversion.configure(ac);
            new Aromaticity(Aromaticity.Model.Daylight, Cycles.or(Cycles.all(), Cycles.all(6))).apply(ac);
        } catch (CDKException e) {
            throw new IllegalStateException("Aromaticity perception failed: " + e.getMessage(), e);
        }
        for (int i = 0; i < bonds.size(); i++) {
            IBond cb = ac.getBond(i);
            if (cb.isAromatic()) {
                bonds.get(i).setType(4);
            } else if (bonds.get(i).getType() == 4) {
                bonds.get(i).setType(cb.getOrder().numeric());
            }
        }
    }

    /** Removes the hydrogen atoms and their bonds; other atoms keep their relative order. */
    public void removeHydrogens() {
        List<MolBond> gone = new ArrayList<>();
        for (MolBond b : bonds) {
            if (b.getAtom1().getAtno() == 1 || b.getAtom2().getAtno() == 1) {
                gone.add(b);
            }
        }
        for (MolBond b : gone) {
            b.getAtom1().bonds.remove(b);
            b.getAtom2().bonds.remove(b);
        }
        bonds.removeAll(gone);
        atoms.removeIf(a -> a.getAtno() == 1);
    }

    /** Smallest set of smallest rings (CDK), each ring as atom indices in ring-walk order. */
    public int[][] getSSSR() {
        int[][] paths = Cycles.sssr(CdkConversion.toCdk(this)).paths();
        int[][] rings = new int[paths.length][];
        for (int i = 0; i < paths.length; i++) {
            // CDK closes each path by repeating its first atom at the end
            rings[i] = Arrays.copyOf(paths[i], paths[i].length - 1);
        }
        return rings;
    }

    private static boolean hasUnsetOrders(IAtomContainer ac) {
        for (IBond b : ac.bonds()) {
            if (b.getOrder() == IBond.Order.UNSET) {
                return true;
            }
        }
        return false;
    }

    private Map<MolAtom, Integer> indexMap() {
        Map<MolAtom, Integer> index = new IdentityHashMap<>();
        for (int i = 0; i < atoms.size(); i++) {
            index.put(atoms.get(i), i);
        }
        return index;
    }
}
