/*
 * Shape-aligns one molecule pair and reports the aligned structures, the overlap volume and the
 * shape Tanimoto. The constructor converts both molecules and sets the first one as query of a
 * PairwiseAlignment. calculate runs the alignment against the second molecule. Checked alignment
 * errors from either step are rethrown as IllegalArgumentException.
 */
package beldetia.marvin.alignment;

import beldetia.struc.Molecule;

public final class PairedAlignShape implements PairedAlign<ShapeAlignmentResult> {

    
    private final AlignmentMoleculeFactory amf = new AlignmentMoleculeFactory();
    private final PairwiseAlignment pa;
    private final AlignmentMolecule am2;


    public PairedAlignShape(Molecule m1, Molecule m2, boolean flexible1, boolean flexible2, AlignmentAccuracyMode mode) {
        try {
            amf.setAromatize(true);
            amf.setDehidrogenize(false);
            amf.setGenerateDistanceRanges(false);
            AlignmentMolecule am1 = amf.generate(0, m1, flexible1, flexible1);
            am2 = amf.generate(1, m2, true, flexible2);
            pa = new PairwiseAlignment();
            pa.setMode(mode);
            // A non-flexible first molecule is forced rigid as the query.
            pa.setQueryRigidForced(!flexible1);
            pa.setQuery(am1);
        }catch(AlignmentException ae) {
            throw new IllegalArgumentException(ae);
        }
    }

    @Override
    public ShapeAlignmentResult calculate() {
        try {
            // The similarity score comes back negated, so negating it gives the volume; it must
            // run before the Tanimoto and the aligned molecules are read.
            double volume = -pa.similarity(am2);
        double tanimoto = pa.getShapeTanimoto();
        return new ShapeAlignmentResult(pa.getAlignedQuery(), pa.getAlignedTarget(), volume, tanimoto);
        }catch(AlignmentException ae) {
            throw new IllegalArgumentException(ae);
        }
    }

}
