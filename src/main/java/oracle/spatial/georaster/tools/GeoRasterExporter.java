/*
 * Exports one GeoRaster from the database to a file from the command line. Its arguments are host,
 * user, password, SID, protocol, server, port, a thick-connection flag, table, column,
 * "rasterid,rasterdatatable", output directory and file type, then optional output options, band
 * numbers and RGB bands. It connects, selects the raster by ID and data table, and passes each
 * matching object to GeoRasterAdapter.exportFromDB. Failures are printed rather than thrown, and
 * several of them end the process through System.exit(0).
 */
package oracle.spatial.georaster.tools;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.StringTokenizer;

import oracle.jdbc.OraclePreparedStatement;
import oracle.spatial.georaster.GeoRasterAdapter;
import oracle.spatial.georaster.GeoRasterException;
import oracle.spatial.util.Util;
import oracle.sql.NUMBER;
import oracle.sql.STRUCT;

/**
 * GeoRasterExporter<p>
 * Main class used to export GeoRasters to various file formats
 *
 */
public class GeoRasterExporter
{

  public static void main (String[] args)
    throws SQLException, IOException, Exception
  {
    // Exactly 13 arguments are required; a 14th sets output options, and band and RGB selection
    // need exactly 16.
    if (args.length < 13)
    {      
      System.out.println("Error: missing parameter.");
      System.exit(0);
    }
 
    String dbHost = args[0].trim();
    String dbUser = args[1].trim();
    String dbPass = args[2].trim();
    String dbSid = args[3].trim();
    String dbProtocol = args[4].trim();
    String dbServer = args[5].trim();
    String dbPort = args[6].trim();
    // The flag is checked without trimming and case-sensitively, so only a value starting with
    // capital T chooses the thick connection.
    boolean isThick = args[7].startsWith("T");
    String rasterTable = args[8].trim();
    String rasterCol = args[9].trim();
    String geoRasterId = args[10].trim();
    String outDirPath = args[11].trim();
    String outFileType = args[12].trim();
    String outOptions = "";
    if (args.length > 13)
      outOptions = args[13];
    
    try
    {     
      // The ID must contain exactly one comma, for example "12,RDT_1"; any other count is
      // rejected.
      StringTokenizer strTok = new StringTokenizer(geoRasterId, ",");
      if (strTok.countTokens() != 2)
        throw new GeoRasterException("GeoRaster object must be " +
                             "specified as \"rasterid,rasterdatatable\"");
            
      String rasterID = strTok.nextToken().trim();
      String rdt = strTok.nextToken().trim();

      NUMBER geoRasterID = new NUMBER(Long.parseLong(rasterID)); // get GeoRaster's ID
      
      Connection conn = null;

      if (isThick)
      {            
        // One row is fetched, so the row prefetch is 1.
        conn = Util.connect (dbHost,dbSid,dbPort,dbUser,dbPass,dbProtocol,1);
      }
      else
      {
        // Without the thick flag, the default server-side JDBC connection URL is used.
        conn = DriverManager.getConnection ("jdbc:default:connection:");
      }

      if (conn == null)
      {
        System.out.println("Cannot get connection.");
        System.exit(0);
      }
      else
      {
        System.out.println("Got connection");
      }
      
      // Table and column names are placed into the SQL text, while the raster ID and data table
      // are bound.
      PreparedStatement cols_stmt = conn.prepareStatement("select a."+ 
          rasterCol + " from "+ rasterTable + " a where a." +
          rasterCol + ".rasterid = ? and a." + rasterCol + 
          ".rasterdatatable = ?");

      ((OraclePreparedStatement)cols_stmt).setNUMBER(1, geoRasterID);// set 1st ? to RasterId 
      cols_stmt.setString(2, rdt.toUpperCase());      // set 2nd ? to RasterDataTable

      ResultSet cols_rset = null;
      try
      {
        // A failing query is reported as a missing table, column or data-table attribute, and the
        // process exits.
        cols_rset = cols_stmt.executeQuery(); 
      }
      catch (SQLException s)
      {
        System.out.println("DB Access Error: One or more of the following was not found:\n"+
            rasterTable +", "+ rasterCol +", " + rasterTable +"."+ rasterCol +
            ".rasterdatatable\n\n");
        System.exit(0);
      }

      boolean imageFound = false;
      STRUCT jgeor;
      while (cols_rset.next())  // the query selects by RasterId and RDT
      {
        // The object is fetched by the column argument in upper case, the form in which Oracle
        // names unquoted columns.
        jgeor = (STRUCT)cols_rset.getObject(args[9].toUpperCase());
        
        String bandNumbers = null;
        String rgbBands = null;

        if (args.length > 14)
        {
          // More than 14 arguments must be exactly 16; otherwise the method returns without
          // closing the connection.
          if (args.length != 16)
          {
            System.out.println("Error: incorrect parameter specification.");
            return;
          }
          bandNumbers = args[14].trim();
          rgbBands = args[15].trim();
        }
        GeoRasterAdapter.exportFromDB(outDirPath,outFileType,bandNumbers, 
                       rgbBands, outOptions, jgeor, conn);
        imageFound = true;
      }
        
      // No match is reported, and the resources are closed, before returning.
      if (!imageFound)
      {
        System.out.println("No GeoRaster object found at rasterid = "+ geoRasterID.longValue() +", rdt = "+rdt);
        cols_rset.close();
        cols_stmt.close();
        conn.close();
        return;
      }
      
      if (cols_rset != null)
        cols_rset.close();

      cols_stmt.close();
      
      conn.close();
      System.out.println("Finished Export");
    }
    catch (Exception e)
    {
      // Any exception, including a non-numeric raster ID, ends up here and is printed as its class
      // name and message.
      System.out.println(e.getClass().getName() + ": " + e.getMessage());
    }
    return;
  }
}
