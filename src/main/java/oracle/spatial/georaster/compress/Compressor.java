/*
 * Turns the cells of one raster block into compressed bytes. The DEFLATE path feeds the block to a
 * Deflater and collects its output. The JPEG and JPEG 2000 paths map a quality or ratio to a 0..1
 * writer quality, wrap the cells in an image whose layout comes from layout, and encode it with
 * the first installed writer for the format. GeorJP2Interface also calls layout to arrange decoded
 * cells, so the orient codes must mean the same in both places.
 */
package oracle.spatial.georaster.compress;

import java.awt.image.BufferedImage;
import java.awt.image.ComponentSampleModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.Raster;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.util.Arrays;
import java.util.Iterator;
import java.util.zip.Deflater;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import oracle.spatial.georaster.GeoRasterException;

/**
 * Compresses the cells of one raster block: DEFLATE through java.util.zip, JPEG-B/JPEG-F and
 * JPEG 2000 through the javax.imageio writers installed.
 */
public class Compressor
{
  /**
   * The position in this list is the cell depth code, so 8BIT_U is 3; reordering the list changes
   * every code.
   */
  private static final String[] CELL_DEPTHS = {"1BIT", "2BIT", "4BIT", "8BIT_U", "8BIT_S", "16BIT_U",
    "16BIT_S", "32BIT_U", "32BIT_S", "32BIT_REAL", "64BIT_REAL"};

  /** The code of a cell depth name such as 8BIT_U, or -1 for an unknown name. */
  public static int getCellDepthCode(String cellDepth)
  {
    // The name is trimmed and uppercased first, so " 8bit_u" also gives 3.
    return Arrays.asList(CELL_DEPTHS).indexOf(cellDepth.trim().toUpperCase());
  }

  /**
   * The block layout of an orientation: 1 band sequential, 2 band interleaved by pixel, 3 band
   * interleaved by line.
   */
  static ComponentSampleModel layout(int dataType, int columns, int rows, int bands, int orient)
  {
    // Example with 3 bands, 4 columns and 2 rows: orient 1 gives offsets 0, 8, 16 with scanline 4;
    // orient 2 gives 0, 1, 2 with pixel stride 3 and scanline 12; orient 3 gives 0, 4, 8 with
    // scanline 12. Any other orient is laid out like orient 3.
    int[] offsets = new int[bands];
    for (int b = 0; b < bands; b++)
      offsets[b] = orient == 1 ? b * columns * rows : orient == 2 ? b : b * columns;
    return new ComponentSampleModel(dataType, columns, rows, orient == 2 ? bands : 1,
                                    orient == 1 ? columns : columns * bands, offsets);
  }

  /** JPEG 2000 at the given ratio; ratio 0 asks for lossless. */
  public static byte[] compressData(String type, byte[] data, Connection conn, int cellDepth, int columns,
                                    int rows, int bands, int orient, float ratio, String colorSpace,
                                    int dataTypeSize)
    throws GeoRasterException, IOException
  {
    // A ratio of 10 becomes quality 0.1, and a ratio of 0 becomes quality 1.
    return write("jpeg2000", data, columns, rows, bands, orient, ratio == 0 ? 1f : 1f / ratio);
  }

  /** DEFLATE, or JPEG at quality 0..100. */
  public static byte[] compressData(String type, byte[] data, int cellDepth, int columns, int rows,
                                    int bands, int orient, int quality, int dataTypeSize)
    throws GeoRasterException, IOException
  {
    // Any type other than DEFLATE, in any letter case, is written as JPEG; a quality of 75 becomes
    // 0.75.
    if (!type.equalsIgnoreCase("DEFLATE"))
      return write("jpeg", data, columns, rows, bands, orient, quality / 100f);
    Deflater deflater = new Deflater();
    deflater.setInput(data);
    // Without finish the Deflater never reports finished, and the loop below would not end.
    deflater.finish();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    while (!deflater.finished())
      out.write(buffer, 0, deflater.deflate(buffer));
    // Releases the native zlib memory the Deflater holds.
    deflater.end();
    return out.toByteArray();
  }

  // Writes 8-bit cells of one or three bands as an image in the named format.
  private static byte[] write(String format, byte[] data, int columns, int rows, int bands, int orient,
                              float quality)
    throws GeoRasterException, IOException
  {
    Iterator writers = ImageIO.getImageWritersByFormatName(format);
    if (!writers.hasNext())
      throw new GeoRasterException("-13485;No " + format + " codec is installed.");
    // One band gives a gray image and any other count gives a three-band image. The data array is
    // wrapped, not copied, and must hold columns times rows times bands bytes; setData then copies
    // it band by band into the image.
    BufferedImage image = new BufferedImage(columns, rows, bands == 1 ? BufferedImage.TYPE_BYTE_GRAY
                                                                       : BufferedImage.TYPE_3BYTE_BGR);
    image.setData(Raster.createRaster(layout(DataBuffer.TYPE_BYTE, columns, rows, bands, orient),
                                      new DataBufferByte(data, data.length), null));
    ImageWriter writer = (ImageWriter)writers.next();
    ImageWriteParam param = writer.getDefaultWriteParam();
    // Writers that cannot compress keep their default settings. The quality is clamped to 0..1, so
    // a caller's quality of 150 acts as 100.
    if (param.canWriteCompressed())
    {
      param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
      param.setCompressionType(param.getCompressionTypes()[0]);
      param.setCompressionQuality(Math.max(0f, Math.min(1f, quality)));
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageOutputStream ios = ImageIO.createImageOutputStream(out);
    try
    {
      writer.setOutput(ios);
      writer.write(null, new IIOImage(image, null, null), param);
    }
    finally
    {
      // Closing the stream flushes its cached bytes into out before they are read below.
      ios.close();
      writer.dispose();
    }
    return out.toByteArray();
  }
}
