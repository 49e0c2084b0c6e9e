package oracle.spatial.georaster.grviewer.grtreetable;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.TreePath;

/**
 * A JTable whose first column draws a JTree of the model's nodes; the other columns show the
 * values of each visible node. Selecting a row selects that node of the tree.
 */
public class JTreeTable extends JTable
{
  protected TreeTableCellRenderer tree;

  public JTreeTable(final TreeTableModel treeTableModel)
  {
    tree = new TreeTableCellRenderer(treeTableModel);
    super.setModel(new AbstractTableModel()
    {
      public int getRowCount() { return tree.getRowCount(); }
      public int getColumnCount() { return treeTableModel.getColumnCount(); }
      public String getColumnName(int c) { return treeTableModel.getColumnName(c); }
      public Class getColumnClass(int c) { return treeTableModel.getColumnClass(c); }
      public Object getValueAt(int r, int c)
      {
        return treeTableModel.getValueAt(tree.getPathForRow(r).getLastPathComponent(), c);
      }
      public boolean isCellEditable(int r, int c)
      {
        return treeTableModel.isCellEditable(tree.getPathForRow(r).getLastPathComponent(), c);
      }
    });
    tree.addTreeExpansionListener(new TreeExpansionListener()
    {
      public void treeExpanded(TreeExpansionEvent e) { ((AbstractTableModel) getModel()).fireTableDataChanged(); }
      public void treeCollapsed(TreeExpansionEvent e) { ((AbstractTableModel) getModel()).fireTableDataChanged(); }
    });
    getSelectionModel().addListSelectionListener(new ListSelectionListener()
    {
      public void valueChanged(ListSelectionEvent e)
      {
        int row = getSelectedRow();
        if (row >= 0)
          tree.setSelectionRow(row);
      }
    });
    setDefaultRenderer(TreeTableModel.class, tree);
    setDefaultEditor(TreeTableModel.class, new TreeTableCellEditor());
    setShowGrid(false);
  }

  public JTree getTree()
  {
    return tree;
  }

  /** The path of the node in the selected row, or null. */
  public TreePath getSelectionPath()
  {
    return tree.getSelectionPath();
  }

  public void setRowHeight(int rowHeight)
  {
    super.setRowHeight(rowHeight);
    if (tree != null)
      tree.setRowHeight(rowHeight);
  }

  /** Draws the row of the tree that the table asks for, by shifting the whole tree up. */
  class TreeTableCellRenderer extends JTree implements TableCellRenderer
  {
    int visibleRow;

    TreeTableCellRenderer(TreeTableModel model)
    {
      super(model);
    }

    public void setBounds(int x, int y, int w, int h)
    {
      super.setBounds(x, 0, w, JTreeTable.this.getHeight());
    }

    public void paint(Graphics g)
    {
      g.translate(0, -visibleRow * getRowHeight());
      super.paint(g);
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                                                   boolean hasFocus, int row, int column)
    {
      setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
      visibleRow = row;
      return this;
    }
  }

  /** Opens and closes nodes on mouse presses in the tree column. */
  class TreeTableCellEditor extends AbstractCellEditor implements TableCellEditor
  {
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected,
                                                 int r, int c)
    {
      return tree;
    }

    public Object getCellEditorValue()
    {
      return null;
    }

    public boolean isCellEditable(EventObject e)
    {
      if (e instanceof MouseEvent)
      {
        MouseEvent me = (MouseEvent) e;
        int row = rowAtPoint(me.getPoint());
        java.awt.Rectangle node = tree.getRowBounds(row);
        // A press left of the node's label (on its handle) or a double click opens or closes it.
        if (node != null && (me.getX() < node.x || me.getClickCount() == 2))
        {
          if (tree.isExpanded(row))
            tree.collapseRow(row);
          else
            tree.expandRow(row);
        }
        setRowSelectionInterval(row, row);
      }
      return false;
    }
  }
}
