// Stand-in for the spatial library's geometry class: decodes an SDO_GEOMETRY STRUCT
// (gtype, srid, point, elem_info, ordinates) into its gtype, srid and ordinates.
package oracle.spatial.geometry;

import java.sql.SQLException;

import oracle.sql.Datum;
import oracle.sql.STRUCT;

public class JGeometry
{
  private final int gtype;
  private final int srid;
  private final double[] ordinates;

  public JGeometry(int gtype, int srid, double[] ordinates)
  {
    this.gtype = gtype;
    this.srid = srid;
    this.ordinates = ordinates;
  }

  public static JGeometry load(STRUCT st) throws SQLException
  {
    if (st == null)
      return null;
    Datum[] a = st.getOracleAttributes();
    Datum[] ords = ((STRUCT) a[4]).getOracleAttributes();
    double[] o = new double[ords.length];
    for (int i = 0; i < o.length; i++)
      o[i] = ords[i].doubleValue();
    return new JGeometry(a[0].intValue(), a[1] == null ? 0 : a[1].intValue(), o);
  }

  public double[] getOrdinatesArray() { return ordinates; }

  public String toString()
  {
    return "JGeometry(gtype=" + gtype + ", srid=" + srid + ", ordinates=" + java.util.Arrays.toString(ordinates) + ")";
  }
}
