package oracle.spatial.georaster;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.StringTokenizer;

import javax.imageio.ImageIO;

import oracle.sql.Datum;
import oracle.sql.STRUCT;

/**
 * Exports a GeoRaster object from the database to an image file, through javax.imageio.
 */
public class GeoRasterAdapter
{
  /**
   * Writes the whole raster at full resolution to outDir as georaster_RDT_RASTERID.ext, in a
   * format javax.imageio writes (PNG, TIFF, JPEG, BMP, GIF). The bands are rgbBands, else
   * bandNumbers, else the default red, green and blue (or the first band): one or three band
   * numbers counted from 1, separated by commas. Options are not used by these formats.
   */
  public static File exportFromDB(String outDir, String fileType, String bandNumbers, String rgbBands,
                                  String options, STRUCT geor, Connection conn)
    throws SQLException, IOException, GeoRasterException
  {
    String format = fileType.trim().toLowerCase();
    if (!ImageIO.getImageWritersByFormatName(format).hasNext())
      throw new GeoRasterException("-13481;File type " + fileType + " is not supported.");
    JGeoRaster jgeor = JGeoRaster.load(geor);
    jgeor.checkXSchema(conn);
    String chosen = rgbBands != null ? rgbBands : bandNumbers;
    int w = jgeor.getGeometricDimension().width - 1, h = jgeor.getGeometricDimension().height - 1;
    BufferedImage image;
    if (chosen == null)
      image = jgeor.getRasterImage(conn, 0, 0, 0, w, h);
    else
    {
      StringTokenizer st = new StringTokenizer(chosen, ", ");
      int[] bands = new int[st.countTokens()];
      if (bands.length != 1 && bands.length != 3)
        throw new GeoRasterException("-13481;Give one or three bands, not \"" + chosen + "\".");
      for (int i = 0; i < bands.length; i++)
        bands[i] = Integer.parseInt(st.nextToken()) - 1;
      image = jgeor.getRasterImage(conn, 0, 0, 0, w, h, bands);
    }
    Datum[] attrs = geor.getOracleAttributes();
    File out = new File(outDir, "georaster_" + attrs[2].stringValue() + "_" + attrs[3].longValue() + "." + format);
    if (!ImageIO.write(image, format, out))
      throw new GeoRasterException("-13481;File type " + fileType + " cannot hold this raster.");
    return out;
  }
}
