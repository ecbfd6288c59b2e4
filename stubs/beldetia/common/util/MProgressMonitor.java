// Stand-in that replaces the outside toolkit's progress monitor interface: only the two members
// the alignment package calls.
package beldetia.common.util;

public interface MProgressMonitor {
    void setMaximum(int max);

    void setValue(int value);
}
