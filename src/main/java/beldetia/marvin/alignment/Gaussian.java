package beldetia.marvin.alignment;

import beldetia.marvin.modelling.struc.MolGeom;

/**
 * The spherical Gaussian p·exp(-a·r²) centered at crd.
 */
class Gaussian {

    double p;
    double a;
    double[] crd;

    Gaussian(double p, double alpha, double[] crd) {
        this.p = p;
        this.a = alpha;
        this.crd = crd;
    }

    /**
     * An empty Gaussian for productOf to fill.
     */
    Gaussian() {
        crd = new double[3];
    }

    /**
     * Makes result the product of g1 and g2.
     *
     * @return the squared distance of the centers of g1 and g2
     */
    static double productOf(Gaussian g1, Gaussian g2, Gaussian result) {
        double d2 = MolGeom.getDistSq(g1.crd, g2.crd);
        double a = g1.a + g2.a;
        result.p = g1.p * g2.p * Math.exp(-g1.a * g2.a / a * d2);
        for (int i = 0; i < 3; i++) {
            result.crd[i] = (g1.a * g1.crd[i] + g2.a * g2.crd[i]) / a;
        }
        result.a = a;
        return d2;
    }

    /**
     * @return the integral over space, p·(π/a)^(3/2)
     */
    double integral() {
        double x = Math.PI / a;
        return p * Math.sqrt(x * x * x);
    }

    /**
     * @return the value at squared distance rSquare from the center
     */
    double getValue(double rSquare) {
        return p * Math.exp(-a * rSquare);
    }

    double getDistSQ(Gaussian g) {
        return MolGeom.getDistSq(crd, g.crd);
    }

    public double[] getCrd() {
        return crd;
    }
}
