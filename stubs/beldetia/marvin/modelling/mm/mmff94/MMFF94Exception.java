// Stand-in that replaces the outside toolkit's force-field exception (the stand-in engine never throws it).
package beldetia.marvin.modelling.mm.mmff94;

public class MMFF94Exception extends Exception {
    public MMFF94Exception(String message) {
        super(message);
    }
}
