// Stand-in for the imaging library's rendered operation: the computed image of an operation,
// with the properties it produced ("extrema", "histogram").
package javax.media.jai;

import java.awt.image.BufferedImage;
import java.util.Hashtable;

public class RenderedOp extends BufferedImage
{
  RenderedOp(BufferedImage image, Hashtable properties)
  {
    super(image.getColorModel(), image.getRaster(), image.isAlphaPremultiplied(), properties);
  }

  public RenderedOp createInstance()
  {
    return this;
  }

  public BufferedImage getAsBufferedImage()
  {
    return this;
  }

  public int getNumBands()
  {
    return getSampleModel().getNumBands();
  }
}
