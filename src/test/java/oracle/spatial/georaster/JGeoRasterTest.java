/*
 * Helpers here connect, fetch a raster's STRUCT by id and raster data table, load and check it,
 * and compare fetched windows with reference PNG resources; the viewer and tool tests reuse them.
 * Tests read windows across block edges, at pyramid level 1 and with remapped or single bands, and
 * expect GeoRasterException for a bad band, level or window. Block row 1, column 1 is written back
 * through BlockStoreExample.storeBlock under several compression types, and the old cells are
 * restored in finally so later tests read the original block.
 */
package oracle.spatial.georaster;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.imageio.ImageIO;

import oracle.spatial.util.Util;
import oracle.sql.STRUCT;

import org.junit.jupiter.api.Test;

/** The raster API against the stand-in database, read as the programs read it. */
public class JGeoRasterTest
{
  public static Connection connect() throws SQLException
  {
    return Util.connect("localhost", "ORCL", "1521", "scott", "tiger", "thin", 10);
  }

  /**
   * Returns the GEOR column of the row matching raster id and raster data table; the table name is
   * spliced into the text and the two values are bound.
   */
  public static STRUCT select(Connection conn, String table, long id, String rdt) throws SQLException
  {
    PreparedStatement ps = conn.prepareStatement("select GEOR from " + table +
      " a where a.GEOR.rasterid = ? and a.GEOR.rasterdatatable = ?");
    ps.setLong(1, id);
    ps.setString(2, rdt);
    ResultSet rs = ps.executeQuery();
    // With no matching row the result is null.
    return rs.next() ? (STRUCT)rs.getObject("GEOR") : null;
  }

  public static BufferedImage png(String name) throws Exception
  {
    return ImageIO.read(JGeoRasterTest.class.getResource("/" + name));
  }

  public static JGeoRaster load(Connection conn, String table, long id, String rdt) throws Exception
  {
    JGeoRaster jgeor = JGeoRaster.load(select(conn, table, id, rdt));
    jgeor.checkXSchema(conn);
    return jgeor;
  }

  /** Each cell of the window equals the source cell scaled by 2^level, band by band. */
  public static void assertCells(BufferedImage source, int[] srcBands, BufferedImage got, int level, int x0, int y0)
  {
    // Window cell (x, y) is compared with source cell ((x + x0) << level, (y + y0) << level): at
    // level 1 with x0 = 250 and y0 = 150, window cell (0, 0) must equal source cell (500, 300),
    // the top-left cell of its 2 by 2 group; band b of got is checked against source band
    // srcBands[b].
    for (int y = 0; y < got.getHeight(); y++)
      for (int x = 0; x < got.getWidth(); x++)
        for (int b = 0; b < srcBands.length; b++)
          assertEquals(source.getRaster().getSample((x + x0) << level, (y + y0) << level, srcBands[b]),
                       got.getRaster().getSample(x, y, b), "cell " + x + "," + y + " band " + b);
  }

  /** Band details are read from the subLayers; the XML text can be asked for again. */
  @Test
  public void metadataReadsSubLayersAndPrintsTwice() throws Exception
  {
    String xml = new String(JGeoRasterTest.class.getResourceAsStream("/rgb.xml").readAllBytes(), "UTF-8");
    // A subLayer for layer 1, with id red and a0 of 2, is inserted right after the layerDimension
    // element, and getBandInfo()[0] must report both.
    JGeoRasterMeta meta = new JGeoRasterMeta(xml.replace("</layerDimension>", "</layerDimension><subLayer>" +
      "<layerNumber>1</layerNumber><layerID>red</layerID><scalingFunction><a0>2</a0></scalingFunction></subLayer>"));
    assertEquals("red", meta.getBandInfo()[0].getBandID());
    assertEquals(2, meta.getBandInfo()[0].getA0());
    // Asked twice, so a second getXMLText call must still return the full text.
    assertTrue(meta.getXMLText().contains("rasterInfo"));
    assertTrue(meta.getXMLText().contains("rasterInfo"));
  }

  @Test
  public void windowAcrossBlocksHoldsTheRightCells() throws Exception
  {
    Connection conn = connect();
    JGeoRaster jgeor = load(conn, "IMAGES", 1, "RDT_IMAGES");
    // Bounds are inclusive and given as level, first column, first row, last column, last row:
    // columns 100 to 300 give 201 cells and rows 120 to 140 give 21, crossing the block edges at
    // 128 and 256.
    BufferedImage got = jgeor.getRasterImage(conn, 0, 100, 120, 300, 140);
    assertEquals(201, got.getWidth());
    assertEquals(21, got.getHeight());
    assertCells(png("rgb.png"), new int[] {0, 1, 2}, got, 0, 100, 120);
  }

  @Test
  public void pyramidLevelWindowIsCutAtTheLevelsEdge() throws Exception
  {
    Connection conn = connect();
    JGeoRaster jgeor = load(conn, "IMAGES", 1, "RDT_IMAGES");
    // Level 1 of the 600 by 400 raster is 300 by 200, so a window from column 250 and row 150
    // asking up to 999 is cut to 50 by 50.
    BufferedImage got = jgeor.getRasterImage(conn, 1, 250, 150, 999, 999);
    assertEquals(50, got.getWidth());
    assertEquals(50, got.getHeight());
    assertCells(png("rgb.png"), new int[] {0, 1, 2}, got, 1, 250, 150);
  }

