// Part of the stand-in for the outside toolkit: the one conversion of a stand-in molecule to a CDK
// atom container, through which the stand-ins ask CDK for aromaticity, rings, 3D coordinates and
// molfiles.
package beldetia.struc;

import org.openscience.cdk.config.Elements;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.interfaces.IChemObjectBuilder;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.tools.CDKHydrogenAdder;
import org.openscience.cdk.tools.manipulator.AtomContainerManipulator;

import javax.vecmath.Point3d;

public final class CdkConversion {

    private CdkConversion() {
    }

    /** Atoms by atomic number with 3D points, bonds with orders in the same order; type 4 becomes an aromatic bond of unset order. */
    public static IAtomContainer toCdk(Molecule m) {
        IChemObjectBuilder builder = SilentChemObjectBuilder.getInstance();
        IAtomContainer ac = builder.newAtomContainer();
        for (int i = 0; i < m.getAtomCount(); i++) {
            MolAtom a = m.getAtom(i);
            IAtom ca = builder.newAtom();
            ca.setAtomicNumber(a.getAtno());
            ca.setSymbol(Elements.ofNumber(a.getAtno()).symbol());
            ca.setPoint3d(new Point3d(a.getX(), a.getY(), a.getZ()));
            ac.addAtom(ca);
        }
        for (int i = 0; i < m.getBondCount(); i++) {
            MolBond b = m.getBond(i);
            IBond cb = builder.newBond();
            cb.setAtoms(new IAtom[] {ac.getAtom(m.indexOf(b.getAtom1())), ac.getAtom(m.indexOf(b.getAtom2()))});
            switch (b.getType()) {
                case 2 -> cb.setOrder(IBond.Order.DOUBLE);
                case 3 -> cb.setOrder(IBond.Order.TRIPLE);
                case 4 -> {
                    cb.setOrder(IBond.Order.UNSET);
                    cb.setIsAromatic(true);
                    cb.getBegin().setIsAromatic(true);
                    cb.getEnd().setIsAromatic(true);
                }
                default -> cb.setOrder(IBond.Order.SINGLE);
            }
            ac.addBond(cb);
        }
        return ac;
    }

    /** Perceives CDK atom types and adds implicit hydrogens (0 where CDK knows no type). */
    public static void configure(IAtomContainer ac) throws CDKException {
        AtomContainerManipulator.percieveAtomTypesAndConfigureAtoms(ac);
        CDKHydrogenAdder adder = CDKHydrogenAdder.getInstance(ac.getBuilder());
        for (IAtom a : ac.atoms()) {
            try {
                adder.addImplicitHydrogens(ac, a);
            } catch (CDKException | RuntimeException e) {
                a.setImplicitHydrogenCount(0);
            }
        }
    }
}
