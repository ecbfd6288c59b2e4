package beldetia.marvin.alignment;

import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.struc.Molecule;

/**
 * Calculates the molecular volume with a Gaussian model. See the VolumeQuality
 * enum for details about geometric parameters
 *
 */
class MolecularVolumeGauss extends AlignmentBase {

    /**
     * Quality of the volume calculation.
     */
    public enum VolumeQuality {

        /**
         * FAST is the only non-optimizable level; run throws for MINIMIZE or MAXIMIZE on a
         * flexible molecule with it.
         */
        FAST(false, AlignmentProperties.NodeType.GAUSS_VOLUME_SIMPLE_FAST),
        FULL_ACCURACY(true, AlignmentProperties.NodeType.GAUSS_VOLUME_SIMPLE_FULL),
        ACCURATE(true, AlignmentProperties.NodeType.GAUSS_VOLUME_SIMPLE_44),
        MORE_ACCURATE(true, AlignmentProperties.NodeType.GAUSS_VOLUME_SIMPLE_45);

        private final boolean optimizable;
        private final AlignmentProperties.NodeType node;

        VolumeQuality(boolean optimizable, AlignmentProperties.NodeType nt) {
            this.optimizable = optimizable;
            node = nt;
        }

        public boolean isOptimizable() {
            return optimizable;
        }

        public AlignmentProperties.NodeType getNode() {
            return node;
        }
    }

    /**
     * Volume change mode is for optimizable quality levels only.
     */
    public enum VolumeCalculationMode {

        AS_IN_INPUT, //Calculate the aligned volume
        MINIMIZE, //Minimize the volume
        MAXIMIZE//Maximize the volume
    }
    /**
     * The factory node type only follows this field after setVolumeQuality is called; the
     * constructor sets GAUSS_44_SAME instead.
     */
    private VolumeQuality quality = VolumeQuality.ACCURATE;
    private VolumeCalculationMode mode = VolumeCalculationMode.AS_IN_INPUT;
    private Molecule molecule;
    private String generate3Dopts = "";
    private double volume = 0;//of the last optimized molecule
    private int tryCount = 3;
    private double p = 2.7;
    private int acceptNeighbour = 2;
    private int acceptProduct = 2;

    public MolecularVolumeGauss() {
        checkLicense();
        setProperty(AlignmentProperties.GAUSS_44_SAME);
        // Hydrogens are kept and no aromatization or ring centers are added, so every explicit
        // atom contributes to the volume.
        factory.setAromatize(false);
        factory.setDehidrogenize(false);
        factory.setCreateRingCenters(false);
    }

    /*
     * Returns the molecule with aligned coordinates if AS_IN_INPUT is not selected
     * otherwise the input molecule with 3D coordinates is returned
     */
    public Molecule getMolecule() {
        // Returns the aligned molecule stored by setMolecule; in other modes the coordinates come
        // from the last optimization.
        if (mode == VolumeCalculationMode.AS_IN_INPUT) {
            return molecule;
        }
        return getMoleculeWithAlignedCoordinates(0);
    }

    /*
     * Sets the input molecule
     */
    public void setMolecule(Molecule molecule) throws AlignmentException {
        removeAllMolecules();
        // A non-3D input is cleaned in place, so the caller's molecule gets 3D coordinates
        // generated with generate3Dopts.
        if (molecule.getDim() != 3) {
            molecule.clean(3, generate3Dopts);
        }
        addMolecule(molecule, true, false);

        this.molecule = molecules.get(0).getAlignedMolecule();
    }

    /**
     * Returns the volume quality.
     *
     * @return The actual quality level.
     */
    public VolumeQuality getVolumeQuality() {
        return quality;
    }

    /**
     * The Gaussian model changes if AcceptNeighbour property changed
     *
     * @param acceptNeighbour neighbour acceptance level
     */
    public void setAcceptNeighbour(int acceptNeighbour) {
        this.acceptNeighbour = acceptNeighbour;
    }

    /*
     * Sets the level of pruning - how many Gaussian child nodes are generated in the molecular model 
     */
    public void setAcceptProduct(int acceptProduct) {
        this.acceptProduct = acceptProduct;
    }

    /**
     * The Gaussian model changes if P property changed
     *
     * @param p P parameter of the Gaussians in the model.
     */
    public void setP(double p) {
        this.p = p;
        factory.setP(p);
    }

    /**
     * Sets the volume calculation mode.
     *
     * @param mode the calculation mode
     */
    public void setVolumeCalculationMode(VolumeCalculationMode mode) {
        this.mode = mode;
    }

