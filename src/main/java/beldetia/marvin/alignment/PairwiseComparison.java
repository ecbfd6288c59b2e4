/*
 * Declares the comparison of one query, set through either setQuery overload as a Molecule or as
 * an AlignmentMolecule, with targets that each similarity call scores one at a time; the other
 * methods set options such as rigidity, count and node color weights, or read the aligned
 * molecules.
 */
package beldetia.marvin.alignment;

import beldetia.struc.Molecule;

/**
 * Compares one query with a series of targets.
 */
public interface PairwiseComparison {

    void addNodeColorWeight(int t1, int t2, double w);

    void removeAllMolecules();

    void setQuery(Molecule m) throws AlignmentException;

    void setQuery(AlignmentMolecule m) throws AlignmentException;

    double similarity(Molecule m) throws AlignmentException;

    double similarity(AlignmentMolecule am) throws AlignmentException;

    void setCount(int count);

    Molecule getAlignedMoleculesAsFragments();

    double getShapeTanimoto() throws AlignmentException;

    void setProgressBar(AlignmentMoleculeFactory.ProgressBarInterface bar);

    Molecule getAlignedTarget();

    Molecule getAlignedQuery();

    void setQueryRigidForced(boolean forced);

    void setTargetRigidForced(boolean targetRigid);

    void setLicenseEnvironment(String env);
}
