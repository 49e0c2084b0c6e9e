/*
 * Starts the tools program through its main with a full argument list, finds its frame by polling
 * the open windows, and checks the image panel by painting it into an off-screen image. The image
 * appears some time after the frame, so checks of the painted cells are retried for about ten
 * seconds. Further tests drive the cell-value table with a mouse move, the layer-mapping lists
 * with Refresh, the popup menu with its input dialog, and a closed connection.
 */
package oracle.spatial.georaster.tools;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import oracle.spatial.georaster.JGeoRaster;
import oracle.spatial.georaster.JGeoRasterTest;
import oracle.spatial.georaster.grviewer.GRViewerTest;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The tools program started from its command line: image panel, cell values, layer mapping. */
public class GeoRasterToolTest
{
  Frame frame;
  BufferedImage source;

  @BeforeEach
  public void start() throws Exception
  {
    assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
    source = JGeoRasterTest.png("rgb.png");
    // main queues the frame's creation on the event dispatch thread and returns, so the frame is
    // found by polling.
    GeoRasterTool.main(new String[] {"localhost", "1521", "ORCL", "scott", "tiger",
                                     "IMAGES", "GEOR", "1", "RDT_IMAGES"});
    // Up to 100 tries 100 ms apart, stopping as soon as a showing GeoRasterTool window turns up.
    for (int i = 0; i < 100 && frame == null; i++, Thread.sleep(100))
      for (Window w : Window.getWindows())
        if (w.isShowing() && w instanceof GeoRasterTool)
          frame = (Frame)w;
    assertNotNull(frame, "tool window shown");
    assertEquals("GeoRaster Tool: IMAGES.GEOR, Raster ID = 1, RDT = RDT_IMAGES", frame.getTitle());
  }

  @AfterEach
  public void close() throws Exception
  {
    SwingUtilities.invokeAndWait(() -> { for (Window w : Window.getWindows()) w.dispose(); });
  }

  /**
   * Adds every component of the type, depth-first in component order, to found and returns that
   * same list.
   */
  static <T> List<T> all(Container c, Class<T> type, List<T> found)
  {
    for (Component child : c.getComponents())
    {
      if (type.isInstance(child)) found.add((T)child);
      if (child instanceof Container) all((Container)child, type, found);
    }
    return found;
  }

  <T> T first(Class<T> type)
  {
    // With no component of the type, get(0) throws IndexOutOfBoundsException.
    return all(frame, type, new ArrayList<T>()).get(0);
  }

