/*
 * Opens one GeoRaster named on the command line and shows it in a window. main selects the raster
 * column of the given table for the raster id and raster data table, loads and checks the object,
 * then builds the frame on the event dispatch thread. The frame puts the image panel on the left,
 * the layer-mapping and cell-value panels stacked on the right and a status area below, and hands
 * all of them to the image panel in one updateImagePanel call. Zoom, grid and enhancement commands
 * reach the image panel through a popup menu whose labels are also the commands its one listener
 * matches.
 */
package oracle.spatial.georaster.tools;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.swing.JColorChooser;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import oracle.spatial.georaster.JGeoRaster;
import oracle.spatial.util.Util;
import oracle.sql.STRUCT;

/**
 * The GeoRaster tools program: a raster's image panel, with the band mapping and the cell values
 * beside it. The image panel's popup menu zooms and enhances; a double click zooms in (left
 * button) or out (right button) at the point clicked.
 */
public class GeoRasterTool extends JFrame
{
  /**
   * Boolean.getBoolean is true only when the system property georaster.debug is set to "true", in
   * any letter case; a missing property or any other value leaves it false.
   */
  public static boolean m_debug = Boolean.getBoolean("georaster.debug");

  /**
   * Set once in the constructor; a single click, a middle-button click or a zoom the panel refuses
   * passes through doing nothing.
   */
  MouseListener m_imagePanelMouseAdapter;

  public static void main(final String[] args) throws Exception
  {
    // Anything but exactly nine arguments prints the usage line and returns before a connection is
    // opened.
    if (args.length != 9)
    {
      System.out.println("Usage: GeoRasterTool host port sid user password table column rasterid rdt");
      return;
    }
    // The arguments come as host, port, sid but reach Util.connect as host, sid, port, the order
    // its other callers use with ORCL before 1521, so args[2] goes second and args[1] third.
    final Connection conn = Util.connect(args[0], args[2], args[1], args[3], args[4], "thin", 20);
    // Table and column are spliced into the statement text because identifiers can't be bind
    // parameters; only the raster id and the raster data table name are bound.
    PreparedStatement ps = conn.prepareStatement("select " + args[6] + " from " + args[5] +
      " a where a." + args[6] + ".rasterid = ? and a." + args[6] + ".rasterdatatable = ?");
    ps.setLong(1, Long.parseLong(args[7]));
    // The table name is upper-cased before binding, so an argument of rdt_images is compared as
    // RDT_IMAGES.
    ps.setString(2, args[8].toUpperCase());
    ResultSet rs = ps.executeQuery();
    if (!rs.next())
    {
      System.out.println("No GeoRaster object exists at rasterid = " + args[7] + ", rdt = " + args[8]);
      return;
    }
    final JGeoRaster jgeor = JGeoRaster.load((STRUCT)rs.getObject(args[6].toUpperCase()));
    jgeor.checkXSchema(conn);
    rs.close();
    ps.close();
    // main returns at once, while the open connection and the loaded raster live on in the frame;
    // the upper-cased user name serves as the schema.
    SwingUtilities.invokeLater(new Runnable() {
      public void run()
      {
        new GeoRasterTool(conn, jgeor, args[3].toUpperCase(), args[5], args[6], args[7], args[8]);
      }
    });
  }

