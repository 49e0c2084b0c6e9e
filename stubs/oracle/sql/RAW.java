// Stand-in for the database driver's RAW value: its text is the hex digits of the bytes.
package oracle.sql;

public class RAW extends Datum
{
  public RAW(String hex) { super(hex); }

  public String stringValue() { return (String) value; }
}
