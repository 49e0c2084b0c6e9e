// Stand-in for the database driver's NUMBER value.
package oracle.sql;

/**
 * Holds a Java Long, Double or BigDecimal, not the driver's raw bytes.
 */
public class NUMBER extends Datum
{
  public NUMBER(long v) { super(Long.valueOf(v)); }
  public NUMBER(int v) { super(Long.valueOf(v)); }
  public NUMBER(float v) { super(Double.valueOf(v)); }
  public NUMBER(double v) { super(Double.valueOf(v)); }
  public NUMBER(String v) { super(new java.math.BigDecimal(v.trim())); }

  public long longValue() { return ((Number) value).longValue(); }
  public int intValue() { return ((Number) value).intValue(); }
  public double doubleValue() { return ((Number) value).doubleValue(); }
}
