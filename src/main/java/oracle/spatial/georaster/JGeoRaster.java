package oracle.spatial.georaster;

import java.awt.Dimension;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import javax.imageio.ImageIO;

import oracle.sql.Datum;
import oracle.sql.STRUCT;

/**
 * A GeoRaster object read from the database: its metadata, through JGeoRasterMeta, and windows
 * of its cells, read block by block from its raster data table through JRaster.
 */
public class JGeoRaster
{
  private final long rasterID;
  private final String rasterDataTable;
  private final JGeoRasterMeta meta;
  private Connection conn = null;
  private boolean viewerUse = false;

  private JGeoRaster(long rasterID, String rasterDataTable, JGeoRasterMeta meta)
  {
    this.rasterID = rasterID;
    this.rasterDataTable = rasterDataTable;
    this.meta = meta;
  }

  /**
   * The attributes of a GeoRaster are its raster type, spatial extent, raster data table,
   * raster id and metadata, in this order.
   */
  public static JGeoRaster load(STRUCT geor) throws SQLException
  {
    Datum[] attrs = geor.getOracleAttributes();
    return new JGeoRaster(attrs[3].longValue(), attrs[2].stringValue(),
                          new JGeoRasterMeta(attrs[4].stringValue()));
  }

  /** Keeps the connection for later reads, once the metadata has a georasterMetadata root. */
  public void checkXSchema(Connection conn) throws GeoRasterException
  {
    if (!"georasterMetadata".equals(meta.getDocument().getDocumentElement().getLocalName()))
      throw new GeoRasterException("-13454;The GeoRaster metadata is not valid.");
    this.conn = conn;
    meta.setConnection(conn);
  }

  public void setViewerUse(boolean viewerUse)
  {
    this.viewerUse = viewerUse;
  }

  public Connection getConnection()
  {
    return conn;
  }

  public JGeoRasterMeta getMetadataObject()
  {
    return meta;
  }

  public Dimension getGeometricDimension()
  {
    return new Dimension(meta.rasterInfo_dimensionSize_column, meta.rasterInfo_dimensionSize_row);
  }

  public int getNumBands()
  {
    return meta.rasterInfo_dimensionSize_band;
  }

  public int getMaxPyramidLevel()
  {
    return meta.rasterInfo_pyramid_maxLevel;
  }

  /** A level smaller than a block is held in one block of the level's size. */
  public int getRowBlockSize(int level)
  {
    return Math.min(meta.rasterInfo_blocking_rowBlockSize,
                    Math.max(1, meta.rasterInfo_dimensionSize_row >> level));
  }

  public int getColumnBlockSize(int level)
  {
    return Math.min(meta.rasterInfo_blocking_columnBlockSize,
                    Math.max(1, meta.rasterInfo_dimensionSize_column >> level));
  }

  public int getBandBlockSize()
  {
    return meta.rasterInfo_blocking_bandBlockSize > 0 ? meta.rasterInfo_blocking_bandBlockSize : getNumBands();
  }

  public int getTotalRowBlocks()
  {
    return meta.rasterInfo_blocking_totalRowBlocks;
  }

  public int getTotalColumnBlocks()
  {
    return meta.rasterInfo_blocking_totalColumnBlocks;
  }

  public int getCellDepth()
  {
    return meta.rasterInfo_cellDepth;
  }

  public String getCellDepthText()
  {
    return meta.getCellDepthText();
  }

  public int getInterleaving()
  {
    return meta.rasterInfo_interleaving;
  }

  public String getCompressionFormat()
  {
    return meta.rasterInfo_compression_type;
  }

  public int getCompressionQuality()
  {
    return meta.rasterInfo_compression_quality;
  }

  /** The metadata holds no target ratio, so 0: as small as the codec makes it. */
  public float getCompressionRatio()
  {
    return 0f;
  }

  public String getJP2ColorSpace()
  {
    return "";
  }

  public int getDefaultRed() { return meta.objectInfo_defaultRed; }
  public int getDefaultGreen() { return meta.objectInfo_defaultGreen; }
  public int getDefaultBlue() { return meta.objectInfo_defaultBlue; }
  public void setDefaultRed(int band) { meta.objectInfo_defaultRed = band; }
  public void setDefaultGreen(int band) { meta.objectInfo_defaultGreen = band; }
  public void setDefaultBlue(int band) { meta.objectInfo_defaultBlue = band; }

