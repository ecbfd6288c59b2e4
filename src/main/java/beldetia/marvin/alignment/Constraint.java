package beldetia.marvin.alignment;

/**
 * Distance term between two nodes; its energy is the potential of their current distance.
 */
class Constraint {

    Node node1;
    Node node2;
    PotentialFunction pot;
    /**
     * Distance of the nodes at the last calcDist.
     */
    double dist;

    Constraint(Node node1, Node node2, PotentialFunction pot) {
        this.node1 = node1;
        this.node2 = node2;
        this.pot = pot;
    }

    void calcDist() {
        dist = Math.sqrt(node1.getDistSQ(node2));
    }

    public double getEnergy() {
        calcDist();
        return pot.functionValue(dist);
    }

    public double derivateDividedByDist() {
        calcDist();
        return pot.functionDerivateDividedByDist(dist);
    }

    /**
     * Measures the distance again from the current coordinates.
     */
    public void reset() {
        update();
    }

    /**
     * Measures the distance when both nodes are set.
     */
    void update() {
        if (node1 != null && node2 != null) {
            calcDist();
        }
    }

    PotentialType getPotentialType() {
        return pot.getType();
    }

    Node getNode1() {
        return node1;
    }

    Node getNode2() {
        return node2;
    }

    /**
     * @return the current distance of the two nodes
     */
    double getDist() {
        update();
        return dist;
    }
}
