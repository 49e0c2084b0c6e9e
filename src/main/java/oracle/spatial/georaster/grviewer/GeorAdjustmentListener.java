/*
 * Handles scroll-bar changes in the raster viewer by fetching a new pixel window of the GeoRaster
 * from the database when the visible area moves outside the window already loaded. Each event is
 * routed by scroll-bar orientation to a horizontal or vertical handler. Both handlers read and
 * update the window bounds, the loading flag and the grid flags held on the shared GRViewer. Any
 * exception becomes an alert dialog, and the viewer is then reset.
 */
package oracle.spatial.georaster.grviewer;

import java.awt.Adjustable;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.image.RenderedImage;
import java.util.StringTokenizer;

import javax.swing.JOptionPane;
import javax.swing.JScrollBar;

import oracle.spatial.georaster.GeoRasterException;

public class GeorAdjustmentListener implements AdjustmentListener {
  /**
   * Viewer whose fields (window bounds, scroll pane, image panel, connection) are read and changed
   * by every event.
   */
  public GRViewer grv;

  public GeorAdjustmentListener(GRViewer g) {
    grv = g;
  }

  /**
   * Orientation decides the axis; any exception thrown by either handler ends up in the catch
   * below.
   */
  public void adjustmentValueChanged(AdjustmentEvent e) {
    try {
      if (((JScrollBar)e.getAdjustable()).getOrientation() == Adjustable.HORIZONTAL) {
        adjustHorizontal(e);
      }
      else {
        adjustVertical(e);
      }
    }
    catch (Exception gre) {
      String error = "Error occurred while retrieving GeoRaster data.";
      if (gre instanceof GeoRasterException) {
        // A GeoRasterException message of exactly two ';'-separated parts shows only its second
        // part, so "A;B" displays "B"; any other message keeps the generic text.
        StringTokenizer st = new StringTokenizer(gre.getMessage(),";");
        if (st.countTokens() == 2) {
          st.nextToken();
          error = st.nextToken();
        }
      }
      if (grv.viewer != null) {
        JOptionPane.showMessageDialog(grv.viewer, error, "Alert", JOptionPane.ERROR_MESSAGE);
        try {
          // Rebuilds an empty viewer but keeps the current connection; if that also fails, the
          // program exits.
          grv.makeGRViewer(null,
                           grv.conn, 0,
                           "", "",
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

  /**
   * Loads a new column range only when scrolling has stopped and the new position falls outside
   * [startPixX, endPixX].
   */
  private void adjustHorizontal(AdjustmentEvent e) {
    int value = e.getValue();
    // While the thumb is dragged, grid drawing is suspended and nothing is fetched; the final
    // non-adjusting event does the work.
    if (grv.sp.getHorizontalScrollBar().getValueIsAdjusting()) {
      if (grv.ip.gridOn) {
        grv.ip.tmpGridOff = true;
      }
      if (!grv.status.getText().startsWith("Scrolling")) {
        grv.updateStatus("Scrolling...");
      }
      return;
    }
    grv.ip.tmpGridOff = false;
    // A size differing from oldSize means the event came from a resize rather than a scroll, so no
    // fetch is made.
    if (grv.oldSize.getWidth() != grv.sp.getSize().getWidth() || grv.oldSize.getHeight() != grv.sp.getSize().getHeight()) {
      // There was resizing occurred
      grv.updateStatus("Done.");
      return;
    }
    // Events that arrive while a fetch is in progress are dropped.
    if (grv.loading) return;
    if (grv.endPixX >= grv.ip.getSize().getWidth() && value >= grv.startPixX) {
      grv.updateStatus("Done.");
      return;
    }
    // Repainting first makes the status text visible before the blocking database call.
    if ((value + grv.viewer.getWidth()) > grv.endPixX || value < grv.startPixX) {
      grv.updateStatus("Retrieving from Oracle...");
      grv.viewer.paintComponents(grv.viewer.getGraphics());
      grv.oriPixX = value;
      // Example: value 1500, viewWidthPix 1000, curDimX 3000 gives endPixX 2500, startPixX 1400
      // (100 pixels of left margin) and oriPixX 1500; value 2500 clamps endPixX to 3000.
      int originalEndPixX = grv.endPixX;
      int originalStartPixX = grv.startPixX;
      // pan right by view width
      grv.endPixX = Math.min(grv.oriPixX + grv.viewWidthPix, grv.curDimX);
      // pan left by viewWidthPix
      grv.startPixX = Math.max(grv.endPixX - grv.viewWidthPix - 100, 0);
      if (grv.endPixX != grv.curDimX) {
        grv.oriPixX = Math.max(grv.endPixX - grv.viewWidthPix, 0);
      }
      else {
        grv.oriPixX = Math.max(grv.endPixX - grv.viewer.getWidth(), 0);
        // If the window already reached the right edge, refetching would return the same pixels.
        if (originalEndPixX == grv.curDimX) {
            grv.updateStatus("Done.");
            return;
        }
      }
      try {
        // Only the failure path below clears this flag.
        grv.loading = true;
        RenderedImage ri = grv.jgeor.getRasterImage(grv.conn,
                                                    grv.pyramidLevel,
                                                    grv.startPixX,
                                                    grv.startPixY,
                                                    grv.endPixX,
                                                    grv.endPixY);
        grv.ip.setVisible(false);
        grv.updateViewer(ri, false);
      }
      catch (Exception er) {
        // The shown window is still the former one, so its bounds are put back.
        grv.startPixX = originalStartPixX;
        grv.endPixX = originalEndPixX;
        grv.updateStatus("Display operation failed.");
        grv.viewer.paintComponents(grv.viewer.getGraphics());
        grv.loading = false;
        return;
      }
    }
    grv.updateStatus("Done.");
  }

  /**
   * Mirrors adjustHorizontal for rows, with startPixY/endPixY, viewHeightPix and curDimY; the
   * fetch keeps the current column range.
   */
  private void adjustVertical(AdjustmentEvent e) {
    int value = e.getValue();
    if (grv.sp.getVerticalScrollBar().getValueIsAdjusting()) {
      if (grv.ip.gridOn) {
        grv.ip.tmpGridOff = true;
      }
      if (!grv.status.getText().startsWith("Scrolling")) {
        grv.updateStatus("Scrolling...");
      }
      return;
    }
    grv.ip.tmpGridOff = false;
    if (grv.oldSize.getWidth() != grv.sp.getSize().getWidth() || grv.oldSize.getHeight() != grv.sp.getSize().getHeight()) {
      // There was resizing occurred
      grv.updateStatus("Done.");
      return;
    }
    if (grv.loading) return;
    if (grv.endPixY >= grv.ip.getSize().getHeight() && value >= grv.startPixY) {
      grv.updateStatus("Done.");
      return;
    }
    if ((value + grv.viewer.getHeight()) > grv.endPixY || value < grv.startPixY) {
      grv.updateStatus("Retrieving from Oracle...");
      grv.viewer.paintComponents(grv.viewer.getGraphics());
      grv.oriPixY = value;
      int originalEndPixY = grv.endPixY;
      int originalStartPixY = grv.startPixY;
      // pan down by view height
      grv.endPixY = Math.min(grv.oriPixY + grv.viewHeightPix, grv.curDimY);
      // pan up by viewHeightPix
      grv.startPixY = Math.max(grv.endPixY - grv.viewHeightPix - 100, 0);
      // Example: value 800, viewHeightPix 600, curDimY 1000 gives endPixY 1000, equal to curDimY,
      // so oriPixY becomes 1000 minus the viewer height.
      if (grv.endPixY != grv.curDimY) {
        grv.oriPixY = Math.max(grv.endPixY - grv.viewHeightPix, 0);
      }
      else {
        grv.oriPixY = Math.max(grv.endPixY - grv.viewer.getHeight(), 0);
        if (originalEndPixY == grv.curDimY) {
            grv.updateStatus("Done.");
            return;
        }
      }
      try {
        grv.loading = true;
        RenderedImage ri = grv.jgeor.getRasterImage(grv.conn,
                                                    grv.pyramidLevel,
                                                    grv.startPixX,
                                                    grv.startPixY,
                                                    grv.endPixX,
                                                    grv.endPixY);
        grv.ip.setVisible(false);
        grv.updateViewer(ri, false);
      }
      catch (Exception er) {
        grv.startPixY = originalStartPixY;
        grv.endPixY = originalEndPixY;
        grv.updateStatus("Display operation failed.");
        grv.viewer.paintComponents(grv.viewer.getGraphics());
        grv.loading = false;
        return;
      }
    }
    grv.updateStatus("Done.");
  }
}
