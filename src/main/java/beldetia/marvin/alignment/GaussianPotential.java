package beldetia.marvin.alignment;

class GaussianPotential implements PotentialFunction  {
	
	double prefix;
	double denom;
	double weight;
	double tolerance;
	
	private static final double PI_COMPONENT = Math.sqrt(Math.PI*2);
	
	/**
	 * Normalized Gaussian scaled by weight, with tolerance as standard deviation.
	 * 
	 * @param weight
	 * @param tolerance
	 */
	public GaussianPotential(double weight, double tolerance) {
		// prefix is 1/(sqrt(2π)·tolerance) and denom is 2·tolerance². For tolerance 1, prefix ≈
		// 0.399 and denom = 2.
		prefix = 1. / PI_COMPONENT / tolerance;
		denom = 2.*tolerance*tolerance;
		this.weight = weight;
		this.tolerance = tolerance;
	}

    @Override
    public double functionValue(double distance) {
        // The value is negative, so the deepest point, -weight·prefix, is at distance 0.
        return -weight * prefix*Math.exp(-distance*distance/denom);
    }

    @Override
    public PotentialType getType() {
        return PotentialType.GAUSSIAN;
    }

    @Override
    public double getWeight() {
        return weight;
    }

    @Override
    public double getTolerance() {
        return tolerance;
    }
    
    /**
     * @param distance
     * @return True if the provided distance is less than the tolerance.
     */
    @Override
    public boolean isOk(double distance) {
        return distance < tolerance;
    }
    
    @Override
    public double functionDerivateDividedByDist(double distance) {
        // The derivative w·p·(2d/denom)·exp(-d²/denom) is divided by d, which cancels the factor
        // d.
        return weight * ((2/denom) * prefix*Math.exp(-distance*distance/denom)); 
    }
    
}
