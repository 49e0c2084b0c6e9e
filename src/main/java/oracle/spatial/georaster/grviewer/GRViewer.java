package oracle.spatial.georaster.grviewer;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import oracle.spatial.georaster.GeoRasterException;
import oracle.spatial.georaster.JGeoRaster;
import oracle.spatial.georaster.JGeoRasterMeta;
import oracle.spatial.georaster.grviewer.grtreetable.JTreeTable;
import oracle.sql.STRUCT;

/**
 * The main class for GRViewer. It is used to take the 
 * <code>GeoRaster</code> object as inputted by the 
 * user and render the image in a <code>JFrame</code>.
 */

public class GRViewer
{
  /*
   * JTabbedPane with the image and metadata.
   */
  JTabbedPane tp; 
  /*
   * JScrollPane with the view of the raster.
   */
  JScrollPane sp; 
  /*
   * The JComponent that contains the actual image.
   */
  ImagePanel ip;
  
  /*
   * The JFrame that is rendered onto the screen.
   */
  JFrame viewer;
  /*
   * The JMenuBar that is used in the JFrame to contain
   * JMenu objects.
   */
  JMenuBar jmb;
  /*
   * The status JTextArea.
   */
  JTextArea jta;
  /*
   * The metadata JTextArea.
   */
  JTextArea metadata;
  /*
   * JTable that will contain the metadata contents.
   */
  JTable metaTable;
  /*
   * Scrollpane for metaTable.
   */
  JScrollPane sp_meta;
  /*
   * JTextArea containing status information.
   */
  JTextArea status;
  /*
   * JSplitPane with the status and coordinates JTextAreas.
   */
  JSplitPane split;
  /*
   * JTextArea containing the coordinates of the cursor.
   */
  JTextArea coords;
  /*
   * String with the coordinate information to be shown.
   */
  String coordinates = "";

  /*
   * JDialog that shows the value of the cell under the current
   * mouse location. 
   */
  JDialog cellVals;
  /*
   * JTable containing the cell value information.
   */
  JTable cellValsTable;
  /*
   * Scroll pane for cellValsTable.
   */
  JScrollPane cv_meta;

  /*
   * JDialog that shows the layer ID/color model information.
   */
  JDialog layers;
  /*
   * JTable containing the layer information.
   */
  JTable layersTable;
  /*
   * JScrollPane containing the layer information.
   */
  JScrollPane layers_sp;
  /*
   * JPanel containing the layer information.
   */
  JPanel layers_menu;
  
  /*
   * JDialog containing the database table contents.
   */
  JDialog dbMenu;
  /*
   * JTable containing the DB table contents.
   */
  JTable dbTable;
  /*
   * JScrollPane containing dbTable.
   */
  JScrollPane db_sp;

  /*
   * Raster ID and table and column.
   */
  int rasterid;
  String rdt;
  String tableName;
  String colName;

  /*
   * Vector containing information about the current
   * image data.
   */
  Vector cache;
  /*
   * JColorChooser, used to change the grid line color.
   */
  JColorChooser jcc;

  /*
   * Lines to be used to paint the grid lines on screen.
   */
  Line2D[] gridLinesX; 
  Line2D[] gridLinesY;

  /*
   * Dimension containing the dimension of the sp.
   */
  Dimension oldSize;
  /**
   * Flag used to indicate if the user has just resized
   * the GRViewer viewer. If so, do not let it resize.
   */
  boolean dontResize = false; 

  /*
   * JMenu String constants.
   */
  public static final String ZOOM_IN = "Zoom In";
  public static final String ZOOM_OUT = "Zoom Out";
  public static final String CELL_VALUES = "Cell Values";
  public static final String LAYERS = "Layers";
  public static final String RED_SELECT = "Red";
  public static final String GREEN_SELECT = "Green";
  public static final String BLUE_SELECT = "Blue";
  public static final String RETRIEVE = "Retrieve";
  public static final String LOAD = "Load";
  public static final String GET_OBJECT = "Get Object";
  public static final String ABOUT = "About";
  public static final String GRIDON = "Grid On";
  public static final String GRIDOFF = "Grid Off";
  public static final String GRIDCOLORS = "Grid Colors";

