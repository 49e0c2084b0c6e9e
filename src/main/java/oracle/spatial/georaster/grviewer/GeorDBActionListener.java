/*
 * Handles two menu commands for the raster viewer: opening a database connection from the login
 * fields, and loading the GeoRaster selected in the database tree. Before a load, every viewer
 * field it may touch is copied into this listener. Any failure, whether no matching row, an empty
 * object or a display error, restores those copies so the previous raster stays shown. A
 * successful load resets the viewer to pyramid level 0 with a window at the origin. It then builds
 * grid lines and a new scroll pane whose scroll bars drive GeorAdjustmentListener.
 */
package oracle.spatial.georaster.grviewer;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Line2D;
import java.awt.image.RenderedImage;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;

import oracle.spatial.georaster.GeoRasterException;
import oracle.spatial.georaster.JGeoRaster;
import oracle.spatial.georaster.grviewer.grtreetable.GeorTreeTableNode;
import oracle.spatial.util.Util;
import oracle.sql.STRUCT;

public class GeorDBActionListener implements ActionListener {

  /**
   * Fields from here down hold a snapshot of the same-named GRViewer fields, filled by saveState
   * and written back by rollBack.
   */
  JTabbedPane tp;
  JScrollPane sp;
  ImagePanel ip;
  JFrame viewer;
  JMenuBar jmb;
  JTextArea jta;
  JTextArea metadata;
  JTable metaTable;
  JScrollPane sp_meta;
  JTextArea status;
  JSplitPane split;
  JTextArea coords;
  String coordinates = "";
  JDialog cellVals;
  JTable cellValsTable;
  JScrollPane cv_meta;
  JDialog layers;
  JTable layersTable;
  JScrollPane layers_sp;
  JPanel layers_menu;
  JDialog dbMenu;
  JTable dbTable;
  JScrollPane db_sp;
  int rasterid;
  String rdt;
  String tableName;
  String colName;
  Vector cache;

  Dimension oldSize;
  int startPixX;
  int startPixY;
  int endPixX;
  int endPixY;
  int oriPixX;
  int oriPixY;

  int viewWidthPix;
  int viewHeightPix;
  int curDimX;
  int curDimY;
  boolean loading;
  int nViewCols;
  int nViewRows;
  int blockSizeX;
  int blockSizeY;
  JGeoRaster jgeor;
  STRUCT geor;
  int pyramidLevel;
  Connection conn;
  GRViewer grv;
  JTable table;
  JDialog listDisplay;
  JSplitPane jsplit;

  /**
   * The dialog is hidden after a successful connection and is the parent of load alerts; the split
   * pane is stored but not used by the code shown.
   */
  public GeorDBActionListener(GRViewer grv, JTable table, JDialog listDisplay, JSplitPane jsplit) {
    this.grv = grv;
    this.table = table;
    this.listDisplay = listDisplay;
    this.jsplit = jsplit;
  }

