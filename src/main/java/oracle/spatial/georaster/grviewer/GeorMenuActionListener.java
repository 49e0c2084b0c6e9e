/*
 * Turns the viewer's menu commands into actions on the shared GRViewer: grid display and colour,
 * an about box, the connection and object-selection dialogs, the band-to-colour mapping, a
 * cell-value table, and zooming between pyramid levels. actionPerformed picks a branch by the
 * prefix of the action command. Most branches open a dialog or repaint and return at once. Zoom
 * commands, and any command matching no branch, fall through to a shared step that refetches the
 * visible window of the raster and rebuilds the view. All state lives in GRViewer fields that this
 * listener reads and rewrites, and buttons in the dialogs hand off to GeorDBActionListener and
 * GeorLayersActionListener.
 */
package oracle.spatial.georaster.grviewer;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.image.RenderedImage;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.tree.DefaultTreeCellRenderer;

import oracle.bali.ewt.graphics.ImageUtils;
import oracle.spatial.georaster.GeoRasterException;
import oracle.spatial.georaster.grviewer.grtreetable.GeorTreeTableModel;
import oracle.spatial.georaster.grviewer.grtreetable.GeorTreeTableNode;
import oracle.spatial.georaster.grviewer.grtreetable.JTreeTable;

public class GeorMenuActionListener implements ActionListener
{
  /**
   * Viewer whose fields hold every piece of state this listener reads or changes: connection,
   * raster, pyramid level, pixel window, dialogs and menus.
   */
  GRViewer grv;
  JDialog  cellvals;
  
  /**
   * Keeps the viewer and dialog references given by the caller; nothing is built until a command
   * arrives.
   */
  public GeorMenuActionListener(GRViewer grview, JDialog cells)
  {
    grv = grview;
    cellvals = cells;
  } // GeorMenuActionListener


