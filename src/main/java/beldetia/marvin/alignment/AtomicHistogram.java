package beldetia.marvin.alignment;

/**
 * Counts per distance bin of the nodes of one type around a node. Bins run from getMinBin
 * inclusive to getMaxBin exclusive; any other bin holds 0.
 */
class AtomicHistogram {

    private final int type;
    private final int[] histogram;
    private final double binSize;
    private final int minBin;

    AtomicHistogram(int type, int[] histogram, double binSize, int minBin) {
        this.type = type;
        this.histogram = histogram;
        this.binSize = binSize;
        this.minBin = minBin;
    }

    int getMinBin() {
        return minBin;
    }

    int getMaxBin() {
        return minBin + histogram.length;
    }

    int getValue(int bin) {
        if (bin < minBin || bin >= getMaxBin()) {
            return 0;
        }
        return histogram[bin - minBin];
    }

    double getBinsize() {
        return binSize;
    }

    int getType() {
        return type;
    }

    /**
     * @return sum of the smaller over sum of the larger count, over the bins of both; 1 for equal
     * histograms, 0 for disjoint ones
     */
    double similarity(AtomicHistogram h) {
        int common = 0;
        int all = 0;
        for (int bin = Math.min(minBin, h.minBin); bin < Math.max(getMaxBin(), h.getMaxBin()); bin++) {
            common += Math.min(getValue(bin), h.getValue(bin));
            all += Math.max(getValue(bin), h.getValue(bin));
        }
        return all == 0 ? 0 : (double) common / all;
    }
}
