package beldetia.marvin.alignment;

import java.util.List;

/**
 * Shows the molecules while they are optimized. The library holds no implementation; a caller
 * may hand one in.
 */
interface Visualizer {

    void setShowExtraNodes(boolean b);

    void init(List<AlignmentMolecule> molecules, Object other);

    /**
     * Called once per gradient evaluation.
     */
    void showSteps();
}
