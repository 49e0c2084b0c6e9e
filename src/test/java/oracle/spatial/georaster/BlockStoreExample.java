package oracle.spatial.georaster;

import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import oracle.spatial.util.Util;
import oracle.sql.STRUCT;

/**
 * The raster API used as a library: connect, load a GeoRaster, read a window of its cells, store
 * a changed block and read it back. The README tells how to run it.
 */
public class BlockStoreExample
{
  public static void main(String[] args) throws Exception
  {
    Connection conn = Util.connect("localhost", "ORCL", "1521", "scott", "tiger", "thin", 10);
    PreparedStatement ps = conn.prepareStatement("select GEOR from IMAGES a where a.GEOR.rasterid = ?" +
                                                 " and a.GEOR.rasterdatatable = ?");
    ps.setLong(1, 1);
    ps.setString(2, "RDT_IMAGES");
    ResultSet rs = ps.executeQuery();
    rs.next();
    JGeoRaster jgeor = JGeoRaster.load((STRUCT)rs.getObject("GEOR"));
    jgeor.checkXSchema(conn);
    rs.close();
    ps.close();

    // The block in row block 0, column block 1 at level 0: columns 128 to 255, rows 0 to 127.
    WritableRaster cells = jgeor.getRasterImage(conn, 0, 128, 0, 255, 127).getRaster();
    System.out.println("red cell at column 128, row 0: " + cells.getSample(0, 0, 0));
    for (int y = 0; y < cells.getHeight(); y++)
      for (int x = 0; x < cells.getWidth(); x++)
        cells.setSample(x, y, 0, 255 - cells.getSample(x, y, 0));
    storeBlock(conn, jgeor, "RDT_IMAGES", 1, 0, 0, 1, cells);
    System.out.println("after storing its inverse: " +
                       jgeor.getRasterImage(conn, 0, 128, 0, 255, 127).getRaster().getSample(0, 0, 0));
  }

  /**
   * Writes the cells, laid out as the raster's blocks are, into one block of the raster data
   * table, compressed as the raster's metadata says. With no cells, the block's own bytes are
   * written back.
   */
  public static void storeBlock(Connection conn, JGeoRaster jgeor, String rdt, long rasterId, int level,
                                int rowBlock, int columnBlock, Raster cells)
    throws Exception
  {
    conn.setAutoCommit(false);
    PreparedStatement ps = conn.prepareStatement("select rasterid, pyramidlevel, bandblocknumber, " +
      "rowblocknumber, columnblocknumber, blockmbr, rasterblock from " + rdt + " where rasterid = ?" +
      " and pyramidlevel = ? and rowblocknumber between ? and ? and columnblocknumber between ? and ?" +
      " for update");
    ps.setLong(1, rasterId);
    ps.setInt(2, level);
    ps.setInt(3, rowBlock);
    ps.setInt(4, rowBlock);
    ps.setInt(5, columnBlock);
    ps.setInt(6, columnBlock);
    ResultSet rs = ps.executeQuery();
    rs.next();
    JRaster block = JRaster.load(rs);
    block.setJGeoRaster(jgeor);
    if (cells != null)
      block.setRasterBlock(cells);
    block.storeRasterData();
    rs.close();
    ps.close();
    conn.commit();
  }
}
