// Stand-in for the imaging library's operation registry: the operations GeoImagePanel calls,
// computed on java.awt.image rasters. Results are RenderedOp images; "extrema" and "histogram"
// also set the property of that name.
package javax.media.jai;

import java.awt.RenderingHints;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.awt.image.renderable.ParameterBlock;
import java.util.Hashtable;

public class JAI
{
  public static RenderedOp create(String opName, ParameterBlock pb)
  {
    return create(opName, pb, null);
  }

  public static RenderedOp create(String opName, RenderedImage source, Object param)
  {
    ParameterBlock pb = new ParameterBlock();
    pb.addSource(source);
    pb.add(param);
    return create(opName, pb, null);
  }

  /**
   * Computes the whole result at once and ignores the rendering hints, unlike the library, whose
   * operations render on demand and take layout and other hints into account.
   */
  public static RenderedOp create(String opName, ParameterBlock pb, RenderingHints hints)
  {
    RenderedImage image = (RenderedImage)pb.getSource(0);
    Raster src = image.getData().createTranslatedChild(0, 0);
    int w = src.getWidth(), h = src.getHeight(), bands = src.getNumBands();
    Hashtable props = new Hashtable();
    WritableRaster dst = src.createCompatibleWritableRaster();
    int type = dst.getDataBuffer().getDataType();
    String op = opName.toLowerCase();
    // Only the first source is read, with the first two parameters taken as alpha images; the
    // library's composite blends the colours of a second source as well, while here the colours
    // come from the first alone and the remaining parameters go unused.
    if (op.equals("composite"))
      return new RenderedOp(composite(image, (RenderedImage)pb.getObjectParameter(0),
                                      (RenderedImage)pb.getObjectParameter(1)), props);
    if (op.equals("format") || op.equals("lookup"))
    {
      type = op.equals("format") ? pb.getIntParameter(0) : DataBuffer.TYPE_BYTE;
      int n = op.equals("lookup") && bands == 1 ? ((LookupTableJAI)pb.getObjectParameter(0)).data.length : bands;
      dst = Raster.createInterleavedRaster(type, w, h, n, null);
    }
    double[][] extrema = new double[2][bands];
    int[][] histogram = new int[bands][256];
    int[][] cdfMap = op.equals("matchcdf") ? matchCDF(image, (float[][])pb.getObjectParameter(0)) : null;
    for (int b = 0; b < dst.getNumBands(); b++)
    {
      int sb = Math.min(b, bands - 1);
      extrema[0][sb] = Double.MAX_VALUE;
      extrema[1][sb] = -Double.MAX_VALUE;
      for (int y = 0; y < h; y++)
        for (int x = 0; x < w; x++)
        {
          double v = src.getSampleDouble(x, y, sb);
          if (op.equals("extrema"))
          {
            extrema[0][sb] = Math.min(extrema[0][sb], v);
            extrema[1][sb] = Math.max(extrema[1][sb], v);
          }
          else if (op.equals("histogram") && v >= 0 && v < 256)
            histogram[sb][(int)v]++;
          else if (op.equals("rescale"))
            v = v * param(pb, 0, sb) + param(pb, 1, sb);
          else if (op.equals("lookup"))
            v = ((LookupTableJAI)pb.getObjectParameter(0)).lookup(b, (int)v);
          else if (op.equals("threshold") && v >= param(pb, 0, sb) && v <= param(pb, 1, sb))
            v = param(pb, 2, sb);
          else if (op.equals("piecewise"))
            v = piecewise(((float[][][])pb.getObjectParameter(0)), sb, v);
          else if (op.equals("matchcdf"))
            v = cdfMap[sb][(int)Math.max(0, Math.min(255, v))];
          else if (!op.equals("format") && !op.equals("threshold") && !op.equals("histogram"))
            throw new IllegalArgumentException("Unknown operation: " + opName);
          dst.setSample(x, y, b, clamp(v, type));
        }
    }
    if (op.equals("extrema"))
      props.put("extrema", extrema);
    // The histogram operation's parameters are ignored: each band gets 256 unit bins starting at
    // 0, and the property is an int[][] of counts, where the library gives a Histogram object
    // built from the requested bins and range.
    if (op.equals("histogram"))
      props.put("histogram", histogram);
    return new RenderedOp(wrap(image.getColorModel(), dst), props);
  }

