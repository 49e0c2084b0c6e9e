/*
 * Runs the exporter's main with a fixed argument list plus extras, catches what it prints by
 * swapping System.out, and reads back the PNG it writes into a temporary folder. Images are
 * compared with the reference on a grid of every seventh cell; each refusal must print its reason
 * and leave no file.
 */
package oracle.spatial.georaster.tools;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import oracle.spatial.georaster.JGeoRasterTest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The exporter's command line, writing rasters of the stand-in database to image files. */
public class GeoRasterExporterTest
{
  @TempDir
  Path dir;

  /** What the last export printed. */
  String printed;

  /** The README's arguments, followed by the extra ones. */
  String[] args(String... extra)
  {
    // Index 2 holds the password and index 10 the raster as id,raster data table; the refusal test
    // changes these two.
    String[] base = {"localhost", "scott", "tiger", "ORCL", "thin", "dedicated", "1521", "T",
                     "IMAGES", "GEOR", "1,RDT_IMAGES", dir.toString(), "png"};
    String[] args = new String[base.length + extra.length];
    System.arraycopy(base, 0, args, 0, base.length);
    System.arraycopy(extra, 0, args, base.length, extra.length);
    return args;
  }

  /** Runs the exporter; the file it wrote, or null. */
  BufferedImage export(String[] args) throws Exception
  {
    // System.out is restored in finally, even when main throws.
    PrintStream stdout = System.out;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    System.setOut(new PrintStream(out, true));
    try
    {
      GeoRasterExporter.main(args);
    }
    finally
    {
      System.setOut(stdout);
    }
    printed = out.toString();
    // The exporter is expected to name the file from raster data table and id; if it is absent the
    // result is null.
    File file = new File(dir.toFile(), "georaster_RDT_IMAGES_1.png");
    return file.exists() ? ImageIO.read(file) : null;
  }

  static void assertBands(BufferedImage source, int[] srcBands, BufferedImage got)
  {
    assertEquals(source.getWidth(), got.getWidth());
    assertEquals(source.getHeight(), got.getHeight());
    // Only every seventh cell in each direction is compared: 0, 7, 14 and so on.
    for (int y = 0; y < got.getHeight(); y += 7)
      for (int x = 0; x < got.getWidth(); x += 7)
        for (int b = 0; b < srcBands.length; b++)
          assertEquals(source.getRaster().getSample(x, y, srcBands[b]), got.getRaster().getSample(x, y, b));
  }

  @Test
  public void exportWritesTheWholeRaster() throws Exception
  {
    assertBands(JGeoRasterTest.png("rgb.png"), new int[] {0, 1, 2}, export(args()));
    assertTrue(printed.contains("Finished Export"), printed);
  }

  @Test
  public void exportTakesTheChosenBands() throws Exception
  {
    // The band lists 1,2,3 and 3,2,1 give an image holding source bands 2, 1, 0.
    assertBands(JGeoRasterTest.png("rgb.png"), new int[] {2, 1, 0}, export(args("", "1,2,3", "3,2,1")));
  }

  /** Each refusal prints why and writes no file. */
  void assertRefused(String[] args, String why) throws Exception
  {
    assertNull(export(args), why);
    assertTrue(printed.contains(why), printed);
  }

  @Test
  public void exportRefusesWrongArgumentsLoginAndRaster() throws Exception
  {
    // One extra band list alone is refused as a wrong parameter count; two lists of two bands are
    // refused for their band count.
    assertRefused(args("", "1,2,3"), "Error: incorrect parameter specification.");
    assertRefused(args("", "1,2", "1,2"), "Give one or three bands, not \"1,2\".");
    String[] login = args();
    login[2] = "wrong";
    assertRefused(login, "ORA-01017: invalid username/password");
    String[] raster = args();
    raster[10] = "2,RDT_IMAGES";
    assertRefused(raster, "No GeoRaster object found at rasterid = 2, rdt = RDT_IMAGES");
  }
}
