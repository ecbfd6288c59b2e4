package beldetia.marvin.alignment;

import java.util.BitSet;

/**
 * 
 * Stores value ranges for pairs of atoms.
 *
 */
public class DistanceRangeStore {

	/**
	 * Added on both sides of every given range, so 2.0..2.5 is stored as 1.8..2.7.
	 */
	public static final double TOLERANCE = 0.2d;
	private NodeColor color;

	private Node[] selected;
	private DistanceRange[] ranges;
	private int[][] index;
	private int[] selectedTypes;

	private double bin = 0.3d;

	private AtomicHistogram[][] histograms;

	/**
	 * Creates a DistanceRange Store with the specified ranges.
	 * The length of minimums should be equal to length of maximums
	 * and to the number of node pairs.
	 * 
	 * @param mins the minimum distances of the pairs
	 * @param maxs the maximum distances of the pairs
	 * @param color the node coloring
	 * @param selected a subset of the nodes of a molecule
	 */
	DistanceRangeStore(double[] mins, double[] maxs, NodeColor color, Node[] selected) {
		int n = selected.length;
		// Number of unordered pairs: 4 nodes give 6 pairs, and 0 or 1 node give none.
		int m = n * (n - 1) / 2;
		if (mins.length == maxs.length && mins.length == m) {
			this.selected = selected;
			this.ranges = new DistanceRange[mins.length];
			this.index = new int[selected.length][selected.length];
			int pos = 0;
			// Pairs are numbered row by row over i<j. For 4 nodes: (0,1)=0, (0,2)=1, (0,3)=2,
			// (1,2)=3, (1,3)=4, (2,3)=5.
			for (int i = 0; i < selected.length - 1; i++) {
				for (int j = i + 1; j < selected.length; j++) {
					ranges[pos] = new DistanceRange(mins[pos] - TOLERANCE, maxs[pos] + TOLERANCE,
							selected[i], selected[j], color);
					index[i][j] = pos;
					// Symmetric, so get(i,j) equals get(j,i). The diagonal stays 0, so get(i,i)
					// returns the first pair's range.
					index[j][i] = pos;
					pos++;
				}
			}
			BitSet tmp = new BitSet();
			boolean shape = false;
			for (int i = 0; i < selected.length; i++) {
				int t = color.withoutShapeLabel(selected[i].getType());
				if (color.isSelected(t)) {
					tmp.set(t, true);
				}
				if (color.isShapeLabelled(selected[i].getType())) {
					shape = true;
				}
			}
			int l = tmp.cardinality();
			if (shape) {
				l++;
			}
			this.selectedTypes = new int[l];
			int c = 0;
			// Types are listed in ascending order, with the shape code, if any, last.
			for (int i = 0; i < tmp.length(); i++) {
				if (tmp.get(i)) {
					selectedTypes[c++] = i;
				}
			}
			if (shape) {
				// type code for shape labelled nodes
				selectedTypes[c] = NodeColor.SHAPE;
			}
			// Must be set before generateHistograms, which reads this field.
			this.color = color;

			generateHistograms();
		} else {
			System.err.println(mins.length + " " + maxs.length + " " + m + " " + n);
			throw new UnsupportedOperationException();
		}
	}

	Node[] getSelected() {
		return selected;
	}

	/**
	 * Creates a representational string of the store.
	 * Trivial case when it contains zero data (there is no pharmacophore sphere) return with empty string.
	 */
	@Override
	public String toString() {
		// Fewer than two selected nodes leave no ranges.
		if(ranges.length==0) return "";
		StringBuilder sb = new StringBuilder();
		for(int i=0;i<ranges.length-1;++i) sb.append(ranges[i].toString()).append("|");
		sb.append(ranges[ranges.length-1]);
		return sb.toString();
	}

	/**
	 * Get a specific distance range the a specific pair of atoms.
	 * @param i the index of the first atom
	 * @param j the index of the second atom
	 * @return the distance range of the pair
	 */
	public DistanceRange get(int i, int j) {
		return ranges[index[i][j]];
	}

	public DistanceRange[] getRanges() {
		return ranges;
	}

	private void generateHistograms() {
		histograms = new AtomicHistogram[selected.length][];
		for (int i = 0; i < selected.length; i++) {
			histograms[i] = atomicHistograms(i);
		}
	}

	AtomicHistogram[] getHistogram(int atomIndex) {
		return histograms[atomIndex];
	}

	/**
	 * Does not return AtomicHistograms for missing types
	 * @param atomIndex the index of the atom
	 * @return the histograms of the present types
	 */
	private AtomicHistogram[] atomicHistograms(int atomIndex) {
		AtomicHistogram[] tmp = new AtomicHistogram[selectedTypes.length];
		int c = 0;
		for (int j = 0; j < selectedTypes.length; j++) {
			int startMin = -1;
			int stopMax = -1;
			for (int k = 0; k < selected.length; k++) {
				if (k == atomIndex || !color.isSameTypeOrBothShapeLabelled(selected[k].getType(), selectedTypes[j])) {
					continue;
				}
				DistanceRange r = get(atomIndex, k);
				// A range covers bins floor(min/bin) up to ceil(max/bin)-1. With bin 0.3,
				// [0.8,1.5] covers bins 2, 3 and 4.
				int start = (int) Math.floor(r.getMin() / bin);
				int stop = (int) Math.ceil(r.getMax() / bin);
				if (startMin == -1 || startMin > start) {
					startMin = start;
				}
				if (stopMax == -1 || stopMax < stop) {
					stopMax = stop;
				}
			}
			if (stopMax == -1) {
				// no other node of this type, do not create histogram
				continue;
			}
			c++;
			int[] histogram = new int[stopMax - startMin];
			for (int k = 0; k < selected.length; k++) {
				if (k == atomIndex || !color.isSameTypeOrBothShapeLabelled(selected[k].getType(), selectedTypes[j])) {
					continue;
				}
				DistanceRange r = get(atomIndex, k);
				int start = (int) Math.floor(r.getMin() / bin) - startMin;
				int stop = (int) Math.ceil(r.getMax() / bin) - startMin;
				// Each bin counts the nodes of this type whose range overlaps it. Indices are
				// shifted by startMin so the lowest bin is 0.
				for (int i = start; i < stop; i++) {
					histogram[i]++;
				}
			}
			// Stored at its type's slot; the slots left null for absent types are dropped below,
			// keeping type order.
			tmp[j] = new AtomicHistogram(selectedTypes[j], histogram, bin, startMin);
		}
		AtomicHistogram[] ret = new AtomicHistogram[c];
		c = 0;
		for (int i = 0; i < tmp.length; i++) {
			if (tmp[i] != null) {
				ret[c++] = tmp[i];
			}
		}
		return ret;
	}

	/**
	 * Histograms are built once in the constructor with the width current then; a later call does
	 * not rebuild them.
	 */
	void setBin(double bin) {
		this.bin = bin;
	}

	NodeColor getColor() {
		return color;
	}

}
