/*
 * Holds one row of the GeoRaster tree: five display strings given at construction and read back
 * unchanged through getters. toString returns the name so the tree shows it. A node is a leaf only
 * when its type is "GeoRaster Object". Child handling comes from DefaultMutableTreeNode, and
 * getChildren copies those children into a new array on each call.
 */
package oracle.spatial.georaster.grviewer.grtreetable;

import java.util.Enumeration;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A TreeTableNode implementation for the GeorTreeTable component.
 *
 */

public class GeorTreeTableNode extends DefaultMutableTreeNode {

  private GeorTreeTableNode parent;
  protected long    totalSize;
  protected boolean totalSizeValid;
  protected String  canonicalPath;
  protected boolean isLink;
  protected String name;
  protected String rasterid;
  protected String rdt;
  protected String type;
  protected String description;
  
  // Constructors
  public GeorTreeTableNode (String name, String type, String rasterid, String rdt, String description) {
    super();
    this.parent = parent;
    this.name = name;
    this.type = type;
    this.rasterid = rasterid;
    this.rdt = rdt;
    this.description = description;
  }


  public String getName () {
    return this.name;
  }
  
  public String getType () {
    return this.type;
  }
  
  public String getRasterId () {
    return this.rasterid;
  }
  
  public String getRDT () {
    return this.rdt;
  }
  
  public String getDescription () {
    return this.description;
  }
 
  public String toString() {
    return this.name;
  }
  
  public boolean isLeaf () {
    // Matches the exact, case-sensitive type string, so every other type is treated as a container
    // even if it has no children.
    if(this.type.compareTo("GeoRaster Object") == 0) {
        return true;
    }
    else return false;
  }
  
  /**
   * A node with no children gives an empty array, not null; each child is cast, so all children
   * must be GeorTreeTableNode.
   */
  public Object[] getChildren() {
    Enumeration children = children();
    Vector tempChildren = new Vector();

    while(children.hasMoreElements()) {
        tempChildren.addElement(((GeorTreeTableNode)children.nextElement()));
    }        
    return tempChildren.toArray();
  }
  
}
