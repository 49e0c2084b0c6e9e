package oracle.spatial.georaster;

/**
 * The first output is p/q and the second is r/s. Every transform reads all four polynomials
 * unchecked, so they must be set first; the default constructor leaves them null.
 */
public class RationalFunction
{
/* Data members */
  double     rowOff;
  double     columnOff;
  double     xOff;
  double     yOff;
  double     zOff;
  double     rowScale;
  double     columnScale;
  double     xScale;
  double     yScale;
  double     zScale;
  double     rowRMS;
  int        rowRMS_ind;
  double     columnRMS;
  int        columnRMS_ind;
  double     totalRMS;
  int        totalRMS_ind;
  Polynomial pPolynomial;
  Polynomial qPolynomial;
  Polynomial rPolynomial;
  Polynomial sPolynomial;

  /** Default constructor */
  public RationalFunction()
  {
  }

  /** Constructor for RationalFunction
      @param pPolynomial
      @param qPolynomial
      @param rPolynomial
      @param sPolynomial
 
      @see Polynomial
  */
  public RationalFunction( Polynomial pPolynomial,
                           Polynomial qPolynomial,
                           Polynomial rPolynomial,
                           Polynomial sPolynomial )
  {
    this.pPolynomial = pPolynomial;
    this.qPolynomial = qPolynomial;
    this.rPolynomial = rPolynomial;
    this.sPolynomial = sPolynomial;
  }

  
  /** Evaluates polynomial coefficients for 2-dimensional points.

      @param input  A two element double array containing line and
                    pixel coordinates
      @param output A two element double array for the values resulting 
                    from the polynomial expansion
                              
      @see RationalFunction#directTransform3D
      @see RationalFunction#inverseTransform2D
      @see RationalFunction#inverseTransform3D
  */
  public void directTransform2D( double[] input, double[] output )
  {
    Polynomial polynomial;

    double f, fTemp;

    double[] pqrsSum = new double[ 2 ];
    // r is raised within a group and c selects the group, so input[0] is the first polynomial
    // variable.
    double   r       = input[ 0 ];
    double   c       = input[ 1 ];

    for ( int outputIndex=0;outputIndex<2;outputIndex++ )
     {
      for ( int chosenPolynomial=0; chosenPolynomial<2; chosenPolynomial++ )
       {
        if ( outputIndex == 0 ) {
          if ( chosenPolynomial == 0 )
            polynomial = pPolynomial;
          else
            polynomial = qPolynomial;
        } else {
          if ( chosenPolynomial == 0 )
            polynomial = rPolynomial;
          else
            polynomial = sPolynomial;
        }
      
        pqrsSum[chosenPolynomial] = 0.0;    
        f = 1.0;
      
        int i        = 0;
        int grouping = 0;
        int polynomialOrder = polynomial.order;
        int polynomialType  = polynomial.pType;
        double[] cp  = polynomial.polynomialCoefficients;
      
        // Group j holds the coefficients of c^j for r^0 up to r^grouping, in increasing power,
        // starting at index i. Type 1, order 2 uses groups of 3, 2 and 1, 6 in all; other types
        // use three groups of 3, 9 in all.
        for ( int nVarGroups=0; nVarGroups<=polynomialOrder; nVarGroups++ )
         {
          fTemp      = 0;
          grouping   = polynomialOrder;
          if ( polynomialType == 1 )
           grouping -= nVarGroups;

          // Horner evaluation in r of the coefficients of this group
          for ( int k=i+grouping; k>i; k-- )
           fTemp = r * (fTemp + cp[k]);

          pqrsSum[chosenPolynomial] += f * (fTemp + cp[i]);
          i += grouping + 1;
          f *= c;
         }
       }
      // A zero denominator gives an infinite or NaN value rather than an exception.
      output[outputIndex] = pqrsSum[0]/pqrsSum[1];
     }
  }

  /** Evaluates polynomial coefficients for 3-dimensional points.

      @param input  A three element double array containing x, y
                    and elevation coordinates
      @param output A two element double array for the values resulting 
                    from the polynomial expansion
                              
      @see RationalFunction#directTransform2D
      @see RationalFunction#inverseTransform2D
      @see RationalFunction#inverseTransform3D
  */

