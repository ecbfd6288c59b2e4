/*
 * Computes 3D similarity through a Similarity3D built around the query. The constructor fixes how
 * the factory converts molecules, using extended atom types, hydrogens removed, aromatization,
 * distance ranges, ring centres and max-distance shape points. setQuery must come first, because
 * similarity, the result getters, setCount and setLicenseEnvironment all call the Similarity3D it
 * creates. removeAllMolecules drops that object, so a new query is needed afterwards.
 */
package beldetia.marvin.alignment;

import beldetia.struc.Molecule;

/**
 * Implementation of 3D similarity calculation.
 */
public final class PairwiseSimilarity3D implements PairwiseComparison {

    private Similarity3D similarity3D;
    private AlignmentMoleculeFactory amf;
    /**
     * The rigid flags are read when a Molecule is converted, so they must be set before
     * setQuery(Molecule) or similarity(Molecule).
     */
    private boolean queryRigid = true;
    private boolean targetRigid = false;
    /**
     * Passed to Similarity3D before every similarity call, not once at query time.
     */
    private final boolean fastMode;

    public PairwiseSimilarity3D(boolean fastmode) {
        amf = new AlignmentMoleculeFactory();
        amf.setColor(AlignmentProperties.ColoringScheme.EXTENDED_ATOMTYPES);
        amf.setDehidrogenize(true);
        amf.setAromatize(true);
        amf.setGenerateDistanceRanges(true);
        amf.setNodeType(AlignmentProperties.NodeType.GAUSS_VOLUME_SIMPLE_FAST);
        amf.setShape(AlignmentProperties.ShapeDescriptorPoints.MAX_DISTANCE_WITH_CENTER);
        amf.setCreateRingCenters(true);
        fastMode = fastmode;
    }

    public PairwiseSimilarity3D() {
       this(false); 
    }

    @Override
    public void removeAllMolecules() {
        similarity3D = null;
    }

    @Override
    public void setQuery(Molecule m) throws AlignmentException {
        AlignmentMolecule q = amf.generate(0, m, false, !queryRigid);
        setQuery(q);
    }

    @Override
    public void setQuery(AlignmentMolecule query) throws AlignmentException {
        query.setMolID(0);
        // Each new query replaces the whole Similarity3D, so settings such as the result-array
        // limit and the licence environment must be applied again.
        similarity3D = new Similarity3D(query);
    }

    @Override
    public void setProgressBar(AlignmentMoleculeFactory.ProgressBarInterface bar) {
        amf.setProgressBar(bar);
    }
    

    @Override
    public double similarity(Molecule target) throws AlignmentException {        
        AlignmentMolecule tam = amf.generate(1, target, true, !targetRigid);
        return similarity(tam);
    }

    @Override
    public double similarity(AlignmentMolecule target) throws AlignmentException {
        // Without a query there is nothing to compare against, so this throws a checked error
        // instead of failing inside the call.
        if (similarity3D == null) {
            throw new AlignmentException("Add the query first");
        }
        target.setMolID(1);
        similarity3D.setFastMode(fastMode);
        return similarity3D.similarity(target);
    }

    @Override
    public Molecule getAlignedMoleculesAsFragments() {
        Molecule ret = null;
        try {
            ret = similarity3D.getAlignedMoleculesAsFragments();
        } catch (AlignmentException ex) {
            // The getter's signature allows no checked exception, so the alignment error is
            // wrapped.
            throw new UnsupportedOperationException(ex);
        }
        return ret;
    }

    @Override
    public Molecule getAlignedTarget() {
        return similarity3D.getAlignedTarget();
    }

    @Override
    public Molecule getAlignedQuery() {
        return similarity3D.getAlignedQuery();
    }

    @Override
    public void setQueryRigidForced(boolean forced) {
        queryRigid = forced;
    }

    @Override
    public void setTargetRigidForced(boolean targetRigid) {
        this.targetRigid = targetRigid;
    }

    @Override
    public void addNodeColorWeight(int t1, int t2, double w) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public double getShapeTanimoto() throws AlignmentException {
        // Returns the best Tanimoto that Similarity3D keeps, not one computed for a chosen
        // alignment.
        return similarity3D.getBestTanimoto();
    }

    @Override
    public void setLicenseEnvironment(String env) {
        similarity3D.setLicenseEnvironment(env);
    }

    @Override
    public void setCount(int count) {
        // The count limits the size of the pair-result array in Similarity3D.
        similarity3D.setPairResultArraySizeLimit(count);
    }
}
