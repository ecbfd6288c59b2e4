// Stand-in that replaces the outside toolkit's periodic table: only Bondi van der Waals radii
// of the common organic elements, with one default radius for every other element.
package beldetia.struc;

public class PeriodicSystem {
    private static final double DEFAULT_RADIUS = 2.0;

    /** Bondi van der Waals radius in Angstrom; 2.0 for elements not in the short table. */
    public static double getVanDerWaalsRadius(int atno) {
        return switch (atno) {
            case 1 -> 1.20;
            case 5 -> 1.92;
            case 6 -> 1.70;
            case 7 -> 1.55;
            case 8 -> 1.52;
            case 9 -> 1.47;
            case 14 -> 2.10;
            case 15 -> 1.80;
            case 16 -> 1.80;
            case 17 -> 1.75;
            case 34 -> 1.90;
            case 35 -> 1.85;
            case 53 -> 1.98;
            default -> DEFAULT_RADIUS;
        };
    }
}
