/*
 * Aligns two molecules on their common substructure and keeps the pose with the best shape
 * overlap. The constructor computes the common part and the paired atom indices. calculate
 * enumerates by backtracking every mapping of the common atoms onto themselves that keeps graph
 * invariants equal, rigidly aligns the molecules on each resulting pairing and records its RMSD
 * and coordinates. Pairings within RMSD_LIMIT of the best are refined by shape alignment over
 * several randomized conformations, and the highest-Tanimoto pose is written into mol1 and mol2.
 */
package beldetia.marvin.alignment;

import beldetia.calculations.clean.Cleaner;
import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class MMPAlignment implements PairedAlign<MMPAlignmentResult> {
    private final Molecule common;
    /**
     * RMSD_LIMIT and CONF_COUNT are static and mutable, so a change affects every later calculate
     * call in the process.
     */
    public static double RMSD_LIMIT = 0.35;
    public static int CONF_COUNT = 5;
    
    private final Molecule mol1;
    private final Molecule mol2;
    private final Alignment shape;
    
    private final AlignOnPairedAtoms align;
    private final AlignmentProperties.FlexibilityMode flex;
    private static Logger logger = Logger.getLogger(MMPAlignment.class.getName());
    
    /**
     * index1[k] and index2[k] are the atom indices in the first and second molecule paired with
     * common atom k.
     */
    private final int[] index1;
    private final int[] index2;
    private final int atomCount;
    
    private final List<RmsdResult> rmsds = new ArrayList<RmsdResult>();
    
    /**
     * grs[p] holds the invariants refined by the choices made for positions 0 to p-1; acceptType
     * writes grs[p+1].
     */
    private GraphInvariants[] grs;
    
    public MMPAlignment(final Molecule m1, final Molecule m2, final MMPAlignmentProperties props) {
        this(m1,m2,props,new MCESImpl());
    }
    
    public MMPAlignment(final Molecule m1, final Molecule m2, final MMPAlignmentProperties props, final MCSCalculator calc) {
        final MCSResult r = calc.calculate(m1, m2);
        mol1 = m1.cloneMolecule();
        mol2 = m2.cloneMolecule();
        flex = props.getFlexibilityMode();
        common = r.getCommon();
        atomCount = common.getAtomCount();
        index1 = r.getIndex1();
        index2 = r.getIndex2();
        align = new AlignOnPairedAtoms();
        align.setConformerCount(2);
        final AlignmentAccuracyMode acc = props.getAccuracyMode();
        shape = new Alignment();
        if(acc == AlignmentAccuracyMode.ACCURATE){
            shape.setMode(AlignmentAccuracyMode.ACCURATE);
        } else {
            shape.setMode(AlignmentAccuracyMode.NORMAL);
        }
    }
    
    @Override
    public MMPAlignmentResult calculate() {
        grs = new GraphInvariants[atomCount];
        grs[0] = GrInvFactory.createInvariant(common);
            
        AlignmentMoleculeFactory amf = new AlignmentMoleculeFactory();
        amf.setDehidrogenize(false);
        if(flex == AlignmentProperties.FlexibilityMode.KEEP_FIRST_RIGID_SECOND_FLEXIBLE_EXTRA) {
            amf.setForcedFlexible(true);
        }
        try{
            // The first molecule is flexible only in KEEP_BOTH_FLEXIBLE; the second is flexible in
            // every mode except KEEP_BOTH_RIGID.
            final boolean flexible1 = flex == AlignmentProperties.FlexibilityMode.KEEP_BOTH_FLEXIBLE;
            final boolean flexible2 = flex != AlignmentProperties.FlexibilityMode.KEEP_BOTH_RIGID;
            // One pair feeds the pairwise RMSD alignment and the other the shape alignment; in
            // this method coordinates pass from the first pair to the second only through the
            // recorded RmsdResult arrays.
            AlignmentMolecule am1rmsd = amf.generate(0, mol1, true, flexible1);
            AlignmentMolecule am2rmsd = amf.generate(1, mol2, true, flexible2);
            AlignmentMolecule am1shape = amf.generate(0, mol1, true, flexible1);
            AlignmentMolecule am2shape = amf.generate(1, mol2, true, flexible2);
            
            // Marks dihedrals on the shape molecules using the common-atom indices; randomize
            // later skips marked dihedrals.
            disableDihedralsForRandomize(index1, am1shape);
            disableDihedralsForRandomize(index2, am2shape);
            
            align.setMolecules(am1rmsd, am2rmsd);
            shape.setMolecules(am1shape, am2shape); 
            // Runs the search to exhaustion; each full mapping adds an entry to rmsds inside
            // good().
            Backtracking my = new BacktrackingMy();
            boolean go = my.findFirst();
            while(go){
                go = my.findNext();
            }
            // Sorting puts the lowest RMSD first; if no full mapping was recorded, get(0) throws.
            // Example: a best RMSD of 0.20 with RMSD_LIMIT 0.35 keeps every pairing up to 0.55.
            Collections.sort(rmsds);
            final double rmin = rmsds.get(0).rmsd + RMSD_LIMIT;
            double tanimotoMax = -1;
            double rmsdOfTanimotoMax = -1;
            for(RmsdResult r : rmsds){
                if(r.rmsd > rmin) break;
                MolGeom.arrayCopy(r.c1,am1shape.getMolCrd());
                MolGeom.arrayCopy(r.c2,am2shape.getMolCrd());
                // The first pass scores the pose as loaded from the RMSD alignment; each later
                // pass scores the conformation left by the preceding randomize calls.
                for(int i = 0; i < CONF_COUNT;++i){
                    am1shape.update();
                    am2shape.update();
                    shape.alignForMMP();
                    final double t = shape.tanimoto();
                    // The -1 sentinel makes the first score win; on a tie the earlier pose stays,
                    // since only a strictly higher score replaces it.
                    if(tanimotoMax == -1 || tanimotoMax < t){
                        tanimotoMax = t;
                        rmsdOfTanimotoMax = r.rmsd;
                        MolGeom.putCoordinates(mol1, am1shape.getMolCrd());
                        MolGeom.putCoordinates(mol2, am2shape.getMolCrd()); 
                    }            
                    randomize(am1shape,index1);
                    randomize(am2shape,index2);  
                }
            }
            return new MMPAlignmentResult(mol1, mol2, tanimotoMax, rmsdOfTanimotoMax); 
        }catch(AlignmentException ae){
            throw new IllegalStateException(ae); 
        }
    }
    
    /**
     * Snapshot of one pairing: both molecules' coordinates after the RMSD alignment and the RMSD
     * itself, ordered by RMSD alone.
     */
    private static final class RmsdResult implements Comparable<RmsdResult>{
        double[][] c1; 
        double[][] c2;
        double rmsd;

        public RmsdResult(double[][] c1, double[][] c2, double rmsd) {
            this.c1 = MolGeom.arrayCopy(c1);
            this.c2 = MolGeom.arrayCopy(c2);
            this.rmsd = rmsd;
        }

        
        @Override
        public int compareTo(RmsdResult o) {
            if(rmsd > o.rmsd)return 1;
            if(rmsd < o.rmsd)return -1;
            return 0;
        }
    }
    
    /**
     * Accepts value for position only if both share an invariant class in grs[position]; the class
     * is then split by fixing that pair, and the refined invariants are stored for the next
     * position unless this is the last.
     */
    boolean acceptType(int position, int value){
        int[] graphInvariants = grs[position].getInvariants();
        if (graphInvariants[position] != graphInvariants[value]) return false;
        
        GraphInvariants next = grs[position].split(position,value);
        graphInvariants = next.getInvariants();
        
        if(logger.isLoggable(Level.FINEST)) {
            logger.finest("ACCEPTED : position: " + position + " value: " + value);
        } 
        if(position < graphInvariants.length - 1){
            grs[position + 1] = next;
        }
        return true;        
    }
    
    /**
     * Fills positions 0 to atomCount-1 in order with common-atom indices; mapped records values
     * already used so no value is taken twice.
     */
    private final class BacktrackingMy extends Backtracking {
        private BitSet mapped = new BitSet();
        private int lastValue = -1;

        public BacktrackingMy() {
            super(atomCount);
        }

        @Override
        protected void processBeforeNext() {
            
        }

        /**
         * Releases the used flags of the last accepted value and the current value so they can be
         * chosen again.
         */
        @Override
        protected void processAfterNext() {
            mapped.set(lastValue, false);
            mapped.set(getValue(), false);
        }

        @Override
        protected boolean good() {
            final int position = getPos();
            final int value = getValue();
            if (mapped.get(value) || !acceptType(position, value)) return false;
            mapped.set(value, true);
            lastValue = value;
            // At the last position the mapping is complete: atom index1[i] is paired with atom
            // index2[getValue(i)], and the RMSD alignment of that pairing is recorded.
            if (position == atomCount - 1) {
                if(logger.isLoggable(Level.FINE)){
                    StringBuilder sb = new StringBuilder("Reached a full mapping:\n");
                    for(int i = 0; i < atomCount; ++i){
                        sb.append(index1[i]).append(" ").append(index2[getValue(i)]).append("\n");
                    }
                    logger.fine(sb.toString());
                }
                try {
                    align.removeAllPairs();
                    for (int i = 0; i < atomCount; ++i) {
                        align.addAtomPair(index1[i], index2[getValue(i)]);
                    }
                    final double rmsd = align.align();
                    if (logger.isLoggable(Level.FINE)) {
                        logger.fine("rmsd: " + rmsd);
                    }
                    rmsds.add(new RmsdResult(align.getCoordinatesOfReference(), align.getCoordinatesOfAligned(), rmsd));
                    
                    // At FINE level the aligned molecules are fused, each pair is linked by a
                    // type-0 bond, and the result is written to a time-stamped .mrv file in the
                    // working directory.
                    if (logger.isLoggable(Level.FINE)) {
                        Molecule out = align.getReferenceWithNewCoordinates().cloneMolecule();
                        final int offset = out.getAtomCount();
                        out.fuse(align.getAlignedWithNewCoordinates().cloneMolecule());
                        for (int i = 0; i < atomCount; ++i) {
                            MolBond mb = new MolBond(out.getAtom(index1[i]), out.getAtom(index2[getValue(i)] + offset));
                            mb.setType(0);
                            out.add(mb);
                        }
                        MolGeom.writeMol(out, "out" + System.currentTimeMillis() + ".mrv");
                    }
                    
                } catch (AlignmentException ae) {
                    throw new IllegalStateException(ae);
                }
            }
            return true;
            
        }
    }

    private static void disableDihedralsForRandomize(int[] index, AlignmentMolecule am){
        if(!am.isRigid()){
            FlexibleMolecule f = (FlexibleMolecule) am;
            f.disableDihedralsForRandomize(index);
        }
    }
    
    /**
     * For flexible molecules, each unmarked dihedral keeps index[0] fixed while dihedrals are
     * randomized with a fresh unseeded Random, so results vary between runs; those dihedrals then
     * get rotation side 2.
     */
    private static void randomize(AlignmentMolecule am,int[] index){
        if(!am.isRigid()){
            FlexibleMolecule f = (FlexibleMolecule) am;
            for(Dihedral d : f.getDihedrals()){
                if(!d.isDisableForRandomize()){
                    d.setAtomsToKeepFixed(index[0]);
                }
            }            
            f.randomizeDihedrals(new Random());
            for(Dihedral d : f.getDihedrals()){
                if(!d.isDisableForRandomize()){
                    d.setRotationSide(2);
                }
            }
        }
        
    }
        
    public static Molecule clean3d (final Molecule m) {
        return clean3d(m, 50);
    } 
    
    /**
     * Passes conformerCount into the option string given to Cleaner.clean and returns the argument
     * itself, not a new molecule.
     */
    public static Molecule clean3d (final Molecule m, final int conformerCount) { 
        Cleaner.clean(m, 3, "[ca]{1}{"+conformerCount+"}");
        return m;
    }
}
