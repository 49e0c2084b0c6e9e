package oracle.spatial.georaster.grviewer;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JMenu;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import oracle.spatial.georaster.JGeoRasterTest;
import oracle.spatial.georaster.grviewer.grtreetable.GeorTreeTableNode;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The viewer as a user drives it: Database > Load, the login dialog, the raster tree, zoom. */
public class GRViewerTest
{
  GRViewer grv;

  @BeforeEach
  public void open() throws Exception
  {
    assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
    grv = edt(() -> new GRViewer(null, null, 0, "", "", 0, ""));
  }

  @AfterEach
  public void close() throws Exception
  {
    if (grv != null)
      edt(() -> { for (Window w : Window.getWindows()) w.dispose(); return null; });
  }

  static <T> T edt(Callable<T> task) throws Exception
  {
    Object[] result = new Object[1];
    Exception[] failure = new Exception[1];
    SwingUtilities.invokeAndWait(() -> {
      try { result[0] = task.call(); } catch (Exception e) { failure[0] = e; }
    });
    if (failure[0] != null) throw failure[0];
    return (T)result[0];
  }

  static Window window(String title) throws Exception
  {
    for (int i = 0; i < 100; i++, Thread.sleep(100))
      for (Window w : Window.getWindows())
        if (w.isShowing() && w instanceof Dialog && title.equals(((Dialog)w).getTitle()))
          return w;
    return fail("no window " + title);
  }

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
    {
      JMenu menu = grv.jmb.getMenu(m);
      for (int i = 0; i < menu.getItemCount(); i++)
        if (menu.getItem(i) != null && text.equals(menu.getItem(i).getText()))
        {
          menu.getItem(i).doClick();
          return;
        }
    }
    fail("no menu item " + text);
  }

  /** Database > Load, then the login dialog filled in and confirmed as a user types it. */
  void login(String password) throws Exception
  {
    SwingUtilities.invokeLater(() -> menu(GRViewer.LOAD));
    Window dialog = window("Enter Connection Info:");
    AbstractButton ok = edt(() -> {
      String[][] fields = {{"hostTF", "localhost"}, {"dbNameTF", "ORCL"}, {"portTF", "1521"},
                           {"dbUserTF", "scott"}, {"clientTypeTF", "thin"}, {"rowPrefTF", "10"}};
      for (String[] f : fields)
        find(dialog, JTextField.class, f[0]).setText(f[1]);
      JTextField pw = find(dialog, JTextField.class, "dbPasswdTF");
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
    Window choose = window("Select a GeoRaster Object");
    edt(() -> {
      JTree tree = grv.dbContents.getTree();
      for (int row = 0; row < tree.getRowCount(); row++)
        tree.expandRow(row);
      for (int row = 0; row < tree.getRowCount(); row++)
      {
        TreePath path = tree.getPathForRow(row);
        GeorTreeTableNode node = (GeorTreeTableNode)path.getLastPathComponent();
        if (path.getPathCount() == 4 && "IMAGES".equals(path.getPathComponent(1).toString())
            && "1".equals(node.getRasterId().trim()))
          tree.setSelectionPath(path);
      }
      find(choose, AbstractButton.class, "ok").doClick();
      return null;
    });
  }

  @Test
  public void loadFromDatabaseShowsTheChosenRaster() throws Exception
  {
    loadImages();
    BufferedImage shown = edt(() -> (BufferedImage)grv.ip.image);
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
    BufferedImage shown = edt(() -> (BufferedImage)grv.ip.image);
    assertEquals(300, shown.getWidth());
    JGeoRasterTest.assertCells(JGeoRasterTest.png("rgb.png"), new int[] {0, 1, 2}, shown, 1, 0, 0);
    assertEquals(grv.gridLinesY[0].getY1(), grv.gridLinesY[0].getY2(), "block lines between rows run across");
  }

  @Test
  public void badPasswordShowsAnAlert() throws Exception
  {
    login("wrong");
    Window alert = window("Alert");
    assertNull(grv.conn);
    edt(() -> { find(alert, AbstractButton.class, "OK").doClick(); return null; });
  }
}