  GeoRasterTool(Connection conn, JGeoRaster jgeor, String schema, String table, String column,
                String rasterID, String rdt)
  {
    super("GeoRaster Tool: " + table + "." + column + ", Raster ID = " + rasterID + ", RDT = " + rdt);
    final GeoImagePanel imagePanel = new GeoImagePanel();
    GeoCellValuePanel cellValuePanel = new GeoCellValuePanel();
    cellValuePanel.setSchema(schema);
    GeoLayerMappingPanel layerMappingPanel = new GeoLayerMappingPanel(this);
    JTextArea statusArea = new JTextArea(2, 60);
    statusArea.setEditable(false);

    m_imagePanelMouseAdapter = new MouseAdapter() {
      public void mouseClicked(MouseEvent e)
      {
        if (e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1 && imagePanel.isZoomInable())
          imagePanel.zoomIn(e.getX(), e.getY());
        else if (e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON3 && imagePanel.isZoomOutable())
          imagePanel.zoomOut(e.getX(), e.getY());
      }
    };
    // The popup menu's items, by their action commands; null stands for a separator.
    ActionListener popupListener = new ActionListener() {
      public void actionPerformed(ActionEvent e)
      {
        // A JMenuItem's action command defaults to its label, so the labels in items are the
        // strings compared here; a label that matches no branch does nothing.
        String cmd = e.getActionCommand();
        if (cmd.equals("Zoom In") && imagePanel.isZoomInable())
          imagePanel.zoomIn();
        else if (cmd.equals("Zoom Out") && imagePanel.isZoomOutable())
          imagePanel.zoomOut();
        else if (cmd.equals("Overview"))
          imagePanel.overview();
        else if (cmd.equals("Grid On/Off"))
          imagePanel.setGridOn(!imagePanel.isGridOn());
        else if (cmd.equals("Grid Color..."))
        {
          // showDialog returns null when the user cancels, which keeps the grid colour as it was.
          Color c = JColorChooser.showDialog(GeoRasterTool.this, "Grid Color", imagePanel.getGridColor());
          if (c != null) imagePanel.setGridColor(c);
        }
        else if (cmd.equals("Linear Stretch"))
          imagePanel.amplitudeRescaling();
        else if (cmd.equals("Normalize"))
          imagePanel.normalize();
        else if (cmd.equals("Equalize"))
          imagePanel.equalize();
        else if (cmd.equals("Piecewise"))
          imagePanel.picewise();
        else if (cmd.equals("Brightness..."))
          imagePanel.setBrightness((int)ask("Brightness (-255..255)", imagePanel.getBrightness()));
        else if (cmd.equals("Contrast..."))
          imagePanel.setContrast(ask("Contrast (1..256)", imagePanel.getContrast()), 128);
        else if (cmd.equals("Threshold..."))
          imagePanel.setThreshold(ask("Threshold (0..255)", imagePanel.getThreshold()));
        else if (cmd.equals("Reset"))
          imagePanel.reset();
      }
    };
    // Each label must equal a command tested in popupListener; the single null puts a separator
    // between the view items and the enhancement items.
    String[] items = {"Zoom In", "Zoom Out", "Overview", "Grid On/Off", "Grid Color...", null,
                      "Linear Stretch", "Normalize", "Equalize", "Piecewise", "Brightness...",
                      "Contrast...", "Threshold...", "Reset"};
    JPopupMenu menu = new JPopupMenu();
    for (int i = 0; i < items.length; i++)
    {
      if (items[i] == null)
      {
        menu.addSeparator();
        continue;
      }
      JMenuItem item = new JMenuItem(items[i]);
      // One listener serves every item and tells them apart by action command.
      item.addActionListener(popupListener);
      menu.add(item);
    }
    imagePanel.setPopupMenu(menu);

    JSplitPane side = new JSplitPane(JSplitPane.VERTICAL_SPLIT, layerMappingPanel, cellValuePanel);
    getContentPane().add(new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, imagePanel, side), BorderLayout.CENTER);
    getContentPane().add(statusArea, BorderLayout.SOUTH);
    setDefaultCloseOperation(EXIT_ON_CLOSE);
    // The horizontal split, the content pane's first component because it was added first, then
    // gets resize weight 1.0, so extra width on resizing goes to the image panel.
    setSize(1000, 700);
    ((JSplitPane)getContentPane().getComponent(0)).setResizeWeight(1.0);
    setVisible(true);
    // Runs after the frame is visible; the image panel receives the connection, the raster, the
    // naming strings, both side panels and the status area in this single call.
    imagePanel.updateImagePanel(this, conn, jgeor, table, column, rasterID, rdt,
                                cellValuePanel, layerMappingPanel, statusArea, 0, 0);
  }

  /**
   * The dialog is preset with the current value; cancel gives that value back unchanged, otherwise
   * the trimmed text is parsed, so " 40 " yields 40.0.
   */
  private double ask(String question, double current)
  {
    String answer = JOptionPane.showInputDialog(this, question, String.valueOf(current));
    return answer == null ? current : Double.parseDouble(answer.trim());
  }
}
