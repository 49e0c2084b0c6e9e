package oracle.spatial.georaster;

import java.util.Vector;

/**
 * The spatial reference system of a GeoRaster object, as JGeoRasterMeta rebuilds it from the
 * spatialReferenceInfo of the metadata and writes it back. Each coefficient vector starts with
 * pType, nVars, order and nCoefficients, followed by the coefficients.
 */
public class JGeoRasterSRS
{
  public boolean isReferenced = false;
  public int isRectified = 0;
  public int isOrthoRectified = 0;
  public String description = null;
  public int SRID = 0;
  public String modelDimensionDescription = null;
  public double xResolution = 0.0;
  public double yResolution = 0.0;
  public double zResolution = 0.0;
  public double tolerance = 0.0;
  public String modelCoordinateLocation = null;
  public String modelType = null;
  public double rowOff, columnOff, xOff, yOff, zOff;
  public double rowScale, columnScale, xScale, yScale, zScale;
  public double rowRMS, columnRMS, totalRMS;
  public Vector rowNumerator = header();
  public Vector rowDenominator = header();
  public Vector columnNumerator = header();
  public Vector columnDenominator = header();

  private static Vector header()
  {
    Vector v = new Vector();
    for (int i = 0; i < 4; i++)
      v.add(Integer.valueOf(0));
    return v;
  }

  public void setSRID(int srid)
  {
    SRID = srid;
  }

  public void setModelCoordinateLocation(String location)
  {
    modelCoordinateLocation = location;
  }
}
