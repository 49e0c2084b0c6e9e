// Stand-in for the spatial library's connection helper: opens a connection to the stand-in
// database server (StandInDatabase). The client type and row prefetch are fetch hints only.
package oracle.spatial.util;

import java.sql.Connection;
import java.sql.SQLException;

public class Util
{
  public static Connection connect(String host, String sid, String port, String user,
                                   String password, String clientType, int rowPrefetch)
    throws SQLException
  {
    try
    {
      return StandInDatabase.connect(host, Integer.parseInt(port), sid, user, password);
    }
    catch (NumberFormatException e)
    {
      throw new SQLException("Invalid port number: " + port);
    }
  }
}