  /**
   * Commands are matched by prefix; any command that does not start with "Load from DB", including
   * a connection attempt, ends with the "Done." status.
   */
  public void actionPerformed(ActionEvent e) {
    String cmd = e.getActionCommand();
    if (cmd.startsWith("Connection")) {
      try {
        String host = grv.hostTF.getText();
        String sid = grv.dbNameTF.getText();
        String port = grv.portTF.getText();
        String user = grv.dbUserTF.getText();
        String passwd = grv.dbPasswdInvisible.getText();
        String clientType = grv.clientTypeTF.getText();
        String rowPref = grv.rowPrefTF.getText();
        // A row-prefetch value that is not an integer throws here and is reported with the generic
        // error text.
        grv.conn = Util.connect(host.trim(), sid.trim(), port.trim(),
                                user.trim(), passwd.trim(),
                                clientType.trim(),
                                Integer.parseInt(rowPref.trim()));
        this.listDisplay.setVisible(false);
      }
      catch (Exception gre) {
        String error = "Error occurred while retrieving GeoRaster data.";
        if (gre instanceof GeoRasterException) {
          StringTokenizer st = new StringTokenizer(gre.getMessage(),";");
          if (st.countTokens() == 2) {
            st.nextToken();
            error = st.nextToken();
          }
        }
        if (grv.viewer != null) {
          JOptionPane.showMessageDialog(grv.viewer, error, "Alert", JOptionPane.ERROR_MESSAGE);
          try {
            // After a failed connection the viewer is rebuilt with no connection at all.
            grv.makeGRViewer(null, null, 0, "", "",
                             0,
                             "");
          }
          catch (Exception ee) {
            System.out.println("Error occurred: " + error);
            System.exit(0);
          }
        }
        else {
          System.out.println("Error occurred: " + error);
        }
      }
    }
    if (cmd.startsWith("Load from DB")) {
      // Only a selected node at depth four or more (root, table, column, raster) can be loaded;
      // shallower selections, or none, are ignored.
      if (grv.dbContents.getSelectionPath() == null) return;
      Object []path = grv.dbContents.getSelectionPath().getPath();
      if (!(path.length >= 4)) return;
      // Save old state, so can rollback
      saveState();
      // saveState must run before any grv field is changed, or rollBack would restore the new
      // values.
      grv.tableName = ((GeorTreeTableNode)path[1]).getName();
      grv.colName = ((GeorTreeTableNode)path[2]).getName();
      grv.rasterid = Integer.parseInt(((GeorTreeTableNode)path[3]).getRasterId().trim());
      grv.rdt = ((GeorTreeTableNode)path[3]).getRDT();
      grv.cellVals.setVisible(false);
      if (layers != null) grv.layers.setVisible(false);
      ResultSet rset = null;
      PreparedStatement pstmt = null;
      try {
        // Table and column names come from the tree and are joined into the SQL text; the raster
        // id and table name are bound, the latter upper-cased.
        pstmt = grv.conn.prepareStatement("select " +
                                   grv.colName + " from " + grv.tableName +
                                   " a where a." + grv.colName + ".rasterid = ?" +
                                   " and a." + grv.colName + ".rasterdatatable = ?");
        pstmt.setInt(1, grv.rasterid);
        pstmt.setString(2, grv.rdt.toUpperCase());
        rset = pstmt.executeQuery();
        if (!rset.next()) {
          JOptionPane.showMessageDialog(listDisplay, "No GeoRaster object exists at rasterid = " +
                        grv.rasterid + ", RDT = " + grv.rdt, "Alert", JOptionPane.ERROR_MESSAGE);
          rollBack();
          rset.close();
          pstmt.close();
          return;
        }
        grv.updateStatus("Retrieving from Oracle...");
        grv.loading = true;

        grv.pyramidLevel = 0;
        // The pyramid level was just set to 0, so scale is always 1 here.
        int scale = (int)Math.pow(2d, grv.pyramidLevel);

        // Load the GeoRaster object
        try {
          // The column is read by its upper-cased name.
          grv.geor = (STRUCT)rset.getObject(grv.colName.toUpperCase());
          grv.jgeor = JGeoRaster.load(grv.geor);
          grv.jgeor.checkXSchema(grv.conn);
          grv.jgeor.setViewerUse(true);
          grv.blockSizeY = grv.jgeor.getRowBlockSize(grv.pyramidLevel);
          rset.close();
          pstmt.close();
        }
        catch (NullPointerException ne) {
          grv.loading = false;
          JOptionPane.showMessageDialog(listDisplay, "GeoRaster object at rasterid = " +
                                        grv.rasterid + ", rdt = " + grv.rdt + " is empty and cannot be displayed.",
                                        "Alert", JOptionPane.ERROR_MESSAGE);
          grv.updateStatus("Done.");
          rollBack();
          rset.close();
          pstmt.close();
          return;
        }
        grv.blockSizeX = grv.jgeor.getColumnBlockSize(grv.pyramidLevel);
        grv.curDimX = (int)grv.jgeor.getGeometricDimension().getWidth() / scale;
        grv.curDimY = (int)grv.jgeor.getGeometricDimension().getHeight() / scale;
        // Example: viewHeightPix 600 and blockSizeY 256 gives ceil(2.34) = 3 rows, capped by the
        // raster's total row blocks.
        grv.nViewRows = Math.min(GRViewer.grvCeil((double)grv.viewHeightPix/(double)grv.blockSizeY),
                                  grv.jgeor.getTotalRowBlocks());
        grv.nViewCols = Math.min(GRViewer.grvCeil((double)grv.viewWidthPix/(double)grv.blockSizeX),
                                  grv.jgeor.getTotalColumnBlocks());
        grv.startPixX = 0;
        grv.startPixY = 0;
        grv.oriPixX = 0;
        grv.oriPixY = 0;
        // End coordinates are inclusive: a 1000-pixel view of a 700-pixel-wide raster gives
        // endPixX 699.
        grv.endPixX = (int)Math.min((double)grv.viewWidthPix - 1,
                                grv.jgeor.getGeometricDimension().getWidth() - 1);
        grv.endPixY = (int)Math.min((double)grv.viewHeightPix - 1,
                                grv.jgeor.getGeometricDimension().getHeight() - 1);
        try {
          grv.metaTable = grv.createMetaTable();
          grv.metaTable.setCellEditor(null);
          grv.metaTable.setDefaultEditor(grv.metaTable.getModel().getColumnClass(0), null);
          grv.sp_meta = new JScrollPane(grv.metaTable);

          // For Grid lines
          int blockWidth = grv.jgeor.getColumnBlockSize(grv.pyramidLevel);
          int blockHeight = grv.jgeor.getRowBlockSize(grv.pyramidLevel);
          int nColBlocks = grv.jgeor.getTotalColumnBlocks();
          int nRowBlocks = grv.jgeor.getTotalRowBlocks();

          // Example: blockWidth 256 and 4 column blocks gives vertical lines at x = 256, 512, 768
          // and 1024, each as tall as all row blocks together.
          grv.gridLinesX = new Line2D.Float[nColBlocks];
          grv.gridLinesY = new Line2D.Float[nRowBlocks];

          for (int i=0; i<grv.gridLinesX.length; i++) {
            grv.gridLinesX[i] = new Line2D.Float((i+1)*blockWidth, 0, (i+1)*blockWidth, ((float)blockHeight * nRowBlocks));
          }

          for (int i=0; i<grv.gridLinesY.length; i++) {
            grv.gridLinesY[i] = new Line2D.Float(0, (i+1)*blockHeight, ((float)blockWidth*nColBlocks), (i+1)*blockHeight);
          }

          // Fetches the initial window, which starts at the origin.
          RenderedImage ri = grv.jgeor.getRasterImage(grv.conn,
                                                      grv.pyramidLevel,
                                                      grv.startPixX,
                                                      grv.startPixY,
                                                      grv.endPixX,
                                                      grv.endPixY);
          Dimension dim = new Dimension(800,
                                               600);
          // Recording the new size in oldSize lets GeorAdjustmentListener tell scroll events from
          // resize events.
          grv.oldSize = dim;

          // Wraps the image panel from the saved state; scroll-bar maxima follow that panel's
          // current size.
          grv.sp = new JScrollPane(ip,
                                   ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
                                   ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
          grv.sp.setPreferredSize(dim);
          grv.sp.setSize(dim);
          grv.sp.getHorizontalScrollBar().setUnitIncrement(8);
          grv.sp.getHorizontalScrollBar().setMaximum(ip.getWidth());
          grv.sp.getHorizontalScrollBar().setBlockIncrement(blockWidth);
          // Each scroll bar gets its own listener instance, and both share the same viewer state.
          grv.sp.getHorizontalScrollBar().addAdjustmentListener(new GeorAdjustmentListener(grv));
          grv.sp.getVerticalScrollBar().setUnitIncrement(8);
          grv.sp.getVerticalScrollBar().setMaximum(ip.getHeight());
          grv.sp.getVerticalScrollBar().setBlockIncrement(blockHeight);
          grv.sp.getVerticalScrollBar().addAdjustmentListener(new GeorAdjustmentListener(grv));
          grv.sp.addComponentListener(grv.grvca);
          String info = ":     Raster ID = " + grv.rasterid + ", RDT = " + grv.rdt;
          viewer.setTitle("Oracle GeoRasterViewer" + info);
          grv.updateViewer(ri, true);
        }
        catch (Exception ee) {
          // Only a two-part GeoRasterException message adds detail to the alert; otherwise the
          // detail stays empty.
          String error = "";
          if (ee instanceof GeoRasterException) {
            StringTokenizer st = new StringTokenizer(ee.getMessage(), ";");
            if (st.countTokens() == 2) {
              st.nextToken();
              error = st.nextToken();
            }
          }
          JOptionPane.showMessageDialog(listDisplay, "Unable to display GeoRaster object.\n" +
                                        error, "Alert", JOptionPane.ERROR_MESSAGE);
          grv.loading = false;
          grv.updateStatus("Done.");
          rollBack();
          return;
        }

        // Enable menu-items
        JMenu mi = grv.jmb.getMenu(1);
        // In menu 1, item 0 is enabled only above level 0, so never on a fresh load, and item 1
        // only while finer levels remain; neither is disabled here.
        for (int i=0; i<mi.getItemCount(); i++) {
          if (grv.pyramidLevel > 0 && i == 0) {
            mi.getItem(i).setEnabled(true);
          }
          else if (grv.pyramidLevel < grv.jgeor.getMaxPyramidLevel() && i == 1){
            mi.getItem(i).setEnabled(true);
          }
        }
        // Every item in menu 2 is enabled once a raster is shown.
        mi = grv.jmb.getMenu(2);
        for (int i=0; i<mi.getItemCount(); i++) {
          mi.getItem(i).setEnabled(true);
        }
      }
      catch (Exception ee) {
        // Failures in the query itself, or while closing the result set, are reported with the
        // driver message and rolled back; the cursor is closed.
        try {
          if (rset != null) rset.close();
          if (pstmt != null) pstmt.close();
        }
        catch (Exception ce) { /* do nothing */ }
        JOptionPane.showMessageDialog(listDisplay, "Query Failed: " + ee.getMessage(), "Alert", JOptionPane.ERROR_MESSAGE);
        grv.loading = false;
        grv.updateStatus("Done.");
        rollBack();
        return;
      }
      grv.updateStatus("Done.");
    }
    else {
        grv.updateStatus("Done.");
    }
  }

  /**
   * Copies references only, so objects changed in place are not restored; assigning a new object
   * to a grv field is what rollBack undoes.
   */
  private void saveState() {
    tp = grv.tp;
    sp = grv.sp;
    ip = grv.ip;
    viewer = grv.viewer;
    jmb = grv.jmb;
    jta = grv.jta;
    metadata = grv.metadata;
    metaTable = grv.metaTable;
    sp_meta = grv.sp_meta;
    status = grv.status;
    split = grv.split;
    coords = grv.coords;
    coordinates = grv.coordinates;
    cellVals = grv.cellVals;
    cellValsTable = grv.cellValsTable;
    cv_meta = grv.cv_meta;
    layers = grv.layers;
    layersTable = grv.layersTable;
    layers_sp = grv.layers_sp;
    layers_menu = grv.layers_menu;
    dbMenu = grv.dbMenu;
    dbTable = grv.dbTable;
    db_sp = grv.db_sp;
    rasterid = grv.rasterid;
    rdt = grv.rdt;
    tableName = grv.tableName;
    colName = grv.colName;
    oldSize = grv.oldSize;
    startPixX = grv.startPixX;
    startPixY = grv.startPixY;
    endPixX = grv.endPixX;
    endPixY = grv.endPixY;
    oriPixX = grv.oriPixX;
    oriPixY = grv.oriPixY;
    viewWidthPix = grv.viewWidthPix;
    viewHeightPix = grv.viewHeightPix;
    curDimX = grv.curDimX;
    curDimY = grv.curDimY;
    loading = grv.loading;
    nViewCols = grv.nViewCols;
    nViewRows = grv.nViewRows;
    blockSizeX = grv.blockSizeX;
    blockSizeY = grv.blockSizeY;
    jgeor = grv.jgeor;
    geor = grv.geor;
    pyramidLevel = grv.pyramidLevel;
    conn = grv.conn;
  }

  /**
   * Writes every saved field back, including the connection and the loading flag as they were
   * before the load.
   */
  private void rollBack() {
    grv.tp = tp;
    grv.sp = sp;
    grv.ip = ip;
    grv.viewer = viewer;
    grv.jmb = jmb;
    grv.jta = jta;
    grv.metadata = metadata;
    grv.metaTable = metaTable;
    grv.sp_meta = sp_meta;
    grv.status = status;
    grv.split = split;
    grv.coords = coords;
    grv.coordinates = coordinates;
    grv.cellVals = cellVals;
    grv.cellValsTable = cellValsTable;
    grv.cv_meta = cv_meta;
    grv.layers = layers;
    grv.layersTable = layersTable;
    grv.layers_sp = layers_sp;
    grv.layers_menu = layers_menu;
    grv.dbMenu = dbMenu;
    grv.dbTable = dbTable;
    grv.db_sp = db_sp;
    grv.rasterid = rasterid;
    grv.rdt = rdt;
    grv.tableName = tableName;
    grv.colName = colName;
    grv.oldSize = oldSize;
    grv.startPixX = startPixX;
    grv.startPixY = startPixY;
    grv.endPixX = endPixX;
    grv.endPixY = endPixY;
    grv.oriPixX = oriPixX;
    grv.oriPixY = oriPixY;
    grv.viewWidthPix = viewWidthPix;
    grv.viewHeightPix = viewHeightPix;
    grv.curDimX = curDimX;
    grv.curDimY = curDimY;
    grv.loading = loading;
    grv.nViewCols = nViewCols;
    grv.nViewRows = nViewRows;
    grv.blockSizeX = blockSizeX;
    grv.blockSizeY = blockSizeY;
    grv.jgeor = jgeor;
    grv.geor = geor;
    grv.pyramidLevel = pyramidLevel;
    grv.conn = conn;
  }

}