  /*
   * Integer values that hold the current pixel position
   * of the current image "frame". 
   */
  public int startPixX; //starting upper left pixel in the X direction.
  public int startPixY; //starting upper left pixel in the Y direction.
  public int endPixX; //ending lower right pixel in the X direction.
  public int endPixY; //ending lower right pixel in the Y direction.
  public int oriPixX; //origin pixel in the X direction. used for scrollbars.
  public int oriPixY; //origin pixel in the Y direction. used for scrollbars.
  public int viewWidthPix; //the pixel width of the scroll pane (sp).
  public int viewHeightPix; //the pixel height of the scroll pane (sp).
  public int curDimX; //the current dimension of the image in the X direction.
  public int curDimY; //the current dimension of the image in the Y direction.
  
  /*
   * flag used to inform the program if data is being loaded from Oracle
   * should it attempt to load when an update request comes in.
   */
  public boolean loading; 

  /*
   * Integer that contain the number of current view horizontal
   * blocks.
   */
  public int nViewCols;
  /*
   * Integer that contain the number of current view vertical blocks.
   */
  public int nViewRows; 
  /**
   * Block sizes in X and Y directions.
   */
  public int blockSizeX, blockSizeY;

  /**
   * The JGeoRaster object that will contain the raster and metadata
   * information from the inputted GeoRaster object.
   */
  public JGeoRaster jgeor;

  /**
   * The GeoRaster object inputted by the user.
   */
  public STRUCT geor;
  /**
   * The pyramid level of the image being viewed by GRViewer.
   */
  public int pyramidLevel;

  /**
   * The java.sql.Connection used by the client application
   * to access the database.
   */
  public Connection conn;

  /**
   * JTextField used to get the user's host for database connection.
   */
  public JTextField hostTF;
  /**
   * JTextField used to get the user's database name for database connection.
   */
  public JTextField dbNameTF;
  /**
   * JTextField used to get the user's port for database connection.
   */
  public JTextField portTF;
  /**
   * JTextField used to get the user's database user name for database 
   * connection.
   */
  public JTextField dbUserTF;
  /**
   * JTextField used to get the user's database user password for database 
   * connection.
   */
  public JTextField dbPasswdTF;
  /**
   * JTextField used to hold the user's database user password for database 
   * connection. This is set to be invisible to the user.
   */
  public JTextField dbPasswdInvisible;
  /**
   * JTextField used to get the user's database user type for database 
   * connection.
   */
  public JTextField clientTypeTF;
  /**
   * JTextField used to get the user's row prefetch value for database 
   * connection.
   */
  public JTextField rowPrefTF;
  /**
   * Font object used to indicate a loaded table name.
   */
  public Font loadSelect = null;
  /**
   * Font object used to indicate a non-loaded table name.
   */
  public Font loadNotSelect = null;
  /**
   * JTreeTable object that will contain the database contents
   * of the database that the user is currently connected to.
   */
  public JTreeTable dbContents;
  /**
   * GRViewerComponentAdapter object for GRViewer.
   */
  public GRViewerComponentAdapter grvca;
  	
