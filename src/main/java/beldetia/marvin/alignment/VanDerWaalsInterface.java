package beldetia.marvin.alignment;

/**
 * A node with a van der Waals radius, in Angstrom.
 */
interface VanDerWaalsInterface {

    double getVanDerWaalsRadius();
}
