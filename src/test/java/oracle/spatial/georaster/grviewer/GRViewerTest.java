/*
 * Drives the viewer as a user would: menu items are found by text and clicked, dialogs are found
 * by title prefix through polling, and fields and buttons are located by component name or button
 * text. Work that touches components runs on the event dispatch thread through edt, which returns
 * the task's value and rethrows its exception. Clicks that open a dialog the test must answer are
 * queued with invokeLater instead, so the test thread stays free to find it. Tests cover loading,
 * zooming, layer mapping, cell values, scrolling, block lines, the About box and two failing
 * loads.
 */
package oracle.spatial.georaster.grviewer;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import oracle.spatial.georaster.JGeoRasterTest;
import oracle.spatial.georaster.grviewer.grtreetable.GeorTreeTableNode;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The viewer as a user drives it: Database > Load with its login and raster tree, then each menu. */
public class GRViewerTest
{
  GRViewer grv;

  @BeforeEach
  public void open() throws Exception
  {
    // Without a display the tests are skipped rather than failed.
    assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
    // Each test starts from a viewer with no STRUCT, no connection, level 0, raster id 0 and empty
    // names.
    grv = edt(() -> new GRViewer(null, null, 0, "", "", 0, ""));
  }

  @AfterEach
  public void close() throws Exception
  {
    // Disposes every open window, dialogs left by a failed test included, and only when setup got
    // past the display check.
    if (grv != null)
      edt(() -> { for (Window w : Window.getWindows()) w.dispose(); return null; });
  }

  static <T> T edt(Callable<T> task) throws Exception
  {
    // One-element arrays carry the value and the exception out of the lambda, which can capture
    // only effectively final locals.
    Object[] result = new Object[1];
    Exception[] failure = new Exception[1];
    SwingUtilities.invokeAndWait(() -> {
      // Checked exceptions are caught and rethrown on the calling thread; an AssertionError from
      // the task is not caught here and reaches the caller wrapped by invokeAndWait in
      // InvocationTargetException.
      try { result[0] = task.call(); } catch (Exception e) { failure[0] = e; }
    });
    if (failure[0] != null) throw failure[0];
    return (T)result[0];
  }

  public static Window window(String title) throws Exception
  {
    // Up to 100 passes, sleeping 100 ms after each miss, about ten seconds in all; the first
    // showing dialog whose title starts with the text wins.
    for (int i = 0; i < 100; i++, Thread.sleep(100))
      for (Window w : Window.getWindows())
        if (w.isShowing() && w instanceof Dialog && ((Dialog)w).getTitle().startsWith(title))
          return w;
    // fail always throws; its generic return type lets it stand as the Window result.
    return fail("no window " + title);
  }

  /**
   * Depth-first in component order: a component matches by its name or, for a button, by its text;
   * null when nothing matches.
   */
  static <T extends Component> T find(Container c, Class<T> type, String nameOrText)
  {
    for (Component child : c.getComponents())
    {
      if (type.isInstance(child) && (nameOrText.equals(child.getName()) ||
          child instanceof AbstractButton && nameOrText.equals(((AbstractButton)child).getText())))
        return (T)child;
      if (child instanceof Container)
      {
        T found = find((Container)child, type, nameOrText);
        if (found != null) return found;
      }
    }
    return null;
  }

  void menu(String text)
  {
    for (int m = 0; m < grv.jmb.getMenuCount(); m++)
      if (click(grv.jmb.getMenu(m), text))
        return;
    fail("no menu item " + text);
  }

  static boolean click(JMenu menu, String text)
  {
    for (int i = 0; i < menu.getItemCount(); i++)
    {
      // A submenu is searched before its own label is compared, so it is clicked itself only when
      // nothing inside it matches.
      if (menu.getItem(i) instanceof JMenu && click((JMenu)menu.getItem(i), text))
        return true;
      // getItem gives null for separators.
      if (menu.getItem(i) != null && text.equals(menu.getItem(i).getText()))
      {
        menu.getItem(i).doClick();
        return true;
      }
    }
    return false;
  }

  /** Database > Load, then the login dialog filled in and confirmed as a user types it. */
  void login(String password) throws Exception
  {
    // Queued rather than run through edt, so the test thread does not wait on the click and can
    // look for the login dialog it opens.
    SwingUtilities.invokeLater(() -> menu(GRViewer.LOAD));
    Window dialog = window("Enter Connection Info:");
    AbstractButton ok = edt(() -> {
      String[][] fields = {{"hostTF", "localhost"}, {"dbNameTF", "ORCL"}, {"portTF", "1521"},
                           {"dbUserTF", "scott"}, {"clientTypeTF", "thin"}, {"rowPrefTF", "10"}};
      for (String[] f : fields)
        find(dialog, JTextField.class, f[0]).setText(f[1]);
      JTextField pw = find(dialog, JTextField.class, "dbPasswdTF");
      // The password goes in as KEY_TYPED events, one per character, through the field's key
      // handling rather than setText.
      for (char ch : password.toCharArray())
        pw.dispatchEvent(new KeyEvent(pw, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, ch));
      return find(dialog, AbstractButton.class, "OK");
    });
    SwingUtilities.invokeLater(ok::doClick);
  }