  public void directTransform3D( double[] input, double[] output )
  {
    Polynomial polynomial;
	
    double[] pqrsSum = new double[ 2 ];
    double   latX    = input[ 0 ];
    double   lonY    = input[ 1 ];
    double   ZHgt    = input[ 2 ];

    double powN1;
    double powX1;

    for ( int outputIndex=0;outputIndex<2;outputIndex++ )
     {
      for ( int chosenPolynomial=0; chosenPolynomial<2; chosenPolynomial++ )
       {
        if (outputIndex == 0)
         {
          if (chosenPolynomial == 0)
           polynomial = pPolynomial;
          else
           polynomial = qPolynomial;
         }
        else
         {
          if (chosenPolynomial == 0)
           polynomial = rPolynomial;
          else
           polynomial = sPolynomial;
         }
      
        pqrsSum[chosenPolynomial] = 0.0;
      
        int n        = 0; // coefficient loop index
        int grouping = 0;
        int polynomialOrder = polynomial.order;
        int polynomialType  = polynomial.pType;
        double[] cp  = polynomial.polynomialCoefficients;
        double powZ1 = 1.0;
      
        // The x power varies fastest, then y, then elevation. Type 1, order 3 reads 20
        // coefficients; another type at order 3 reads 64.
        for ( int nZ=0; nZ <=polynomialOrder; nZ++ )
         {
          // power of the elevation times the power of y
          powN1      = powZ1;
          grouping   = polynomialOrder;
          if ( polynomialType == 1 )
           grouping -= nZ;

          for ( int nY=0; nY<=grouping; nY++)
           {
            powX1 = 1.0;
            int xGrouping = polynomialOrder;
            if ( polynomialType == 1 )
             xGrouping = grouping - nY;

            for ( int nX=0; nX<=xGrouping; nX++)
             {
              pqrsSum[chosenPolynomial] += cp[n] * powX1 * powN1;
              n++;
              powX1 *= latX;
             }
            powN1 *= lonY;
           }
          powZ1 *= ZHgt;
         }
       }
      output[outputIndex] = pqrsSum[0]/pqrsSum[1];
     }
  }

/** Provides an inverse 2-dimensional transform.

      @param input  A two element double array containing the values
                    to be inverted
      @param output A two element double array receiving the line and
                    pixel coordinates found by the iteration
      @param tolerance used for determining whether to continue iterating
                       towards a solution
                              
      @see RationalFunction#directTransform3D
      @see RationalFunction#directTransform2D
      @see RationalFunction#inverseTransform3D
  */
  public void inverseTransform2D( double[] input, double[] output, 
                                  double tolerance )
  {
    Polynomial polynomial;
    double     f, fTemp, fDeriv;
    double     fTemp2 = 0.0; // last coefficient read, used when r is zero
    double[]   pqrsSum    = new double[ 4 ];
    double[]   drq        = new double[ 4 ];
    double[]   dcp        = new double[ 4 ];
    Polynomial polynomyal[] = new Polynomial[ 4 ];

    // Newton's method on p - latX*q = 0 and r - lonY*s = 0, starting at (0.5, 0.5), for at most 10
    // steps. If the tolerance is never met, the last iterate is returned with no indication.
    int maxIter = 10;

    double latX = input[ 0 ];
    double lonY = input[ 1 ];
    double r    = 0.5;
    double c    = 0.5;

    polynomyal[ 0 ] = pPolynomial;
    polynomyal[ 1 ] = qPolynomial;
    polynomyal[ 2 ] = rPolynomial;
    polynomyal[ 3 ] = sPolynomial;

    for ( int nIterCount=0; nIterCount<maxIter; nIterCount++ )
     {
      for ( int nPolyCount=0; nPolyCount<4; nPolyCount++ )
       {
        polynomial       = polynomyal[nPolyCount];
        pqrsSum[nPolyCount] = 0.0;
        drq[nPolyCount]  = 0.0;
        dcp[nPolyCount]  = 0.0;
        f                = 1.0;
      
        int i        = 0;
        int grouping = 0;
        int polynomialOrder = polynomial.order;
        int polynomialType  = polynomial.pType;
        double[] cp  = polynomial.polynomialCoefficients;
      
        // At c = 0 the c derivative is just the c^1 group evaluated at r, computed here because
        // the general formula below divides by c. That group starts at index order+1 and ends at
        // 2*order for type 1, or 2*order+1 otherwise.
        if ( c == 0.0 ) // Avoid singularities due to zero
         {
          fTemp      = 0;
          grouping   = 2 * polynomialOrder;
          if ( polynomialType != 1 )
           ++grouping;

          for ( int k=i+grouping; k>i+polynomialOrder+1; k-- )
           fTemp = r * (fTemp + cp[k]);

          dcp[nPolyCount]    += fTemp + cp[i + polynomialOrder + 1];
         }

        for ( int nVarGroups=0; nVarGroups<=polynomialOrder; nVarGroups++ )
         {
          grouping   = polynomialOrder;
          if ( polynomialType == 1 )
           grouping -= nVarGroups;

          // value and derivative in r of this group by Horner's scheme
          fTemp      = 0.0;
          fDeriv     = 0.0;
          fTemp2     = 0.0;
          // fDeriv sums k*cp*r^k, one power of r too many, hence the division by r below.
          for ( int k=grouping; k>0; k-- )
           {
            fTemp2 = cp[i + k];
            fTemp  = r * (fTemp + fTemp2);
            fDeriv = r * (fDeriv + fTemp2 * k);
           }

          fTemp = fTemp + cp[i];
          pqrsSum[nPolyCount] += f * fTemp;

          // At r = 0 only the r^1 coefficient survives the derivative; that is fTemp2, the last
          // value the loop read, or 0 for a group with no r term.
          if ( r == 0.0 ) // Avoid singularities due to zero
           drq[nPolyCount] += f * fTemp2;
          else
           drq[nPolyCount] += f * fDeriv/r;

          // With f = c^j, the c derivative of f*fTemp is j*(f/c)*fTemp.
          if ( c != 0.0 ) // Avoid singularities due to zero
           dcp[nPolyCount] += (f * fTemp/c)*nVarGroups;

          f *= c;
          i += grouping + 1;
         }
       }

      // Jacobian of the two residuals in (r, c); Dn is its determinant.
      double Drp = drq[0] - drq[1] * latX;
      double Dcp = dcp[0] - dcp[1] * latX;
      double Drs = drq[2] - drq[3] * lonY;
      double Dcs = dcp[2] - dcp[3] * lonY;
    
      double Dn        = Drp * Dcs - Dcp * Drs;
      // Cramer's rule for J*delta = -residual. A zero Dn makes the step infinite or NaN. NaN fails
      // the tolerance test, so the loop runs out and returns a non-finite point.
      double deltaN    = (Dcs * (latX * pqrsSum[1] - pqrsSum[0]) -
                          Dcp * (lonY * pqrsSum[3] - pqrsSum[2]))/Dn;
      double deltaM    = (-Drs * (latX * pqrsSum[1]-pqrsSum[0]) +
                          Drp * (lonY * pqrsSum[3] - pqrsSum[2]))/Dn;
      r += deltaN;
      c += deltaM;
      // The test comes after the update, so the returned point includes the final small step.
      if (Math.abs(deltaN) < tolerance && Math.abs(deltaM) < tolerance)
        break;
     }

    output[0] = r;
    output[1] = c;
  }

  
  /** Provides an inverse 3-dimensional transform.

      @param input  A two element double array containing the values
                    to be inverted
      @param output A two or three element double array receiving the
                    coordinates found by the iteration; a third element
                    receives the elevation
      @param ZHgt   The elevation used in the polynomial expansion
      @param tolerance used for determining whether to continue iterating
                       towards a solution
                              
      @see RationalFunction#directTransform3D
      @see RationalFunction#directTransform2D
      @see RationalFunction#inverseTransform2D
  */
  public void inverseTransform3D( double[] input,  double[] output, 
                                  double ZHgt, double tolerance )
  {
    Polynomial polynomial;

    double[] pqrsSum    = new double[ 4 ];
    double[] drq        = new double[ 4 ];
    double[] dcp        = new double[4];
    Polynomial polynomyal[] = new Polynomial[4];

    int maxIter = 10;

    // Same Newton solve, with r and c as the first two polynomial variables and elevation fixed at
    // ZHgt. The result is the point whose 3D direct transform at ZHgt gives input.
    double latX = input[0];
    double lonY = input[1];
    double r    = 0.5;
    double c    = 0.5;

    polynomyal[0] = pPolynomial;
    polynomyal[1] = qPolynomial;
    polynomyal[2] = rPolynomial;
    polynomyal[3] = sPolynomial;

    for ( int nIterCount = 0; nIterCount < maxIter; nIterCount++ )
     {
      for ( int nPolyCount = 0; nPolyCount < 4; nPolyCount++ )
       {
        polynomial       = polynomyal[nPolyCount];
        pqrsSum[nPolyCount] = 0.0;
        drq[nPolyCount]  = 0.0;
        dcp[nPolyCount]  = 0.0;
       
        int n        = 0;
        int grouping = 0;
        int polynomialOrder = polynomial.order;
        int polynomialType  = polynomial.pType;
        double[] cp  = polynomial.polynomialCoefficients;

        double powX1;
        double powY1;
        // Unlike directTransform3D, powN1 holds only the elevation power here. The y power is kept
        // apart in powY1 so it can be dropped from the c derivative.
        double powZ1=1.0, powN1;
      
        for ( int nZ=0; nZ<=polynomialOrder; nZ++)
         {
          powN1 = powZ1;
          grouping   = polynomialOrder;
          if (polynomialType == 1)
           grouping -= nZ;

          powY1 = 1.0;
          for ( int nY=0; nY<=grouping; nY++ )
           {
            powX1 = 1.0;
            int xGrouping = polynomialOrder;
            if ( polynomialType == 1 )
             xGrouping = grouping - nY;

            for ( int nX=0; nX<=xGrouping; nX++ )
             {
              double d = cp[n] * powX1 * powY1 * powN1;
              pqrsSum[nPolyCount] += d;

              // The r derivative of an x^nX term is nX*d/r. At r = 0 only the nX = 1 term
              // survives, as cp*y^nY*z^nZ.
              if ( nX != 0 )
               if ( r != 0.0 ) // Avoid singularities due to zero
                drq[nPolyCount] += (nX*d)/r;
               else
                if ( nX == 1 )
                 drq[nPolyCount] += cp[n] * powY1 * powN1;

              // The c derivative of a y^nY term is nY*d/c. At c = 0 only the nY = 1 term survives,
              // as cp*x^nX*z^nZ.
              if ( nY != 0 )
               if ( c != 0.0 ) // Avoid singularities due to zero
                dcp[nPolyCount] += (nY*d)/c;
               else
                if ( nY == 1 )
                 dcp[nPolyCount] += cp[n] * powX1 * powN1;
               
              powX1 *= r;
              n++;
             }
            powY1 *= c;
           }
          powZ1 *= ZHgt;
         }
       }

      double Drp = drq[0] - drq[1] * latX;
      double Dcp = dcp[0] - dcp[1] * latX;
      double Drs = drq[2] - drq[3] * lonY;
      double Dcs = dcp[2] - dcp[3] * lonY;
    
      double Dn        = Drp * Dcs - Dcp * Drs;
      double deltaN    = (Dcs * (latX * pqrsSum[1] - pqrsSum[0]) -
                          Dcp * (lonY * pqrsSum[3] - pqrsSum[2]))/Dn;
      double deltaM    = (-Drs * (latX * pqrsSum[1]-pqrsSum[0]) +
                          Drp * (lonY * pqrsSum[3] - pqrsSum[2]))/Dn;
      r += deltaN;
      c += deltaM;
      if (Math.abs(deltaN) < tolerance && Math.abs(deltaM) < tolerance)
       {
        break;
       }
     }

    output[0] = r;
    output[1] = c;
    // Only a three-element output receives the elevation; any other length gets just the two
    // solved values.
    if ( output.length == 3 )
      output[2] = ZHgt;
  }
}

/* end class RationalFunction */
