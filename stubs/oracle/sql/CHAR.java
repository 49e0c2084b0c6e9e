// Stand-in for the database driver's character value (also used for XMLType text).
package oracle.sql;

public class CHAR extends Datum
{
  public CHAR(String s) { super(s); }
}
