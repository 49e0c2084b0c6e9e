// Stand-in for the database driver's prepared statement extension.
package oracle.jdbc;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import oracle.sql.NUMBER;

public interface OraclePreparedStatement extends PreparedStatement
{
  void setNUMBER(int index, NUMBER value) throws SQLException;
}