    double getP() {
        return p;
    }

    int getAcceptProduct() {
        return acceptProduct;
    }

    int getAcceptNeighbour() {
        return acceptNeighbour;
    }

    /*
     * returns the number of Gaussians
     */
    int getSize() {
        // Returns 0 before any nodes are built.
        NodeSum v = (NodeSum) molecules.get(0).nodes;
        if (v == null) {
            return 0;
        } else {
            return v.size();
        }
    }

    /**
     * Generate 3D opts if the input is not 3D
     *
     * @param generate3Dopts options of the 3D generation
     */
    public void setGenerate3Dopts(String generate3Dopts) {
        this.generate3Dopts = generate3Dopts;
    }

    /**
     * Sets the quality of the calculation.
     *
     * @param quality Quality
     */
    public void setVolumeQuality(VolumeQuality quality) {
        this.quality = quality;
        factory.setNodeType(quality.getNode());
    }

    public void run() throws AlignmentException {
        AlignmentMolecule am = molecules.get(0);
        // Rigid molecules are only integrated, whatever the mode; ring nodes are excluded from the
        // sum.
        if (mode == VolumeCalculationMode.AS_IN_INPUT || am.isRigid()) {
            NodeSum v = (NodeSum) molecules.get(0).nodes;
            v.updateGaussianProducts();
            v.setRingNodeEnabled(false);
            volume = v.integral();
        } else {
            if (!quality.isOptimizable()) {
                throw new AlignmentException("To swell or shrink the molecule select another VolumeQuality.");
            }
            FunctionOneFlexibleMol f = new FunctionOneFlexibleMol((FlexibleMolecule) am, stepLimit, timeLimit, 0, 0.0);
            if (mode == VolumeCalculationMode.MINIMIZE) {
                f.setExpandVolume(false);
            }
            if (mode == VolumeCalculationMode.MAXIMIZE) {
                f.setExpandVolume(true);
            }
            function = f;
            if (vis != null) {
                vis.setShowExtraNodes(true);
                vis.init(molecules, null);
                f.setVis(vis);
            }
            int c = 0;

            // -1 marks that no try has finished yet, so the first result is always accepted and
            // its coordinates are copied.
            volume = -1;
            double tryVolume = 0;
            double bestCrd[][] = null;
            while (c++ < tryCount) {
                optimization();
                // In MAXIMIZE, expansion is switched off for the update and the measurement and
                // switched back on for the next optimization.
                if (mode == VolumeCalculationMode.MAXIMIZE) {
                    f.setExpandVolume(false);
                }
                f.update();
                tryVolume = ((NodeSum) am.nodes).integral();
                if (mode == VolumeCalculationMode.MAXIMIZE && c < tryCount) {
                    f.setExpandVolume(true);
                }
                if (volume == -1) {
                    volume = tryVolume;
                    bestCrd = MolGeom.arrayCopy(am.getAllCrd());
                }
                if (mode == VolumeCalculationMode.MINIMIZE && tryVolume < volume) {
                    volume = tryVolume;
                    MolGeom.arrayCopy(am.getAllCrd(), bestCrd);
                }
                if (mode == VolumeCalculationMode.MAXIMIZE && tryVolume > volume) {
                    volume = tryVolume;
                    MolGeom.arrayCopy(am.getAllCrd(), bestCrd);
                }
                // Dihedrals are randomized between tries but not after the last one. With tryCount
                // 3 that is three optimizations and two randomizations.
                if (c < tryCount) {
                    randomizeDihedrals();
                }
            }
            // Restores the best conformer found, which need not be the last one optimized.
            am.copyAllCrd(bestCrd);
        }
    }

    /*
     * Stores the volumetric data of the model as a molecule property.
     */
    void calcVolumeGrid() {
        NodeSum v = (NodeSum) molecules.get(0).nodes;
        v.updateGaussianProducts();
        // Stores the grid data under this fixed property key of the molecule returned by
        // getMolecule in AS_IN_INPUT mode.
        molecule.properties().set("VOLUMETRIC_DATA: allVolume", v.volData(-1));
    }

    /*
     * Returns the volume.
     */
    public double getVolume() {
        return volume;
    }

    /**
     * Max number of different conformers to optimize. If mode is AS_IN_INPUT
     * then this property is ignored.
     *
     * @param max number of tries
     */
    public void setTryCount(int max) {
        tryCount = max;
    }
}
