package oracle.spatial.georaster.compress;

import java.awt.Rectangle;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.DataOutputStream;
import java.io.IOException;
import java.sql.Connection;

import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import oracle.sql.BLOB;

/**
 * Reads a region of a JPEG 2000 stream, given in tiles (one tile per raster block), through the
 * javax.imageio reader handed in.
 */
public class GeorJP2Interface
{
  public static GeorJP2Interface getInstance(Connection conn)
  {
    return new GeorJP2Interface();
  }

  /** The cells of the tiles from (x, y, band) to the last ones, inclusive. */
  public Raster decompressDataJP2_NS(int mode, ImageReader reader, ImageInputStream iis, int cellDepth,
                                     long bands, int orient, float ratio, int dataTypeSize,
                                     long x, long y, long band, long lastX, long lastY, long lastBand)
    throws IOException
  {
    reader.setInput(iis);
    iis.seek(0);
    int tw = reader.getTileWidth(0), th = reader.getTileHeight(0);
    Rectangle region = new Rectangle((int)x * tw, (int)y * th, (int)(lastX - x + 1) * tw, (int)(lastY - y + 1) * th)
      .intersection(new Rectangle(reader.getWidth(0), reader.getHeight(0)));
    ImageReadParam param = reader.getDefaultReadParam();
    param.setSourceRegion(region);
    Raster r = reader.read(0, param).getRaster();
    int[] bandList = new int[(int)(lastBand - band + 1)];
    for (int i = 0; i < bandList.length; i++)
      bandList[i] = (int)band + i;
    return r.createChild(0, 0, r.getWidth(), r.getHeight(), 0, 0, bandList);
  }

  /**
   * Writes the same cells into the block as big-endian cells of dataTypeSize bytes, laid out by
   * orient. Returns "NONE" on success and the error text otherwise.
   */
  public String decompressDataJP2(int mode, ImageReader reader, ImageInputStream iis, BLOB block,
                                  int cellDepth, long bands, int orient, float ratio, int dataTypeSize,
                                  long x, long y, long band, long lastX, long lastY, long lastBand,
                                  int xOffset, int yOffset)
  {
    try
    {
      Raster r = decompressDataJP2_NS(mode, reader, iis, cellDepth, bands, orient, ratio, dataTypeSize,
                                      x, y, band, lastX, lastY, lastBand);
      WritableRaster cells = Raster.createWritableRaster(
        Compressor.layout(DataBuffer.TYPE_INT, r.getWidth(), r.getHeight(), r.getNumBands(), orient), null);
      cells.setRect(r);
      DataBuffer db = cells.getDataBuffer();
      DataOutputStream out = new DataOutputStream(block.setBinaryStream(1L));
      try
      {
        for (int i = 0; i < db.getSize(); i++)
          for (int k = dataTypeSize - 1; k >= 0; k--)
            out.write(db.getElem(i) >>> (8 * k));
      }
      finally
      {
        out.close();
      }
      return "NONE";
    }
    catch (Exception e)
    {
      return String.valueOf(e.getMessage());
    }
  }
}