  /**
   * The cells from column startX, row startY to endX, endY inclusive at a pyramid level, in
   * that level's cells counted from the raster's upper-left corner. The window is cut at the
   * level's edge. A raster of three or more bands gives its default red, green and blue bands;
   * one of fewer bands gives its first band as gray.
   */
  public BufferedImage getRasterImage(Connection conn, int level, int startX, int startY, int endX, int endY)
    throws SQLException, IOException, GeoRasterException
  {
    int[] bands = getNumBands() >= 3 ?
      new int[] {getDefaultRed() - 1, getDefaultGreen() - 1, getDefaultBlue() - 1} : new int[] {0};
    return getRasterImage(conn, level, startX, startY, endX, endY, bands);
  }

  /** As above, with the bands (counted from 0) given: one for gray, three for red, green, blue. */
  public BufferedImage getRasterImage(Connection conn, int level, int startX, int startY, int endX, int endY,
                                      int[] bands)
    throws SQLException, IOException, GeoRasterException
  {
    for (int b : bands)
      if (b < 0 || b >= getNumBands())
        throw new GeoRasterException("-13415;Band " + (b + 1) + " is not in the raster.");
    if (level < 0 || level > getMaxPyramidLevel())
      throw new GeoRasterException("-13415;Pyramid level " + level + " is not in the raster.");
    endX = Math.min(endX, (meta.rasterInfo_dimensionSize_column >> level) - 1);
    endY = Math.min(endY, (meta.rasterInfo_dimensionSize_row >> level) - 1);
    if (startX < 0 || startY < 0 || endX < startX || endY < startY)
      throw new GeoRasterException("-13415;The window is outside the raster.");
    int bytes = meta.rasterInfo_cellDepth / 8;
    String depth = getCellDepthText();
    int type = depth.endsWith("REAL") ? (bytes == 4 ? DataBuffer.TYPE_FLOAT : DataBuffer.TYPE_DOUBLE)
      : bytes == 1 && !depth.endsWith("_S") ? DataBuffer.TYPE_BYTE
      : bytes == 2 && !depth.endsWith("_S") ? DataBuffer.TYPE_USHORT
      : bytes <= 2 ? DataBuffer.TYPE_SHORT : DataBuffer.TYPE_INT;
    if (meta.rasterInfo_cellDepth < 8)
      throw new GeoRasterException("-13467;Cell depth " + depth + " is not supported for display.");
    int w = endX - startX + 1, h = endY - startY + 1;
    int[] offsets = new int[bands.length];
    for (int i = 0; i < offsets.length; i++)
      offsets[i] = i;
    WritableRaster out = Raster.createWritableRaster(
      new PixelInterleavedSampleModel(type, w, h, bands.length, w * bands.length, offsets), null);

    int rbs = getRowBlockSize(level), cbs = getColumnBlockSize(level), bbs = getBandBlockSize();
    PreparedStatement ps = conn.prepareStatement("select rasterid, pyramidlevel, bandblocknumber, " +
      "rowblocknumber, columnblocknumber, blockmbr, rasterblock from " + rasterDataTable +
      " where rasterid = ? and pyramidlevel = ? and rowblocknumber between ? and ?" +
      " and columnblocknumber between ? and ?");
    ps.setLong(1, rasterID);
    ps.setInt(2, level);
    ps.setInt(3, startY / rbs);
    ps.setInt(4, endY / rbs);
    ps.setInt(5, startX / cbs);
    ps.setInt(6, endX / cbs);
    ResultSet rs = ps.executeQuery();
    try
    {
      while (rs.next())
      {
        JRaster block = JRaster.load(rs);
        byte[] data = uncompress(block.getRasterBlock());
        int bandBase = block.getLayerNumber() * bbs;
        int row0 = block.getRowNumber() * rbs, col0 = block.getColumnNumber() * cbs;
        for (int i = 0; i < bands.length; i++)
        {
          int b = bands[i] - bandBase;
          if (b < 0 || b >= bbs)
            continue;
          for (int y = Math.max(row0, startY); y <= Math.min(row0 + rbs - 1, endY); y++)
            for (int x = Math.max(col0, startX); x <= Math.min(col0 + cbs - 1, endX); x++)
              out.setSample(x - startX, y - startY, i,
                            cell(data, cellIndex(b, y - row0, x - col0, rbs, cbs, bbs) * bytes, bytes, depth));
        }
      }
    }
    finally
    {
      rs.close();
      ps.close();
    }
    ColorModel cm = new ComponentColorModel(ColorSpace.getInstance(bands.length == 1 ? ColorSpace.CS_GRAY : ColorSpace.CS_sRGB),
                                            false, false, ColorModel.OPAQUE, type);
    return new BufferedImage(cm, out, false, null);
  }

