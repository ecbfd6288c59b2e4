/*
 * Names the kind of potential that a PotentialFunction reports through getType.
 */
package beldetia.marvin.alignment;

enum PotentialType {
    QUADRATIC,
    EXPANDING,
    GAUSSIAN
}
