/*
 * Displays a raster in a scrolling Swing view, either a GeoRaster read window by window from a
 * database connection at a chosen pyramid level or a whole image handed in directly. It adds zoom,
 * overview, a block grid, a mask overlay, a rubber-band rectangle and tone adjustments on top. The
 * outer panel owns the scroll pane and turns scrollbar positions into fetch requests. The inner
 * ImagePanel holds every image and setting and reads each window on a background thread whose body
 * runs under one lock. Both share m_oriPixX and m_oriPixY, the window's top-left in
 * full-resolution pixels, which become current-level pixels when divided by 2 to the pyramid
 * level. The database form of updateImagePanel has to run before zooming or the overview, since
 * those read the raster, cell value panel and status area it stores.
 */
package oracle.spatial.georaster.tools;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.awt.image.renderable.ParameterBlock;
import java.sql.Connection;
import java.util.Calendar;
import java.util.Vector;

import javax.media.jai.JAI;
import javax.media.jai.LookupTableJAI;
import javax.media.jai.RenderedOp;
import javax.media.jai.operator.CompositeDescriptor;
import javax.swing.DefaultBoundedRangeModel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import oracle.spatial.georaster.JGeoRaster;

/**
 * Outer view that listens to its own two scrollbars, to fetch windows as the user scrolls, and to
 * the scroll pane's resizes, to pull the window origin back inside the raster.
 */
