/*
 * Ordered list of alignment nodes, kept with per-index assignment flags, the coloring used to
 * compare node types, and a separately supplied array of shape nodes. Nodes stay in insertion
 * order, assignment flags are kept by integer index, and clearAssigned resets every flag. Each
 * query scans the whole list.
 */
package beldetia.marvin.alignment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Iterator;
import java.util.List;

class NodeList<T extends Node> implements Iterable<T>, Serializable {

    List<T> sum = new ArrayList<T>();
    /**
     * Assignment flags by node index; unset indices read as false.
     */
    BitSet assigned = new BitSet();
    NodeColor color;
    Node[] shapeNodes;

    public NodeList(NodeColor nc) {
        color = nc;
    }

    Node[] getShapeNodes() {
        return shapeNodes;
    }

    void setShapeNodes(Node[] shapeNodes) {
        this.shapeNodes = shapeNodes;
    }

    /**
     * Counts first, then fills, so the array is exactly sized and keeps list order.
     */
    Node[] getSelectedNodes() {
        int count = 0;
        for (int i = 0; i < size(); i++) {
            Node n = sum.get(i);
            if (n.isSelected()) {
                count++;
            }
        }
        Node[] selected = new Node[count];
        count = 0;
        for (int i = 0; i < size(); i++) {
            Node n = sum.get(i);
            if (n.isSelected()) {
                selected[count++] = n;
            }
        }
        return selected;
    }

    public void initSelectionAndTypes() {
    }

    /**
     * Minimum or maximum of coordinate i over real atoms whose type isSameType reports equal to t;
     * other nodes are skipped. For x values 1.5, -2 and 3 with max false the result is -2. If no
     * atom matches, the result is negative infinity even when the minimum was asked for.
     */
    double getMinMax(int i, boolean max, int t) {
        double val = Double.NEGATIVE_INFINITY;
        boolean first = true;
        for (T a : sum) {
            if (a.isRealAtom() && !color.isSameType(t, a.getType())) {
                continue;
            } else if (!a.isRealAtom()) {
                continue;
            }
            {
                double c = a.getCrd()[i];
                if (first) {
                    val = c;
                    first = false;
                }
                if (max) {
                    if (c > val) {
                        val = c;
                    }
                } else {
                    if (c < val) {
                        val = c;
                    }
                }
            }
        }
        return val;
    }

    public void setAssigned(int i, boolean b) {
        assigned.set(i, b);
    }

    @Override
    public Iterator<T> iterator() {
        return sum.iterator();
    }

    public void add(T t) {
        sum.add(t);
    }

    public T get(int index) {
        return sum.get(index);
    }

    public int size() {
        return sum.size();
    }

    public int getRealAtomCount() {
        int count = 0;
        for (T t : sum) {
            if (t.isRealAtom()) {
                count++;
            }
        }
        return count;
    }

    boolean isAssigned(int i) {
        return assigned.get(i);
    }

    public void clearAssigned() {
        assigned.clear();
    }

    /**
     * tmp is never reset: each node's markAtoms receives the set returned for the previous node,
     * and the first node at which that set equals b is returned; null if none does.
     */
    public T get(BitSet b) {
        BitSet tmp = new BitSet();
        for (T node : sum) {
            tmp = node.markAtoms(tmp);
            if (b.equals(tmp)) {
                return node;
            }
        }
        return null;
    }
}
