// Stand-in that replaces the outside toolkit's atom class: a plain atom with an atomic number,
// x/y/z coordinates and the list of bonds registered with it, nothing more.
package beldetia.struc;

import java.util.ArrayList;
import java.util.List;

public class MolAtom {
    private int atno;
    private double x, y, z;
    final List<MolBond> bonds = new ArrayList<>();

    public MolAtom(int atno) {
        this.atno = atno;
    }

    public MolAtom(int atno, double x, double y, double z) {
        this.atno = atno;
        setXYZ(x, y, z);
    }

    public int getAtno() {
        return atno;
    }

    public void setAtno(int atno) {
        this.atno = atno;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public void setXYZ(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getBondCount() {
        return bonds.size();
    }

    public MolBond getBond(int i) {
        return bonds.get(i);
    }
}