  /** The place of a cell within its block, by the raster's interleaving. */
  int cellIndex(int band, int row, int column, int rbs, int cbs, int bbs)
  {
    switch (getInterleaving())
    {
      case 2: return (row * bbs + band) * cbs + column;   // BIL
      case 3: return (row * cbs + column) * bbs + band;   // BIP
      default: return (band * rbs + row) * cbs + column;  // BSQ
    }
  }

  /** One big-endian cell of the given width, read as the cell depth says. */
  static double cell(byte[] data, int offset, int bytes, String depth)
  {
    long bits = 0;
    for (int k = 0; k < bytes; k++)
      bits = (bits << 8) | (data[offset + k] & 0xff);
    if (depth.endsWith("REAL"))
      return bytes == 4 ? Float.intBitsToFloat((int)bits) : Double.longBitsToDouble(bits);
    if (depth.endsWith("_S"))
      return (bits << (64 - 8 * bytes)) >> (64 - 8 * bytes);
    return bits;
  }

  private byte[] uncompress(byte[] data) throws GeoRasterException, IOException
  {
    String format = getCompressionFormat().toUpperCase();
    if (format.equals("NONE") || format.equals(""))
      return data;
    if (format.startsWith("JPEG") || format.startsWith("JP2"))
      return decode(data, format);
    if (!format.equals("DEFLATE"))
      throw new GeoRasterException("-13467;Compression " + format + " is not supported for display.");
    Inflater inflater = new Inflater();
    inflater.setInput(data);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    try
    {
      while (!inflater.finished())
      {
        int n = inflater.inflate(buffer);
        if (n == 0 && inflater.needsInput())
          break;
        out.write(buffer, 0, n);
      }
    }
    catch (DataFormatException e)
    {
      throw new GeoRasterException("-13467;" + e.getMessage());
    }
    finally
    {
      inflater.end();
    }
    return out.toByteArray();
  }

  /**
   * A JPEG (JPEG-B, JPEG-F) or JPEG 2000 (JP2-C, JP2-F) block of 8-bit cells, read through the
   * javax.imageio readers installed and laid out as the raster's interleaving says.
   */
  private byte[] decode(byte[] data, String format) throws GeoRasterException, IOException
  {
    BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
    if (image == null)
      throw new GeoRasterException("-13467;No " + format + " codec is installed.");
    Raster r = image.getRaster();
    byte[] cells = new byte[r.getWidth() * r.getHeight() * r.getNumBands()];
    for (int b = 0; b < r.getNumBands(); b++)
      for (int y = 0; y < r.getHeight(); y++)
        for (int x = 0; x < r.getWidth(); x++)
          cells[cellIndex(b, y, x, r.getHeight(), r.getWidth(), r.getNumBands())] = (byte)r.getSample(x, y, b);
    return cells;
  }

  /**
   * The bitmap mask of the given layers over a window given in cells with the upper-left
   * coordinate added, as a two-entry gray palette: 0 shows as mask0 and 1 as mask1. A layer
   * without a bitmap mask has every cell valid, that is 1.
   */
  public BufferedImage getMaskImage(Connection conn, int level, int startCol, int startRow, int endCol, int endRow,
                                    Vector layerNo, int mask0, int mask1)
    throws GeoRasterException
  {
    for (Object layer : layerNo)
      if (meta.getBitmapMask(((Number)layer).intValue()))
        throw new GeoRasterException("-13467;Bitmap mask blocks are not supported.");
    byte[] gray = {(byte)mask0, (byte)mask1};
    BufferedImage mask = new BufferedImage(endCol - startCol + 1, endRow - startRow + 1,
                                           BufferedImage.TYPE_BYTE_INDEXED, new IndexColorModel(8, 2, gray, gray, gray));
    WritableRaster r = mask.getRaster();
    for (int y = 0; y < r.getHeight(); y++)
      for (int x = 0; x < r.getWidth(); x++)
        r.setSample(x, y, 0, 1);
    return mask;
  }
}