  /** Chooses raster 1 of IMAGES.GEOR in the tree and presses ok. */
  void loadImages() throws Exception
  {
    login("tiger");
    choose("1");
  }

  /** Chooses the raster of IMAGES.GEOR with the given id in the tree table and presses ok. */
  void choose(String rasterId) throws Exception
  {
    Window choose = window("Select a GeoRaster Object");
    AbstractButton ok = edt(() -> {
      JTree tree = grv.dbContents.getTree();
      // getRowCount is read again on each pass, so rows revealed by an expansion are expanded
      // later in the same loop.
      for (int row = 0; row < tree.getRowCount(); row++)
        tree.expandRow(row);
      for (int row = 0; row < tree.getRowCount(); row++)
      {
        TreePath path = tree.getPathForRow(row);
        GeorTreeTableNode node = (GeorTreeTableNode)path.getLastPathComponent();
        // Rows four levels deep under the IMAGES node are raster entries; for an id the tree
        // lacks, such as 99, a sibling node with that id and the row's raster data table is
        // selected instead.
        if (path.getPathCount() == 4 && "IMAGES".equals(path.getPathComponent(1).toString()))
        {
          // A raster that the list shows, or one gone from the database since the list was made.
          if (!rasterId.equals(node.getRasterId().trim()))
            path = path.getParentPath().pathByAddingChild(
              new GeorTreeTableNode("", "GeoRaster Object", rasterId, node.getRDT(), ""));
          // Each such row resets the selection, so the last one decides, and it always carries the
          // requested id.
          tree.setSelectionPath(path);
        }
      }
      // This dialog's button reads lowercase ok.
      return find(choose, AbstractButton.class, "ok");
    });
    SwingUtilities.invokeLater(ok::doClick);
  }

  /** The message of the dialog with the given title, which is then closed by its OK button. */
  public static String message(String title) throws Exception
  {
    Window dialog = window(title);
    return edt(() -> {
      // The JOptionPane is the first component of the dialog's content pane; its message is read
      // before OK closes the dialog.
      Object message = ((JOptionPane)((JDialog)dialog).getContentPane().getComponent(0)).getMessage();
      find(dialog, AbstractButton.class, "OK").doClick();
      return String.valueOf(message);
    });
  }

  /** The image the viewer's panel holds now. */
  BufferedImage shown() throws Exception
  {
    return edt(() -> (BufferedImage)grv.ip.image);
  }

  @Test
  public void loadFromDatabaseShowsTheChosenRaster() throws Exception
  {
    loadImages();
    BufferedImage shown = shown();
    assertEquals(1, grv.rasterid);
    assertTrue(grv.viewer.getTitle().endsWith("Raster ID = 1, RDT = RDT_IMAGES"));
    assertEquals(600, shown.getWidth());
    JGeoRasterTest.assertCells(JGeoRasterTest.png("rgb.png"), new int[] {0, 1, 2}, shown, 0, 0, 0);
    assertTrue(grv.metaTable.getRowCount() > 0, "metadata tab filled");
  }

  @Test
  public void zoomOutFetchesTheNextLevel() throws Exception
  {
    loadImages();
    edt(() -> { menu(GRViewer.ZOOM_OUT); return null; });
    assertEquals(1, grv.pyramidLevel);
    BufferedImage shown = shown();
    assertEquals(300, shown.getWidth());
    JGeoRasterTest.assertCells(JGeoRasterTest.png("rgb.png"), new int[] {0, 1, 2}, shown, 1, 0, 0);
    // A horizontal block line has equal start and end y.
    assertEquals(grv.gridLinesY[0].getY1(), grv.gridLinesY[0].getY2(), "block lines between rows run across");
  }

  @Test
  public void openedAtALevelAsksForThatLevelsWindow() throws Exception
  {
    java.sql.Connection conn = JGeoRasterTest.connect();
    grv = edt(() -> new GRViewer(JGeoRasterTest.select(conn, "IMAGES", 1, "RDT_IMAGES"), conn, 1,
                                 "IMAGES", "GEOR", 1, "RDT_IMAGES"));
    // Opened straight at level 1, the last column and row are 299 and 199, the edge of that
    // level's 300 by 200 extent.
    assertEquals(299, grv.endPixX);
    assertEquals(199, grv.endPixY);
    JGeoRasterTest.assertCells(JGeoRasterTest.png("rgb.png"), new int[] {0, 1, 2}, shown(), 1, 0, 0);
  }

  @Test
  public void layersChooseTheBandsShown() throws Exception
  {
    loadImages();
    edt(() -> {
      menu(GRViewer.LAYERS);
      Window dialog = window("Layer Mapping");
      // The third band for RED and the first for BLUE swap them, so the image holds source bands
      // 2, 1, 0.
      find(dialog, JList.class, "RED").setSelectedIndex(2);
      find(dialog, JList.class, "BLUE").setSelectedIndex(0);
      find(dialog, AbstractButton.class, "OK").doClick();
      return null;
    });
    BufferedImage shown = shown();
    JGeoRasterTest.assertCells(JGeoRasterTest.png("rgb.png"), new int[] {2, 1, 0}, shown, 0, 0, 0);
  }

