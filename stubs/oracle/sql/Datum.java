// Stand-in for the database driver's SQL value class: one value held as a Java object.
package oracle.sql;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.sql.SQLException;

public class Datum
{
  protected Object value;

  protected Datum(Object value)
  {
    this.value = value;
  }

  public long longValue() throws SQLException
  {
    return ((Number) value).longValue();
  }

  public int intValue() throws SQLException
  {
    return ((Number) value).intValue();
  }

  public double doubleValue() throws SQLException
  {
    return ((Number) value).doubleValue();
  }

  public String stringValue() throws SQLException
  {
    return String.valueOf(value);
  }

  public InputStream binaryStreamValue() throws SQLException
  {
    return new ByteArrayInputStream((byte[]) value);
  }
}