public class GeoImagePanel extends JPanel
        implements AdjustmentListener, ComponentListener {
    /**
     * Shown in a dialog when an adjustment that needs plain sample values is asked of an image
     * whose colour model is an IndexColorModel.
     */
    static final String ERROR_1 =
            "This operation can't be applied to the pseudocolor layer!";
    /**
     * Operation codes kept in ImagePanel.m_operation_status and read by redraw. RESET clears
     * brightness, contrast and threshold and then falls back to NONE, which leaves the base image
     * as it is.
     */
    static final int RESET = -1;
    static final int NONE = 0;
    static final int NORMALIZED = 1;
    static final int EQUALIZED = 2;
    static final int LINEAR_STRECH = 3;
    static final int PIECEWISE_MATCH = 4;

    /**
     * Codes for combining a mask. MASK_ADD is the starting value of the inner panel's mask
     * operation field.
     */
    static final int MASK_ADD = 0;
    static final int MASK_SUBTRACT = 1;
    static final int MASK_MULTIPLY = 2;
    static final int MASK_DIVIDE = 3;

    /**
     * The scrolled view; nearly all image state lives in this inner panel and the methods below
     * mostly delegate to it.
     */
    private ImagePanel m_imagePanel = new ImagePanel();
    JScrollPane m_scrollPane;
    /**
     * False while zoom, overview or loading code moves the scrollbars itself, so
     * adjustmentValueChanged only records the new positions and starts no fetch of its own.
     */
    private boolean m_isScroll = true;
    /**
     * Last scroll values and adjusting flags seen by adjustmentValueChanged. An event that changes
     * none of the four is ignored, which drops the repeats that arrive when both bars or several
     * properties change at once.
     */
    private int m_oldH = 0;
    private int m_oldV = 0;
    private boolean m_isHScroll = false;
    private boolean m_isVScroll = false;
    /**
     * While true, the custom scrollbar models store any value unclamped. During a level change the
     * bar's range still belongs to the old level until the view is laid out at its new size.
     */
    private boolean m_isZoom = false;

    public GeoImagePanel() {
        // One GridBag cell with weights 1,1 and BOTH fill, so the scroll pane takes up the whole
        // panel.
        setLayout(new GridBagLayout());
        m_scrollPane = new JScrollPane(m_imagePanel);
        m_scrollPane.addComponentListener(this);
        add(m_scrollPane,
            new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
                                   GridBagConstraints.NORTHWEST,
                                   GridBagConstraints.BOTH,
                                   new Insets(0, 0, 0, 0), 0, 0));
        // Horizontal model that keeps its own value. Outside a zoom it clamps to the range as the
        // stock model does: with minimum 0, maximum 1000 and extent 600, setValue(700) stores 400.
        // During a zoom the value is kept as given, and setRangeProperties then widens the stored
        // range to fit it instead of moving it.
        m_scrollPane.getHorizontalScrollBar().setModel(new DefaultBoundedRangeModel() {
                    int mm_value = 0;

                    public int getValue() {
                        return mm_value;
                    }

                    public void setValue(int newValue) {
                        if (m_isZoom) {
                            mm_value = newValue;
                        } else {
                            mm_value =
                                    Math.max(newValue, getMinimum());
                            if ((mm_value + getExtent()) > getMaximum()) {
                                mm_value = getMaximum() - getExtent();
                            }
                        }
                        setRangeProperties(mm_value, getExtent(), getMinimum(),
                                           getMaximum(),
                                           getValueIsAdjusting());
                    }
                });
        // Same clamping rule as the horizontal model, applied to the vertical bar.
        m_scrollPane.getVerticalScrollBar().setModel(new DefaultBoundedRangeModel() {
                    int mm_value = 0;

                    public int getValue() {
                        return mm_value;
                    }

                    public void setValue(int newValue) {
                        if (m_isZoom) {
                            mm_value = newValue;
                        } else {
                            mm_value =
                                    Math.max(newValue, getMinimum());
                            if ((mm_value + getExtent()) > getMaximum()) {
                                mm_value = getMaximum() - getExtent();
                            }
                        }
                        setRangeProperties(mm_value, getExtent(), getMinimum(),
                                           getMaximum(),
                                           getValueIsAdjusting());
                    }
                });

        // Both bars report to adjustmentValueChanged, which decides whether the new viewport needs
        // a fresh window from the database.
        m_scrollPane.getHorizontalScrollBar().addAdjustmentListener(this);
        m_scrollPane.getVerticalScrollBar().addAdjustmentListener(this);
        // A click on a scroll arrow moves 8 pixels of the current level.
        m_scrollPane.getHorizontalScrollBar().setUnitIncrement(8);
        m_scrollPane.getVerticalScrollBar().setUnitIncrement(8);
    }

    public void setGridOn(boolean on) {
        m_imagePanel.setGridOn(on);
    }

    /**
     * Stores the layer list, refetches the mask for the current window and redraws.
     */
    public void setMask(Vector layerNo) {
        m_imagePanel.setMask(layerNo);
    }

    public Vector getMask() {
        return m_imagePanel.getMask();
    }

    /**
     * Grey level shown for mask value 0; the mask's palette is rebuilt right away if a mask is
     * loaded.
     */
    public void setMask0Mapping(int index) {
        m_imagePanel.setMask0Mapping(index);
    }

    public int getMask0Mapping() {
        return m_imagePanel.getMask0Mapping();
    }

    /**
     * Grey level shown for mask value 1; rebuilt the same way as for value 0.
     */
    public void setMask1Mapping(int index) {
        m_imagePanel.setMask1Mapping(index);
    }

    public int getMask1Mapping() {
        return m_imagePanel.getMask1Mapping();
    }

    boolean isGridOn() {
        return m_imagePanel.isGridOn();
    }

    void setGridColor(Color color_) {
        m_imagePanel.setGridColor(color_);
    }

    Color getGridColor() {
        return m_imagePanel.getGridColor();
    }


    /**
     * True while the pyramid level is above 0, which is full resolution, so a finer level exists.
     */
    public boolean isZoomInable() {
        return m_imagePanel.isZoomInable();
    }

    /**
     * False until a raster is loaded and at the raster's coarsest pyramid level.
     */
    boolean isZoomOutable() {
        return m_imagePanel.isZoomOutable();
    }

    /**
     * Zooms one level in about the viewport centre. At the finer level every coordinate doubles,
     * so the old centre v + w/2 lands at 2v + w, and an origin of 2v + w/2 keeps it centred. For
     * example, scroll value 100, viewport 600 and level 2 give oriX = 500 there, that is 1000
     * full-resolution pixels.
     */
    void zoomIn() {
        m_isScroll = false;
        m_isZoom = true;
        int scale = (int) Math.pow(2., m_imagePanel.m_pyramidLevel);
        // Scroll value and viewport size are read before the level changes, so both are still in
        // current-level pixels.
        int oriX = Math.max(m_scrollPane.getHorizontalScrollBar().getModel().getValue() * 2 + (int) (m_scrollPane.getViewport().getSize().getWidth() / 2.), 0);
        int oriY = Math.max(m_scrollPane.getVerticalScrollBar().getModel().getValue() * 2 + (int) (m_scrollPane.getViewport().getSize().getHeight() / 2.), 0);
        // The current level's width divided by scale and doubled is the next level's width. If
        // that is narrower than the viewport, the window starts at 0; otherwise the origin is
        // capped at the full width minus one viewport width in full-resolution pixels, so the
        // window does not run past the right edge.
        if (((m_imagePanel.m_jgeor.getGeometricDimension().getWidth() / scale) *
                     2) <
                m_scrollPane.getViewport().getSize().getWidth()) {
            m_imagePanel.m_oriPixX = 0;
        } else {
            m_imagePanel.m_oriPixX = Math.min(oriX * scale / 2,
                                              (int) (m_imagePanel.m_jgeor.getGeometricDimension().getWidth() -
                                                      m_scrollPane.getViewport().getSize().getWidth() *
                                                      scale /
                                                      2.));
        }
        // The same test and cap, applied to the height and the vertical origin.
        if (((m_imagePanel.m_jgeor.getGeometricDimension().getHeight() /
                      scale) * 2) <
                m_scrollPane.getViewport().getSize().getHeight()) {
            m_imagePanel.m_oriPixY = 0;
        } else {
            m_imagePanel.m_oriPixY = Math.min(oriY * scale / 2,
                                              (int) (m_imagePanel.m_jgeor.getGeometricDimension().getHeight() -
                                                      m_scrollPane.getViewport().getSize().getHeight() *
                                                      scale /
                                                      2.));
        }
        // Both are hidden while the level and scroll position change, so nothing paints the new
        // size at the old position in between.
        m_scrollPane.setVisible(false);
        m_imagePanel.setVisible(false);
        // The inner zoomIn lowers the level, resizes the panel and starts the fetch at the origin
        // set above.
        m_imagePanel.zoomIn();
        // The full-resolution origin divided by the new scale becomes the scroll value. With
        // m_isZoom still true, the models accept it even though the bar's range has not grown yet.
        int newScale = (int) Math.pow(2., m_imagePanel.m_pyramidLevel);
        int x_ = m_imagePanel.m_oriPixX / newScale;
        int y_ = m_imagePanel.m_oriPixY / newScale;
        m_scrollPane.getHorizontalScrollBar().getModel().setValue(x_);
        m_scrollPane.getVerticalScrollBar().getModel().setValue(y_);
        m_scrollPane.setVisible(true);
        m_imagePanel.setVisible(true);
        m_scrollPane.repaint();
        // Flags are restored only after all bar moves, so none of the events above started a
        // second fetch.
        m_isZoom = false;
        m_isScroll = true;
    }

    /**
     * Zooms one level in so that the given current-level point, such as a clicked pixel, ends up
     * centred. The point lands at 2x on the finer level, and the origin is 2x minus half the
     * viewport: x = 400 with a 600-wide viewport gives 500.
     */
    void zoomIn(int oriX, int oriY) {
        m_isScroll = false;
        m_isZoom = true;
        int scale = (int) Math.pow(2., m_imagePanel.m_pyramidLevel);
        oriX =
                Math.max(oriX * 2 - (int) (m_scrollPane.getViewport().getSize().getWidth() /
                                           2.), 0);
        oriY =
                Math.max(oriY * 2 - (int) (m_scrollPane.getViewport().getSize().getHeight() /
                                           2.), 0);
        m_imagePanel.m_oriPixY = (oriY * scale) / 2;
        // Width test and right-edge cap as in the centre-based zoomIn; the origin here comes from
        // the given point instead of the scroll position.
        if (((m_imagePanel.m_jgeor.getGeometricDimension().getWidth() / scale) *
                     2) <
                m_scrollPane.getViewport().getSize().getWidth()) {
            m_imagePanel.m_oriPixX = 0;
        } else {
            m_imagePanel.m_oriPixX = Math.min((oriX * scale) / 2,
                                              (int) (m_imagePanel.m_jgeor.getGeometricDimension().getWidth() -
                                                      m_scrollPane.getViewport().getSize().getWidth() *
                                                      scale /
                                                      2.));
        }

        // The vertical counterpart decides the final m_oriPixY.
        if (((m_imagePanel.m_jgeor.getGeometricDimension().getHeight() /
                      scale) * 2) <
                m_scrollPane.getViewport().getSize().getHeight()) {
            m_imagePanel.m_oriPixY = 0;
        } else {
            m_imagePanel.m_oriPixY = Math.min((oriY * scale) / 2,
                                              (int) (m_imagePanel.m_jgeor.getGeometricDimension().getHeight() -
                                                      m_scrollPane.getViewport().getSize().getHeight() *
                                                      scale /
                                                      2.));
        }
        m_scrollPane.setVisible(false);
        m_imagePanel.setVisible(false);
        m_imagePanel.zoomIn();
        int newScale = (int) Math.pow(2., m_imagePanel.m_pyramidLevel);
        int x_ = m_imagePanel.m_oriPixX / newScale;
        int y_ = m_imagePanel.m_oriPixY / newScale;
        m_scrollPane.getHorizontalScrollBar().getModel().setValue(x_);
        m_scrollPane.getVerticalScrollBar().getModel().setValue(y_);
        m_scrollPane.setVisible(true);
        m_imagePanel.setVisible(true);
        m_scrollPane.repaint();
        // Makes the scroll pane lay out again at the panel's new preferred size.
        m_scrollPane.revalidate();
        m_isZoom = false;
        m_isScroll = true;
    }


    /**
     * Zooms one level out about the viewport centre. Coordinates halve at the coarser level, so
     * the centre v + w/2 becomes v/2 + w/4, and the origin that keeps it centred is v/2 - w/4. For
     * example, v = 1000 and w = 600 give 350, clamped at 0.
     */
    void zoomOut() {
        m_isScroll = false;
        m_isZoom = true;
        int scale = (int) Math.pow(2., m_imagePanel.m_pyramidLevel);
        int oriX = Math.max((m_scrollPane.getHorizontalScrollBar().getModel().getValue() / 2) -
                             +(int) (m_scrollPane.getViewport().getSize().getWidth() /
                                 4.), 0);
        int oriY = Math.max((m_scrollPane.getVerticalScrollBar().getModel().getValue() / 2) -
                             +(int) (m_scrollPane.getViewport().getSize().getHeight() /
                                 4.), 0);

        // The coarser level's scale is twice the current one, so scale * 2 turns the coarser-level
        // origin into full-resolution pixels.
        m_imagePanel.m_oriPixX = oriX * scale * 2;
        m_imagePanel.m_oriPixY = oriY * scale * 2;
        m_scrollPane.setVisible(false);
        m_imagePanel.setVisible(false);
        // The inner zoomOut may move the origin again to keep the window inside the smaller image,
        // so the scroll values are derived after it.
        m_imagePanel.zoomOut();
        int newScale = (int) Math.pow(2., m_imagePanel.m_pyramidLevel);
        int x_ = m_imagePanel.m_oriPixX / newScale;
        int y_ = m_imagePanel.m_oriPixY / newScale;
        m_scrollPane.getHorizontalScrollBar().setValue(x_);
        m_scrollPane.getVerticalScrollBar().setValue(y_);
        m_scrollPane.setVisible(true);
        m_imagePanel.setVisible(true);
        m_scrollPane.repaint();
        m_isZoom = false;
        m_isScroll = true;
    }

    /**
     * Zooms one level out centred on a given current-level point, which lands at x/2 on the
     * coarser level; half the viewport is then taken off. For example, x = 2000 with a 600-wide
     * viewport gives 700.
     */
    void zoomOut(int oriX, int oriY) {
        m_isScroll = false;
        m_isZoom = true;
        int scale = (int) Math.pow(2., m_imagePanel.m_pyramidLevel);
        oriX =
                Math.max((oriX / 2) - (int) (m_scrollPane.getViewport().getSize().getWidth() /
                                             2.), 0);
        oriY =
                Math.max((oriY / 2) - (int) (m_scrollPane.getViewport().getSize().getHeight() /
                                             2.), 0);


        m_imagePanel.m_oriPixX = oriX * scale * 2;
        m_imagePanel.m_oriPixY = oriY * scale * 2;
        m_scrollPane.setVisible(false);
        m_imagePanel.setVisible(false);
        m_imagePanel.zoomOut();
        int newScale = (int) Math.pow(2., m_imagePanel.m_pyramidLevel);
        int x_ = m_imagePanel.m_oriPixX / newScale;
        int y_ = m_imagePanel.m_oriPixY / newScale;
        m_scrollPane.getHorizontalScrollBar().setValue(x_);
        m_scrollPane.getVerticalScrollBar().setValue(y_);
        m_scrollPane.setVisible(true);
        m_imagePanel.setVisible(true);
        m_scrollPane.repaint();
        m_isZoom = false;
        m_isScroll = true;
    }

    /**
     * Jumps to the coarsest level while trying to keep the current centre. The centre (scroll
     * value plus half the viewport) is scaled by scale / maxLevelScale to coarse-level pixels, and
     * half the viewport is taken off. For example, at level 1 with maximum level 4, centre 1100
     * gives 1100*2/16 = 137, and 137 - 300 is clamped to 0.
     */
    public void overview() {
        m_isScroll = false;
        m_isZoom = true;
        int scale = (int) Math.pow(2., m_imagePanel.m_pyramidLevel);
        int maxLevelScale = (int) Math.pow(2., m_imagePanel.m_jgeor.getMaxPyramidLevel());
        int halfH = (int) (m_scrollPane.getViewport().getSize().getHeight() / 2.);
        int halfW = (int) (m_scrollPane.getViewport().getSize().getWidth() / 2.);
        int centerX = m_scrollPane.getHorizontalScrollBar().getModel().getValue() + halfW;
        int centerY = m_scrollPane.getVerticalScrollBar().getModel().getValue() + halfH;
        int oriX = Math.max(centerX * scale / maxLevelScale - halfW, 0);
        int oriY = Math.max(centerY * scale / maxLevelScale - halfH, 0);

        // The coarse-level origin times the coarsest scale gives the full-resolution origin the
        // inner overview fetches from.
        m_imagePanel.m_oriPixX = oriX * maxLevelScale;
        m_imagePanel.m_oriPixY = oriY * maxLevelScale;
        m_imagePanel.overview();
        int newScale = (int) Math.pow(2., m_imagePanel.m_pyramidLevel);
        int x_ = m_imagePanel.m_oriPixX / newScale;
        int y_ = m_imagePanel.m_oriPixY / newScale;
        m_scrollPane.getHorizontalScrollBar().setValue(x_);
        m_scrollPane.getVerticalScrollBar().setValue(y_);
        m_scrollPane.repaint();
        m_isZoom = false;
        m_isScroll = true;
    }

    /**
     * Shows a whole image outside the database flow and scrolls back to the top-left corner.
     */
    public void setImageFile(RenderedImage image_) {
        m_imagePanel.setImageFile(image_);
        m_scrollPane.getHorizontalScrollBar().setValue(0);
        m_scrollPane.getVerticalScrollBar().setValue(0);
    }

    /**
     * Forces a fetch at the current scroll position for this panel's size, even when the viewport
     * is still inside the loaded window.
     */
    public void updateImagePanel() {
        m_imagePanel.updateImagePanel(m_scrollPane.getHorizontalScrollBar().getValue(),
                                      m_scrollPane.getVerticalScrollBar().getValue(),
                                      getSize().width, getSize().height, true);
    }

    /**
     * Loads a new raster at full resolution. Scrolling is suspended so that resetting the bars to
     * 0 records the positions instead of asking for a second window.
     */
    public void updateImagePanel(GeoRasterTool tool_, Connection conn_,
                                 JGeoRaster jgeor_, String tableName_,
                                 String columnName_, String rasterID_,
                                 String rdt_,
                                 GeoCellValuePanel cellValuePanel_,
                                 GeoLayerMappingPanel layerMappingPanel_,
                                 JTextArea statusArea_, int x, int y) {
        m_isScroll = false;
        m_imagePanel.updateImagePanel(tool_, conn_, jgeor_, tableName_,
                                      columnName_, rasterID_, rdt_,
                                      cellValuePanel_, layerMappingPanel_,
                                      statusArea_, x, y);
        // The layer mapping panel gets this view and the new raster, so its choices can reach
        // setMask and the mask mappings.
        layerMappingPanel_.setList(this, jgeor_);
        m_scrollPane.getHorizontalScrollBar().setValue(0);
        m_scrollPane.getVerticalScrollBar().setValue(0);
        m_isScroll = true;
    }


    /**
     * Turns user scrolling into fetches. In order, it records the positions and leaves while code
     * is moving the bars, skips events that repeat the last state, and fetches only once neither
     * bar is being dragged. Within that, it fetches only for database images, since an image given
     * directly is held whole.
     */
    public void adjustmentValueChanged(AdjustmentEvent event) {
        if (!m_isScroll) {
            m_oldH = m_scrollPane.getHorizontalScrollBar().getValue();
            m_oldV = m_scrollPane.getVerticalScrollBar().getValue();
            m_isHScroll = m_scrollPane.getHorizontalScrollBar().getValueIsAdjusting();
            m_isVScroll = m_scrollPane.getVerticalScrollBar().getValueIsAdjusting();
            return;
        }
        if ((m_scrollPane.getHorizontalScrollBar().getValue() == m_oldH) &&
                (m_scrollPane.getVerticalScrollBar().getValue() == m_oldV) &&
                (m_isHScroll == m_scrollPane.getHorizontalScrollBar().getValueIsAdjusting()) &&
                (m_isVScroll == m_scrollPane.getVerticalScrollBar().getValueIsAdjusting()))
            return;
        m_oldH = m_scrollPane.getHorizontalScrollBar().getValue();
        m_oldV = m_scrollPane.getVerticalScrollBar().getValue();
        m_isHScroll = m_scrollPane.getHorizontalScrollBar().getValueIsAdjusting();
        m_isVScroll = m_scrollPane.getVerticalScrollBar().getValueIsAdjusting();
        // While a thumb is still being dragged, nothing is fetched; the release fires one more
        // event with the adjusting flag cleared, and that event fetches.
        if ((!m_scrollPane.getHorizontalScrollBar().getValueIsAdjusting() &&
                !m_scrollPane.getVerticalScrollBar().getValueIsAdjusting())) {
            if (!m_imagePanel.isImageFile()) {
                // force is false here, so the inner panel fetches only when the viewport has left
                // the window already held.
                m_imagePanel.updateImagePanel(m_scrollPane.getHorizontalScrollBar().getModel().getValue(),
                                              m_scrollPane.getVerticalScrollBar().getModel().getValue(),
                                              getSize().width,
                                              getSize().height, false);

            }
        }
    }

    /**
     * Keeps the window origin valid after the scroll pane changes size. A hidden bar means that
     * axis fits entirely, so the origin goes to 0; a visible bar whose origin lies past the last
     * full viewport pulls the origin back. Any change triggers a forced refetch.
     */
    public void componentResized(ComponentEvent e) {
        // Before any raster is loaded there is no size to check against.
        if (m_imagePanel.m_jgeor == null) {
            return;
        }
        boolean flag = false;
        int scale = (int) Math.pow(2., m_imagePanel.m_pyramidLevel);
        if (!m_scrollPane.getHorizontalScrollBar().isVisible()) {
            if (m_imagePanel.m_oriPixX != 0) {
                m_imagePanel.m_oriPixX = 0;
                flag = true;
            }
        }
        if (!m_scrollPane.getVerticalScrollBar().isVisible()) {
            if (m_imagePanel.m_oriPixY != 0) {
                m_imagePanel.m_oriPixY = 0;
                flag = true;
            }
        }
        if (m_scrollPane.getHorizontalScrollBar().isVisible()) {
            // Level width minus viewport width is the largest current-level origin that still
            // fills the viewport; an origin beyond it is moved back.
            if (((m_imagePanel.m_jgeor.getGeometricDimension().getWidth() / scale) -
                         m_scrollPane.getViewport().getSize().getWidth()) <
                    (m_imagePanel.m_oriPixX / scale)) {
                flag = true;
                // For example, full width 8000, level 1 and viewport 600 give a level width of
                // 4000 and a limit of 3400. An origin of 3600 at that level becomes 8000 - 1200 =
                // 6800 full-resolution pixels, and the bar is set to 3400.
                m_imagePanel.m_oriPixX = (int) ((m_imagePanel.m_jgeor.getGeometricDimension().getWidth()) -
                        (m_scrollPane.getViewport().getSize().getWidth() *
                                scale));
                m_scrollPane.getHorizontalScrollBar().getModel().setValue(m_imagePanel.m_oriPixX /
                        scale);
            }
        }
        if (m_scrollPane.getVerticalScrollBar().isVisible()) {
            if (((m_imagePanel.m_jgeor.getGeometricDimension().getHeight() /
                          scale) -
                         m_scrollPane.getViewport().getSize().getHeight()) <
                    (m_imagePanel.m_oriPixY / scale)) {
                flag = true;
                m_imagePanel.m_oriPixY = (int) ((m_imagePanel.m_jgeor.getGeometricDimension().getHeight()) -
                        (m_scrollPane.getViewport().getSize().getHeight() *
                                scale));
                m_scrollPane.getVerticalScrollBar().getModel().setValue(m_imagePanel.m_oriPixY /
                        scale);
            }
        }
        // The bar values set above are recorded first, so the scroll events they cause are taken
        // as repeats and do not fetch again.
        if (flag) {
            m_oldH = m_scrollPane.getHorizontalScrollBar().getValue();
            m_oldV = m_scrollPane.getVerticalScrollBar().getValue();
            m_isHScroll = m_scrollPane.getHorizontalScrollBar().getValueIsAdjusting();
            m_isVScroll = m_scrollPane.getVerticalScrollBar().getValueIsAdjusting();
            m_imagePanel.updateImagePanel(m_imagePanel.m_oriPixX / scale,
                                          m_imagePanel.m_oriPixY / scale,
                                          getSize().width, getSize().height,
                                          true);
        }
    }

    /**
     * Empty handlers that complete ComponentListener; only resizes matter here.
     */
    public void componentShown(ComponentEvent e) {
    }

    public void componentMoved(ComponentEvent e) {
    }

    public void componentHidden(ComponentEvent e) {
    }


    /**
     * Replaces the displayed database image and forgets the saved base, so the next redraw takes
     * this image as its new base.
     */
    protected void setGeoRasterImager(RenderedImage image_) {
        m_imagePanel.setGeoRasterImage(image_);
    }

    /**
     * Automatic stretch: each band's own minimum and maximum are spread over the full output
     * range. The 0 and 255 stored here are not read in automatic mode.
     */
    public boolean amplitudeRescaling() {
        m_imagePanel.setLinearStretch(0, 255, true);
        return m_imagePanel.setOperation(LINEAR_STRECH);
    }

    /**
     * Manual stretch: the given input range, the same for every band, is spread over the full
     * output range.
     */
    public boolean amplitudeRescaling(double low_, double high_) {
        m_imagePanel.setLinearStretch(low_, high_, false);
        return m_imagePanel.setOperation(LINEAR_STRECH);
    }

    public boolean normalize() {
        return m_imagePanel.setOperation(NORMALIZED);
    }

    public boolean equalize() {
        return m_imagePanel.setOperation(EQUALIZED);
    }

    public boolean picewise() {
        return m_imagePanel.setOperation(PIECEWISE_MATCH);
    }

    public boolean reset() {
        return m_imagePanel.setOperation(RESET);
    }

    public boolean setBrightness(int brightness_) {
        return m_imagePanel.setBrightness(brightness_);
    }

    public int getBrightness() {
        return m_imagePanel.getBrightness();
    }

    /**
     * range_ is truncated to an int and becomes the contrast width, which redraw centres on 128.
     */
    public boolean setContrast(double range_, double mean_) {
        return m_imagePanel.setContrast((int) range_);
    }

    public int getContrast() {
        return m_imagePanel.getContrast();
    }

    /**
     * The threshold is truncated to an int; redraw sets samples from 0 up to it, inclusive, to 0.
     */
    public boolean setThreshold(double thresholdvalue_) {
        return m_imagePanel.setThreshold((int) thresholdvalue_);
    }

    public int getThreshold() {
        return m_imagePanel.getThreshold();
    }

    void setPopupMenu(JPopupMenu menu_) {
        m_imagePanel.setPopupMenu(menu_);
    }


    /**
     * Corners of the rubber-band rectangle in panel pixels of the current level, truncated to int;
     * start and end are not sorted.
     */
    int getWindowStartX() {
        return (int) m_imagePanel.r_startX;
    }

    int getWindowStartY() {
        return (int) m_imagePanel.r_startY;
    }

    int getWindowEndX() {
        return (int) m_imagePanel.r_endX;
    }

    int getWindowEndY() {
        return (int) m_imagePanel.r_endY;
    }

    int getPLevel() {
        return m_imagePanel.m_pyramidLevel;
    }


    /**
     * The inner scrolled view. It runs as the fetch thread's Runnable and takes mouse events for
     * the rubber band and the popup menu.
     */
    class ImagePanel extends JPanel
            implements Runnable, MouseListener, MouseMotionListener {
        /**
         * Screen size in pixels. Each fetched window reaches one screen size past its origin, so
         * any viewport up to screen size inside it needs no new fetch.
         */
        private int m_screenWidth = 0;
        private int m_screenHeight = 0;
        /**
         * Top-left of the loaded window in full-resolution pixels. Divided by 2 to the pyramid
         * level it gives the panel position where the window image is drawn.
         */
        int m_oriPixX = 0;
        int m_oriPixY = 0;

        /**
         * 0 is full resolution; each level up halves width and height, so scale is 2 to this
         * power.
         */
        int m_pyramidLevel = 0;
        private GeoRasterTool m_tool;
        private JGeoRaster m_jgeor = null;
        private Connection m_conn = null;
        private String m_tableName = "";
        private String m_columnName = "";
        private String m_rasterID = "";
        private String m_rdt = "";

        /**
         * Displayed images and their unadjusted bases, one pair for database windows and one for
         * whole images. redraw restores the base before adjusting, so adjustments replace each
         * other instead of piling up.
         */
        private RenderedImage m_image = null;
        private RenderedImage m_originalImage = null;
        private RenderedImage m_originalBrightnessImage = null;
        private RenderedImage m_fileImage = null;
        private RenderedImage m_originalFileImage = null;
        private RenderedImage m_originalBrightnessFileImage = null;
        /**
         * Two-entry indexed image for the current window; paint uses it as the alpha of the
         * database image.
         */
        private RenderedImage m_maskImage = null;

        private int m_operation_status = 0;

        /**
         * Manual stretch limits; they are used only when m_linearstretch_auto is false.
         */
        private boolean m_linearstretch_auto = true;
        private double m_low = 0;
        private double m_high = 100;

        /**
         * Neutral values are brightness 0, contrast 256 and threshold 0. With all three neutral,
         * redraw skips the adjustment chain; contrast 256 around 128 maps 0..256 onto itself.
         */
        private int m_brightness = 0;
        private int m_contrast = 256;
        private int m_threshold = 0;
        private GeoCellValuePanel m_cellValuePanel;

        /**
         * Selects which image pair every operation reads and writes: true for an image given
         * directly, false for a database window.
         */
        private boolean m_isFile = false;
        private boolean m_gridOn = false;

        private boolean m_mask = false;
        private int m_maskOp = MASK_ADD;
        /**
         * Grey levels shown for mask values 0 and 1, written into the mask's two-entry palette.
         */
        private int m_mask0Mapping = 0;
        private int m_mask1Mapping = 255;
        private Vector m_layerNo = null;
        private Color m_gridColor = new Color(255, 255, 255);
        /**
         * Block grid lines in current-level panel pixels, rebuilt by calculateGridLine whenever
         * the level or raster changes.
         */
        private Line2D[] m_gridLinesX;
        private Line2D[] m_gridLinesY;

        /**
         * Three-band, 256-entry lookup data that changeBrightness rewrites on every call.
         */
        private byte[][] m_lutData = new byte[3][256];


        /**
         * Fetch parameters handed from runFetchImageThread to run(); they are written on the
         * caller's thread just before the thread starts.
         */
        private Connection t_conn;
        private JGeoRaster t_jgeor;
        private int t_oriX;
        private int t_oriY;
        private boolean t_return;
        private GeoProgressWindow t_progressDialog;
        private Thread t_thread;
        /**
         * run() holds this lock for its whole body, so two fetches never build the images at the
         * same time.
         */
        private final Object t_lock = new Object();
        private JTextArea t_statusArea;

        /**
         * Rubber-band state in panel pixels; r_isTrack is true from a left-button press until any
         * release.
         */
        boolean r_isTrack = false;
        double r_startX = 0;
        double r_startY = 0;
        double r_endX = 0;
        double r_endY = 0;

        private JPopupMenu m_popupMenu = null;

        /**
         * 680 by 560 is the preferred size until a raster or image sets its own; the screen size
         * is read once here.
         */
        ImagePanel() {
            setPreferredSize(new Dimension(680, 560));
            m_screenHeight =
                    (int) Toolkit.getDefaultToolkit().getScreenSize().getHeight();
            m_screenWidth =
                    (int) Toolkit.getDefaultToolkit().getScreenSize().getWidth();
            setBackground(new Color(70, 70, 70));
            addMouseListener(this);
            addMouseMotionListener(this);
        }

        void setPopupMenu(JPopupMenu menu_) {
            m_popupMenu = menu_;
        }

        /**
         * Picks the image of the current mode and refuses when it is null. Operations other than
         * NONE and RESET are refused for indexed colour with a warning. Otherwise the code is
         * stored and the whole chain is rebuilt by redraw.
         */
        boolean setOperation(int operation_status) {
            RenderedImage image;
            if (m_isFile) {
                image = m_fileImage;
            } else {
                image = m_image;
            }
            if (image == null) {
                return false;
            }

            if (operation_status != NONE &&
                    operation_status != RESET &&
                    image.getColorModel() instanceof IndexColorModel) {

                JOptionPane.showConfirmDialog(m_tool, ERROR_1, "Warning!",
                                              JOptionPane.DEFAULT_OPTION);
                return false;
            }

            m_operation_status = operation_status;
            redraw();
            return true;
        }

        /**
         * Only stores the stretch mode and limits; they take effect when
         * setOperation(LINEAR_STRECH) runs redraw.
         */
        void setLinearStretch(double low_, double high_, boolean auto_) {
            m_linearstretch_auto = auto_;
            m_low = low_;
            m_high = high_;
        }

        /**
         * No indexed-colour check here, because changeBrightness shifts an indexed image's palette
         * entries instead of its pixels.
         */
        boolean setBrightness(int brightness_) {
            RenderedImage image;
            if (m_isFile) {
                image = m_fileImage;
            } else {
                image = m_image;
            }
            if (image == null) {
                return false;
            }
            m_brightness = brightness_;
            redraw();
            return true;
        }

        boolean setContrast(int contrast_) {
            RenderedImage image;
            if (m_isFile) {
                image = m_fileImage;
            } else {
                image = m_image;
            }
            if (image == null) {
                return false;
            }
            // Contrast is refused for pseudocolor images, as thresholding is.
            if (image.getColorModel() instanceof IndexColorModel) {
                JOptionPane.showConfirmDialog(m_tool, ERROR_1, "Warning!",
                                              JOptionPane.DEFAULT_OPTION);
                return false;
            }
            m_contrast = contrast_;
            redraw();
            return true;
        }

        boolean setThreshold(int thresholdvalue_) {
            RenderedImage image;
            if (m_isFile) {
                image = m_fileImage;
            } else {
                image = m_image;
            }
            if (image == null) {
                return false;
            }
            if (image.getColorModel() instanceof IndexColorModel) {
                JOptionPane.showConfirmDialog(m_tool, ERROR_1, "Warning!",
                                              JOptionPane.DEFAULT_OPTION);
                return false;
            }
            m_threshold = thresholdvalue_;
            redraw();
            return true;
        }

        /**
         * Rebuilds the displayed image from its base. It first restores the saved base, saving the
         * current image as the base on first use, and then applies the operation. After that come
         * brightness, contrast and threshold, each working on the previous result. The same order
         * is used on every call, so repeated redraws give the same image for the same settings.
         */
        void redraw() {
            if (m_isFile) {
                if (m_originalFileImage == null) {
                    m_originalFileImage = m_fileImage;
                }
                m_fileImage = m_originalFileImage;
            } else {
                if (m_originalImage == null) {
                    m_originalImage = m_image;
                }
                m_image = m_originalImage;
            }
            double low, high, mean;

            // Stretch steps return false for indexed colour or when the extrema cannot be read.
            // The operation is then set back to NONE, so later redraws do not try it again.
            switch (m_operation_status) {
            case NONE:
                break;
            // Clears the three adjustments and the operation, then shows the base and returns
            // before the adjustment chain.
            case RESET:
                m_brightness = 0;
                m_contrast = 256;
                m_threshold = 0;
                m_operation_status = 0;
                repaint();
                return;
            // Samples are first stretched to 0..256 so their histogram fills the bins that
            // normalize matches against.
            case NORMALIZED:
                if (amplitudeRescaling(0, 256)) {
                    normalize(256);
                } else {
                    m_operation_status = 0;
                }
                break;
            case EQUALIZED:
                if (amplitudeRescaling(0, 256)) {
                    equalize(256);
                } else {
                    m_operation_status = 0;
                }
                break;
            // Manual mode maps [m_low, m_high] of the input onto 0..256; the output's lower end
            // comes from the formula, not from low.
            case LINEAR_STRECH:
                if (m_linearstretch_auto) {
                    if (!amplitudeRescaling(0, 256)) {
                        m_operation_status = 0;
                    }
                } else {
                    low = 0;
                    high = 256;
                    if (!amplitudeRescaling(low, high, m_low, m_high, false)) {
                        m_operation_status = 0;
                    }
                }
                break;
            // The fixed curve in piecewise assumes 0..255 input, so samples are stretched first.
            case PIECEWISE_MATCH:
                if (amplitudeRescaling(0, 256)) {
                    piecewise();
                } else {
                    m_operation_status = 0;
                }
                break;
            default:
                break;
            }
            // Each adjustment is neutral at its default, so running all three when any one is set
            // gives the same result as running only that one.
            if (m_brightness != 0 || m_contrast != 256 || m_threshold != 0) {
                changeBrightness(m_brightness);
                mean = 128;
                changeContrast(m_contrast, mean);
                changeThreshold(m_threshold);
            }
            repaint();
        }


        int getBrightness() {
            return m_brightness;
        }

        int getContrast() {
            return m_contrast;
        }

        int getThreshold() {
            return m_threshold;
        }

        /**
         * Body of the fetch thread. The panel size and status text change only on success. The
         * size is set after fetchImage, which takes the panel out of file mode. Fetch threads run
         * one at a time, each with the latest window asked for.
         */
        public void run() {
            synchronized (t_lock) {
                t_return = fetchImage(t_conn, t_jgeor, t_oriX, t_oriY);
                if (!t_return) {
                    if (t_progressDialog != null) {
                        t_progressDialog.stop();
                        t_statusArea.setFont(t_statusArea.getFont().deriveFont(Font.PLAIN));
                    }
                    return;
                }

                setImagePanelSize();
                revalidate();

                if (t_progressDialog != null) {
                    t_progressDialog.stop();
                    t_statusArea.setFont(new Font(t_statusArea.getFont().getFamily(),
                                                  Font.PLAIN,
                                                  t_statusArea.getFont().getSize()));
                    t_statusArea.setText("    [pyramid level = " + m_pyramidLevel +
                                         "]\t[col = " + 0 + ", row = " + 0 +
                                         "]\t[x = " + 0 + ", y = " + 0 + "]");
                }
            }
        }

        /**
         * Sets the database image directly and drops its saved base, so redraw takes this image as
         * the base.
         */
        void setGeoRasterImage(RenderedImage image_) {
            m_image = image_;
            m_originalImage = null;
            repaint();
        }

        /**
         * Hands the window origin to run() through the t_ fields and starts the fetch on a new
         * thread. It then shows the progress window, created on first use and reused afterwards,
         * and bolds the status text until run() restores it. t_statusArea has to be set before the
         * first call.
         */
        private void runFetchImageThread(Connection conn, JGeoRaster jgeor,
                                         int oriX, int oriY) {

            t_conn = conn;
            t_jgeor = jgeor;
            t_oriX = oriX;
            t_oriY = oriY;
            t_return = false;

            t_thread = new Thread(this);
            t_thread.start();

            if (t_progressDialog == null) {
                t_progressDialog =
                        new GeoProgressWindow("      Retrieving from database",
                                              t_statusArea);
            }
            t_progressDialog.start();

            t_statusArea.setFont(new Font(t_statusArea.getFont().getFamily(),
                                          Font.BOLD,
                                          t_statusArea.getFont().getSize()));
        }


        void setGridOn(boolean on) {
            m_gridOn = on;
            repaint();
        }

        /**
         * Fetches the mask for the loaded window. The window is converted to current-level pixels
         * and shifted by the raster's upper-left column and row, and the far corner is capped at
         * the level's last column and row. For example, origin 2000 at level 1 starts at column
         * 1000 plus that offset. A failed fetch keeps the previous mask, and the view is redrawn
         * either way.
         */
        void setMask(Vector layerNo_) {

            m_layerNo = layerNo_;
            int scale = (int) Math.pow(2., m_pyramidLevel);
            try {
                m_maskImage = m_jgeor.getMaskImage(m_conn, m_pyramidLevel,
                                                   m_oriPixX / scale +
                                                           m_jgeor.getMetadataObject().getULTCol(),
                                                   m_oriPixY / scale +
                                                           m_jgeor.getMetadataObject().getULTRow(),
                                                   (int) Math.min(m_oriPixX / scale +
                                                           m_screenWidth,
                                                           m_jgeor.getGeometricDimension().getWidth() /
                                                           scale - 1) +
                                                   m_jgeor.getMetadataObject().getULTCol(),
                                                   (int) Math.min(m_oriPixY / scale +
                                                           m_screenHeight,
                                                           m_jgeor.getGeometricDimension().getHeight() /
                                                           scale - 1) +
                                                   m_jgeor.getMetadataObject().getULTRow(),
                                                   m_layerNo, m_mask0Mapping,
                                                   m_mask1Mapping);
            } catch (Exception ex) {
            }
            redraw();
        }

        public Vector getMask() {
            return m_layerNo;
        }

        /**
         * Rebuilds the mask with a new two-entry grey palette, entry 0 from m_mask0Mapping and
         * entry 1 from m_mask1Mapping, over the mask's samples. Values up to 255 are cast to
         * signed bytes, and the colour model reads them back as unsigned.
         */
        public void setMask0Mapping(int i) {
            m_mask0Mapping = i;
            if (m_maskImage == null) {
                return;
            }
            byte[] value = {(byte) m_mask0Mapping, (byte) m_mask1Mapping};

            IndexColorModel cm = new IndexColorModel(8, 2, value, value, value);
            m_maskImage = new BufferedImage(cm,
                                            (WritableRaster) m_maskImage.getData(),
                                            false, null);
        }

        public int getMask0Mapping() {
            return m_mask0Mapping;
        }

        /**
         * Same rebuild as setMask0Mapping; only the entry for mask value 1 differs.
         */
        public void setMask1Mapping(int i) {
            m_mask1Mapping = i;
            if (m_maskImage == null) {
                return;
            }
            byte[] value = {(byte) m_mask0Mapping, (byte) m_mask1Mapping};

            IndexColorModel cm = new IndexColorModel(8, 2, value, value, value);
            m_maskImage = new BufferedImage(cm,
                                            (WritableRaster) m_maskImage.getData(),
                                            false, null);
        }

        public int getMask1Mapping() {
            return m_mask1Mapping;
        }

        boolean isGridOn() {
            return m_gridOn;
        }

        void setGridColor(Color color_) {
            m_gridColor = color_;
            repaint();
        }

        Color getGridColor() {
            return m_gridColor;
        }

        boolean isZoomInable() {
            if (m_pyramidLevel > 0) {
                return true;
            } else {
                return false;
            }
        }

        /**
         * Also false before any raster is loaded, because there is no maximum level to compare
         * with.
         */
        boolean isZoomOutable() {
            if ((m_jgeor != null) &&
                    (m_pyramidLevel < m_jgeor.getMaxPyramidLevel())) {
                return true;
            } else {
                return false;
            }
        }

        /**
         * Moves straight to the coarsest level. The grid is rebuilt because block sizes depend on
         * the level, and the panel is resized before the fetch at the origin the outer panel set.
         * The rubber band is cleared because its pixels belong to the old level.
         */
        void overview() {
            if (m_pyramidLevel < m_jgeor.getMaxPyramidLevel()) {
                m_pyramidLevel = m_jgeor.getMaxPyramidLevel();

                m_cellValuePanel.setPyramid(m_pyramidLevel);
                calculateGridLine();
                setImagePanelSize();

                runFetchImageThread(m_conn, m_jgeor, m_oriPixX, m_oriPixY);
                t_statusArea.setText("    [pyramid level = " + m_pyramidLevel +
                                     "]\t[col = " + 0 + ",, row = " + 0 +
                                     "]\t[x = " + 0 + ", y = " + 0 + "]");

                r_startX = 0;
                r_endX = 0;
                r_startY = 0;
                r_endY = 0;
                revalidate();
            }
        }

        /**
         * One level finer. The panel grows to the new level's size before the fetch, so the scroll
         * bars can reach the origin set by the outer panel.
         */
        void zoomIn() {
            if (isZoomInable()) {
                m_pyramidLevel--;

                m_cellValuePanel.setPyramid(m_pyramidLevel);
                calculateGridLine();
                setImagePanelSize();

                runFetchImageThread(m_conn, m_jgeor, m_oriPixX, m_oriPixY);
                t_statusArea.setText("    [pyramid level = " + m_pyramidLevel +
                                     "]\t[col = " + 0 + ",, row = " + 0 +
                                     "]\t[x = " + 0 + ", y = " + 0 + "]");

                r_startX = 0;
                r_endX = 0;
                r_startY = 0;
                r_endY = 0;
                revalidate();

            }
        }

        /**
         * One level coarser, then keeps the window inside the smaller image. An axis narrower than
         * the scroll pane starts at 0. A window running past the far edge starts one pane width
         * plus one before the edge, clamped at 0.
         */
        void zoomOut() {
            if (isZoomOutable()) {
                m_pyramidLevel++;

                m_cellValuePanel.setPyramid(m_pyramidLevel);
                calculateGridLine();

                int scale = (int) Math.pow(2., m_pyramidLevel);

                if ((int) (m_jgeor.getGeometricDimension().getWidth() /
                        scale) < m_scrollPane.getSize().width) {
                    m_oriPixX = 0;
                    m_scrollPane.getHorizontalScrollBar().setValue(0);

                }

                if ((int) (m_jgeor.getGeometricDimension().getHeight() /
                        scale) < m_scrollPane.getSize().height) {
                    m_oriPixY = 0;
                    m_scrollPane.getVerticalScrollBar().setValue(0);
                }

                // For example, full width 8000 at level 2 gives a level width of 2000. An origin
                // of 1500 with a 700-wide pane runs past it, so the origin becomes (2000 - 700 -
                // 1) * 4 = 5196 full-resolution pixels.
                if (m_oriPixX / scale + m_scrollPane.getSize().width >
                        (int) (m_jgeor.getGeometricDimension().getWidth() /
                                scale)) {
                    m_oriPixX = Math.max((int) (m_jgeor.getGeometricDimension().getWidth() /
                            scale) -
                            m_scrollPane.getSize().width - 1, 0) * scale;

                }
                if (m_oriPixY / scale + m_scrollPane.getSize().height >
                        (int) (m_jgeor.getGeometricDimension().getHeight() /
                                scale)) {
                    m_oriPixY = Math.max((int) (m_jgeor.getGeometricDimension().getHeight() /
                            scale) -
                            m_scrollPane.getSize().height - 1, 0) * scale;
                }
                setImagePanelSize();
                t_statusArea.repaint();
                runFetchImageThread(m_conn, m_jgeor, m_oriPixX, m_oriPixY);
                t_statusArea.setText("    [pyramid level = " + m_pyramidLevel +
                                     "]\t[col = " + 0 + ",, row = " + 0 +
                                     "]\t[x = " + 0 + ", y = " + 0 + "]");

                r_startX = 0;
                r_endX = 0;
                r_startY = 0;
                r_endY = 0;
                revalidate();
            }
        }

        boolean isImageFile() {
            return m_isFile;
        }

        /**
         * Switches to whole-image mode. Database images are dropped, and the cell value and tool
         * mouse handlers are detached because they describe raster cells. All adjustments and the
         * rubber band are reset, and the panel is sized from the image.
         */
        void setImageFile(RenderedImage image_) {
            m_fileImage = image_;
            m_originalFileImage = null;
            m_image = null;
            m_originalImage = null;
            m_isFile = true;
            if (m_cellValuePanel != null) {
                removeMouseMotionListener(m_cellValuePanel);
                m_cellValuePanel.setImage(null);
            }
            if (m_tool != null) {
                removeMouseListener(m_tool.m_imagePanelMouseAdapter);
            }
            m_operation_status = NONE;
            m_brightness = 0;
            m_contrast = 256;
            m_threshold = 0;
            r_startX = 0;
            r_startY = 0;
            r_endX = 0;
            r_endY = 0;

            setImagePanelSize();
            if (t_statusArea != null) {
                t_statusArea.setText("    ");
            }
            revalidate();
        }

        /**
         * x and y are scroll values in current-level pixels, and the loaded window covers the
         * origin over scale plus one screen size. For example, origin 4000 at level 1 covers 2000
         * to 3920 on a 1920-wide screen: x = 3000, w = 700 needs no fetch, but x = 3300 reaches
         * 4000 and fetches at 6600.
         */
        void updateImagePanel(int x, int y, int w, int h, boolean force_) {
            int scale = (int) Math.pow(2., m_pyramidLevel);

            if ((force_ || (x < m_oriPixX / scale) ||
                    ((x + w) > ((m_oriPixX / scale) + m_screenWidth)) ||
                    (y < m_oriPixY / scale) ||
                    ((y + h) > ((m_oriPixY / scale) + m_screenHeight)))) {
                runFetchImageThread(m_conn, m_jgeor, x * scale, y * scale);
            }

            repaint();
        }

        /**
         * Prepares for a new raster at level 0 with all adjustments cleared, and fetches when the
         * connection or raster changed or the requested window is not held. The old connection is
         * closed once it is replaced. Each listener is removed before being added, so repeated
         * loads do not register it twice.
         */
        void updateImagePanel(GeoRasterTool tool_, Connection conn_,
                              JGeoRaster jgeor_, String tableName_,
                              String columnName_, String rasterID_,
                              String rdt_,
                              GeoCellValuePanel cellValuePanel_,
                              GeoLayerMappingPanel layerMappingPanel_,
                              JTextArea statusArea_, int x, int y) {
            m_brightness = 0;
            m_operation_status = NONE;
            m_contrast = 256;
            m_threshold = 0;

            int w = (int) getPreferredSize().getWidth();
            int h = (int) getPreferredSize().getHeight();

            m_pyramidLevel = 0;
            t_statusArea = statusArea_;

            // At level 0 the window test compares full-resolution pixels directly, using the
            // panel's preferred size from before this load.
            if ((m_conn != conn_) || (m_jgeor != jgeor_) ||
                    (x < m_oriPixX) ||
                    ((x + w) > (m_oriPixX + m_screenWidth)) ||
                    (y < m_oriPixY) ||
                    ((y + h) > (m_oriPixY + m_screenHeight))) {
                runFetchImageThread(conn_, jgeor_, x, y);
            }

            // Errors from closing the previous connection are ignored, so loading goes on with the
            // new one.
            if (m_conn != conn_) {
                try {
                    m_conn.close();
                } catch (Exception e) {
                }
                m_conn = conn_;
            }

            m_tool = tool_;
            removeMouseListener(m_tool.m_imagePanelMouseAdapter);
            addMouseListener(m_tool.m_imagePanelMouseAdapter);

            m_cellValuePanel = cellValuePanel_;
            removeMouseMotionListener(m_cellValuePanel);
            addMouseMotionListener(m_cellValuePanel);
            removeMouseListener(m_cellValuePanel);
            addMouseListener(m_cellValuePanel);

            m_tableName = tableName_;
            m_columnName = columnName_;
            m_rasterID = rasterID_;
            m_rdt = rdt_;

            r_startX = 0;
            r_startY = 0;
            r_endX = 0;
            r_endY = 0;

            m_cellValuePanel.setConn(conn_, jgeor_, m_tableName, m_columnName,
                                     m_rasterID, m_rdt, m_pyramidLevel, m_image,
                                     statusArea_);
            m_cellValuePanel.setPyramid(0);
            // m_jgeor is set before calculateGridLine and setImagePanelSize because both read it;
            // the fetch above was given jgeor_ directly.
            m_jgeor = jgeor_;
            calculateGridLine();

            // Grid and layer list are reset, so no mask is requested for the new raster until
            // setMask is called.
            m_gridOn = false;
            m_gridColor = new Color(255, 255, 255);
            m_layerNo = null;

            setImagePanelSize();

            revalidate();
        }


        /**
         * Paints a whole image at the top-left, or the database window at its level position with
         * the mask and grid, and then the rubber band. Any exception is swallowed and printed only
         * in debug mode.
         */
        public void paint(Graphics g) {
            try {
                super.paint(g);
                if (m_isFile && m_fileImage != null) {
                    AffineTransform t = AffineTransform.getTranslateInstance(0, 0);
                    ((Graphics2D) g).drawRenderedImage(m_fileImage, t);
                }
                if (!m_isFile && m_image != null) {
                    RenderedImage image = m_image;
                    // Both sources are m_image with the mask as the alpha of each.
                    // DESTINATION_ALPHA_LAST gives the result an alpha band after the colour
                    // bands, so mask values act as opacity over the panel's background.
                    if (m_maskImage != null) {
                        ParameterBlock pb = new ParameterBlock();
                        pb.addSource(m_image);
                        pb.addSource(m_image);
                        pb.add(m_maskImage);
                        pb.add(m_maskImage);
                        pb.add(Boolean.FALSE);
                        pb.add(CompositeDescriptor.DESTINATION_ALPHA_LAST);

                        image =
                                (RenderedImage) JAI.create("composite", pb, null);
                    }

                    // The loaded window starts at the origin over scale in panel pixels, so it is
                    // drawn shifted by that much; grid lines are drawn in the same coordinates.
                    int scale = (int) Math.pow(2, m_pyramidLevel);
                    AffineTransform t =
                            AffineTransform.getTranslateInstance(m_oriPixX /
                            scale, m_oriPixY /
                            scale);
                    ((Graphics2D) g).drawRenderedImage(image, t);
                    if (m_gridOn) {
                        for (int i = 0; i < m_gridLinesX.length; i++) {
                            g.setColor(m_gridColor);
                            ((Graphics2D) g).draw(m_gridLinesX[i]);
                        }
                        for (int i = 0; i < m_gridLinesY.length; i++) {
                            g.setColor(m_gridColor);
                            ((Graphics2D) g).draw(m_gridLinesY[i]);
                        }
                    }

                }

                rubberRect(g, (int) r_startX, (int) r_startY, (int) r_endX,
                           (int) r_endY);
            } catch (Exception e) {
                if (GeoRasterTool.m_debug) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Draws the rectangle as dashes in XOR mode, so each dash shows against any background. A
         * rectangle of zero size draws nothing, which is the state right after a press.
         */
        private void rubberRect(Graphics g_, int startX, int startY, int endX,
                                int endY) {
            if ((startX == endX) && (startY == endY))
                return;
            // Corners are sorted only to bound the dash loops; the edges are drawn at the given
            // start and end positions.
            int tmpX1 = startX;
            int tmpX2 = endX;
            if (endX < startX) {
                tmpX1 = endX;
                tmpX2 = startX;
            }
            int tmpY1 = startY;
            int tmpY2 = endY;
            if (endY < startY) {
                tmpY1 = endY;
                tmpY2 = startY;
            }
            Color c_ = g_.getColor();
            g_.setColor(Color.white);
            g_.setXORMode(Color.black);
            int step_ = 8;
            int l = 4;
            // dashed rectangle outline: dashes of length l every step_ pixels
            for (int i = tmpX1; i < tmpX2 - (l - 1); i += step_) {
                g_.drawLine(i, startY, i + l, startY);
                g_.drawLine(i, endY, i + l, endY);
            }
            // For example, from 10 to 30 the dashes start at 10, 18 and 26, because a dash starts
            // only while at least l pixels remain before the end.
            for (int i = tmpY1; i < tmpY2 - (l - 1); i += step_) {
                g_.drawLine(startX, i, startX, i + l);
                g_.drawLine(endX, i, endX, i + l);
            }

            g_.setColor(c_);
        }

        /**
         * The preferred size sets the scroll range: a whole image's width and height less one, or
         * the raster's full size divided by the level's scale. For example, 8000 by 6000 at level
         * 2 gives 2000 by 1500.
         */
        private void setImagePanelSize() {
            Dimension dim = null;
            if (m_isFile) {
                dim = new Dimension(m_fileImage.getWidth() - 1,
                                    m_fileImage.getHeight() - 1);
            } else {

                if (m_jgeor == null)
                    return;
                int scale = (int) Math.pow(2, m_pyramidLevel);
                dim = new Dimension((int) (m_jgeor.getGeometricDimension().getWidth() /
                                           scale),
                                    (int) (m_jgeor.getGeometricDimension().getHeight() /
                                           scale));
            }
            setPreferredSize(dim);
        }


        /**
         * Reads one window in current-level pixels, starting at the origin over scale and ending
         * one screen size further, capped at the last column and row. For example, origin 4000 at
         * level 1, a 1920-wide screen and width 8000 give columns 2000 to 3920. On success it
         * leaves whole-image mode, stores the origin, and reapplies the current adjustments
         * through redraw.
         */
        private boolean fetchImage(Connection conn_, JGeoRaster jgeor_,
                                   int oriX, int oriY) {
            try {
                int scale = (int) Math.pow(2, m_pyramidLevel);
                // The calendar is used only for the debug start and end timestamps.
                Calendar calendar = Calendar.getInstance();
                if (GeoRasterTool.m_debug) {
                    calendar.setTimeInMillis(System.currentTimeMillis());
                    System.out.println("Start Fetch-->" +
                                       calendar.getTime());
                }

                m_image = jgeor_.getRasterImage(conn_, m_pyramidLevel,
                                                oriX / scale, oriY / scale,
                                                (int) Math.min(oriX / scale +
                                                        m_screenWidth,
                                                        jgeor_.getGeometricDimension().getWidth() /
                                                        scale - 1),
                                                (int) Math.min(oriY / scale +
                                                        m_screenHeight,
                                                        jgeor_.getGeometricDimension().getHeight() /
                                                        scale - 1));
                // The mask is requested only when layers were chosen. Its coordinates add the
                // raster's upper-left column and row, which the raster request does not.
                if (m_layerNo != null && m_layerNo.size() > 0) {
                    m_maskImage =
                            jgeor_.getMaskImage(conn_, m_pyramidLevel, oriX / scale +
                                    jgeor_.getMetadataObject().getULTCol(),
                                    oriY / scale +
                                    jgeor_.getMetadataObject().getULTRow(),
                                    (int) Math.min(oriX / scale + m_screenWidth,
                                            jgeor_.getGeometricDimension().getWidth() /
                                            scale - 1) +
                                    jgeor_.getMetadataObject().getULTCol(),
                                    (int) Math.min(oriY / scale + m_screenHeight,
                                            jgeor_.getGeometricDimension().getHeight() /
                                            scale - 1) +
                                    jgeor_.getMetadataObject().getULTRow(),
                                    m_layerNo,
                                    m_mask0Mapping,
                                    m_mask1Mapping);
                } else {
                    m_maskImage = null;
                }

                // A null result is a failure that keeps the previous origin; unlike an exception,
                // it shows no dialog.
                if (m_image == null) {
                    return false;
                }
                // Clearing the saved bases makes redraw take the new window as the base for
                // adjustments.
                m_originalImage = null;
                m_fileImage = null;
                m_originalFileImage = null;
                m_isFile = false;
                m_oriPixX = oriX;
                m_oriPixY = oriY;
                redraw();
                if (GeoRasterTool.m_debug) {
                    calendar.setTimeInMillis(System.currentTimeMillis());
                    System.out.println("End Fetch-->" + calendar.getTime());
                }
                if (m_cellValuePanel != null) {
                    m_cellValuePanel.setImage(m_image);
                }
                return true;
            } catch (Exception e) {
                if (GeoRasterTool.m_debug) {
                    e.printStackTrace();
                }
                // Any error shows a dialog and blanks the database image; the caller receives
                // false.
                JOptionPane.showConfirmDialog(m_tool,
                                              "Can't retrieve GeoRaster object from DB",
                                              "Error!",
                                              JOptionPane.DEFAULT_OPTION);
                m_image = null;
                m_originalImage = null;
                repaint();
                if (GeoRasterTool.m_debug) {
                    e.printStackTrace();
                    System.out.println(this.getClass().getName() + "-->" + e);
                }
                return false;
            }
        }

        /**
         * One vertical line per column block at (i+1) times the level's block width, spanning all
         * row blocks, and one horizontal line per row block the same way. For example, blocks 512
         * wide and 3 column blocks give lines at 512, 1024 and 1536.
         */
        private void calculateGridLine() {
            if (m_jgeor != null) {
                int columnBlockSize =
                        m_jgeor.getColumnBlockSize(m_pyramidLevel);
                int rowBlockSize = m_jgeor.getRowBlockSize(m_pyramidLevel);
                int totalColumnBlocks = m_jgeor.getTotalColumnBlocks();
                int totalRowBlocks = m_jgeor.getTotalRowBlocks();
                m_gridLinesX = new Line2D.Float[totalColumnBlocks];
                m_gridLinesY = new Line2D.Float[totalRowBlocks];
                for (int i = 0; i < m_gridLinesX.length; i++) {
                    int x = (i + 1) * columnBlockSize;
                    m_gridLinesX[i] =
                            new Line2D.Float(x, 0, x, (float) rowBlockSize * totalRowBlocks);
                }
                for (int i = 0; i < m_gridLinesY.length; i++) {
                    int y = (i + 1) * rowBlockSize;
                    m_gridLinesY[i] =
                            new Line2D.Float(0, y, (float) columnBlockSize * totalColumnBlocks, y);
                }
            }
        }

        /**
         * Moves the rectangle's end while tracking, only to points strictly inside the image at
         * the current level. A drag past a visible edge scrolls that way by 5 pixels and pins the
         * end to the new edge.
         */
        public void mouseDragged(MouseEvent evt) {
            if (!r_isTrack)
                return;
            int scale = (int) Math.pow(2, m_pyramidLevel);
            if ((m_isFile && (evt.getX() > 0 && evt.getX() < m_fileImage.getWidth())) ||
                    (m_jgeor != null && (evt.getX() < (m_jgeor.getGeometricDimension().getWidth() / scale)) && evt.getX() > 0))
                r_endX = evt.getX();
            if ((m_isFile && (evt.getY() > 0 && evt.getY() < m_fileImage.getHeight())) ||
                    (m_jgeor != null && (evt.getY() < (m_jgeor.getGeometricDimension().getHeight() / scale)) && evt.getY() > 0))
                r_endY = evt.getY();
            // The visible part runs from the scroll value to the scroll value plus the pane size.
            if (evt.getX() > (m_scrollPane.getHorizontalScrollBar().getValue() +
                                      m_scrollPane.getSize().getWidth())) {
                m_scrollPane.getHorizontalScrollBar().setValue(m_scrollPane.getHorizontalScrollBar().getValue() +
                        5);
                r_endX = m_scrollPane.getHorizontalScrollBar().getValue() +
                        m_scrollPane.getSize().getWidth();

            }
            if (evt.getX() < (m_scrollPane.getHorizontalScrollBar().getValue())) {
                m_scrollPane.getHorizontalScrollBar().setValue(m_scrollPane.getHorizontalScrollBar().getValue() -
                        5);
                r_endX = m_scrollPane.getHorizontalScrollBar().getValue();

            }

            if (evt.getY() > (m_scrollPane.getVerticalScrollBar().getValue() +
                                      m_scrollPane.getSize().getHeight())) {
                m_scrollPane.getVerticalScrollBar().setValue(m_scrollPane.getVerticalScrollBar().getValue() +
                        5);
                r_endY = m_scrollPane.getVerticalScrollBar().getValue() +
                        m_scrollPane.getSize().getHeight();

            }
            if (evt.getY() < (m_scrollPane.getVerticalScrollBar().getValue())) {
                m_scrollPane.getVerticalScrollBar().setValue(m_scrollPane.getVerticalScrollBar().getValue() -
                        5);
                r_endY = m_scrollPane.getVerticalScrollBar().getValue();
            }
            requestFocus();
            repaint();
        }

        public void mouseMoved(MouseEvent evt) {
        }

        public void mouseClicked(MouseEvent evt) {
        }

        public void mouseEntered(MouseEvent evt) {
        }

        public void mouseExited(MouseEvent evt) {
        }

        /**
         * Multi-clicks are skipped. The right button opens the popup at the pointer, and the left
         * button starts a new zero-size rectangle at the press point.
         */
        public void mousePressed(MouseEvent evt) {
            if (evt.getClickCount() > 1) {
                return;
            }
            if (evt.getButton() == MouseEvent.BUTTON3) {
                if (m_popupMenu != null) {
                    m_popupMenu.show(evt.getComponent(), evt.getX(),
                                     evt.getY());

                }
            }
            if (evt.getButton() == MouseEvent.BUTTON1) {
                r_isTrack = true;
                r_startX = evt.getX();
                r_endX = evt.getX();
                r_startY = evt.getY();
                r_endY = evt.getY();
                repaint();
            }
        }

        public void mouseReleased(MouseEvent evt) {
            r_isTrack = false;
        }

        // Methods of image processing
        public boolean amplitudeRescaling(double low_, double high_) {
            double low = low_;
            double high = high_;
            return amplitudeRescaling(low, high, 0, 0, true);
        }

        /**
         * Maps each band linearly so that its minimum goes to 0 and its maximum to high, then
         * converts to bytes. The factor is high/(max-min) and the offset is -factor*min: min 20,
         * max 220 and high 256 give 1.28 and -25.6, so 220 maps to 256. In manual mode low_ and
         * high_ replace every band's extrema.
         */
        public boolean amplitudeRescaling(double low, double high,
                                          double low_, double high_,
                                          boolean auto) {
            // One factor and one offset per band, so at most four bands, as in RGBA.
            double[] m = new double[4];
            double[] b = new double[4];
            RenderedImage image;
            if (m_isFile) {
                image = m_fileImage;
            } else {
                image = m_image;
            }
            double bounds[][];

            if (image == null) {
                return false;
            }
            if (image.getColorModel() instanceof IndexColorModel) {
                return false;
            }

            // The extrema operation with no region of interest and sampling periods 1, 1 looks at
            // every pixel; row 0 of the result holds band minimums and row 1 band maximums.
            ParameterBlock pb = new ParameterBlock();
            pb.addSource(image);
            pb.add(null);
            pb.add(1);
            pb.add(1);
            RenderedOp extrema = JAI.create("extrema", pb, null);

            try {
                bounds = (double[][]) extrema.getProperty("extrema");
            } catch (Exception e) {
                if (GeoRasterTool.m_debug) {
                    e.printStackTrace();
                }
                return false;
            }
            for (int j = 0; j < bounds[0].length; j++) {
                if (!auto) {
                    bounds[0][j] = low_;
                    bounds[1][j] = high_;
                }
                m[j] = (high / (bounds[1][j] - bounds[0][j]));
                b[j] = (high * bounds[0][j]) / (bounds[0][j] - bounds[1][j]);
                // A constant band has no range to stretch and is kept as it is.
                if (bounds[1][j] == bounds[0][j]) {
                    m[j] = 1;
                    b[j] = 0;
                }
            }
            pb = new ParameterBlock();
            pb.addSource(image);
            pb.add(m).add(b);

            // The unadjusted image is saved as the base before it is replaced, so redraw can start
            // from it again.
            if (m_isFile) {
                if (m_originalFileImage == null) {
                    m_originalFileImage = m_fileImage;
                }
                m_fileImage = JAI.create("rescale", pb);
                ParameterBlock pb_ = new ParameterBlock();
                pb_.addSource(m_fileImage);
                pb_.add(DataBuffer.TYPE_BYTE);
                m_fileImage = JAI.create("format", pb_, null);
            } else {
                if (m_originalImage == null) {
                    m_originalImage = m_image;
                }
                m_image = JAI.create("rescale", pb);
                ParameterBlock pb_ = new ParameterBlock();
                pb_.addSource(m_image);
                pb_.add(DataBuffer.TYPE_BYTE);
                m_image = JAI.create("format", pb_, null);
            }
            return true;
        }

        /**
         * Matches each band's histogram to a bell-shaped target centred on 128. The target CDF
         * sums exp(-(j-128)²/8192) over bins and divides by the last sum, so the final bin is 1.
         * For example, bin 128 adds 1 and bin 0 adds exp(-2), about 0.135. The histogram uses
         * JAI's default 256 bins, matching the 256 that redraw passes.
         */
        void normalize(int bins_) {
            RenderedImage image;
            if (m_isFile) {
                image = m_fileImage;
            } else {
                image = m_image;
            }

            int numBands = image.getSampleModel().getNumBands();
            ParameterBlock pb = new ParameterBlock();
            pb.addSource(image);
            pb.add(null);
            pb.add(1);
            pb.add(1);

            RenderedOp op = JAI.create("histogram", pb, null);

            // Four entries each, so at most four bands, as in RGBA.
            double[] mean = {128, 128, 128, 128};
            double[] variance = {64, 64, 64, 64};

            float[][] dstCDF = new float[numBands][];
            int j;
            for (int b = 0; b < numBands; b++) {
                dstCDF[b] = new float[bins_];
                double m = mean[b];
                double v2 = 2 * variance[b] * variance[b];

                dstCDF[b][0] = (float) Math.exp(-(m * m) / (v2));
                for (j = 1; j < bins_; j++) {
                    double jmm = j - m;
                    dstCDF[b][j] = dstCDF[b][j - 1] +
                            (float) Math.exp(-(jmm * jmm) / (v2));
                }
            }
            for (int b = 0; b < numBands; b++) {
                double total = dstCDF[b][bins_ - 1];
                for (j = 0; j < bins_; j++) {
                    dstCDF[b][j] = (float) (dstCDF[b][j] / total);
                }
            }

            if (m_isFile) {
                if (m_originalFileImage == null) {
                    m_originalFileImage = m_fileImage;
                }
                m_fileImage = JAI.create("matchcdf", op, dstCDF);
            } else {
                if (m_originalImage == null) {
                    m_originalImage = m_image;
                }
                m_image = JAI.create("matchcdf", op, dstCDF);
            }
        }

        /**
         * Maps samples through one fixed curve for every band, linear between the break points:
         * inputs 0, 32, 64 and 255 go to 0, 128, 112 and 255. For example, 16 becomes 64 and 48
         * becomes 120. Indexed images are left unchanged.
         */
        void piecewise() {
            RenderedImage image;
            if (m_isFile) {
                image = m_fileImage;
                if (image.getColorModel() instanceof IndexColorModel) {
                    return;
                }
            } else {
                image = m_image;
                if (image.getColorModel() instanceof IndexColorModel) {
                    return;
                }
            }
            if (image == null) {
                return;
            }

            float[][][] breakPoints = new float[1][2][];
            breakPoints[0][0] = new float[]{0.0F, 32.0F, 64.0F, 255.0F};
            breakPoints[0][1] = new float[]{0.0F, 128.0F, 112.0F, 255.0F};

            if (m_isFile) {
                if (m_originalFileImage == null) {
                    m_originalFileImage = m_fileImage;
                }
                m_fileImage = JAI.create("piecewise", image, breakPoints);
            } else {
                if (m_originalImage == null) {
                    m_originalImage = m_image;
                }
                m_image = JAI.create("piecewise", image, breakPoints);
            }
        }

        /**
         * Matches each band's histogram to a uniform target, where bin j has cumulative share
         * (j+1)/bins: bin 0 is 1/256 and the last bin is 1.
         */
        void equalize(int bins_) {
            RenderedImage image;
            if (m_isFile) {
                image = m_fileImage;
            } else {
                image = m_image;
            }
            int numBands = image.getSampleModel().getNumBands();
            ParameterBlock pb = new ParameterBlock();
            pb.addSource(image);
            pb.add(null);
            pb.add(1);
            pb.add(1);
            RenderedOp op = JAI.create("histogram", pb, null);
            float[][] dstCDF = new float[numBands][];
            for (int b = 0; b < numBands; b++) {
                dstCDF[b] = new float[bins_];
                for (int j = 0; j < bins_; j++) {
                    dstCDF[b][j] = (float) (j + 1) / bins_;
                }

            }
            if (m_isFile) {
                if (m_originalFileImage == null) {
                    m_originalFileImage = m_fileImage;
                }
                m_fileImage = JAI.create("matchcdf", op, dstCDF);
            } else {
                if (m_originalImage == null) {
                    m_originalImage = m_image;
                }
                m_image = JAI.create("matchcdf", op, dstCDF);
            }
        }

        /**
         * Adds i to every sample through a clamped table: with i = 40, 10 becomes 50 and 230
         * becomes 255. A rendering chain is first rendered to a BufferedImage. Indexed images get
         * their palette shifted instead of their pixels, and other images are converted to bytes
         * so the 256-entry table covers every value.
         */
        void changeBrightness(int i) {
            for (int k = 0; k < 256; k++) {
                m_lutData[0][k] = clampByte(k + i);
                m_lutData[1][k] = clampByte(k + i);
                m_lutData[2][k] = clampByte(k + i);
            }

            LookupTableJAI lut = new LookupTableJAI(m_lutData);
            if (m_isFile) {
                if (m_fileImage == null) {
                    return;
                }
                if (m_fileImage instanceof RenderedOp) {
                    m_fileImage =
                            ((RenderedOp) m_fileImage).createInstance().getAsBufferedImage();
                }
                if (!(m_fileImage instanceof BufferedImage)) {
                    return;
                }
                if (m_fileImage.getColorModel() instanceof IndexColorModel) {


                    m_fileImage =
                            rescale((BufferedImage)m_fileImage, 1f, i);
                    repaint();
                    return;
                } else {
                    try {
                        ParameterBlock pb = new ParameterBlock();
                        if (m_fileImage.getData().getDataBuffer().getDataType() !=
                                DataBuffer.TYPE_BYTE) {
                            pb = new ParameterBlock();
                            pb.addSource(m_fileImage);
                            pb.add(DataBuffer.TYPE_BYTE);
                            m_fileImage =
                                    (RenderedImage) JAI.create("format", pb, null);
                        }
                        pb = new ParameterBlock();
                        pb.addSource(m_fileImage);
                        pb.add(lut);
                        m_fileImage =
                                (RenderedImage) JAI.create("lookup", pb, null);
                    } catch (Exception e) {
                        if (GeoRasterTool.m_debug) {
                            e.printStackTrace();
                        }
                        return;
                    }
                }
            } else {
                if (m_image == null) {
                    return;
                }
                if (m_image instanceof RenderedOp) {
                    m_image =
                            ((RenderedOp) m_image).createInstance().getAsBufferedImage();
                }
                if (!(m_image instanceof BufferedImage)) {
                    return;
                }
                if (m_image.getColorModel() instanceof IndexColorModel) {


                    m_image =
                            rescale((BufferedImage)m_image, 1f, (float) i);
                    return;
                } else {
                    try {
                        ParameterBlock pb = new ParameterBlock();
                        if (m_image.getData().getDataBuffer().getDataType() !=
                                DataBuffer.TYPE_BYTE) {
                            pb = new ParameterBlock();
                            pb.addSource(m_image);
                            pb.add(DataBuffer.TYPE_BYTE);
                            m_image =
                                    (RenderedImage) JAI.create("format", pb, null);
                        }
                        pb = new ParameterBlock();
                        pb.addSource(m_image);
                        pb.add(lut);
                        m_image =
                                (RenderedImage) JAI.create("lookup", pb, null);
                    } catch (Exception e) {
                        if (GeoRasterTool.m_debug) {
                            e.printStackTrace();
                        }
                        return;
                    }
                }
            }
        }

        /**
         * Clamps to 0..255 before the cast; 300 gives 0xff, which reads as 255 when taken as
         * unsigned.
         */
        private byte clampByte(int b) {
            if (b > 255) {
                return (byte) 0xff;
            } else if (b < 0) {
                return 0;
            } else {
                return (byte) b;
            }

        }

        /**
         * Builds an 8-bit palette of the same size with red, green and blue rescaled and alpha
         * copied unchanged.
         */
        IndexColorModel rescale(IndexColorModel src, float scalef, float offset) {
            int mapSize = src.getMapSize();
            byte reds[] = new byte[mapSize];
            byte greens[] = new byte[mapSize];
            byte blues[] = new byte[mapSize];
            byte trans[] = new byte[mapSize];

            src.getReds(reds);
            src.getGreens(greens);
            src.getBlues(blues);
            src.getAlphas(trans);

            rescale(reds, scalef, offset);
            rescale(greens, scalef, offset);
            rescale(blues, scalef, offset);
            return new IndexColorModel(8, mapSize,
                                       reds, greens, blues, trans);
        }

        /**
         * Each entry is read as unsigned, scaled and offset, rounded and clamped: 200 with factor
         * 1 and offset 80 gives 280, stored as 255.
         */
        void rescale(byte bytes[], float scalef, float offset) {
            for (int i = 0; i < bytes.length; i++) {
                int r = Math.round((bytes[i] & 0xff) * scalef + offset);
                if (r < 0) {
                    r = 0;
                } else if (r > 255) {
                    r = 255;
                }
                bytes[i] = (byte) r;
            }
        }

        /**
         * Pairs the image's raster with a rescaled palette, so the pixel indices stay and only
         * their colours change; the image has to use an IndexColorModel.
         */
        BufferedImage rescale(BufferedImage bi, float scales, float offset) {
            ColorModel cm = bi.getColorModel();
            return new BufferedImage(rescale((IndexColorModel) cm,
                                             scales, offset),
                                     bi.getRaster(), false, null);
        }


        /**
         * JAI threshold replaces samples inside [low, high], inclusive, with the constant;
         * single-entry arrays apply to every band. With i = 50, samples 0 to 50 become 0 and the
         * rest stay.
         */
        void changeThreshold(double i) {
            double low[] = {0.0};
            double high[] = {i};
            double constants[] = {0.0};
            RenderedImage image;
            if (m_isFile) {
                if (m_fileImage == null) {
                    return;
                }
                image = m_fileImage;
            } else {
                if (m_image == null) {
                    return;
                }
                image = m_image;
            }
            ParameterBlock pb = new ParameterBlock();
            pb.addSource(image);
            pb.add(low);
            pb.add(high);
            pb.add(constants);
            if (m_isFile) {
                m_fileImage = (RenderedImage) JAI.create("threshold", pb, null);
            } else {
                m_image = (RenderedImage) JAI.create("threshold", pb, null);
            }
        }

        /**
         * Spreads the window [mean - c/2, mean + c/2] over 0..256 with scale 256/c and offset 256
         * - scale*high. For example, c = 128 around 128 gives scale 2 and offset -128: 64 becomes
         * 0, 128 stays, and 192 reaches 256, clamped to 255. A width of 0 makes scale and offset
         * 0, so every sample becomes 0.
         */
        void changeContrast(double contrast_, double mean_) {
            double contrast = contrast_;
            double low = mean_ - contrast / 2;
            double high = mean_ + contrast / 2;
            RenderedImage image = null;
            if (m_isFile) {
                if (m_fileImage == null) {
                    return;
                }
                image = m_fileImage;
            } else {
                if (m_image == null) {
                    return;
                }
                image = m_image;
            }

            ParameterBlock pb;
            RenderedOp dst = null;

            int nbands = image.getSampleModel().getNumBands();
            int dataType = image.getSampleModel().getDataType();

            if (dataType == DataBuffer.TYPE_BYTE) {
                LookupTableJAI lookupTable;
                double scale;
                double offset;

                if (high != low) {
                    scale = 256 / (high - low);
                    offset = 256.0 - scale * high;
                } else {
                    scale = 0.0f;
                    offset = 0.0f;
                }

                // Byte images use a per-band 256-entry table holding the clamped linear map.
                byte b[][] = new byte[nbands][256];
                int ival;

                for (int i = 0; i < 256; i++) {
                    for (int band = 0; band < nbands; band++) {
                        ival = (int) (scale * i + offset);
                        ival = (ival < 0) ? 0 : (ival > 255) ?
                                255 : (ival & 0xff);
                        b[band][i] = (byte) ival;
                    }
                }
                lookupTable = new LookupTableJAI(b);

                pb = new ParameterBlock();
                pb.addSource(image);
                pb.add(lookupTable);
                dst = JAI.create("lookup", pb, null);
            } else if (dataType == DataBuffer.TYPE_SHORT ||
                    dataType == DataBuffer.TYPE_USHORT) {
                LookupTableJAI lookupTable;
                double scale;
                double offset;

                if (high != low) {
                    scale = 256 / (high - low);
                    offset = 256.0 - scale * high;
                } else {
                    scale = 0.0f;
                    offset = 0.0f;
                }

                // 16-bit images use a 65536-entry table that maps every possible sample to a
                // clamped byte.
                byte b[][] = new byte[nbands][65536];
                int band;
                int ival;
                for (int i = 0; i <= 0xffff; i++) {
                    for (band = 0; band < nbands; band++) {
                        ival = (int) (scale * i + offset);
                        if (dataType == DataBuffer.TYPE_USHORT) {
                            ival &= 0xffff;
                        }
                        ival = (ival < 0) ? 0 : (ival > 255) ?
                                255 : (ival & 0xff);
                        b[band][i] = (byte) ival;
                    }
                }

                lookupTable = new LookupTableJAI(b);
                pb = new ParameterBlock();
                pb.addSource(image);
                pb.add(lookupTable);
                dst = JAI.create("lookup", pb, null);
            } else if (dataType == DataBuffer.TYPE_INT ||
                    dataType == DataBuffer.TYPE_FLOAT ||
                    dataType == DataBuffer.TYPE_DOUBLE) {
                // For int and floating-point samples, rescale applies the same scale and offset
                // and format converts the result to bytes.
                double scale;
                double offset;

                if (high != low) {
                    scale = 256 / (high - low);
                    offset = 256.0 - scale * high;
                } else {
                    scale = 0.0f;
                    offset = 0.0f;
                }

                pb = new ParameterBlock();
                pb.addSource(image);
                pb.add(scale);
                pb.add(offset);

                RenderedOp dst2 = JAI.create("rescale", pb, null);

                pb = new ParameterBlock();
                pb.addSource(dst2);
                pb.add(DataBuffer.TYPE_BYTE);
                dst = JAI.create("format", pb, null);
            }
            if (m_isFile) {
                m_fileImage = (RenderedImage) dst;

            } else {
                m_image = (RenderedImage) dst;
            }
        }
    }
}
