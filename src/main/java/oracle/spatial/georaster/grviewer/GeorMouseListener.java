/*
 * Handles clicks on the raster view to zoom between pyramid levels: a left click moves one level
 * finer, a right click one level coarser, and middle clicks or clicks while grv.loading is set are
 * ignored. Each zoom rewrites the window fields shared on GRViewer (curDim, oriPix, startPix,
 * endPix) around the clicked point, fetches that window through grv.jgeor on grv.conn, hands the
 * image to updateViewer and enables or disables the zoom menu items at either end of the pyramid
 * range. Failures show an alert and rebuild an empty viewer through makeGRViewer.
 */
package oracle.spatial.georaster.grviewer;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.RenderedImage;
import java.util.StringTokenizer;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import oracle.spatial.georaster.GeoRasterException;

public class GeorMouseListener extends MouseAdapter {
    GRViewer grv;

    public GeorMouseListener(GRViewer grv) {
        this.grv = grv;
    }

    public void mouseClicked(MouseEvent e) {
        try {
            // A click during a fetch is dropped so two zooms never overlap on the shared window
            // fields.
            if (grv.loading == true) {
                return;
            } else if (SwingUtilities.isMiddleMouseButton(e)) {
                return;
            }
            int x = e.getX();
            int y = e.getY();

            if (SwingUtilities.isLeftMouseButton(e)) {
                // Level 0 is the full-resolution raster, so there is no finer level to zoom into.
                if (grv.pyramidLevel <= 0) {
                    return;
                }
                grv.pyramidLevel--;
                // Each level halves both dimensions: at level 2, mag is 4 and a 4000 x 3000 raster
                // gives curDim 1000 x 750; the cast binds to getWidth() before the integer
                // division.
                int mag = (int) Math.pow(2.0, grv.pyramidLevel);
                grv.curDimX = (int) grv.jgeor.getGeometricDimension().getWidth() /
                                          mag;
                grv.curDimY = (int) grv.jgeor.getGeometricDimension().getHeight() /
                                          mag;
                // One level finer doubles every pixel position, so the clicked point is rescaled
                // into the new level's coordinates.
                x = x * 2;
                y = y * 2;

                // Puts the clicked point at the centre of the viewer.
                grv.oriPixX = x - grv.viewer.getWidth() / 2;
                grv.oriPixY = y - grv.viewer.getHeight() / 2;
                // The fetched window reaches 100 pixels beyond the visible area on each side.
                grv.startPixX = grv.oriPixX - 100;
                grv.startPixY = grv.oriPixY - 100;
                // The end is clipped to the level's size and the start is pulled back so the
                // window keeps its full width where the raster allows, never below 0; e.g. curDimX
                // 1000, viewWidthPix 400, oriPixX 800 gives start 700, end 1000, then start 500.
                grv.endPixX = Math.min(grv.startPixX + grv.viewWidthPix + 100,
                                       grv.curDimX);
                grv.endPixY = Math.min(grv.startPixY + grv.viewHeightPix + 100,
                                       grv.curDimY);
                grv.startPixX = Math.max(grv.endPixX - grv.viewWidthPix - 100,
                                         0);
                grv.startPixY = Math.max(grv.endPixY - grv.viewHeightPix - 100,
                                         0);

                // A non-positive value means the start was clamped to 0 and has no left margin, so
                // the origin is the start itself; in the example above 1000 - 500 = 500, so
                // oriPixX becomes 600.
                if ((grv.endPixX - grv.viewWidthPix - 100) <= 0) {
                    grv.oriPixX = grv.startPixX;
                } else {
                    grv.oriPixX = grv.startPixX + 100;
                }
                if ((grv.endPixY - grv.viewHeightPix - 100) <= 0) {
                    grv.oriPixY = grv.startPixY;
                } else {
                    grv.oriPixY = grv.startPixY + 100;
                }

            } else if (SwingUtilities.isRightMouseButton(e)) {
                // The maximum pyramid level is the coarsest, so zooming out stops there.
                if (grv.pyramidLevel >= grv.jgeor.getMaxPyramidLevel()) {
                    return;
                }
                grv.pyramidLevel++;
                int mag = (int) Math.pow(2.0, grv.pyramidLevel);
                grv.curDimX = (int) grv.jgeor.getGeometricDimension().getWidth() /
                              mag;
                grv.curDimY = (int) grv.jgeor.getGeometricDimension().getHeight() /
                              mag;
                // One level coarser halves the pixel position of the clicked point.
                x = x / 2;
                y = y / 2;

                // Unlike the zoom-in branch, the centred origin is clamped at 0 before the margin
                // is subtracted.
                grv.oriPixX =
                        Math.max(x - grv.viewer.getWidth() / 2, 0);
                grv.oriPixY =
                        Math.max(y - grv.viewer.getHeight() / 2, 0);
                grv.startPixX = grv.oriPixX - 100;
                grv.startPixY = grv.oriPixY - 100;
                grv.endPixX = Math.min(grv.startPixX + grv.viewWidthPix + 100,
                                  grv.curDimX);
                grv.endPixY = Math.min(grv.startPixY + grv.viewHeightPix + 100,
                                   grv.curDimY);
                grv.startPixX = Math.max(grv.endPixX - grv.viewWidthPix - 100,
                                            0);
                grv.startPixY = Math.max(grv.endPixY - grv.viewHeightPix - 100,
                                            0);

                if ((grv.endPixX - grv.viewWidthPix - 100) <= 0) {
                    grv.oriPixX = grv.startPixX;
                } else {
                    grv.oriPixX = grv.startPixX + 100;
                }
                if ((grv.endPixY - grv.viewHeightPix - 100) <= 0) {
                    grv.oriPixY = grv.startPixY;
                } else {
                    grv.oriPixY = grv.startPixY + 100;
                }
            }
            try {
                // Status text is painted at once so it appears before the fetch blocks.
                grv.updateStatus("Retrieving from Oracle...");
                grv.viewer.paintComponents(grv.viewer.getGraphics());
                // Set before the fetch so clicks arriving during it are ignored.
                grv.loading = true;
                // Requests only the window at the current level, with bounds limited to 0 and
                // curDim.
                RenderedImage image = grv.jgeor.getRasterImage(grv.conn,
                        grv.pyramidLevel, Math.max(grv.startPixX, 0),
                        Math.max(grv.startPixY, 0), Math.min(grv.endPixX,
                        grv.curDimX), Math.min(grv.endPixY, grv.curDimY));
                // Panel and scroll pane stay hidden until updateViewer shows the new image.
                grv.ip.setVisible(false);
                grv.sp.setVisible(false);
                String zoomStr = "";
                // At level 0 the items starting with "Zoom In" are disabled, at the maximum level
                // those starting with "Zoom Out"; at any level between, the else branch enables
                // every item of menu 1.
                if (grv.pyramidLevel == 0) {
                    zoomStr = "Zoom In";
                } else if (grv.pyramidLevel == grv.jgeor.getMaxPyramidLevel()) {
                    zoomStr = "Zoom Out";
                }
                if (zoomStr.compareTo("") != 0) {
                    JMenu zoomMenu = grv.jmb.getMenu(1);
                    JMenuItem item = new JMenuItem();
                    for (int i = 0; i < zoomMenu.getItemCount(); i++) {
                        item = zoomMenu.getItem(i);
                        if (!item.getText().startsWith(zoomStr)) {
                            item.setEnabled(true);
                        } else {
                            item.setEnabled(false);
                        }
                    }
                } else {
                    JMenu zoomMenu = grv.jmb.getMenu(1);
                    for (int i = 0; i < zoomMenu.getItemCount(); i++) {
                        zoomMenu.getItem(i).setEnabled(true);
                    }
                }
                grv.updateViewer(image, false);
                grv.updateStatus("Done.");
            } catch (Exception ex) {
                // The status is reported, the loading flag is cleared and the method returns, so
                // this failure produces no alert dialog.
                grv.updateStatus("Zoom operation failed.");
                grv.loading = false;
                return;
            }
            grv.updateStatus("Done.");
        } catch (Exception ex) {
            // A GeoRasterException message of exactly two ";"-separated parts shows only its
            // second part, e.g. "code;text" shows "text"; any other message keeps the generic
            // text.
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
                    // Resets to an empty viewer on the same connection; if even that fails the
                    // process exits.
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
}