  /**
   * Dispatches on the command prefix, and the order of the startsWith tests decides which branch a
   * command takes; any exception not caught inside a branch reaches the outer handler at the end.
   */
  public void actionPerformed(ActionEvent ev)
  {
    try {
      // While a raster fetch is running, every menu event is dropped, so a second zoom cannot
      // start on half-updated window fields.
      if (grv.loading) {
        return;
      }
      String cmd = ev.getActionCommand();
      // The current scroll offsets become the view origin at the current level, so a zoom scales
      // from what the user is looking at now.
      int hScrpos = grv.sp.getHorizontalScrollBar().getValue();
      int vScrpos = grv.sp.getVerticalScrollBar().getValue();
      grv.oriPixX = hScrpos;
      grv.oriPixY = vScrpos;
      if (cmd.startsWith("Grid On"))
      {
        grv.ip.gridOn = true;
        // Sets firstTime along with gridOn; only the image panel reads that flag, so this branch
        // just requests a repaint.
        grv.ip.firstTime = true;
        grv.viewer.repaint();
        return;
      }
      else if (cmd.startsWith("Grid Off"))
      {
        grv.ip.gridOn = false;
        grv.viewer.repaint();
        return;
      }      
      else if (cmd.startsWith("Grid Colors"))
      {
        // Opens a modal chooser that shares grv.jcc, so it opens on the last colour picked; OK
        // stores the colour and repaints only when the grid is shown, and Cancel leaves the colour
        // as it was.
        JColorChooser.createDialog(grv.viewer, "Choose a Color:",
                                       true, grv.jcc ,
                                       new ActionListener()
        {
          public void actionPerformed(ActionEvent ev) 
          {
            grv.ip.gridColor = grv.jcc.getColor();
            grv.jcc.setColor(grv.ip.gridColor);
            if (grv.ip.gridOn)
              grv.viewer.repaint();
          }
        } ,
        new ActionListener()
        {
          public void actionPerformed(ActionEvent ev) 
          {
            // do nothing
          }
        } ).setVisible(true);
        return;
      }
      else if (cmd.startsWith("About"))
      {
        JOptionPane.showMessageDialog(grv.viewer, 
                                    "Oracle Spatial GeoRasterViewer, version 10.1.\n" +
                                    "Copyright (c) 2003, Example Company.  All rights reserved.",
                                    "About: Oracle Spatial GeoRasterViewer", 
                                    JOptionPane.INFORMATION_MESSAGE);
        return;
      }
      else if (cmd.startsWith("Load"))
      {
        try {
          // Without a connection, a modal dialog gathers the login fields into GRViewer text
          // fields; because the dialog is modal, setVisible blocks until it closes, and the conn
          // check that follows then sees whatever GeorDBActionListener set.
          if (grv.conn == null)
          {
            JDialog connDiag = new JDialog(grv.viewer, "Enter Connection Info:", true);
            connDiag.setSize(300, 300);
            GridBagLayout gridbag = new GridBagLayout();
            GridBagConstraints c = new GridBagConstraints();
            connDiag.getContentPane().setLayout(gridbag);
            c.fill = GridBagConstraints.BOTH;
            c.weightx = 1.0;
            // Labels take a width of two grid cells and each text field takes the rest of the row,
            // so each label and field pair fills one row.
            c.gridwidth = 2;
            JLabel jl = new JLabel("Hostname or IP Address");
            jl.setName("host");
            gridbag.setConstraints(jl, c);
            connDiag.getContentPane().add(jl);
            
            c.gridwidth = GridBagConstraints.REMAINDER;
            grv.hostTF = new JTextField(10);
            grv.hostTF.setName("hostTF");
            gridbag.setConstraints(grv.hostTF, c);
            connDiag.getContentPane().add(grv.hostTF);
            c.gridwidth = 2;
            c.weightx = 1.0;
            jl = new JLabel("Database Name");
            gridbag.setConstraints(jl, c);
            connDiag.getContentPane().add(jl);
            
            c.gridwidth = GridBagConstraints.REMAINDER;
            grv.dbNameTF = new JTextField(10);
            grv.dbNameTF.setName("dbNameTF");
            gridbag.setConstraints(grv.dbNameTF, c);
            connDiag.getContentPane().add(grv.dbNameTF);
            c.gridwidth = 2;
            jl = new JLabel("Port #");
            gridbag.setConstraints(jl, c);
            connDiag.getContentPane().add(jl);
            
            c.gridwidth = GridBagConstraints.REMAINDER;
            grv.portTF = new JTextField(10);
            grv.portTF.setName("portTF");
            gridbag.setConstraints(grv.portTF, c);
            connDiag.getContentPane().add(grv.portTF);
            c.gridwidth = 2;
            jl = new JLabel("Username");
            gridbag.setConstraints(jl, c);
            connDiag.getContentPane().add(jl);
            
            c.gridwidth = GridBagConstraints.REMAINDER;
            grv.dbUserTF = new JTextField(10);
            grv.dbUserTF.setName("dbUserTF");
            gridbag.setConstraints(grv.dbUserTF, c);
            connDiag.getContentPane().add(grv.dbUserTF);
            c.gridwidth = 2;
            jl = new JLabel("Password");
            gridbag.setConstraints(jl, c);
            connDiag.getContentPane().add(jl);
            
            c.gridwidth = GridBagConstraints.REMAINDER;
            grv.dbPasswdInvisible = new JTextField(10);
            grv.dbPasswdTF = new JTextField(10);
            // the typed password is kept in dbPasswdInvisible, the visible field shows '*'
            grv.dbPasswdTF.addKeyListener(new KeyAdapter() 
                                     {
                                      public void keyTyped(KeyEvent e) 
                                      {
                                        String invt = grv.dbPasswdInvisible.getText();
                                        String vis;
                                        if (e.getKeyChar() == '\b')
                                        {
                                          if (invt.length() > 0)
                                          {
                                            vis = invt.substring(0, invt.length()-1);
                                            grv.dbPasswdInvisible.setText(vis);
                                          }
                                        }
                                        else
                                        {
                                          vis = invt + Character.toString(e.getKeyChar());
                                          grv.dbPasswdInvisible.setText(vis);
                                          e.setKeyChar('*');
                                        }
                                      }
                                     });
            grv.dbPasswdTF.setName("dbPasswdTF");
            gridbag.setConstraints(grv.dbPasswdTF, c);
            connDiag.getContentPane().add(grv.dbPasswdTF);
            c.gridwidth = 2;
            jl = new JLabel("Client Type (e.g. thin, oci8, etc)");
            gridbag.setConstraints(jl, c);
            connDiag.getContentPane().add(jl);
            
            c.gridwidth = GridBagConstraints.REMAINDER;
            grv.clientTypeTF = new JTextField(10);
            grv.clientTypeTF.setName("clientTypeTF");
            gridbag.setConstraints(grv.clientTypeTF, c);
            connDiag.getContentPane().add(grv.clientTypeTF);
            c.gridwidth = 2;
            jl = new JLabel("Row Prefetch");
            gridbag.setConstraints(jl, c);
            connDiag.getContentPane().add(jl);
            
            c.gridwidth = GridBagConstraints.REMAINDER;
            grv.rowPrefTF = new JTextField(10);
            grv.rowPrefTF.setName("rowPrefTF");
            gridbag.setConstraints(grv.rowPrefTF, c);
            connDiag.getContentPane().add(grv.rowPrefTF);
            c.weightx = 0.0;
            JButton okButton = new JButton("OK");
            // The "Connection" command on this button is what GeorDBActionListener acts on to open
            // the link and close connDiag.
            okButton.setActionCommand("Connection");
            okButton.addActionListener(new GeorDBActionListener(grv, null, connDiag, null));
            gridbag.setConstraints(okButton, c);
            connDiag.getContentPane().add(okButton);
            connDiag.pack();
            connDiag.setVisible(true);
          }
          if (grv.conn != null)
          {
            // The two fonts are made once and kept on the viewer, so later loads reuse them.
            if (grv.loadSelect == null)
              grv.loadSelect = new Font("Helvetica", Font.BOLD, 14);
            if (grv.loadNotSelect == null)
              grv.loadNotSelect = new Font("Helvetica", Font.PLAIN, 10);
            JDialog dbDiag = new JDialog(grv.viewer, "Select a GeoRaster Object", false);
            dbDiag.getContentPane().setLayout(new BorderLayout());            
            // Lists every raster the user can see from the system view; each row gives table,
            // column, raster id and raster data table.
            PreparedStatement georTables = grv.conn.prepareStatement("select table_name, " +
                                                "column_name, raster_id, rdt_table_name " +
                                                "from all_sdo_geor_sysdata");
            ResultSet resultSet = georTables.executeQuery();
            Hashtable tables = new Hashtable();
            Hashtable columns;
            Vector objects;
            while (resultSet.next())
            {
              String tabName = resultSet.getString(1);
              String colName = resultSet.getString(2);
              String rid = resultSet.getString(3);
              String rdt = resultSet.getString(4);
              // For each row, a per-table query fetches that raster's id, matching the data table
              // name in upper case; a null id is stored as an empty string.
              CallableStatement prepStmt = grv.conn.prepareCall("select sdo_geor.getId(" + 
                          colName + ") from " + tabName + " a where a." + colName +
                          ".rasterid = ? and a." + colName + 
                          ".rasterdatatable = ?");
              prepStmt.setString(1, rid);
              prepStmt.setString(2, rdt.toUpperCase());
              ResultSet rs = prepStmt.executeQuery();
              rs.next();
              String id = rs.getString(1);
              prepStmt.close();
              // Groups rows into a two-level map from table name to column name to a Vector of
              // String[3] {raster id, data table, id}; a new table or column gets a new entry and
              // other rows append to its list.
              columns = (Hashtable) tables.get(tabName);
              String[] curCol = new String[3];
              if (id == null)
                id = "";
              curCol[2] = id;
              curCol[0] = rid;
              curCol[1] = rdt;
              if (columns == null)
              {
                columns = new Hashtable();
                objects = new Vector();
                objects.addElement(curCol);
                columns.put(colName, objects);
                tables.put(tabName, columns);
              }
              else
              {
                objects = (Vector) columns.get(colName);
                if (objects == null)
                  objects = new Vector();
                objects.addElement(curCol);
                columns.put(colName, objects);
                tables.put(tabName, columns);
              }
            }
            
            Enumeration keys = tables.keys();
            // Builds the tree user, then table, then column, then one leaf per object; Hashtable
            // gives no ordering, so tables and columns appear in no fixed order.
            GeorTreeTableNode userNode = new GeorTreeTableNode(grv.conn.getMetaData().getUserName(), "User", "", "", "");
            while (keys.hasMoreElements())
            {
              String key = (String) keys.nextElement();
              GeorTreeTableNode tn = new GeorTreeTableNode(key, "GeoRaster Table", "", "", "");
              userNode.add(tn);
              columns = (Hashtable) tables.get(key);
              Enumeration colKeys = columns.keys();
              while (colKeys.hasMoreElements())
              {
                String colKey = (String) colKeys.nextElement();
                GeorTreeTableNode gn = new GeorTreeTableNode(colKey, "GeoRaster Column", "", "", "");
                tn.add(gn);
                Vector objs = (Vector) columns.get(colKey);
                for (int i = 0; i < objs.size(); i++)
                {
                  String[] curObj = (String[]) objs.elementAt(i);
                  GeorTreeTableNode grn = new GeorTreeTableNode("", "GeoRaster Object", curObj[0], curObj[1], curObj[2]);
                  gn.add(grn);
                }
              }
            }
            GeorTreeTableModel treeModel = new GeorTreeTableModel(userNode);
            JTreeTable jtt = new JTreeTable(treeModel);
            DefaultTreeCellRenderer gdtcr = new DefaultTreeCellRenderer();
            // Leaf rows (the raster objects) get the camera icon; table and column rows keep the
            // default icons.
            gdtcr.setLeafIcon(new ImageIcon(ImageUtils.getImageResource(GeorMenuActionListener.class, "camera.gif")));
            jtt.getTree().setCellRenderer(gdtcr);
            jtt.setRowHeight(jtt.getRowHeight() + 5);
            JScrollPane scr = new JScrollPane(jtt);
            scr.setSize(1000, 480);
            dbDiag.getContentPane().add(scr, BorderLayout.CENTER);
            // The tree table is stored on the viewer so the "Load from DB" handler can read the
            // selected row once OK is pressed.
            grv.dbContents = jtt;
            JButton okButt = new JButton("ok");
            okButt.setActionCommand("Load from DB");
            okButt.addActionListener(new GeorDBActionListener(grv,null, dbDiag, null));
            dbDiag.getContentPane().add(okButt, BorderLayout.SOUTH);
            dbDiag.setSize(1000, 500);
            dbDiag.setVisible(true);
          }         
        } catch (SQLException se) {
          // failure occurred                     
        } // inner catch
        return;
      }         
      else if (cmd.startsWith("Layers"))
      {
        // Offers band numbers as 1-based strings, for example "1", "2", "3" for a three-band
        // raster.
        String[] vals = new String[grv.jgeor.getNumBands()];
        for (int i = 0; i < grv.jgeor.getNumBands(); i++)
        {
          vals[i] = Integer.toString(i + 1);
        }  
        JDialog layerDiag = new JDialog (grv.viewer);
        layerDiag.setTitle("Layer Mapping");
        layerDiag.setSize(300, 300);
        GridBagLayout gridbag1 = new GridBagLayout();
        GridBagConstraints layerCons = new GridBagConstraints();
        layerDiag.getContentPane().setLayout(gridbag1);
        layerCons.fill = GridBagConstraints.BOTH;
        layerCons.weightx = 1.0;              
        JLabel jl = new JLabel("Red");
        gridbag1.setConstraints(jl, layerCons);
        layerDiag.getContentPane().add(jl);
        jl = new JLabel("Green");
        gridbag1.setConstraints(jl, layerCons);
        layerDiag.getContentPane().add(jl);
        // Red and Green labels share a row and REMAINDER on Blue ends it; the three lists below
        // are then laid out the same way, with RELATIVE height so the OK button gets the last row.
        layerCons.gridwidth = GridBagConstraints.REMAINDER;
        jl = new JLabel("Blue");
        gridbag1.setConstraints(jl, layerCons);
        layerDiag.getContentPane().add(jl);
        layerCons.weightx = 1.0;
        layerCons.weighty = 5.0;              
        layerCons.gridheight = GridBagConstraints.RELATIVE;
        layerCons.gridwidth = 1;
        // Each list gets its own GeorLayersActionListener and a distinct name, RED, GREEN or BLUE;
        // single selection lets each channel map to just one band.
        JList rlist = new JList(vals);
        rlist.addListSelectionListener(new GeorLayersActionListener(grv));              
        rlist.setName("RED");
        rlist.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        JScrollPane jpanel = new JScrollPane(rlist);
        gridbag1.setConstraints(jpanel, layerCons);
        layerDiag.getContentPane().add(jpanel);
        JList glist = new JList(vals);
        glist.addListSelectionListener(new GeorLayersActionListener(grv));              
        glist.setName("GREEN");
        glist.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        jpanel = new JScrollPane(glist);
        gridbag1.setConstraints(jpanel, layerCons);
        layerDiag.getContentPane().add(jpanel);
        JList blist = new JList(vals);
        blist.addListSelectionListener(new GeorLayersActionListener(grv));              
        blist.setName("BLUE");
        blist.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        jpanel = new JScrollPane(blist);
        layerCons.gridwidth = GridBagConstraints.REMAINDER;
        gridbag1.setConstraints(jpanel, layerCons);
        layerDiag.getContentPane().add(jpanel);
        layerCons.gridheight = 1;
        layerCons.weightx = 0.0;
        layerCons.weighty = 1.0;
        JButton ok = new JButton("OK");
        ok.setPreferredSize(new Dimension(layerDiag.getWidth(), 10));
        ok.addActionListener(new GeorLayersActionListener(grv));              
        // The OK button sends "Retrieve" to a GeorLayersActionListener, and the dialog is kept in
        // grv.layers for that code to reach.
        ok.setActionCommand("Retrieve");
        gridbag1.setConstraints(ok, layerCons);
        layerDiag.getContentPane().add(ok);                
        grv.layers = layerDiag;
        layerDiag.setVisible(true);
        return;
      }
      else if (cmd.startsWith("Cell Values"))
      {
        grv.cellVals = new JDialog(grv.viewer, "Cell Values", false);
        JScrollPane jscroll = new JScrollPane();
        Object[] colNames = {"Band", "Value"};
        // The table has one row more than the number of bands: row 0 repeats the labels "Layer"
        // and "Value", and rows 1..n hold band numbers with blank values, so 3 bands give 4 rows.
        Object[][] values = new Object[grv.jgeor.getNumBands() + 1][2];
        values[0][0] = "Layer";
        values[0][1] = "Value";
        for (int i = 1; i < grv.jgeor.getNumBands() + 1; i++)
        {
          values[i][0] = String.valueOf(i);
          values[i][1] = "";
        }
        grv.cellValsTable = new JTable(values, colNames);
        // Removing the editors keeps users from editing cells; the table is kept on the viewer so
        // the value column can be filled in from elsewhere.
        grv.cellValsTable.setCellEditor(null);
        grv.cellValsTable.setDefaultEditor(grv.cellValsTable.getModel().getColumnClass(0), null);
        jscroll.add(grv.cellValsTable, 0);
        grv.cellVals.setSize(300, 300);
        grv.cellVals.getContentPane().setLayout(new BorderLayout());
        grv.cellVals.getContentPane().add(jscroll, BorderLayout.CENTER, 0);
        jscroll.setSize(grv.cellVals.getSize());
        grv.cellValsTable.setSize(grv.cellVals.getSize());
        grv.cellVals.setVisible(true);
        grv.cellValsTable.getTableHeader().setVisible(true);
        grv.cellValsTable.setVisible(true);
        jscroll.setVisible(true);
        return;
      }
      else if (cmd.startsWith("Zoom In"))
      {
        // Level 0 is full resolution, so zooming in stops there; each step down halves the level's
        // divisor, which is 2 to the power of the level.
        if (grv.pyramidLevel <= 0)
          return;
        grv.pyramidLevel = grv.pyramidLevel - 1;
        // Example: a 4000-pixel-wide raster moving from level 2 to 1 gives zoomOffset 2 and
        // curDimX 2000.
        int zoomOffset = (int) Math.pow(2, grv.pyramidLevel);
        grv.curDimX = (int) grv.jgeor.getGeometricDimension().getWidth() / zoomOffset; 
        grv.curDimY = (int) grv.jgeor.getGeometricDimension().getHeight() / zoomOffset; 
        // The window is then placed with a 100-pixel margin around the view. Example: oriPixX 300
        // with view width 800 doubles to 600, start 500, end min(1400, 2000) = 1400, start
        // max(500, 0) = 500, origin back to 600.
        grv.oriPixX = grv.oriPixX * 2;
        grv.oriPixY = grv.oriPixY * 2;
        grv.startPixX = grv.oriPixX - 100;
        grv.startPixY = grv.oriPixY - 100;
        grv.endPixX = Math.min(grv.startPixX + grv.viewWidthPix + 100, grv.curDimX);
        grv.endPixY = Math.min(grv.startPixY + grv.viewHeightPix + 100, grv.curDimY);
        // Recomputing start from the clamped end keeps a full window at the right or bottom edge.
        // Example: origin 1800 gives end 2000, start 1100, origin 1200; if the window would pass
        // 0, the origin becomes the start.
        grv.startPixX = Math.max(grv.endPixX - grv.viewWidthPix - 100, 0);
        grv.startPixY = Math.max(grv.endPixY - grv.viewHeightPix - 100, 0);
        if ((grv.endPixX - grv.viewWidthPix - 100) <= 0)
          grv.oriPixX = grv.startPixX;
        else
          grv.oriPixX = grv.startPixX + 100;
        if ((grv.endPixY - grv.viewHeightPix - 100) <= 0)
          grv.oriPixY = grv.startPixY;
        else
          grv.oriPixY = grv.startPixY + 100;
      }
      else if (cmd.startsWith("Zoom Out"))
      {
        // Zoom Out stops at the raster's top pyramid level. The origin is halved to follow the
        // image, then the window is placed and clamped as in Zoom In.
        if (grv.pyramidLevel >= grv.jgeor.getMaxPyramidLevel())
          return;
        grv.pyramidLevel = grv.pyramidLevel + 1;
        int zoomOffset = (int) Math.pow(2, grv.pyramidLevel);
        grv.curDimX = (int) grv.jgeor.getGeometricDimension().getWidth() / zoomOffset; 
        grv.curDimY = (int) grv.jgeor.getGeometricDimension().getHeight() / zoomOffset; 
        grv.oriPixX = grv.oriPixX / 2;
        grv.oriPixY = grv.oriPixY / 2;
        grv.startPixX = grv.oriPixX - 100;
        grv.startPixY = grv.oriPixY - 100;
        grv.endPixX = Math.min(grv.startPixX + grv.viewWidthPix + 100, grv.curDimX);
        grv.endPixY = Math.min(grv.startPixY + grv.viewHeightPix + 100, grv.curDimY);
        grv.startPixX = Math.max(grv.endPixX - grv.viewWidthPix - 100, 0);
        grv.startPixY = Math.max(grv.endPixY - grv.viewHeightPix - 100, 0);
        if ((grv.endPixX - grv.viewWidthPix - 100) <= 0)
          grv.oriPixX = grv.startPixX;
        else
          grv.oriPixX = grv.startPixX + 100;
        if ((grv.endPixY - grv.viewHeightPix - 100) <= 0)
          grv.oriPixY = grv.startPixY;
        else
          grv.oriPixY = grv.startPixY + 100;
      }
      
      try {
        grv.updateStatus("Retrieving from Oracle...");          
        // Paints the status text at once, since the fetch below runs on this thread and would hold
        // back the usual repaint.
        grv.viewer.paintComponents(grv.viewer.getGraphics());
        grv.loading = true;            
        // Grid lines are placed at multiples of the block size of the new level, so they stay on
        // block borders after a zoom. Example: blockX 512 puts vertical lines at x = 512, 1024,
        // and so on, each as tall as the larger of the image and the view.
        int blockX = grv.jgeor.getColumnBlockSize(grv.pyramidLevel);
        int blockY = grv.jgeor.getRowBlockSize(grv.pyramidLevel);
        for (int i = 0; i < grv.gridLinesX.length; i++)
        {                                
          grv.gridLinesX[i].setLine((i + 1) * blockX, 0,
                  (i + 1) * blockX, Math.max(grv.curDimY, grv.viewHeightPix));                
        }
        for (int i = 0; i < grv.gridLinesY.length; i++)
        {                                
          grv.gridLinesY[i].setLine(0, (i + 1) * blockY,
                  Math.max(grv.curDimX, grv.viewWidthPix), (i + 1) * blockY);                
        }
        // Fetches only the window cut to the image bounds, start at least 0 and end at most
        // curDim, from the level now chosen.
        RenderedImage rimg = grv.jgeor.getRasterImage(grv.conn, grv.pyramidLevel, Math.max(grv.startPixX, 0),
                                Math.max(grv.startPixY, 0), Math.min(grv.endPixX, grv.curDimX),                  
                                Math.min(grv.endPixY, grv.curDimY));
                                                             
        grv.ip.setVisible(false);
        grv.sp.setVisible(false); 

        // At level 0 "Zoom In" is disabled, at the top level "Zoom Out" is disabled, and in
        // between all items of menu 1 are enabled; if the top level is 0, only "Zoom In" is
        // disabled.
        String majorZoom = "";
        if (grv.pyramidLevel == 0)
          majorZoom = "Zoom In";
        else if (grv.pyramidLevel == grv.jgeor.getMaxPyramidLevel()) 
          majorZoom = "Zoom Out";

        if (majorZoom.compareTo("") == 0)
        {
          JMenu zoom = grv.jmb.getMenu(1);
          for (int i = 0; i < zoom.getItemCount(); i++)
          {
            zoom.getItem(i).setEnabled(true);
          }
        }
        else
        {
          JMenu zoom = grv.jmb.getMenu(1);
          for (int i = 0; i < zoom.getItemCount(); i++)
          {
            JMenuItem curItem = zoom.getItem(i);
            if (!curItem.getText().startsWith(majorZoom))
              curItem.setEnabled(true);
            else
              curItem.setEnabled(false);
          }
        }                   
        grv.updateViewer(rimg, false);                           
        grv.updateStatus("Done.");  
      } catch (Exception ge) {
        grv.updateStatus("Zoom operation failed.");  
        grv.viewer.paintComponents(grv.viewer.getGraphics());
        grv.loading = false;            
        return;
      }  
      grv.updateStatus("Done.");  
    } catch (Exception e) {
      String eMsg = "Error occurred while retrieving GeoRaster data.";
      // A GeoRasterException message with exactly two ';'-separated parts shows only the second
      // part, so "A;B" gives "B"; any other message leaves the general text.
      if (e instanceof GeoRasterException)
      {
        StringTokenizer st = new StringTokenizer(e.getMessage(), ";");
        if (st.countTokens() == 2)
        {
          st.nextToken();
          eMsg = st.nextToken();
        } 
      }
      if (grv.viewer != null)
      {
        JOptionPane.showMessageDialog(grv.viewer, eMsg, "Alert", JOptionPane.ERROR_MESSAGE);                                   
        try {
          // After the alert the viewer is rebuilt empty on the same connection; if that also
          // fails, the message is printed and the process exits.
          grv.makeGRViewer(null, grv.conn, 0, "", "", 0, "");
        } catch (Exception ge) {
          System.out.println("Error occurred: " + eMsg);
          System.exit(0);
        }        
      }
      else
        System.out.println("Error occurred: " + eMsg);
    }  // outer catch
  } // actionPerformed
  
} // GeorMenuActionListener