  private static double param(ParameterBlock pb, int index, int band)
  {
    Object o = pb.getObjectParameter(index);
    if (o instanceof Number)
      return ((Number)o).doubleValue();
    double[] values = (double[])o;
    return values[Math.min(band, values.length - 1)];
  }

  private static double clamp(double v, int type)
  {
    switch (type)
    {
      case DataBuffer.TYPE_BYTE: return Math.max(0, Math.min(255, v));
      case DataBuffer.TYPE_USHORT: return Math.max(0, Math.min(65535, v));
      case DataBuffer.TYPE_SHORT: return Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, v));
      case DataBuffer.TYPE_INT: return Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, v));
      default: return v;
    }
  }

  // Linear between the breakpoints of the band (or of the only set); constant beyond the ends.
  private static double piecewise(float[][][] bp, int band, double v)
  {
    float[] xs = bp[Math.min(band, bp.length - 1)][0], ys = bp[Math.min(band, bp.length - 1)][1];
    if (v <= xs[0])
      return ys[0];
    for (int i = 1; i < xs.length; i++)
      if (v <= xs[i])
        return ys[i - 1] + (v - xs[i - 1]) * (ys[i] - ys[i - 1]) / (xs[i] - xs[i - 1]);
    return ys[ys.length - 1];
  }

  // Maps each bin to the first bin whose target CDF reaches the source's CDF at that bin.
  private static int[][] matchCDF(RenderedImage histogramOp, float[][] target)
  {
    int[][] hist = (int[][])histogramOp.getProperty("histogram");
    int[][] map = new int[hist.length][256];
    for (int b = 0; b < hist.length; b++)
    {
      long total = 0, sum = 0;
      for (int count : hist[b])
        total += count;
      float[] cdf = target[Math.min(b, target.length - 1)];
      for (int v = 0; v < 256; v++)
      {
        sum += hist[b][v];
        int j = 0;
        while (j < cdf.length - 1 && cdf[j] < (double)sum / Math.max(total, 1))
          j++;
        map[b][v] = j;
      }
    }
    return map;
  }

  // The source's colours with alpha = a1 + a2 * (1 - a1), the alphas read as gray levels.
  private static BufferedImage composite(RenderedImage source, RenderedImage alpha1, RenderedImage alpha2)
  {
    BufferedImage s = toBuffered(source), a1 = toBuffered(alpha1), a2 = toBuffered(alpha2);
    BufferedImage out = new BufferedImage(s.getWidth(), s.getHeight(), BufferedImage.TYPE_INT_ARGB);
    for (int y = 0; y < s.getHeight(); y++)
      for (int x = 0; x < s.getWidth(); x++)
      {
        int p = a1.getRGB(x, y) & 0xff, q = a2.getRGB(x, y) & 0xff;
        int alpha = (int)Math.round(p + q * (1 - p / 255.0));
        out.setRGB(x, y, (alpha << 24) | (s.getRGB(x, y) & 0xffffff));
      }
    return out;
  }

  private static BufferedImage toBuffered(RenderedImage image)
  {
    if (image instanceof BufferedImage)
      return (BufferedImage)image;
    return wrap(image.getColorModel(), image.copyData(null).createWritableTranslatedChild(0, 0));
  }

  private static BufferedImage wrap(ColorModel cm, WritableRaster r)
  {
    if (cm == null || !cm.isCompatibleRaster(r))
    {
      int n = r.getNumBands();
      boolean alpha = n == 2 || n == 4;
      cm = new ComponentColorModel(ColorSpace.getInstance(n < 3 ? ColorSpace.CS_GRAY : ColorSpace.CS_sRGB),
                                   alpha, false, alpha ? ColorModel.TRANSLUCENT : ColorModel.OPAQUE,
                                   r.getDataBuffer().getDataType());
    }
    return new BufferedImage(cm, r, cm.isAlphaPremultiplied(), null);
  }
}
