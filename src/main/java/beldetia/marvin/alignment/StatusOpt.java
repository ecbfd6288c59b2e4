package beldetia.marvin.alignment;

import java.util.ArrayList;
import java.util.List;

/**
 * State of one optimization: the molecules taking part and the energy of its constraints.
 */
class StatusOpt {

    final List<StatusMol> molecules = new ArrayList<>();
    double constraintScore;

    void addStatusMol(StatusMol status) {
        molecules.add(status);
    }

    void setConstraintScore(double score) {
        constraintScore = score;
    }
}
