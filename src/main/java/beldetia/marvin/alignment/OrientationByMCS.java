/*
 * Generates alignment constraints from the maximum common substructures that the MCS module finds
 * between two molecules, one substructure per orientation. The constructor configures and runs the
 * search, then counts how many leading substructures share the largest size. Each addConstraints
 * call takes the next of those substructures, and reset rewinds to the first.
 */
package beldetia.marvin.alignment;

import beldetia.marvin.modules.MCS;

final class OrientationByMCS extends Orientation {

    MCS mcs;

    /**
     * Index of the next common substructure to use; the constructor also uses it as a counter and
     * sets it back to 0.
     */
    int seq = 0;

    /**
     * At -1 this limit never matches the non-negative seq, so only the substructure count and the
     * size test end the iteration.
     */
    int tryCountMax = -1;

    int maxMCSSize = -1;
    
    int maxCount = 0;

    public OrientationByMCS(AlignmentMolecule am1, AlignmentMolecule am2, int minimumCommonSize) throws NoMCSException, AlignmentException {
        super(am1, am2);
        int color1[] = am1.getTypesAsArray();
        int color2[] = am2.getTypesAsArray();
        mcs = new MCS();
        mcs.setMolecules(am1.getMoleculeOrig(), color1, am2.getMoleculeOrig(), color2);
        mcs.setAllCS(true);
        mcs.setMode(3);
        mcs.setDontBreakRingBonds(false);
        mcs.setMinimumCommonSize(minimumCommonSize);
        // If no common substructure reaches minimumCommonSize, the constructor throws instead of
        // leaving an empty orientation.
        if (!mcs.findFirst()) {
            throw new NoMCSException(minimumCommonSize);
        }
        maxMCSSize = mcs.getCSSize(seq);
        // count the common substructures that share the maximal size
        while (!(seq == tryCountMax || seq == mcs.getCSCount()) && (maxMCSSize == mcs.getCSSize(seq))) {
            seq++;
        }
        maxCount = seq;
        seq = 0;
    }

    @Override
    public boolean addConstraints() {
        // Stops at the first substructure smaller than the maximum, so only the maxCount largest
        // ones are ever used.
        if ((seq == tryCountMax || seq == mcs.getCSCount()) || (maxMCSSize > mcs.getCSSize(seq))) {
            return false;
        }
        int[] csMap = mcs.getCS(seq++);
        for (int j = 0; j < csMap.length; j++) {
            if (csMap[j] != -1) {
                // Atom pairs where either atom is already assigned are skipped, so the mapping can
                // add fewer constraints than it has matched atoms.
                if (!am1.isAssigned(j) && !am2.isAssigned(csMap[j])) {
                    constr.add(new AlignmentConstraint(am1.getAtom(j), am2.getAtom(csMap[j]), 10.0,
                            0, PotentialType.QUADRATIC));
                }
            }
        }
        return true;
    }

    @Override
    public void reset() {
        seq = 0;
    }

    @Override
    public boolean areConstraintsAddable() {
        return true;
    }

    @Override
    public int getOrientationCount() {        
        return maxCount;
    }
}