  /**
   * Updates the current viewer to draw the inputted
   * image.
   * @param ri The RenderedImage to draw.
   * @param update Indicates whether the metadata also needs
   * to be recreated.
   */
  public void updateViewer(RenderedImage ri,boolean update)
  {
    // Detach the resize listener first: the setSize calls below would otherwise fire
    // componentResized and start another fetch from inside this update. It is re-attached only
    // after oldSize is refreshed.
    sp.removeComponentListener(grvca);
    // Force the scroll pane back to its last recorded size so a new image's preferred size cannot
    // grow or shrink the visible area.
    sp.setPreferredSize(new Dimension((int)oldSize.getWidth(),(int)oldSize.getHeight()));
    sp.setSize(oldSize);
    // oriPixX/oriPixY tell the panel where the fetched image's upper-left pixel lies in the full
    // pyramid-level pixel space.
    ip.image = ri;
    ip.oriPixX = startPixX;
    ip.oriPixY = startPixY;
    //update the dimension
    ip.setPreferredSize(new Dimension(curDimX,curDimY));
    ip.setSize(new Dimension(curDimX,curDimY));
    sp.isValidateRoot();

    // The viewport is positioned at oriPixX/oriPixY, which the resize handler places 100 pixels
    // inside the fetched window when the window does not start at the edge.
    sp.getViewport().setViewPosition(new Point(oriPixX,
                                               oriPixY));
    sp.scrollRectToVisible(new Rectangle(oriPixX,
                                         oriPixY,
                                         (int)sp.getPreferredSize().getWidth(),
                                         (int)sp.getPreferredSize().getHeight()));

    ip.setVisible(true);
    // The scroll pane sp is reused. Only the metadata tab and the tabbed pane holding both tabs
    // are rebuilt.
    if(update){
      //rebuild the tabbed pane with a new metadata table.
      viewer.getContentPane().remove(tp);
      metaTable = createMetaTable();
      metaTable.setCellEditor(null);
      // With no editor for the column class, JTable has no editor to start editing with, so
      // metadata cells stay read-only.
      metaTable.setDefaultEditor(metaTable.getModel().getColumnClass(0),null);
      sp_meta = new JScrollPane(metaTable);
      tp = new JTabbedPane(JTabbedPane.BOTTOM);
      tp.addTab("Image",sp);
      tp.addTab("Metadata",sp_meta);
      viewer.getContentPane().add(tp,BorderLayout.CENTER);
    }
    sp.setVisible(true);      
    viewer.setVisible(true);
    // Record the size after the frame is shown, so the next componentResized call can tell a real
    // user resize from this update's own layout.
    oldSize = sp.getSize();
    sp.addComponentListener(grvca);
    // Cleared only after the listener is back, so the view is marked as loading for the whole
    // update.
    loading = false;
    //repaint if the grid is on.
    if((ip.gridOn)&&(!ip.tmpGridOff))
      viewer.repaint();
  }

  /**
   * Updates the status text.
   * @param stat The String containing the new status.
   */
  public void updateStatus(String stat)
  {
    status.setText(stat);
  }

  /**
   * Computes the ceiling of the input double.
   * @param d The double to find the ceiling for.
   * @return The ceiling of the inputted double, or 0 for infinity.
   */

  public static int grvCeil(double d)
  {
    // The ceiling is taken from the decimal text: the digits before '.' are parsed, then one is
    // added if d had a fraction. For 700/256 = 2.734375 the text "2.734375" gives 2, and the
    // result is 3. For 4.0 the result is 4.
    String num = Double.toString(d);
    // Positive infinity comes from dividing by a zero block size. Returning 0 makes the caller's
    // block count 0 instead of failing in parseInt.
    if(num.startsWith("Infinity"))
      return 0;
    int cnt = 0;
    while((cnt<num.length())&&(num.charAt(cnt)!='.')) cnt++;
    num = num.substring(0,cnt);
    int rounded = Integer.parseInt(num);
    if(d-rounded==0.0) return rounded;
    else return rounded+1;
  }

  /**
   * Creates the metadata <code>JTable</code> object used by the GeoRaster
   * viewer class.
   * @return The created <code>JTable</code> object
   *
   */
  public JTable createMetaTable()
  {
    String columns[]={"Attribute","Value"};
    // Without a loaded raster, an empty table is shown so the Metadata tab still exists.
    if(jgeor!=null){
      JGeoRasterMeta jgrm = jgeor.getMetadataObject();
      JTable jt = new JTable(jgrm.makeTable(),columns);
      return jt;
    }
    JTable jt = new JTable();
    return jt;
  }
  