  @Test
  public void cellValuesFollowTheMouse() throws Exception
  {
    loadImages();
    BufferedImage source = JGeoRasterTest.png("rgb.png");
    edt(() -> {
      menu(GRViewer.CELL_VALUES);
      grv.ip.dispatchEvent(new MouseEvent(grv.ip, MouseEvent.MOUSE_MOVED, 0, 0, 254, 178, 0, false));
      return null;
    });
    // At level 0 with no scrolling, panel point (254, 178) is raster cell (254, 178); rows 1 to 3
    // of table column 1 hold bands 0 to 2 as strings.
    for (int band = 0; band < 3; band++)
      assertEquals(String.valueOf(source.getRaster().getSample(254, 178, band)),
                   grv.cellValsTable.getValueAt(band + 1, 1));
  }

  @Test
  public void resizeAndScrollFetchTheVisibleArea() throws Exception
  {
    loadImages();
    BufferedImage source = JGeoRasterTest.png("rgb.png");
    // A 350 by 300 viewer fetches fewer than 600 columns; scrolling right by 300 must move
    // startPixX past 0 and bring the window up to the last column.
    edt(() -> { grv.viewer.setSize(350, 300); grv.viewer.validate(); return null; });
    BufferedImage shown = shown();
    assertTrue(shown.getWidth() < 600, "a smaller view fetches fewer columns: " + shown.getWidth());
    JGeoRasterTest.assertCells(source, new int[] {0, 1, 2}, shown, 0, 0, 0);
    edt(() -> { grv.sp.getHorizontalScrollBar().setValue(300); return null; });
    shown = shown();
    assertTrue(grv.startPixX > 0 && grv.startPixX + shown.getWidth() >= 600, "window " + grv.startPixX);
    JGeoRasterTest.assertCells(source, new int[] {0, 1, 2}, shown, 0, grv.startPixX, 0);
  }

  /** The image panel as painted, as RGB. */
  int[] painted(int... xy) throws Exception
  {
    // Paints the panel into a 600 by 400 image and returns the colour without alpha at each x, y
    // pair, so painted(128, 50, 50, 128) gives two colours.
    BufferedImage shot = new BufferedImage(600, 400, BufferedImage.TYPE_INT_RGB);
    edt(() -> { grv.ip.paint(shot.getGraphics()); return null; });
    int[] rgb = new int[xy.length / 2];
    for (int i = 0; i < rgb.length; i++)
      rgb[i] = shot.getRGB(xy[2 * i], xy[2 * i + 1]) & 0xFFFFFF;
    return rgb;
  }

  @Test
  public void blockLinesShowInTheChosenColour() throws Exception
  {
    loadImages();
    BufferedImage source = JGeoRasterTest.png("rgb.png");
    edt(() -> { menu("Show"); return null; });
    SwingUtilities.invokeLater(() -> menu("Colors"));
    Window chooser = window("Choose a Color:");
    edt(() -> { grv.jcc.setColor(Color.RED); find(chooser, AbstractButton.class, "OK").doClick(); return null; });
    // Column 128 and row 128 lie on block lines and must be red, while cell (50, 50) inside a
    // block keeps its source colour.
    assertArrayEquals(new int[] {0xFF0000, 0xFF0000, source.getRGB(50, 50) & 0xFFFFFF}, painted(128, 50, 50, 128, 50, 50));
    edt(() -> { menu("Hide"); return null; });
    assertArrayEquals(new int[] {source.getRGB(128, 50) & 0xFFFFFF}, painted(128, 50));
  }

  @Test
  public void aboutOpensFromTheHelpMenu() throws Exception
  {
    SwingUtilities.invokeLater(() -> menu(GRViewer.ABOUT));
    assertTrue(message("About:").startsWith("Oracle Spatial GeoRasterViewer, version 10.1."));
  }

  @Test
  public void badPasswordShowsAnAlertAndANewEmptyViewer() throws Exception
  {
    Window before = grv.viewer;
    login("wrong");
    // After the Alert, a new showing viewer must have replaced the old one.
    assertEquals("Error occurred while retrieving GeoRaster data.", message("Alert"));
    edt(() -> {
      assertNotSame(before, grv.viewer);
      assertTrue(grv.viewer.isShowing() && !before.isShowing());
      return null;
    });
  }

  @Test
  public void rasterMissingAtLoadKeepsTheFormerOne() throws Exception
  {
    loadImages();
    SwingUtilities.invokeLater(() -> menu(GRViewer.LOAD));
    choose("99");
    // Choosing id 99 gives an Alert and leaves raster 1's id, raster data table and table name in
    // place.
    assertEquals("No GeoRaster object exists at rasterid = 99, RDT = RDT_IMAGES", message("Alert"));
    edt(() -> {
      assertEquals(1, grv.rasterid);
      assertEquals("RDT_IMAGES", grv.rdt);
      assertEquals("IMAGES", grv.tableName);
      return null;
    });
  }
}
