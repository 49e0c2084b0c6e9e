/*
 * Shows the cell under the mouse in a GeoRaster image and lists its value for every band. On each
 * mouse move it bounds-checks the position against the raster size scaled for the pyramid level.
 * It then writes column, row and, when the metadata has a georeference, model x/y to a shared
 * status area. Finally it runs one getCellValue query per band into a two-column table. setConn
 * must supply the connection, raster, table, column, raster ID, RDT, pyramid level, image and
 * status area before any query runs, and the schema is set separately through setSchema.
 */
package oracle.spatial.georaster.tools;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.RenderedImage;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableModel;

import oracle.jdbc.OracleCallableStatement;
import oracle.spatial.georaster.JGeoRaster;
import oracle.spatial.georaster.JGeoRasterMeta;
import oracle.sql.NUMBER;

public class GeoCellValuePanel extends JPanel implements MouseMotionListener,
                                                  MouseListener
{
  /**
   * These codes equal java.awt.image.DataBuffer's TYPE_BYTE..TYPE_DOUBLE and TYPE_UNDEFINED
   * values, so a sample model's data type can flow straight into the same switch; the UBYTE, UINT
   * and bit-depth codes are not used in the shown switch.
   */
  static final int TYPE_BYTE      = 0;  //unsigned 8-bit
  static final int TYPE_USHORT    = 1;  //unsigned 16-bit
  static final int TYPE_SHORT     = 2;  //signed   16-bit
  static final int TYPE_INT       = 3;  //unsigned/signed 32-bit
  static final int TYPE_FLOAT     = 4;  //real 32-bit
  static final int TYPE_DOUBLE    = 5;  //real 64-bit
  static final int TYPE_UNDEFINED = 32;
  static final int TYPE_UBYTE     = 6;
  static final int TYPE_UINT      = 7;
  static final int TYPE_1BIT      = 8;
  static final int TYPE_2BIT      = 9;
  static final int TYPE_4BIT      = 10;

  private CellValuePanel m_cellValuePanel = new CellValuePanel();
  private JScrollPane    m_scrollPane;

  private JGeoRaster   m_jgeor = null;
  private Connection   m_conn = null;
  private RenderedImage m_image;
  private int          m_pyramidLevel = 0;
  private String       m_tableName = "";
  private String       m_columnName = "";
  private String       m_rasterID = "";
  private String       m_rdt = "";
  private String       m_schema = "";
  private JTextArea    m_statusArea;

  public GeoCellValuePanel()
  {
    setPreferredSize (new Dimension(180,300));
    setMinimumSize (new Dimension(180,300));
    setBackground (Color.white);
    setLayout (new GridBagLayout());

    m_scrollPane = new JScrollPane (m_cellValuePanel);
    add (m_scrollPane, new GridBagConstraints(0, 0, 1, 1, 1,
                                              1,
                                              GridBagConstraints.NORTHWEST,
                                              GridBagConstraints.BOTH,
                                              new Insets(0, 0, 0, 0), 0, 0));

  }

  public void setImage(RenderedImage in_image)
  {
    m_image = in_image;
  }

  public void setPyramid(int in_pyramid)
  {
    m_pyramidLevel = in_pyramid;
  }
  
  public void setSchema(String in_schema)
  {
    m_schema = in_schema;
  }


  public void mouseClicked(MouseEvent event)
  {
  }




  public void mousePressed(MouseEvent event)
  {
  }


  public void mouseReleased(MouseEvent event)
  {
  }


  public void mouseEntered(MouseEvent event)
  {
  }


  /**
   * When the pointer leaves, the status line falls back to showing only the pyramid level.
   */
  public void mouseExited(MouseEvent event)
  {
    String cellInfo = "    [pyramid level = " + m_pyramidLevel + "]";
    if (m_statusArea != null)
      m_statusArea.setText(cellInfo);
  }


  /**
   * A drag is handled exactly like a move, so values keep updating while a button is held.
   */
  public void mouseDragged(MouseEvent event)
  {
    mouseMoved(event);
  }



  public void mouseMoved(MouseEvent event)
  {
    // Nothing happens until setImage or setConn has given an image and setConn has given a raster.
    if (m_image == null || m_jgeor == null)
      return;
    double x = event.getX();
    double y = event.getY();

    JGeoRasterMeta meta = m_jgeor.getMetadataObject();
    // A pyramid level halves the image per level, so one displayed pixel spans 2^level base cells;
    // for example, at level 2 the multiplier is 4 and x = 10 is rejected when (10 + 1) * 4 = 44
    // reaches the raster width.
    int pyrOffsetMul = (int)Math.pow(2, m_pyramidLevel);
    if ((x + 1) * pyrOffsetMul >=
          m_jgeor.getGeometricDimension().width ||
        (y + 1) * pyrOffsetMul >=
          m_jgeor.getGeometricDimension().height)
      return;

    // The reported column and row are the mouse position at the current pyramid level, offset by
    // the raster's upper-left column and row, with no scaling by the multiplier.
    int xpos = (int)x + m_jgeor.getMetadataObject().getULTCol();
    int ypos = (int)y + m_jgeor.getMetadataObject().getULTRow();

    double xToProj = x;
    double yToProj = y;
    // With CENTER cell location, the point is the pixel centre mapped to base resolution; for
    // example, level 1 and x = 3 gives (3.5 * 2) - 0.5 = 6.5 before the ULT offset, while the
    // other branch gives 3 * 2 = 6.
    if (meta != null && meta.modelCoordinateLocation != null &&
        meta.modelCoordinateLocation.trim().equalsIgnoreCase("CENTER")) {
      xToProj = (xToProj + 0.5) * pyrOffsetMul - 0.5 +
        m_jgeor.getMetadataObject().getULTCol();
      yToProj = (yToProj + 0.5) * pyrOffsetMul - 0.5 +
        m_jgeor.getMetadataObject().getULTRow();
    }
    else {
      xToProj = xToProj * pyrOffsetMul +
        m_jgeor.getMetadataObject().getULTCol();
      yToProj = yToProj * pyrOffsetMul +
        m_jgeor.getMetadataObject().getULTRow();
    }

    String cellInfo = "    [pyramid level = " + m_pyramidLevel + "]" +
      "\t[col = " + xpos + ", row = " + ypos + "]"; 
    
    // Model coordinates are added only when both the row and the column numerator strings are
    // non-empty.
    if (meta.rowNumerator.compareTo("") != 0 &&
        meta.columnNumerator.compareTo("") != 0) {
      double xProj = meta.getX(xToProj, yToProj);
      double yProj = meta.getY(xToProj, yToProj);
      cellInfo += "\t[x = " + xProj + ", y = " + yProj + "]";
    }
    
    if (m_statusArea != null)
      m_statusArea.setText(cellInfo);
        
    // The status line is updated even when the panel is hidden; only the database lookup is
    // skipped.
    if (isVisible() == false)
      return;

    if (m_conn == null)
      return;

    m_jgeor.getNumBands();
    OracleCallableStatement pstmt = null;
    int band = 1;
    try
    {
      // Starts from the image's sample-model type and overrides it from the cell-depth text
      // prefix; depths with no matching prefix keep the sample-model type.
      int imageDataType = m_image.getSampleModel().getDataType();
      String cellDepth = meta.getCellDepthText();
      if (cellDepth.startsWith("8BIT_U"))       imageDataType = TYPE_BYTE;
      else if (cellDepth.startsWith("16BIT_U")) imageDataType = TYPE_USHORT;
      else if (cellDepth.startsWith("16BIT_S")) imageDataType = TYPE_SHORT;
      else if (cellDepth.startsWith("32BIT_U")) imageDataType = TYPE_INT;
      else if (cellDepth.startsWith("32BIT_REAL"))
        imageDataType = TYPE_FLOAT;
      else if (cellDepth.startsWith("64BIT_REAL"))
        imageDataType = TYPE_DOUBLE;

      int bandInTable = 0;

      // Each move starts a new value list, so values from an earlier position never remain in rows
      // this pass does not fill.
      m_cellValuePanel.m_model.m_value = new Vector();
      // Bands run 1..numBands: the query takes the zero-based band, while the table row is the
      // one-based band because row 0 is the header row.
      for (; band < m_jgeor.getNumBands() + 1; band++)
      {
        bandInTable = band - 1;
        // Schema, table and column names are joined into the SQL text; only pyramid level, row,
        // column, band, raster ID and the upper-cased RDT are bind parameters, and row is bound
        // before column.
        String queryString = "select sdo_geor.getCellValue(a." +
          m_columnName + ",?,?,?,?) from " + m_schema + "." + m_tableName +
          " a where a." + m_columnName + ".rasterid = ? and a." +
          m_columnName + ".rasterdatatable = ?";
        pstmt = (OracleCallableStatement)m_conn.prepareCall(queryString);

        pstmt.setInt(1, m_pyramidLevel);
        pstmt.setLong(2, ypos);
        pstmt.setLong(3, xpos);
        pstmt.setInt(4, bandInTable);
        // The raster ID string is turned into an Oracle NUMBER, so a non-numeric ID fails here.
        pstmt.setNUMBER(5, new NUMBER(m_rasterID));
        pstmt.setString(6, m_rdt.toUpperCase());

        ResultSet queryRS = pstmt.executeQuery();
        byte  bytevalue = 0;
        short shortvalue = 0;
        int   intvalue = 0;
        float floatvalue = 0.0f;
        double doublevalue = 0.0;
        if(queryRS.next())
        {
          switch (imageDataType)
          {
            case TYPE_BYTE:
              // Masking restores the unsigned range; for example, 200 becomes byte -56, and -56 &
              // 0xFF gives back 200.
              bytevalue = (byte)queryRS.getInt(1);
              m_cellValuePanel.m_model.setValueAt(String.valueOf(bytevalue & 0xFF), band, 1);
              break;
            case TYPE_USHORT:
              // The same step for 16-bit unsigned: 40000 casts to short -25536, and & 0xFFFF gives
              // 40000.
              shortvalue = (short)queryRS.getInt(1);
              intvalue = (int)shortvalue & 0xFFFF;
              m_cellValuePanel.m_model.setValueAt(String.valueOf(intvalue), band, 1);
              break;
            case TYPE_SHORT:
              shortvalue = queryRS.getShort(1);
              m_cellValuePanel.m_model.setValueAt(String.valueOf(shortvalue), band, 1);
              break;
            case TYPE_INT:
              // Read as a long, so that 32BIT_U cells above the int range keep their value.
              m_cellValuePanel.m_model.setValueAt(String.valueOf(queryRS.getLong(1)), band, 1);
              break;
            case TYPE_FLOAT:
              floatvalue = queryRS.getFloat(1);
              m_cellValuePanel.m_model.setValueAt(String.valueOf(floatvalue), band, 1);
              break;
            case TYPE_DOUBLE:
              doublevalue = queryRS.getDouble(1);
              m_cellValuePanel.m_model.setValueAt(String.valueOf(doublevalue), band, 1);
              break;
            // An undefined type stops the whole lookup at once, without the repaint below, so rows
            // filled so far stay unshown until something else repaints.
            case TYPE_UNDEFINED:
              queryRS.close();
              pstmt.close();
              return;
            default:
              break;
          }
        }
        queryRS.close();
        pstmt.close();
      }

      // The table model drops its listeners, so the JTable is never told the data changed; it is
      // repainted and revalidated by hand.
      m_cellValuePanel.m_table.repaint();
      m_cellValuePanel.repaint();

      m_cellValuePanel.m_table.revalidate();
      m_cellValuePanel.revalidate();
    } catch (SQLException e) {
      // A failing query ends the loop for the remaining bands; details are printed only in debug
      // mode.
      if (GeoRasterTool.m_debug)
      {
        System.out.println(getClass().getName() + "-->" + e);
        e.printStackTrace();
      }
      try
      {
        if (pstmt != null) pstmt.close();
      }
      catch(SQLException ex)
      {
        if (GeoRasterTool.m_debug)
          System.out.println(getClass().getName() + "-->" + ex);
      }
    }
  }


  /**
   * Replaces all connection and raster state at once; in_jgeor must be non-null because a method
   * is called on it right away.
   */
  public void setConn(Connection in_conn,
                      JGeoRaster in_jgeor,
                      String in_table,
                      String in_column,
                      String in_starid,
                      String in_rdt,
                      int    in_pyramid,
                      RenderedImage in_image,
                      JTextArea in_statusArea)
  {
    m_conn         = in_conn;
    m_jgeor        = in_jgeor;
    m_image        = in_image;
    m_tableName    = in_table;
    m_columnName   = in_column;
    m_rasterID     = in_starid;
    m_rdt          = in_rdt;
    m_pyramidLevel = in_pyramid;
    m_statusArea   = in_statusArea;

    m_jgeor.getNumBands();
  }


  /**
   * Holds the value table, with a centred default renderer for the model's single column class,
   * Object.
   */
  class CellValuePanel extends JPanel
  {
    CellValueTableModel m_model = new CellValueTableModel();
    JTable              m_table = new JTable(m_model);

    CellValuePanel()
    {
      super();

      setBackground (Color.white);
      setLayout (new GridBagLayout());

      DefaultTableCellRenderer renderer = new DefaultTableCellRenderer();
      renderer.setHorizontalAlignment(JLabel.CENTER);
      m_table.setDefaultRenderer(m_table.getColumnClass(0), renderer);
      add (m_table,
           new GridBagConstraints
             (0, 0, 1, 1, 1, 1,
              GridBagConstraints.NORTHWEST,
              GridBagConstraints.BOTH,
              new Insets(0, 0, 0, 0), 0, 0));
    }
  }


  /**
   * Read-only model with two columns, where row 0 repeats the column titles inside the table body
   * and row n holds band n.
   */
  class CellValueTableModel implements TableModel
  {
    private Vector m_value = new Vector();

    public int getRowCount()
    {
      // One extra row for the in-body header, so an empty list still shows the titles.
      return m_value.size() + 1;
    }

    public int getColumnCount()
    {
      return 2;
    }

    public String getColumnName(int col)
    {
      String colName = "";
      if (col == 0)
        colName = "Layer";
      else
        colName = "Value";
      return colName;
    }

    public Class getColumnClass(int columnIndex)
    {
      try
      {
        // Resolves to Object.class for every column, which is what the panel's centred renderer is
        // registered for.
        return Class.forName("java.lang.Object");
      }
      catch(Exception e)
      {
        return null;
      }
    }

    public boolean isCellEditable(int row, int col)
    {
      return false;
    }

    public Object getValueAt(int row, int col)
    {
      Object objectValue;
      if (row == 0)
      {
        if (col == 0)
          objectValue = "Layer";
        else
          objectValue = "Value";
      }
      else
      {
        if (col == 0)
          objectValue = "" + row;
        else
          objectValue = m_value.elementAt(row - 1);
      }
      return objectValue;
    }

    /**
     * Writes are accepted only for column 1 and rows above 0, and the list is padded with empty
     * strings first; for example, setting row 3 on an empty list gives ["", "", value].
     */
    public void setValueAt(Object value, int row, int col)
    {
      if (col == 1)
      {
        if (row > 0)
        {
          if (row > m_value.size())
          {
            int missing = row - m_value.size();
            for (int i = 0; i < missing; i ++)
              m_value.add("");
          }
          m_value.remove(row - 1);
          m_value.insertElementAt(value, row - 1);
        }
      }
    }

    /**
     * Listeners are not kept, so changes are shown only by the explicit repaints in mouseMoved.
     */
    public void addTableModelListener(TableModelListener tableModelListener)
    {
    }


    public void removeTableModelListener(TableModelListener tableModelListener)
    {
    }
  }
}
