package beldetia.marvin.alignment;

/**
 * Distance bounds for one pair of nodes, together with the coloring used to compare the pair's
 * node types.
 */
public class DistanceRange {

	/**
	 * the minimum distance between the centers of the shapes drawn on the
	 * atoms.
	 */
	private double min;
	/**
	 * the maximum distance between the centers of the shapes drawn on the
	 * atoms.
	 */
	private double max;

	private Node node1;
	private Node node2;

	private final NodeColor color;

	/**
	 * Creates a range with minimum and maximum the distance of two nodes in the same molecule.
	 * @param min the minimum
	 * @param max the maximum
	 * @param node1 first node
	 * @param node2 second node
	 * @param color the node coloring used for type comparison
	 */
	DistanceRange(double min, double max, Node node1, Node node2, NodeColor color) {
		this.min = min;
		this.max = max;
		this.node1 = node1;
		this.node2 = node2;
		this.color = color;
	}

	/**
	 * Leaves min and max at 0 and both nodes null, so tanimoto, toString and getAtom1/getAtom2
	 * need the nodes set first.
	 */
	DistanceRange(NodeColor c) {
		node1 = null;
		node2 = null;
		this.color = c;
	}

	void setMax(double max) {
		this.max = max;
	}

	void setMin(double min) {
		this.min = min;
	}

	/**
	 * Calculates Tanimoto similarity of two ranges (this and the parameter).
	 * The ranges belongs to the same kind of atom pair. For example, they are
	 * both H-H or D-A pair.
	 * @param d the other range
	 * @return the Tanimoto similarity
	 */
	public double tanimoto(DistanceRange d) {
		if (min < 0 || max < 0) {
			throw new UnsupportedOperationException();
		}
		// The node types may match in either order, so an A-B range can be compared with a B-A
		// range.
		if (!(color.isSameTypeOrBothShapeLabelled(node1.getType(), d.getNode1().getType()) &&
				color.isSameTypeOrBothShapeLabelled(node2.getType(), d.getNode2().getType())
				|| color.isSameTypeOrBothShapeLabelled(node2.getType(), d.getNode1().getType()) &&
					color.isSameTypeOrBothShapeLabelled(node1.getType(), d.getNode2().getType()))) {
			throw new UnsupportedOperationException("type mismatch");
		}
		double minOfMins = min;
		double maxOfMins = d.getMin();
		double minOfMaxs = max;
		double maxOfMaxs = d.getMax();
		if (min > d.getMin()) {
			maxOfMins = min;
			minOfMins = d.getMin();
		}
		if (max > d.getMax()) {
			maxOfMaxs = max;
			minOfMaxs = d.getMax();
		}
		// The result is overlap length over the span of both ranges. For example, [1,3] and [2,5]
		// give (3-2)/(5-1)=0.25.
		double denom = maxOfMaxs - minOfMins;
		// This is zero only when both ranges are the same single point.
		if (denom <= 0) {
			throw new UnsupportedOperationException();
		}
		double sim = ((minOfMaxs - maxOfMins) / denom);
		// Disjoint ranges give a negative overlap, which is reported as no similarity.
		if (sim < 0) {
			sim = 0d;
		}
		return sim;
	}

	/**
	 * Calculates the common section of d0 and d1 and stores its boundaries in result.
	 * The ranges should represent atom pairs of the same kind.
	 * @param d0 first distance range
	 * @param d1 second distance range
	 * @param result here the result region will be stored
	 * @return true if the result region is not empty
	 */
	public static boolean section(DistanceRange d0, DistanceRange d1, DistanceRange result) {
		// Only the min and max of result are overwritten; its nodes are kept. Ranges that just
		// touch, like [1,3] and [3,5], give [3,3] and count as non-empty.
		result.setMin(Math.max(d0.getMin(), d1.getMin()));
		result.setMax(Math.min(d0.getMax(), d1.getMax()));
		if (result.getMax() < result.getMin()) {
			return false;
		}
		return true;
	}

	/**
	 * For any three distance ranges corresponding to a molecule,
	 * the triangle inequality should hold.
	 * @param d0 A
	 * @param d1 B
	 * @param d2 C
	 * @return true if for the parameters A, B and C, it holds that A &le; B + C and B &le; A + C and C &le; B + A
	 */
	public static boolean fulfillsTriangleInequality(DistanceRange d0,
			DistanceRange d1, DistanceRange d2) {
		// Each lower bound must not exceed the sum of the other two upper bounds.
		if (d0.min > d1.max + d2.max) {
			return false;
		}
		if (d1.min > d0.max + d2.max) {
			return false;
		}
		if (d2.min > d1.max + d0.max) {
			return false;
		}
		return true;
	}

	public double getMin() {
		return min;
	}

	public double getMax() {
		return max;
	}

	Node getNode1() {
		return node1;
	}

	Node getNode2() {
		return node2;
	}

	void setNode1(Node node1) {
		this.node1 = node1;
	}

	void setNode2(Node node2) {
		this.node2 = node2;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(getAtom1());
		sb.append(";");
		sb.append(getAtom2());
		sb.append("_");
		sb.append(min);
		sb.append(";");
		sb.append(max);
		return sb.toString();
	}

	public int getAtom1() {
		return node1.getFirstAtomSeq();
	}

	public int getAtom2() {
		return node2.getFirstAtomSeq();
	}

}
