package oracle.spatial.georaster;

/**
 * Coefficients of one polynomial of a rational function, stored with the first variable's power
 * varying fastest. pType 1 keeps only terms whose total power is at most order; any other value
 * keeps every power up to order for each variable.
 */
public class Polynomial
{
  /* Data members */
  int      pType = 1;
  int      pType_ind;
  int      nVars;
  int      order;
  int      nCoefficients;
  double[] polynomialCoefficients;

  /** Constructor for Polynomial 
      @param pType            Total or triangular options for determining
                              the portion of the polynomial coefficients to use.
      @param nVars            Defines the number of input parameters in
                              the polynomial.
      @param order            The highest power to which the polynomial
                              variables will be raised.
      @param nCoefficients    The number of coefficients
      @param coefficients     A double array containing the polynomial
                              coefficients 

      @see RationalFunction
  */
  public Polynomial( int      pType,
                     int      nVars,
                     int      order,
                     int      nCoefficients,
                     double[] coefficients )
 {
  this.pType = pType;
  this.nVars = nVars;
  this.order = order;
  this.nCoefficients = nCoefficients;
  this.polynomialCoefficients = new double[nCoefficients];

  for ( int i=0; i<nCoefficients; i++ )
    polynomialCoefficients[i] = 0.0;

  // Copies at most nCoefficients values. A shorter array leaves the remaining coefficients zero,
  // extra entries are ignored, and a null array throws. Type 1, order 3, three variables needs 20.
  for ( int i=0; i<(coefficients.length>nCoefficients? nCoefficients
                                                     :coefficients.length); i++ )
    polynomialCoefficients[i] = coefficients[i];

  }

 }
