// Stand-in that replaces the outside toolkit's structure cleaner: 3D coordinates come from CDK's
// ModelBuilder3D (mm2 parameters, CDK's ring templates) on a converted copy of the molecule's own
// atoms and are copied back in atom order. The option string (e.g. "[ca]{1}{50}": conformer count
// and the like) is not interpreted, only one structure is made, and 2D cleaning is not offered.
// CDK 2.12's ring template lookup never finds an exact template and falls back to arbitrary, often
// distorted rings; the first call repairs its template lists (see fixTemplateQueries).
package beldetia.calculations.clean;

import beldetia.struc.CdkConversion;
import beldetia.struc.Molecule;
import org.openscience.cdk.aromaticity.Aromaticity;
import org.openscience.cdk.aromaticity.Kekulization;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.graph.Cycles;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.interfaces.IChemObjectBuilder;
import org.openscience.cdk.modeling.builder3d.ModelBuilder3D;
import org.openscience.cdk.modeling.builder3d.TemplateHandler3D;
import org.openscience.cdk.silent.SilentChemObjectBuilder;

import javax.vecmath.Point3d;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class Cleaner {
    private static boolean templatesFixed;

    /** For dim 3: 3D coordinates by CDK's ModelBuilder3D, then m.setDim(3); opts is ignored. */
    public static void clean(Molecule m, int dim, String opts) {
        if (dim != 3) {
            throw new UnsupportedOperationException("This stand-in only makes 3D coordinates");
        }
        IChemObjectBuilder builder = SilentChemObjectBuilder.getInstance();
        IAtomContainer ac = CdkConversion.toCdk(m);
        for (IAtom a : ac.atoms()) {
            a.setPoint3d(null);
        }
        try {
            CdkConversion.configure(ac);
            // a Kekule form first (needed for type 4 input), then aromaticity from scratch
            Kekulization.kekulize(ac);
            Aromaticity.clear(ac);
            CdkConversion.configure(ac);
            new Aromaticity(Aromaticity.Model.Daylight, Cycles.or(Cycles.all(), Cycles.all(6))).apply(ac);
            for (IBond b : ac.bonds()) {
                // CDK's ring templates store aromatic bonds with an unset order
                if (b.isAromatic()) {
                    b.setOrder(IBond.Order.UNSET);
                }
            }
            fixTemplateQueries();
            IAtomContainer out = ModelBuilder3D.getInstance(builder).generate3DCoordinates(ac, false);
            for (int i = 0; i < m.getAtomCount(); i++) {
                Point3d p = out.getAtom(i).getPoint3d();
                if (p == null) {
                    throw new IllegalStateException("3D coordinate generation left atom " + i + " unplaced");
                }
                m.getAtom(i).setXYZ(p.x, p.y, p.z);
            }
        } catch (CDKException | CloneNotSupportedException | IOException e) {
            throw new IllegalStateException("3D coordinate generation failed: " + e.getMessage(), e);
        }
        m.setDim(3);
    }

    /**
     * Repairs CDK 2.12's ring templates (private fields of TemplateHandler3D, by reflection).
     * TemplateHandler3D takes a template as exact only when its query's element symbols and bond
     * orders equal the molecule's, but builds the queries without them, so it always fell back to
     * the last template of the same size, often a distorted ring. Copying symbols and orders from
     * each template into its query lets exact templates match. The templates are all carbon
     * skeletons and about 3000 hold bonds far from C-C lengths: those outside 1.2-1.6 A are
     * dropped, and the rest sorted so that the first exact match has bond lengths closest to
     * ideal C-C ones. If any of this fails, CDK's own behaviour stays.
     */
    private static synchronized void fixTemplateQueries() {
        if (templatesFixed) {
            return;
        }
        templatesFixed = true;
        try {
            TemplateHandler3D th = TemplateHandler3D.getInstance();
            if (th.getTemplateCount() == 0) {
                Method load = TemplateHandler3D.class.getDeclaredMethod("loadTemplates");
                load.setAccessible(true);
                load.invoke(th);
            }
            List<List<Object>> lists = List.of(field(th, "templates"), field(th, "queries"), field(th, "patterns"));
            List<Object[]> kept = new ArrayList<>();
            for (int i = 0; i < lists.get(0).size(); i++) {
                IAtomContainer template = (IAtomContainer) lists.get(0).get(i);
                IAtomContainer query = (IAtomContainer) lists.get(1).get(i);
                double worst = 0;
                for (IBond b : template.bonds()) {
                    double d = b.getBegin().getPoint3d().distance(b.getEnd().getPoint3d());
                    double ideal = switch (b.getOrder()) {
                        case DOUBLE -> 1.34;
                        case TRIPLE -> 1.20;
                        case UNSET -> 1.39;
                        default -> 1.53;
                    };
                    worst = d < 1.2 || d > 1.6 ? Double.MAX_VALUE : Math.max(worst, Math.abs(d - ideal));
                }
                for (int k = 0; k < template.getAtomCount(); k++) {
                    query.getAtom(k).setSymbol(template.getAtom(k).getSymbol());
                }
                for (int k = 0; k < template.getBondCount(); k++) {
                    query.getBond(k).setOrder(template.getBond(k).getOrder());
                }
                if (worst < Double.MAX_VALUE) {
                    kept.add(new Object[] {worst, lists.get(0).get(i), lists.get(1).get(i), lists.get(2).get(i)});
                }
            }
            kept.sort(Comparator.comparingDouble(e -> (Double) e[0]));
            for (int l = 0; l < 3; l++) {
                lists.get(l).clear();
                for (Object[] e : kept) {
                    lists.get(l).add(e[l + 1]);
                }
            }
        } catch (ReflectiveOperationException | CDKException | RuntimeException e) {
            System.err.println("Cleaner: CDK ring templates left as they are: " + e);
        }
    }

    @SuppressWarnings("unchecked")
    private static List<Object> field(TemplateHandler3D th, String name) throws ReflectiveOperationException {
        Field f = TemplateHandler3D.class.getDeclaredField(name);
        f.setAccessible(true);
        return (List<Object>) f.get(th);
    }
}
