/*
 * Wraps an Alignment in a two-molecule workflow. Slot 0 of its molecule list holds the query and
 * slot 1 holds the target. setQuery fills or replaces slot 0. Each similarity call fills or
 * replaces slot 1, runs the alignment and returns the volume score. The aligned molecules and the
 * Tanimoto are then read from that last alignment.
 */
package beldetia.marvin.alignment;

import beldetia.common.util.MProgressMonitor;
import beldetia.struc.Molecule;

/**
 * This class does pairwise alignment using Alignment class
 */
public class PairwiseAlignment implements PairwiseComparison{
    private Alignment al;
    /**
     * Read when the query is set, so setQueryRigidForced must be called before setQuery to take
     * effect.
     */
    private boolean queryRigid = true;
    private boolean targetRigid = false;

    public PairwiseAlignment(AlignmentProperties ap) {
        al = new Alignment(ap);
    }

    public PairwiseAlignment() {
        // Defaults to the GAUSS_FAST_EXTENDED_ATOMTYPE properties.
        this(AlignmentProperties.GAUSS_FAST_EXTENDED_ATOMTYPE);
    }

    @Override
    public void addNodeColorWeight(int t1, int t2, double w) {
        al.addNodeColorWeight(t1, t2, w);
    }

    @Override
    public void removeAllMolecules() {
        al.removeAllMolecules();
        // Constraints are cleared along with the molecules, so nothing from the previous pair
        // carries into the next alignment.
        al.removeAllConstraints();
    }


    @Override
    public void setQuery(Molecule m) throws AlignmentException {
        AlignmentMolecule am = al.factory.generate(0, m, !queryRigid,!queryRigid);
        setQuery(am);
    }

    @Override
    public void setQuery(AlignmentMolecule m) throws AlignmentException {
        m.setMolID(0);
        if (m.getNodes()==null)
            throw new AlignmentException("Invalid node list for query molecule.");
        // On an empty list addMol places the query first; otherwise the old query in slot 0 is
        // replaced and the target slot is kept.
        if (al.molecules.isEmpty())
            al.addMol(m);
        else
            al.molecules.set(0, m);

        // Translation and rotation are enabled only for a flexible query that is not forced rigid.
        boolean enableTranslateAndRotate = m instanceof FlexibleMolecule && !queryRigid;
        m.initVariables(enableTranslateAndRotate);
        // A flexible query forced rigid is fixed with setRigidMol instead of building an iterator.
        if (m instanceof FlexibleMolecule && queryRigid) {
            FlexibleMolecule f = (FlexibleMolecule) m;
            f.setRigidMol();
        } else {
            m.createDFIterator();
        }
    }

    public void setMode(AlignmentAccuracyMode mode) {
        al.setMode(mode);
    }

    @Override
    public double similarity(Molecule m) throws AlignmentException {        
        AlignmentMolecule am = al.factory.generate(1, m, true, !targetRigid);
        return similarity(am);
    }

    @Override
    public double similarity(AlignmentMolecule am) throws AlignmentException {        
        if (am.getNodes()==null)
            throw new AlignmentException("Invalid (null) node list for this target molecule.");
        am.setMolID(1);
        am.initVariables(true);
        am.createDFIterator();
        // Size 1 means a query only and 2 means a query with an earlier target; any other size,
        // such as 0 when no query is set, is rejected.
        if (!(al.molecules.size()==1 || al.molecules.size() ==2))
            throw new AlignmentException("Size mismatch.");
        if (al.molecules.size()==1)
            al.addMol(am);
        else
            al.molecules.set(1, am);
        al.align();
        // The volume score of this alignment is returned as it is; PairedAlignShape negates it to
        // get a volume.
        return al.getVolumeScore();
    }

    @Override
    public void setCount(int count) {
        al.setConformerCount(count);        
    }

    void setVis(Visualizer vis) {
        al.setVis(vis);
    }

    @Override
    public Molecule getAlignedMoleculesAsFragments() {
        return al.getAlignedMoleculesAsFragments();
    }

    @Override
    public double getShapeTanimoto() throws AlignmentException {
        return al.tanimoto();
    }

    @Override
    public void setProgressBar(AlignmentMoleculeFactory.ProgressBarInterface c) {
        //ignored
    }

    public void setProgressMonitor(MProgressMonitor mp) {
        al.setProgressMonitor(mp);
    }

    @Override
    public Molecule getAlignedTarget() {        
        return al.getMoleculeWithAlignedCoordinates(1);
    }

    @Override
    public Molecule getAlignedQuery() {
        return al.getMoleculeWithAlignedCoordinates(0);
    }

    @Override
    public void setQueryRigidForced(boolean forced) {
        queryRigid = forced;
    }

    @Override
    public void setTargetRigidForced(boolean targetRigid) {
        this.targetRigid = targetRigid;
    }

    public void setMinimumCommonSize(int mcs) {
        al.setMinimumCommonSize(mcs);
    }
    
    public void setFlexibleRingSize(int s){
        al.setFlexibleRingSize(s);
    }

    /**
     * Passed straight through to the Alignment.
     */
    @Override
    public void setLicenseEnvironment(String env) {
        al.setLicenseEnvironment(env);
    }
}
