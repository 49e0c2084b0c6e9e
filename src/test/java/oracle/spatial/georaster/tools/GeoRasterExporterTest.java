package oracle.spatial.georaster.tools;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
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

  BufferedImage export(String... extra) throws Exception
  {
    String[] base = {"localhost", "scott", "tiger", "ORCL", "thin", "dedicated", "1521", "T",
                     "IMAGES", "GEOR", "1,RDT_IMAGES", dir.toString(), "png"};
    String[] args = new String[base.length + extra.length];
    System.arraycopy(base, 0, args, 0, base.length);
    System.arraycopy(extra, 0, args, base.length, extra.length);
    GeoRasterExporter.main(args);
    File out = new File(dir.toFile(), "georaster_RDT_IMAGES_1.png");
    return out.exists() ? ImageIO.read(out) : null;
  }

  static void assertBands(BufferedImage source, int[] srcBands, BufferedImage got)
  {
    assertEquals(source.getWidth(), got.getWidth());
    assertEquals(source.getHeight(), got.getHeight());
    for (int y = 0; y < got.getHeight(); y += 7)
      for (int x = 0; x < got.getWidth(); x += 7)
        for (int b = 0; b < srcBands.length; b++)
          assertEquals(source.getRaster().getSample(x, y, srcBands[b]), got.getRaster().getSample(x, y, b));
  }

  @Test
  public void exportWritesTheWholeRaster() throws Exception
  {
    assertBands(JGeoRasterTest.png("rgb.png"), new int[] {0, 1, 2}, export());
  }

  @Test
  public void exportTakesTheChosenBands() throws Exception
  {
    assertBands(JGeoRasterTest.png("rgb.png"), new int[] {2, 1, 0}, export("", "1,2,3", "3,2,1"));
  }

  @Test
  public void exportRefusesWrongArguments() throws Exception
  {
    assertNull(export("", "1,2,3"), "band numbers without RGB bands");
    assertNull(export("", "1,2", "1,2"), "two bands");
  }
}
