// Stand-in for the UI toolkit's image helper: loads an image resource that lies beside a class.
package oracle.bali.ewt.graphics;

import java.awt.Image;
import java.awt.Toolkit;

public class ImageUtils
{
  public static Image getImageResource(Class c, String name)
  {
    java.net.URL url = c.getResource(name);
    return url == null ? null : Toolkit.getDefaultToolkit().getImage(url);
  }
}
