// Stand-in for the database driver's result set extension.
package oracle.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.sql.BLOB;
import oracle.sql.NUMBER;

public interface OracleResultSet extends ResultSet
{
  NUMBER getNUMBER(int column) throws SQLException;

  BLOB getBLOB(int column) throws SQLException;
}
