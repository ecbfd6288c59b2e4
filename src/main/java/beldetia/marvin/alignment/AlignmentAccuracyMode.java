package beldetia.marvin.alignment;

/**
 * ACCURATE tries more starts and adds a smoothed stage to each optimization.
 */
public enum AlignmentAccuracyMode {
    NORMAL,
    ACCURATE
}
