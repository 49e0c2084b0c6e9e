/*
 * Paints the current raster image translated to (oriPixX, oriPixY) and, when gridOn is set and
 * tmpGridOff is not, draws every shape in GRViewer's gridLinesX and gridLinesY in gridColor.
 * Painting reads the scroll bars, block sizes and grid arrays held on the shared GRViewer. Any
 * exception during painting is reported the same way as in the mouse handlers.
 */
package oracle.spatial.georaster.grviewer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.RenderedImage;
import java.util.StringTokenizer;

import javax.swing.JOptionPane;
import javax.swing.JPanel;

import oracle.spatial.georaster.GeoRasterException;

public class ImagePanel extends JPanel {
    public RenderedImage image = null;
    public int oriPixX;
    public int oriPixY;
    public boolean rollBack = false;
    private GRViewer grv;
    public boolean gridOn = false;
    /**
     * Starts as black and is replaced whole by setColor.
     */
    public Color gridColor;
    public boolean firstTime = false;
    /**
     * Suppresses the grid without changing gridOn, so the grid comes back once it is cleared.
     */
    public boolean tmpGridOff = false;

    public ImagePanel(RenderedImage image, int x, int y, GRViewer grv) {
        super();
        this.image = image;
        oriPixX = x;
        oriPixY = y;
        this.grv = grv;
        gridColor = new Color(0, 0, 0);
    }

    
    public void setColor(int r, int g, int b) {
        gridColor = new Color(r, g, b);
    }
    

    public void paint(Graphics g) {
        try {
            // Painting the panel first clears the area before the image is drawn over it.
            super.paint(g);
            // With no image only the plain panel is painted.
            if (image != null) {
                ((Graphics2D) g).drawRenderedImage(image,
                        AffineTransform.getTranslateInstance(oriPixX, oriPixY));
                // grid lines
                if (gridOn && !tmpGridOff) {
                    int hValue = grv.sp.getHorizontalScrollBar().getValue();
                    int vValue = grv.sp.getVerticalScrollBar().getValue();
                    // Block indexes for the visible range come from the scroll position divided by
                    // the level's block size; a zero block size throws and lands in the catch
                    // below.
                    int bsX = hValue / grv.jgeor.getRowBlockSize(grv.pyramidLevel);
                    int beX = (hValue + grv.viewWidthPix) /
                              grv.jgeor.getRowBlockSize(grv.pyramidLevel) + 1;
                    // Every line in the arrays is drawn, not only those in the computed block
                    // range.
                    for (int i = 0; i < grv.gridLinesX.length; i++) {
                        g.setColor(gridColor);
                        ((Graphics2D) g).draw(grv.gridLinesX[i]);
                    }
                    int bsY = vValue /
                              grv.jgeor.getColumnBlockSize(grv.pyramidLevel);
                    int beY = (vValue + grv.viewHeightPix) /
                              grv.jgeor.getColumnBlockSize(grv.pyramidLevel) +
                              1;
                    for (int i = 0; i < grv.gridLinesY.length; i++) {
                        g.setColor(gridColor);
                        ((Graphics2D) g).draw(grv.gridLinesY[i]);
                    }
                }
            }
        } catch (Exception ex) {
            // A paint failure shows an alert and rebuilds an empty viewer; if the rebuild also
            // fails the process exits.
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
}