  @Test
  public void defaultBandsMapToRedGreenBlue() throws Exception
  {
    Connection conn = connect();
    JGeoRaster jgeor = load(conn, "IMAGES", 1, "RDT_IMAGES");
    // Red becomes band 3 and blue band 1 while green stays band 2, so the image holds source bands
    // 2, 1, 0 counted from zero.
    jgeor.setDefaultRed(3);
    jgeor.setDefaultBlue(1);
    assertCells(png("rgb.png"), new int[] {2, 1, 0}, jgeor.getRasterImage(conn, 0, 0, 0, 40, 30), 0, 0, 0);
  }

  @Test
  public void singleBandBandSequentialRasterIsGray() throws Exception
  {
    Connection conn = connect();
    JGeoRaster jgeor = load(conn, "DEMS", 7, "RDT_DEMS");
    BufferedImage got = jgeor.getRasterImage(conn, 0, 0, 0, 299, 199);
    assertEquals(1, got.getRaster().getNumBands());
    assertCells(png("dem.png"), new int[] {0}, got, 0, 0, 0);
  }

  @Test
  public void wrongBandLevelOrWindowIsRefused() throws Exception
  {
    Connection conn = connect();
    JGeoRaster jgeor = load(conn, "IMAGES", 1, "RDT_IMAGES");
    // Band 3 in the band list, level 3 and a window starting at column 700, past the 600 columns,
    // must each throw GeoRasterException.
    assertThrows(GeoRasterException.class, () -> jgeor.getRasterImage(conn, 0, 0, 0, 9, 9, new int[] {3}));
    assertThrows(GeoRasterException.class, () -> jgeor.getRasterImage(conn, 3, 0, 0, 9, 9));
    assertThrows(GeoRasterException.class, () -> jgeor.getRasterImage(conn, 0, 700, 0, 709, 9));
  }

  /**
   * Stores the block in row and column block 1 with its red band inverted, compressed as given,
   * and reads it back; the mean difference of a cell stays within the tolerance. The old cells
   * are put back.
   */
  static void assertStoredBlockReadsBack(String compression, double tolerance) throws Exception
  {
    Connection conn = connect();
    JGeoRaster jgeor = load(conn, "IMAGES", 1, "RDT_IMAGES");
    // Block row 1, column 1 spans columns and rows 128 to 255; this read is kept as the original.
    Raster before = jgeor.getRasterImage(conn, 0, 128, 128, 255, 255).getRaster();
    // The cells go into a new raster, so before stays unchanged for the restore in finally.
    WritableRaster changed = before.createCompatibleWritableRaster();
    changed.setRect(before);
    // Only band 0 is inverted, 40 becoming 215.
    for (int y = 0; y < 128; y++)
      for (int x = 0; x < 128; x++)
        changed.setSample(x, y, 0, 255 - before.getSample(x, y, 0));
    // The block that storeBlock writes is given this raster through setJGeoRaster, so it is
    // compressed with the type set on this metadata object.
    jgeor.getMetadataObject().setCompressionType(compression);
    try
    {
      BlockStoreExample.storeBlock(conn, jgeor, "RDT_IMAGES", 1, 0, 1, 1, changed);
      Raster got = jgeor.getRasterImage(conn, 0, 128, 128, 255, 255).getRaster();
      double difference = 0;
      for (int y = 0; y < 128; y++)
        for (int x = 0; x < 128; x++)
          for (int b = 0; b < 3; b++)
            difference += Math.abs(changed.getSample(x, y, b) - got.getSample(x, y, b));
      // The summed absolute difference over 128 * 128 * 3 = 49152 samples is averaged; JPEG-B may
      // differ by a mean of 5, NONE and JP2-F by none.
      assertEquals(0, difference / (128 * 128 * 3), tolerance, compression);
    }
    finally
    {
      // Runs whether or not the assertion failed: compression goes back to NONE and the saved
      // cells are written uncompressed.
      jgeor.getMetadataObject().setCompressionType("NONE");
      BlockStoreExample.storeBlock(conn, jgeor, "RDT_IMAGES", 1, 0, 1, 1, before);
    }
  }

  @Test
  public void storedBlockIsReadBack() throws Exception
  {
    assertStoredBlockReadsBack("NONE", 0);
  }

  /** A block loaded and stored with no raster set keeps its bytes, compressed as the metadata says. */
  @Test
  public void loadedBlockIsStoredCompressed() throws Exception
  {
    Connection conn = connect();
    JGeoRaster jgeor = load(conn, "IMAGES", 1, "RDT_IMAGES");
    BufferedImage before = jgeor.getRasterImage(conn, 0, 128, 128, 255, 255);
    jgeor.getMetadataObject().setCompressionType("DEFLATE");
    try
    {
      // With null cells the block's own bytes are written back, here DEFLATE-compressed, and the
      // next read must match the earlier one exactly.
      BlockStoreExample.storeBlock(conn, jgeor, "RDT_IMAGES", 1, 0, 1, 1, null);
      assertCells(before, new int[] {0, 1, 2}, jgeor.getRasterImage(conn, 0, 128, 128, 255, 255), 0, 0, 0);
    }
    finally
    {
      jgeor.getMetadataObject().setCompressionType("NONE");
      BlockStoreExample.storeBlock(conn, jgeor, "RDT_IMAGES", 1, 0, 1, 1, before.getRaster());
    }
  }

  @Test
  public void compressedBlocksAreReadBack() throws Exception
  {
    assertStoredBlockReadsBack("JPEG-B", 5);
    assertStoredBlockReadsBack("JP2-F", 0);
  }
}
