// Stand-in that replaces the outside toolkit's force-field term base class: a plain, empty base
// class of the stand-in engine's terms (only torsions exist).
package beldetia.marvin.modelling.mm.mmff94;

public class MMFFComponent {
    MMFFComponent() {
    }
}