  /**
   * Opens the viewer with no raster; Database > Load connects and chooses one.
   */
  public static void main(String[] args) throws Exception
  {
    new GRViewer(null, null, 0, "", "", 0, "");
  }

  /**
   * Constructor for GRViewer.
   * @param geor The STRUCT object to create the viewer using.
   * @param conn The java.sql.Connection object that the client
   * application is using to connect to the Oracle database.
   * @param pyramidLevel The pyramid level of the image to be painted.
   * @param tableName The name of the table containing the GeoRaster
   * object.
   * @param colName The column corresponding to the GeoRaster object.
   * @param rasterid The GeoRaster ID of the image to be painted.
   * @param rdt The RDT of the image to be painted.
   */
  public GRViewer(STRUCT geor,
                  Connection conn,
                  int pyramidLevel,
                  String tableName,
                  String colName,
                  int rasterid,
                  String rdt)
    throws SQLException, oracle.spatial.georaster.GeoRasterException, IOException
  {
    //create the georaster viewer.
    makeGRViewer(geor,conn,pyramidLevel,tableName,colName,rasterid,rdt);
    
  }
  
  /**
   * Creates the <code>JFrame</code> object that is used to 
   * contain the raster image and appropriate <code>JMenu</code>
   * objects.
   * @param geor The STRUCT object to create the viewer using.
   * @param conn The java.sql.Connection object that the client
   * application is using to connect to the Oracle database.
   * @param pyramidLevel The pyramid level of the image to be painted.
   * @param tableName The name of the table containing the GeoRaster
   * object.
   * @param colName The column corresponding to the GeoRaster object.
   * @param rasterid The GeoRaster ID of the image to be painted.
   * @param rdt The RDT of the image to be painted.
   */
  public void makeGRViewer(STRUCT geor,
                           Connection conn,
                           int pyramidLevel,
                           String tableName,
                           String colName,
                           int rasterid,
                           String rdt)
  throws SQLException, oracle.spatial.georaster.GeoRasterException, IOException
  {
    // Each call builds a new JFrame, so any frame still showing is disposed first. A failed load
    // re-enters this method.
    if((viewer!=null)&&(viewer.isVisible()))
      viewer.dispose();
    try{

      this.tableName = tableName;
      this.colName = colName;
      this.rasterid = rasterid;
      this.rdt = rdt;

      // Marks a fetch as in progress until the frame and listener are ready.
      loading = true;
      this.conn = conn;
      
      this.pyramidLevel = pyramidLevel;
      this.geor = geor;
      if(geor!=null){
        jgeor = JGeoRaster.load(this.geor);
        jgeor.checkXSchema(this.conn);
        jgeor.setViewerUse(true);
      }
      else
        jgeor = null;
      
      cache = new Vector();

      //get the block size for the pyramid level and assign.
      int reductionFactor = (int)Math.pow(2.0,(double)this.pyramidLevel);
      if(jgeor!=null){
        blockSizeY = jgeor.getRowBlockSize(this.pyramidLevel);
        blockSizeX = jgeor.getColumnBlockSize(this.pyramidLevel);
        curDimX = (int)jgeor.getGeometricDimension().getWidth()/reductionFactor;
        curDimY = (int)jgeor.getGeometricDimension().getHeight()/reductionFactor;
      }
      
      //set the current view value width to 900, height to 700.
      viewWidthPix = 900;
      viewHeightPix = 700;
      
      //get the number of cols and rows that we should be viewing.
      if(jgeor!=null){
        // Blocks needed to cover the view, capped by the raster's block count. For a 700-pixel
        // height and 512-row blocks, ceil(1.37) = 2 rows.
        nViewRows = Math.min(grvCeil((double)viewHeightPix/(double)blockSizeY),jgeor.getTotalRowBlocks());
        nViewCols = Math.min(grvCeil((double)viewWidthPix/(double)blockSizeX),jgeor.getTotalColumnBlocks());
      }
      //set the current pixel position
      startPixX = 0;
      startPixY = 0;
      oriPixX = 0;
      oriPixY = 0;
      RenderedImage image=null;
      if(jgeor!=null){
        // The end pixels are inclusive, hence the -1. A 900-pixel view of a 500-pixel-wide level
        // gives endPixX = 499.
        endPixX = Math.min(viewWidthPix-1,curDimX-1);
        endPixY = Math.min(viewHeightPix-1,curDimY-1);
        //create the RenderedImage that will be painted onto the screen.
        image = jgeor.getRasterImage(this.conn,this.pyramidLevel,startPixX,startPixY,endPixX,endPixY);
      }
      else{
        // A 1x1 placeholder lets the frame, panel and menus be built when no raster is given.
        image = new BufferedImage(1,1,BufferedImage.TYPE_INT_RGB);
      }


      viewer = new JFrame();
      String extra = "";
      if(jgeor!=null) extra = ":     Raster ID = "+rasterid+", RDT = "+rdt;
      viewer.setTitle("Oracle GeoRasterViewer"+extra);
      //create the JComponent to be put into sp
      Dimension d = new Dimension(curDimX,curDimY);
      ip = new ImagePanel(image,0,0,this);
      ip.setPreferredSize(d);
      ip.addMouseMotionListener(new GeorMouseMotionAdapter(this));
      ip.addMouseListener(new GeorMouseListener(this));

      // The scroll pane starts at 800x600. oldSize is read again after pack, once the real size is
      // known.
      Dimension nD = new Dimension(800,600);
      oldSize = nD;
      sp = new JScrollPane(ip,JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
                           JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
      sp.setPreferredSize(nD);
      sp.setSize(nD);
      sp.getHorizontalScrollBar().setUnitIncrement(8);
      sp.getHorizontalScrollBar().setMaximum(ip.getWidth());
      // One page of scrolling moves by one raster block.
      sp.getHorizontalScrollBar().setBlockIncrement(blockSizeX);
      sp.getHorizontalScrollBar().addAdjustmentListener(new GeorAdjustmentListener(this));
      
      sp.getVerticalScrollBar().setUnitIncrement(8);
      sp.getVerticalScrollBar().setMaximum(ip.getHeight());
      sp.getVerticalScrollBar().setBlockIncrement(blockSizeY);
      sp.getVerticalScrollBar().addAdjustmentListener(new GeorAdjustmentListener(this));
      //create a viewer for the cell values.
      cellVals = new JDialog(viewer,GRViewer.CELL_VALUES,false);

      //create the cell values table inside cv_meta.
      cv_meta = new JScrollPane();
      if(jgeor!=null){
        String[] cellValsCols = new String[]{"Band","Value"};
        // Row 0 is a header row and rows 1..numBands hold one band each. Three bands give four
        // rows.
        Object[][] cellValsContents = new Object[jgeor.getNumBands()+1][2];
        cellValsContents[0][0] = "Layer";
        cellValsContents[0][1] = "Value";
        for(int i=1;i<jgeor.getNumBands()+1;i++){
          cellValsContents[i][0] = String.valueOf(i);
          cellValsContents[i][1] = "";
        }
        cellValsTable = new JTable(cellValsContents,cellValsCols);
        //make sure that the cells are not editable
        cellValsTable.setCellEditor(null);
        cellValsTable.setDefaultEditor(cellValsTable.getModel().getColumnClass(0),null);
        cv_meta.add(cellValsTable,0);
      }
      
      cellVals.setSize(300,300);
      cellVals.getContentPane().setLayout(new BorderLayout());
      cellVals.getContentPane().add(cv_meta,BorderLayout.CENTER,0);
      //hide the dialog instead of closing it.
      cellVals.addWindowListener(new WindowAdapter(){
          public void windowClosing(WindowEvent we){
            cellVals.setVisible(false);
          }});
      cellVals.setVisible(false);

      //menu bar with the Database, Zoom, View and Help menus.
      GeorMenuActionListener gmal = new GeorMenuActionListener(this,cellVals);
      jmb = new JMenuBar();
      JMenu georfile_menu = new JMenu("Database");
      JMenuItem load = new JMenuItem(GRViewer.LOAD);
      load.addActionListener(gmal);
      load.setActionCommand(GRViewer.LOAD);
      georfile_menu.add(load);
      jmb.add(georfile_menu);
      
      JMenu menu = new JMenu("Zoom");
      //create the menu items for each
      JMenuItem item = new JMenuItem(GRViewer.ZOOM_IN);
      
      // Level 0 is the finest level, so zooming in is only possible above it and only with a
      // raster loaded.
      if((this.pyramidLevel!=0)&&(jgeor!=null))
        item.setEnabled(true);
      else
        item.setEnabled(false);
      item.addActionListener(gmal);
      item.setActionCommand(GRViewer.ZOOM_IN);
      JMenuItem item2 = new JMenuItem(GRViewer.ZOOM_OUT);
      // Zooming out stops at the highest pyramid level.
      if((jgeor!=null)&&(this.pyramidLevel==jgeor.getMaxPyramidLevel()))
        item2.setEnabled(false);
      else if(jgeor==null)
        item2.setEnabled(false);
      else
        item2.setEnabled(true);
      item2.addActionListener(gmal);
      item2.setActionCommand(GRViewer.ZOOM_OUT);
      menu.add(item);
      menu.add(item2);
      jmb.add(menu);

      JMenu menu2 = new JMenu("View");
      JMenuItem cellVals_it = new JMenuItem(GRViewer.CELL_VALUES);
      if(jgeor!=null)
        cellVals_it.setEnabled(true);
      else
        cellVals_it.setEnabled(false);
      cellVals_it.addActionListener(gmal);
      cellVals_it.setActionCommand(GRViewer.CELL_VALUES);
      JMenuItem layers_it = new JMenuItem(GRViewer.LAYERS);
      if(jgeor!=null)
        layers_it.setEnabled(true);
      else
        layers_it.setEnabled(false);
      layers_it.addActionListener(gmal);
      layers_it.setActionCommand(GRViewer.LAYERS);
      menu2.add(cellVals_it);
      menu2.add(layers_it);
      
      jmb.add(menu2);

      //add grid menu
      JMenu grid = new JMenu("Block Lines");
      JMenuItem grid_on = new JMenuItem("Show");
      grid_on.addActionListener(gmal);
      grid_on.setActionCommand(GRViewer.GRIDON);
      grid.add(grid_on);
      //add grid and grid color options
      JMenuItem grid_off = new JMenuItem("Hide");
      grid_off.addActionListener(gmal);
      grid_off.setActionCommand(GRViewer.GRIDOFF);
      grid.add(grid_off);
      JMenuItem grid_colors = new JMenuItem("Colors");
      grid_colors.addActionListener(gmal);
      grid_colors.setActionCommand(GRViewer.GRIDCOLORS);
      jcc = new JColorChooser(ip.gridColor);
      grid.add(grid_colors);
      // Block boundary lines: vertical line i sits at x = (i+1)*blockx and spans all block rows.
      // With blockx 256 and 4 column blocks the lines are at 256, 512, 768 and 1024.
      if(jgeor!=null){
        int blockx = jgeor.getColumnBlockSize(this.pyramidLevel);
        int blocky = jgeor.getRowBlockSize(this.pyramidLevel);
        int xblocks = jgeor.getTotalColumnBlocks();
        int yblocks = jgeor.getTotalRowBlocks();
        gridLinesX = new Line2D.Float[xblocks];
        gridLinesY = new Line2D.Float[yblocks];
        for(int i=0;i<gridLinesX.length;i++){
          int pos = (i+1)*blockx;
          gridLinesX[i] = new Line2D.Float(pos,0,pos,(float)blocky*yblocks);
        }
        for(int i=0;i<gridLinesY.length;i++){
          int pos = (i+1)*blocky;
          gridLinesY[i] = new Line2D.Float(0,pos,(float)blockx*xblocks,pos);
        }
      }
      else{
        // Without a raster there are no blocks, so the whole Block Lines menu is disabled.
        grid.setEnabled(false);
      }
      menu2.add(grid);

      //add in a help bar.
      JMenu helpMenu = new JMenu("Help");
      JMenuItem about = new JMenuItem(GRViewer.ABOUT);
      about.setEnabled(true);
      about.addActionListener(gmal);
      about.setActionCommand(GRViewer.ABOUT);
      helpMenu.add(about);
      jmb.add(helpMenu);
      
      //create the metadata table we'll be using here.
      metaTable = createMetaTable();
      //make sure that the cells are not editable
      metaTable.setCellEditor(null);
      metaTable.setDefaultEditor(metaTable.getModel().getColumnClass(0),null);
      sp_meta = new JScrollPane(metaTable);
      //create the tabbed pane for the image and viewer.
      tp = new JTabbedPane(JTabbedPane.BOTTOM);
      tp.addTab("Image",sp);
      tp.addTab("Metadata",sp_meta);
      // The preferred size of 800x600 is what pack() uses below. The setSize call before pack() is
      // overridden by it.
      tp.setPreferredSize(oldSize);

      //create the status panel and the coordinate panel and nest them into split pane.
      status = new JTextArea("Done.");
      status.setEditable(false);
      coords = new JTextArea(coordinates);
      coords.setEditable(false);
      split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,status,coords);
      // The status area gets one fifth of the scroll pane's width: 160 pixels at 800.
      split.setDividerLocation(sp.getWidth()/5);

      viewer.getContentPane().setLayout(new BorderLayout());
      viewer.getContentPane().add(tp,BorderLayout.CENTER);
      viewer.getContentPane().add(split,BorderLayout.SOUTH);
      viewer.setJMenuBar(jmb);
      viewer.addWindowListener(new WindowAdapter(){
          public void windowClosing(WindowEvent we){
            // Closing the main frame ends the whole JVM, not just this viewer.
            System.exit(0);
          }});
      viewer.setSize(oldSize);
      viewer.pack();
      viewer.setVisible(true);
      // The listener is attached only after the frame is packed, shown and its size recorded, so
      // the initial layout does not trigger a fetch.
      grvca = new GRViewerComponentAdapter(this); //create a component listener.
      oldSize = sp.getSize();
      sp.addComponentListener(grvca);
      loading = false;
    }
    catch(Exception E){
      String msg = "Error occurred while retrieving GeoRaster data.";
      if(E instanceof GeoRasterException){
        // A GeoRasterException message split by ';' into exactly two parts shows only the second
        // part. Any other shape keeps the generic message.
        StringTokenizer errcode = new StringTokenizer(E.getMessage(),";");
        if(errcode.countTokens()==2){
          errcode.nextToken();
          msg = errcode.nextToken();
        }
      }
      //if the viewer is not available, exit.
      if(viewer!=null){
        JOptionPane.showMessageDialog(viewer,msg,"Alert",JOptionPane.ERROR_MESSAGE);
        //re-initialize the viewer.
        makeGRViewer(null,this.conn,0,"","",0,"");
      }
      else{
        // No frame exists yet to show an error in, so the message is printed and the JVM exits.
        System.out.println("Error occurred: "+msg);
        System.exit(0);
      }
    }
  }
}
