/*
 * Follows the pointer over the raster, writing its position into the coordinates label and, while
 * the cell-value panel is visible, filling the band table with values read by one
 * sdo_geor.getCellValue query per band. The cell row and column are pointer offsets plus the
 * raster's upper-left cell at the current pyramid level, while model coordinates first scale the
 * pointer by 2 to the power of that level. Dragging runs the same code as moving. Errors are
 * reported like the zoom handler: an alert, then an empty viewer rebuilt through makeGRViewer.
 */
package oracle.spatial.georaster.grviewer;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.StringTokenizer;

import javax.swing.JOptionPane;

import oracle.spatial.georaster.GeoRasterException;
import oracle.spatial.georaster.JGeoRasterMeta;

public class GeorMouseMotionAdapter extends MouseMotionAdapter {
    GRViewer grv;

    public GeorMouseMotionAdapter(GRViewer grv) {
        this.grv = grv;
    }

    public void mouseMoved(MouseEvent me) {
        try {
            int x = me.getX();
            int y = me.getY();
            // Nothing to report until a raster has been loaded.
            if (grv.jgeor == null) {
                return;
            }
            int mag = (int) Math.pow(2.0, grv.pyramidLevel);
            int col = x;
            int row = y;
            col = col + grv.jgeor.getMetadataObject().getULTCol();
            row = row + grv.jgeor.getMetadataObject().getULTRow();
            if (grv.cellVals.isVisible()) {
                // Outside the current level's dimensions the band rows 1 to getNumBands() are
                // blanked rather than queried.
                if (x >= grv.jgeor.getGeometricDimension().getWidth() / mag ||
                    y >= grv.jgeor.getGeometricDimension().getHeight() / mag) {
                    for (int i = 1; i < grv.jgeor.getNumBands() + 1; i++) {
                        grv.cellValsTable.setValueAt("", i, 1);
                    }
                } else {
                    grv.jgeor.getNumBands();
                    CallableStatement stmt = null;
                    try {
                        // The displayed image's DataBuffer type code selects how each queried
                        // value is formatted.
                        int dataType = grv.ip.image.getSampleModel().getDataType();
                        for (int j = 1; j < grv.jgeor.getNumBands() + 1; j++) {
                            // Band j sits in table row j and is queried as band j - 1; table and
                            // column names are joined into the SQL text, with only the raster data
                            // table name bound.
                            stmt = grv.conn.prepareCall("select sdo_geor.getCellValue(" +
                                                   grv.colName + "," +
                                                   grv.pyramidLevel + "," +
                                                   row + "," + col + "," +
                                                   (j - 1) + ") from " +
                                                   grv.tableName +
                                                   " a where a." +
                                                   grv.colName +
                                                   ".rasterid = " +
                                                   grv.rasterid + " and a." +
                                                   grv.colName +
                                                   ".rasterdatatable = ?");
                            // Bound upper-cased, since unquoted Oracle identifiers are stored that
                            // way.
                            stmt.setString(1, grv.rdt.toUpperCase());
                            ResultSet rs = stmt.executeQuery();
                            if (rs.next()) {
                                switch (dataType) {
                                case 0:
                                    // An 8-bit value read as 200 casts to byte -56, and the 0xFF
                                    // mask shows it again as 200.
                                    byte byteV = (byte) rs.getInt(1);
                                    grv.cellValsTable.setValueAt(String.valueOf(byteV & 0xFF), j, 1);
                                    break;
                                case 1:
                                    // Masking shows unsigned 16-bit values, e.g. 65535 instead of
                                    // -1.
                                    grv.cellValsTable.setValueAt(String.valueOf(rs.getShort(1) & 0xFFFF), j, 1);
                                    break;
                                case 2:
                                    grv.cellValsTable.setValueAt(String.valueOf(rs.getShort(1)), j, 1);
                                    break;
                                case 3:
                                    // 32-bit integer data is read as long.
                                    grv.cellValsTable.setValueAt(String.valueOf(rs.getLong(1)), j, 1);
                                    break;
                                case 4:
                                    grv.cellValsTable.setValueAt(String.valueOf(rs.getFloat(1)), j, 1);
                                    break;
                                case 5:
                                    grv.cellValsTable.setValueAt(String.valueOf(rs.getDouble(1)), j, 1);
                                    break;
                                // With an undefined data type no value can be shown, so the
                                // handler closes the statement and returns before updating the
                                // coordinates.
                                case 32:
                                    grv.updateStatus("Cannot display cell values.");
                                    grv.viewer.paintComponents(grv.viewer.getGraphics());
                                    stmt.close();
                                    return;
                                }
                            }
                            // A fresh statement is prepared for each band, so each is closed
                            // inside the loop.
                            stmt.close();
                        }
                    } catch (SQLException ex) {
                        // A failed query leaves the table as it was; a failure while closing is
                        // rethrown to the outer handler.
                        grv.updateStatus("Cannot display cell values.");
                        try {
                            if (stmt != null) stmt.close();
                        } catch (SQLException sqle) {
                            throw sqle;
                        }
                    }
                }
                grv.cellVals.repaint();
            }
            // position scaled to the full-resolution raster for the model coordinates
            int modelCol = x * mag;
            // E.g. at level 2 pointer x 10 becomes model column 40 before the upper-left offset is
            // added.
            int modelRow = y * mag;
            modelCol = modelCol + grv.jgeor.getMetadataObject().getULTCol();
            modelRow = modelRow + grv.jgeor.getMetadataObject().getULTRow();
            JGeoRasterMeta mdObj = grv.jgeor.getMetadataObject();
            grv.coordinates = "[pyramid level = " +
                              grv.pyramidLevel + "]\t";
            grv.coordinates += "[col = " + col + ", row = " + row +
                               "]";
            // World x and y are appended only when both row and column numerators are non-empty.
            if (mdObj.rowNumerator.compareTo("") != 0 &&
                mdObj.columnNumerator.compareTo("") != 0) {
                double xCoord = mdObj.getX(modelCol, modelRow);
                double yCoord = mdObj.getY(modelCol, modelRow);
                grv.coordinates += "\t[x = " + xCoord + ", y = " +
                                   yCoord + "]";
            }
            grv.coords.setText(grv.coordinates);
        } catch (Exception ex) {
            String msg = "Error occurred while retrieving GeoRaster data.";
            if (ex instanceof GeoRasterException) {
                StringTokenizer st = new StringTokenizer(ex.getMessage(), ";");
                if (st.countTokens() == 2) {
                    st.nextToken();
                    msg = st.nextToken();
                }
            }
            if (grv.viewer != null) {
                JOptionPane.showMessageDialog(grv.viewer, msg, "Alert",
                                              JOptionPane.ERROR_MESSAGE);
                try {
                    grv.makeGRViewer(null, grv.conn, 0, "", "", 0, "");
                } catch (Exception ex2) {
                    System.out.println("Error occurred: " + msg);
                    System.exit(0);
                }
            } else {
                System.out.println("Error occurred: " + msg);
            }
        }
    }

    /**
     * Dragging updates the readout the same way as moving.
     */
    public void mouseDragged(MouseEvent me) {
        mouseMoved(me);
    }
}
