// Stand-in that replaces the outside toolkit's licence manager: it grants no licence at all.
// No key, setting, date or environment makes it say yes.
package beldetia.license;

public class LicenseManager {

    /** Always false. */
    public static boolean isLicensed(String product, String environment) {
        return false;
    }
}
