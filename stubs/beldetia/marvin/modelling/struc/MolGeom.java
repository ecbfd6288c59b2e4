// Stand-in that replaces the outside toolkit's molecular geometry helpers: plain static vector,
// distance, torsion and rotation helpers, coordinate copying, and an MDL molfile writer that
// hands on to CDK's MDLV2000Writer whatever the file name's extension.
package beldetia.marvin.modelling.struc;

import beldetia.struc.CdkConversion;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.io.MDLV2000Writer;

import java.io.FileWriter;
import java.io.IOException;

public class MolGeom {

    /** Thrown when a torsion is undefined because three of its atoms are (nearly) collinear. */
    public static class LinearBondAngleException extends Exception {
        public LinearBondAngleException(String message) {
            super(message);
        }
    }

    /** A new deep copy. */
    public static double[][] arrayCopy(double[][] src) {
        double[][] dst = new double[src.length][];
        for (int i = 0; i < src.length; i++) {
            dst[i] = src[i].clone();
        }
        return dst;
    }

    /** Copies src element-wise into the existing rows of dst. */
    public static void arrayCopy(double[][] src, double[][] dst) {
        for (int i = 0; i < src.length; i++) {
            System.arraycopy(src[i], 0, dst[i], 0, src[i].length);
        }
    }

    public static double getDistSq(double[] a, double[] b) {
        double s = 0;
        for (int i = 0; i < 3; i++) {
            double d = a[i] - b[i];
            s += d * d;
        }
        return s;
    }

    public static double getLength(double[] a, double[] b) {
        return Math.sqrt(getDistSq(a, b));
    }

    /** One new [x, y, z] row per atom. */
    public static double[][] getCoordniates(Molecule m) {
        double[][] crd = new double[m.getAtomCount()][];
        for (int i = 0; i < crd.length; i++) {
            MolAtom a = m.getAtom(i);
            crd[i] = new double[] {a.getX(), a.getY(), a.getZ()};
        }
        return crd;
    }

    public static void putCoordinates(Molecule m, double[][] crd) {
        for (int i = 0; i < m.getAtomCount(); i++) {
            m.getAtom(i).setXYZ(crd[i][0], crd[i][1], crd[i][2]);
        }
    }

    /** Writes an MDL molfile (V2000) whatever the extension of fileName. */
    public static void writeMol(Molecule m, String fileName) {
        IAtomContainer ac = CdkConversion.toCdk(m);
        try (MDLV2000Writer w = new MDLV2000Writer(new FileWriter(fileName))) {
            w.setWriteAromaticBondTypes(true);
            w.write(ac);
        } catch (IOException | CDKException e) {
            throw new IllegalStateException("Cannot write " + fileName + ": " + e.getMessage(), e);
        }
    }

    /** a - b */
    public static double[] sub(double[] a, double[] b) {
        return new double[] {a[0] - b[0], a[1] - b[1], a[2] - b[2]};
    }

    public static double[] cross(double[] a, double[] b) {
        return new double[] {a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
    }

    public static double dot(double[] a, double[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }

    /**
     * IUPAC torsion a-b-c-d in radians, in (-pi, pi].
     *
     * @throws LinearBondAngleException when a-b-c or b-c-d is (nearly) linear
     */
    public static double getDihedral(double[] a, double[] b, double[] c, double[] d) throws LinearBondAngleException {
        double[] b1 = sub(b, a);
        double[] b2 = sub(c, b);
        double[] b3 = sub(d, c);
        double[] n1 = cross(b1, b2);
        double[] n2 = cross(b2, b3);
        double l1 = Math.sqrt(dot(b1, b1));
        double l2 = Math.sqrt(dot(b2, b2));
        double l3 = Math.sqrt(dot(b3, b3));
        if (Math.sqrt(dot(n1, n1)) <= 1e-8 * l1 * l2 || Math.sqrt(dot(n2, n2)) <= 1e-8 * l2 * l3) {
            throw new LinearBondAngleException("Linear bond angle: the torsion is undefined");
        }
        double phi = Math.atan2(l2 * dot(b1, n2), dot(n1, n2));
        return phi == -Math.PI ? Math.PI : phi;
    }

    /** Rotates p in place by angle (right-hand rule) about the axis through origin along unitAxis. */
    public static void rotate(double[] p, double[] origin, double[] unitAxis, double angle) {
        double[] v = sub(p, origin);
        double[] kxv = cross(unitAxis, v);
        double kv = dot(unitAxis, v);
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        for (int i = 0; i < 3; i++) {
            p[i] = origin[i] + v[i] * cos + kxv[i] * sin + unitAxis[i] * kv * (1 - cos);
        }
    }
}