  /** What the image panel paints, top left 300 x 200. */
  BufferedImage shown() throws Exception
  {
    BufferedImage shot = new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB);
    SwingUtilities.invokeAndWait(() -> first(GeoImagePanel.ImagePanel.class).paint(shot.getGraphics()));
    return shot;
  }

  /** Waits for the fetch thread to show the raster with the given bands. */
  void assertShows(int[] bands) throws Exception
  {
    assertShows(bands, 0);
  }

  /** The same at a pyramid level. */
  void assertShows(int[] bands, int level) throws Exception
  {
    // An AssertionError means the image isn't there yet; only the one from the hundredth try is
    // rethrown.
    for (int i = 0; i < 100; i++, Thread.sleep(100))
    {
      try
      {
        JGeoRasterTest.assertCells(source, bands, shown(), level, 0, 0);
        return;
      }
      catch (AssertionError notYet)
      {
        if (i == 99) throw notYet;
      }
    }
  }

  @Test
  public void imagePanelShowsTheRaster() throws Exception
  {
    assertShows(new int[] {0, 1, 2});
  }

  @Test
  public void cellValuePanelShowsTheCellUnderTheMouse() throws Exception
  {
    assertShows(new int[] {0, 1, 2});
    SwingUtilities.invokeAndWait(() -> {
      Component panel = first(GeoImagePanel.ImagePanel.class);
      panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_MOVED, 0, 0, 254, 178, 0, false));
    });
    JTable table = all(first(GeoCellValuePanel.class), JTable.class, new ArrayList<JTable>()).get(0);
    for (int band = 0; band < 3; band++)
      assertEquals(String.valueOf(source.getRaster().getSample(254, 178, band)), table.getValueAt(band + 1, 1));
  }

  @Test
  public void layerMappingRefreshSwapsTheBands() throws Exception
  {
    assertShows(new int[] {0, 1, 2});
    SwingUtilities.invokeAndWait(() -> {
      List<JList> lists = all(first(GeoLayerMappingPanel.class), JList.class, new ArrayList<JList>());
      // The first and third lists of the mapping panel, in component order, get the third and
      // first band, so after Refresh the bands show swapped.
      lists.get(0).setSelectedIndex(2);
      lists.get(2).setSelectedIndex(0);
      for (JButton b : all(first(GeoLayerMappingPanel.class), JButton.class, new ArrayList<JButton>()))
        if (b.getText().trim().equals("Refresh")) b.doClick();
    });
    assertShows(new int[] {2, 1, 0});
  }

  /** A right click on the image panel, then the popup menu's item. */
  static void popup(Component panel, String text)
  {
    // A right-button press at (20, 20) marked as popup trigger; then each item with the given text
    // in a showing popup menu is clicked.
    panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_PRESSED, 0, MouseEvent.BUTTON3_DOWN_MASK,
                                       20, 20, 1, true, MouseEvent.BUTTON3));
    for (Window w : Window.getWindows())
      for (JPopupMenu popup : all(w, JPopupMenu.class, new ArrayList<JPopupMenu>()))
        for (JMenuItem item : all(popup, JMenuItem.class, new ArrayList<JMenuItem>()))
          if (popup.isShowing() && item.getText().equals(text)) item.doClick();
  }

  /** The input dialog answered with the given text, then OK. */
  static void answer(String input) throws Exception
  {
    // showInputDialog's dialog has the default title Input; its first text field gets the answer.
    Window dialog = GRViewerTest.window("Input");
    SwingUtilities.invokeAndWait(() -> {
      all(dialog, JTextField.class, new ArrayList<JTextField>()).get(0).setText(input);
      for (JButton b : all(dialog, JButton.class, new ArrayList<JButton>()))
        if (b.getText().equals("OK")) b.doClick();
    });
  }

  @Test
  public void popupMenuOfTheImagePanelZoomsOut() throws Exception
  {
    assertShows(new int[] {0, 1, 2});
    SwingUtilities.invokeAndWait(() -> popup(first(GeoImagePanel.ImagePanel.class), "Zoom Out"));
    assertShows(new int[] {0, 1, 2}, 1);
    assertEquals(1, first(GeoImagePanel.class).getPLevel());
  }

  /** Contrast 128 spreads the cells 64..192 over 0..255; those outside become black or white. */
  @Test
  public void contrastSpreadsTheMiddleCells() throws Exception
  {
    assertShows(new int[] {0, 1, 2});
    // Queued with invokeLater, since the item waits on a modal input dialog that this thread must
    // answer.
    SwingUtilities.invokeLater(() -> popup(first(GeoImagePanel.ImagePanel.class), "Contrast..."));
    answer("128");
    BufferedImage shown = shown();
    // Expected value is 2 * v - 128 clamped to 0..255: v = 100 gives 72, v = 200 gives 272 and so
    // 255, v = 50 gives -28 and so 0.
    for (int y = 0; y < shown.getHeight(); y += 7)
      for (int x = 0; x < shown.getWidth(); x += 7)
        for (int b = 0; b < 3; b++)
          assertEquals(Math.max(0, Math.min(255, 2 * source.getRaster().getSample(x, y, b) - 128)),
                       shown.getRaster().getSample(x, y, b), "cell " + x + "," + y + " band " + b);
  }

  /** With the connection gone, a cell value read and a fetch fail without leaving the program busy. */
  @Test
  public void lostConnectionEndsReadsAndFetches() throws Exception
  {
    Connection conn = JGeoRasterTest.connect();
    JGeoRaster jgeor = JGeoRasterTest.load(conn, "IMAGES", 1, "RDT_IMAGES");
    // A second frame with the test's own connection, so the test can close it; first() then
    // searches this frame.
    SwingUtilities.invokeAndWait(() -> frame = new GeoRasterTool(conn, jgeor, "SCOTT", "IMAGES", "GEOR", "1", "RDT_IMAGES"));
    assertShows(new int[] {0, 1, 2});
    conn.close();
    Component panel = first(GeoImagePanel.ImagePanel.class);
    // A mouse move asks for cell values and Zoom Out asks for a fetch, both over the closed
    // connection.
    SwingUtilities.invokeAndWait(() -> panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_MOVED, 0, 0, 9, 9, 0, false)));
    SwingUtilities.invokeAndWait(() -> popup(panel, "Zoom Out"));
    assertEquals("Can't retrieve GeoRaster object from DB", GRViewerTest.message("Error!"));
    JTextArea status = first(JTextArea.class);
    // The status text is read twice, 1.2 s apart; unchanged text and a plain font are taken as the
    // progress display having stopped.
    Thread.sleep(300);
    String text = status.getText();
    Thread.sleep(1200);
    assertEquals(text, status.getText(), "progress stopped");
    assertFalse(status.getFont().isBold());
  }

}
