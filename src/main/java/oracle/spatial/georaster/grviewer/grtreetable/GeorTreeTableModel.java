/*
 * Builds the table model behind a GeoRaster tree table, where each row is a GeorTreeTableNode and
 * columns 0 to 4 show its name, type, raster ID, RDT and user-defined ID. Tree navigation asks the
 * node for a fresh child array on every call, so getChild and getChildCount each rebuild that
 * array. The links flag is only stored and returned here.
 */
package oracle.spatial.georaster.grviewer.grtreetable;

/**
*  TreeTableModel for the GeorTreeTable component.  
*  
*
*/


public class GeorTreeTableModel extends AbstractTreeTableModel {

// Names of the columns.
  protected static String[]  cNames = {"Name", "Type", "Raster ID", "RDT", "User-Defined ID"};

// Types of the columns.
  protected static Class[]  cTypes = {TreeTableModel.class, String.class, String.class, String.class, String.class};

// Tells if tree is valid
  protected boolean isValid;
  
// Tells us which node to reload  
  protected GeorTreeTableNode reloadNode;
  
  int reloadCount;
  
// Tells if this model descends link nodes.  
  protected boolean descendLinks;

//
// Constructors
//


  public GeorTreeTableModel (GeorTreeTableNode root) {
    // Passes null to the superclass and then assigns the root node it was given.
    super(null);
    this.root = root;
  }
  
//
// TreeModel methods
//

  public boolean isLeaf (Object node) {
    return ((GeorTreeTableNode)node).isLeaf();
  }


  public Object getChild (Object parent, int index) {
    // Indexes a freshly built array, so an index outside 0..count-1 throws
    // ArrayIndexOutOfBoundsException.
    return getChildren (parent)[index];
  }


  public int getChildCount (Object parent) {
    Object[] children = getChildren (parent);
    // A null children array counts as zero children.
    return (children == null) ? 0 : children.length;
  }
  
  protected Object[] getChildren (Object parent) {
    return ((GeorTreeTableNode)parent).getChildren();
  }
  
//
// TreeTableModel methods.
//

  public int getColumnCount () {
    return cNames.length;
  }


  public String getColumnName (int column) {
    return cNames[column];
  }


  public Class getColumnClass (int column) {
    return cTypes[column];
  }
 
 
  public Object getValueAt (Object nodeObject, int column) {
    GeorTreeTableNode node = (GeorTreeTableNode)nodeObject;
    // Any column number outside 0..4, or a SecurityException from a getter, falls through to a
    // null cell value.
    try {
      switch (column) {
        case 0:
          return node.getName();
        case 1:
          return node.getType();
        case 2:
          return node.getRasterId();
        case 3:
          return node.getRDT();
        case 4:
          return node.getDescription();
      }
    } catch (SecurityException se) {
    }
    return null;
  }
  
  public void setDescendsLinks(boolean link) {
    this.descendLinks = link;
  }
  
  public boolean getDescendsLinks() {
    return this.descendLinks;
  }
}
