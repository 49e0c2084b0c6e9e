// Stand-in for the database driver's STRUCT: an object type's name and its attribute values.
package oracle.sql;

public class STRUCT extends Datum
{
  private final String typeName;

  public STRUCT(String typeName, Datum[] attributes)
  {
    super(attributes);
    this.typeName = typeName;
  }

  public String getSQLTypeName() { return typeName; }

  public Datum[] getOracleAttributes() { return (Datum[]) value; }
}
