/*
 * Holds one block of a GeoRaster: its raster id, pyramid level, layer, row and column, its MBR
 * geometry, the BLOB locator for its data and, optionally, the block's bytes or a java.awt Raster
 * holding its cells. The static loaders build an instance from a JDBC row or a STRUCT whose first
 * seven attributes come in that same order, and some of them read the whole BLOB into memory. To
 * write a block, a caller sets the owning JGeoRaster and either cached bytes or a Raster, then
 * calls storeRasterData. That method turns each data bank into big-endian bytes, strips row-end
 * padding from sub-byte cells, compresses them through Compressor according to the owner's
 * metadata, and streams the result into the BLOB in chunks of the BLOB's buffer size. Static
 * helpers turn hexadecimal RAW values into NUMBER values.
 */
package oracle.spatial.georaster;

import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferDouble;
import java.awt.image.DataBufferFloat;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferShort;
import java.awt.image.DataBufferUShort;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.StringTokenizer;

import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import oracle.jdbc.OracleResultSet;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.georaster.compress.Compressor;
import oracle.spatial.georaster.compress.GeorJP2Interface;
import oracle.spatial.util.Logger;
import oracle.sql.BLOB;
import oracle.sql.Datum;
import oracle.sql.NUMBER;
import oracle.sql.RAW;
import oracle.sql.STRUCT;

/**
   An instance of <code>JRaster</code> denotes a raster block in a GeoRaster.
   Refer to the Oracle Spatial Developer's Guide for more information on
   the importance of raster blocks with GeoRaster.
 <p>
   This class is used as a convenience for managing the blocks
   of a Spatial GeoRaster.
 */
public class JRaster
{
  // Logger for this class.
    private final static Logger log = Logger.getLogger("oracle.rasterviewer.JRaster");

    /**
     * GeoRaster id of the block; print reads it through longValue, so it must be set before
     * printing.
     */
    private NUMBER    rasterId;

    /**
     * Position of the block in its GeoRaster; these default to zero and are only copied around and
     * printed here, except pyramidLevel, which selects the block sizes passed to the compressor.
     */
    private int pyramidLevel   = 0;
    private int layerNumber    = 0;
    private int rowNumber      = 0;
    private int columnNumber   = 0;
    private JGeometry blockMBR = null;
    /**
     * Locator used both as the read source in the loaders and as the write target in the store
     * methods; when it is null, every store method returns without writing.
     */
    private BLOB      rasterBlockBlob = null;
    /**
     * Whole block bytes, either read from the BLOB or supplied to the constructor; storeRasterData
     * may replace this array with its compressed form.
     */
    private byte[]    rasterBlock = null;
    private Object    rasterBlockCD;
    /**
     * True when rasterBlock holds the bytes to store; it picks the byte-array path over the Raster
     * path in storeRasterData.
     */
    private boolean   rawByteCached = false;
    private boolean   pinned           = false;

    /**
     * Cell data supplied through setRasterBlock and written bank by bank by storeRasterData.
     */
    private java.awt.image.Raster bufferedRasterBlock = null;

    /**
     * Owning GeoRaster, the source of cell depth, interleaving, compression settings, block sizes
     * and the database connection; it stays null until setJGeoRaster is called.
     */
    private JGeoRaster jgeorRef = null;
    
    /**
       Returns a new <code>JRaster</code> object.
       @param rasterId     the GeoRaster ID.
       @param pyramidLevel the level in the pyramid of this Spatial GeoRaster.
       @param layerNumber  the layer in this GeoRaster.
       @param rowNumber    the row in this raster block.
       @param columnNumber the column in this raster block.
       @param blockMBR     the MBR (geometry in Java) of this raster block.
       @param rasterBlockBlob  the BLOB containing the data of this raster block.
    */
    public JRaster( NUMBER rasterId,
		    int pyramidLevel,
		    int layerNumber,
		    int rowNumber,
		    int columnNumber,
		    JGeometry blockMBR,
		    BLOB rasterBlockBlob )
    {
	// This constructor leaves rasterBlock null and rawByteCached false, so a later store writes
	// only a Raster supplied with setRasterBlock.
	this.rasterId       = rasterId;
	this.pyramidLevel   = pyramidLevel;
	this.layerNumber    = layerNumber;
	this.rowNumber      = rowNumber;
	this.columnNumber   = columnNumber;
	this.blockMBR       = blockMBR;
	this.rasterBlockBlob = rasterBlockBlob;
    }

    /**
     * Same as the constructor above, but also keeps the block's bytes; rawByteCached becomes true
     * exactly when those bytes are non-null.
     */
    public JRaster( NUMBER rasterId,
		    int pyramidLevel,
		    int layerNumber,
		    int rowNumber,
		    int columnNumber,
		    JGeometry blockMBR,
		    BLOB rasterBlockBlob,
		    byte[] rasterBlock )
    {
	this.rasterId       = rasterId;
	this.pyramidLevel   = pyramidLevel;
	this.layerNumber    = layerNumber;
	this.rowNumber      = rowNumber;
	this.columnNumber   = columnNumber;
	this.blockMBR       = blockMBR;
	this.rasterBlockBlob = rasterBlockBlob;
	this.rasterBlock    = rasterBlock;
	this.rawByteCached  = rasterBlock != null;
    }

    /**
       Returns the GeoRaster ID of this raster block.
    */
    public NUMBER getRasterId()
    {
	return rasterId;
    }

    /**
       Returns the level in the pyramid of this Spatial GeoRaster.
    */
    public int getPyramidLevel()
    {
	return pyramidLevel;
    }

    /**
       Returns the layer in the Spatial GeoRaster
       that this this raster block is in.
    */
    public int getLayerNumber()
    {
	return layerNumber;
    }

    /**
       Returns the row of this raster block.
    */
    public int getRowNumber()
    {
	return rowNumber;
    }

    /**
       Returns the column of this raster block.
    */
    public int getColumnNumber()
    {
	return columnNumber;
    }

    /**
       Returns the MBR (geometry in Java) of this raster block.
    */
    public JGeometry getBlockMBR()
    {
	return blockMBR;
    }

    /**
     * Returns the field itself rather than a copy, and after a compressed store it holds the
     * compressed bytes.
     */
    public byte[] getRasterBlock()
    {
	return rasterBlock;
    }

    /**
       Sets the GeoRaster ID of this raster block.
       @param rasterId the GeoRaster ID.
    */
    public void setRasterId( NUMBER rasterId )
    {
	this.rasterId = rasterId;
    }

    /**
       Sets the level in the pyramid for this raster block.
       @param pyramidLevel the level in the pyramid.
    */
    public void setPyramidLevel( int pyramidLevel )
    {
	this.pyramidLevel = pyramidLevel;
    }

    /**
       Sets the layer in the Spatial GeoRaster
       that this this raster block is in.
       @param layerNumber the layer number to set.
    */
    public void setLayerNumber( int layerNumber )
    {
	this.layerNumber = layerNumber;
    }

    /**
       Sets the row of this raster block.
    */
    public void setRowNumber( int rowNumber )
    {
	this.rowNumber = rowNumber;
    }

    /**
       Sets the column of this raster block.
    */
    public void setColumnNumber( int columnNumber )
    {
	this.columnNumber = columnNumber;
    }

    /**
       Sets the MBR (geometry in Java) of this raster block.
    */
    public void setBlockMBR( JGeometry blockMBR )
    {
	this.blockMBR = blockMBR;
    }

    /**
     * Must be called before storeRasterData or storeRasterDataStream, because compression and
     * unpadding read all their settings through this reference.
     */
    public void setJGeoRaster( JGeoRaster jgeorRef )
    {
      this.jgeorRef = jgeorRef;
    }

    /**
     * Clearing rawByteCached makes the next storeRasterData write this Raster even if cached bytes
     * exist; rasterBlock itself is left as it was.
     */
    public void setRasterBlock( java.awt.image.Raster bufferedRasterBlock )
    {
      this.bufferedRasterBlock = bufferedRasterBlock;
      this.rawByteCached = false;
    }
    
    /**
     * Expects the row columns in this order: NUMBER id, pyramid level, layer, row, column, the MBR
     * as a geometry STRUCT, and the BLOB; the whole BLOB is copied into memory through a 4096-byte
     * buffer.
     */
    public static final JRaster load( ResultSet rs )
	throws SQLException, IOException, GeoRasterException
    {
 	NUMBER      rid;
	int         pl;
	int         ln;
	int         rn;
	int         cn;
	JGeometry   blockMBR;
	BLOB rasterBlockBlob = null;
	byte[]     rasterBlock = null;
	// The cast requires an Oracle JDBC result set; any other ResultSet implementation fails here
	// with ClassCastException.
	rid = ((OracleResultSet)rs).getNUMBER(1);
	pl = rs.getInt(2);
	ln = rs.getInt(3);
	rn = rs.getInt(4);
	cn = rs.getInt(5);
	blockMBR = JGeometry.load( (STRUCT)rs.getObject(6) );
	
	InputStream       is = null;
	ByteArrayOutputStream temp = null;
        try {
	rasterBlockBlob = ((OracleResultSet)rs).getBLOB(7);	    
	is = rasterBlockBlob.getBinaryStream();
	temp = new ByteArrayOutputStream(4096);
	byte[] b = new byte[4096];
	int count = 0;
	// Copying stops when read returns -1 at the end of the stream, or a count of 0.
	while ( ( count = is.read(b) ) > 0 )
        {
          temp.write(b, 0, count);
        } 
	rasterBlock = temp.toByteArray();
        }
        catch (IOException e ) { /* do nothing */ }
        finally 
        { 
          // Close failures are ignored, including the NullPointerException raised when the BLOB
          // stream was never opened.
          try
          {
            is.close();
            temp.close();
          } 
          catch (Exception e) { /* do nothing */ }
        }
        // A null here means an IOException was swallowed before the copy finished; an empty BLOB
        // yields a zero-length array and passes this check.
        if ( rasterBlock == null )
          throw new GeoRasterException("-13464;");
	log.debug("raster block data length = " + rasterBlock.length);
	return new JRaster(rid, pl, ln, rn, cn, blockMBR, rasterBlockBlob, rasterBlock);
    }


    /**
     * Reads the same seven columns as load(ResultSet) but keeps only the BLOB locator, so no block
     * data crosses the connection until it is read or written later.
     */
    public static final JRaster loadStructLocator( ResultSet rs )
	throws SQLException, GeoRasterException
    {
 	NUMBER      rid;
	int         pl;
	int         ln;
	int         rn;
	int         cn;
	JGeometry   blockMBR;
	BLOB rasterBlockBlob = null;
	rid = ((OracleResultSet)rs).getNUMBER(1);
	pl = rs.getInt(2);
	ln = rs.getInt(3);
	rn = rs.getInt(4);
	cn = rs.getInt(5);
	blockMBR = JGeometry.load( (STRUCT)rs.getObject(6) );
	
	rasterBlockBlob = ((OracleResultSet)rs).getBLOB(7);

        // A SQL NULL in the BLOB column is rejected with the same -13464 code used by the loaders
        // that read data.
        if ( rasterBlockBlob == null )
          throw new GeoRasterException("-13464;");
	return new JRaster(rid, pl, ln, rn, cn, blockMBR, rasterBlockBlob);
    }

    /**
     * Takes the attributes of the STRUCT in the same order as the result-set columns of
     * load(ResultSet), and copies the BLOB attribute fully into memory.
     */
    public static final JRaster load( STRUCT rasterStruct )
	throws SQLException, GeoRasterException
    {
 	NUMBER      rid;
	int         pl;
	int         ln;
	int         rn;
	int         cn;
	JGeometry   blockMBR;
	Datum[] attrs = rasterStruct.getOracleAttributes();
	InputStream       is = null;
	ByteArrayOutputStream temp = null;
	BLOB rasterBlockBlob = null;
	byte[]     rasterBlock = null;
	// The id passes through longValue, so any fractional part of the stored number is dropped.
	rid = new NUMBER(attrs[0].longValue());
	pl = attrs[1].intValue();
	ln = attrs[2].intValue();
	rn = attrs[3].intValue();
	cn = attrs[4].intValue();
	blockMBR = JGeometry.load( (STRUCT)attrs[5] );
	
        try {
	// The locator and the stream are both taken from the seventh attribute, so a non-BLOB value
	// fails on the cast before any reading starts.
	rasterBlockBlob = (BLOB)attrs[6];
	is = attrs[6].binaryStreamValue();
	temp = new ByteArrayOutputStream(4096);
	byte[] b = new byte[4096];
	int count = 0;
	while ( ( count = is.read(b) ) > 0 )
	  temp.write(b, 0, count);
	    
	rasterBlock = temp.toByteArray();
        }
        catch (IOException e ) { /* do nothing */ }
        finally { 
          try {
            is.close();
            temp.close();
          } 
          catch (Exception e) { /* do nothing */ }
        }

        // As in load(ResultSet), only a swallowed IOException leaves this null; an empty BLOB
        // gives an empty array.
        if ( rasterBlock == null )
          throw new GeoRasterException("-13464;");
	return new JRaster(rid, pl, ln, rn, cn, blockMBR, rasterBlockBlob, rasterBlock);
    }

    /**
     * Builds a locator-only block from the STRUCT; unlike loadStructLocator it has no null check,
     * so a null BLOB attribute produces a block that every store method skips.
     */
    public static final JRaster loadStruct( STRUCT rasterStruct )
	throws SQLException
    {
 	NUMBER      rid;
	int         pl;
	int         ln;
	int         rn;
	int         cn;
	JGeometry   blockMBR;
	Datum[] attrs = rasterStruct.getOracleAttributes();
	BLOB rasterBlockBlob = null;
	rid = new NUMBER(attrs[0].longValue());
	pl = attrs[1].intValue();
	ln = attrs[2].intValue();
	rn = attrs[3].intValue();
	cn = attrs[4].intValue();
	blockMBR = JGeometry.load( (STRUCT)attrs[5] );

	rasterBlockBlob = (BLOB)attrs[6];
	return new JRaster(rid, pl, ln, rn, cn, blockMBR, rasterBlockBlob);
    }


    public void loadRasterData( JGeoRasterMeta geoRasterMeta )
    {
    }


    /**
     * Cell depths below 8 bits pack several cells into each byte; storeRasterData then runs byte
     * banks through unpadMPP.
     */
    private boolean isMPP()
    {
      if ( jgeorRef.getCellDepth() < 8 ) 
        return true; 
      else
        return false;
    }

    /**
     * Returns null when no compression applies, and the caller then writes the raw bytes. The
     * interleaving code is translated into the compressor's orientation code (1 to 1, 2 to 3, 3 to
     * 2) before each format checks its limits and calls Compressor.
     */
    private byte[] doCompression(byte[] rawbytes, int dataTypeSize) throws GeoRasterException, Exception
    {
      // Upper-casing makes the format comparisons case-insensitive; a null format from the owner
      // would throw here.
      String compressionType = jgeorRef.getCompressionFormat().toUpperCase();
      String raise;

      byte[] comp;
      if ( compressionType.compareTo("")==0 
           || compressionType.compareTo("NONE")==0 )
      {
        return null;
      }

      int orient;
      switch ( jgeorRef.getInterleaving() )
      {
        case 1:
            orient = 1;
            break;     
        case 2:
            orient = 3;
            break;
        case 3:
            orient = 2;
            break;
        default:
          throw new GeoRasterException("-13466; Interleaving not supported for compression.");
      }


      // Stays null for any format name other than the JP2, JPEG and DEFLATE names below, so
      // unknown formats are stored uncompressed.
      comp = null;
      if ( compressionType.compareTo("JP2-C")==0 
           || compressionType.compareTo("JP2-F")==0 ) 
      {
        // JPEG2000 needs a database whose Spatial version has a major number of at least 11, so
        // the version string is fetched first.
        PreparedStatement ps = jgeorRef.getConnection().prepareStatement("select sdo_version from dual");
        ResultSet rs = ps.executeQuery();
        // anything less then 11 is not supported
        int release = 0;
        boolean  supported = false;
        String sdoversion = "";
        try {
          if ( rs.next() )
            sdoversion = rs.getString(1);
        }
        catch ( Exception e ) {
          raise = "-13485;Error occurred while retrieving the Oracle Spatial "+
                  "GeoRaster version from the database.";
          throw new GeoRasterException(raise);
        }
        finally {
          // The result set and the statement are closed whether or not reading the version failed.
          rs.close();
          ps.close();
        }
        // Only the first dot-separated token counts: "11.2.0" gives major 11 and is supported,
        // "10.2.0" is rejected, and an empty string (no row) has no token, so it is rejected too.
        // A non-numeric first token throws NumberFormatException.
        StringTokenizer versionTokens = new StringTokenizer(sdoversion, ".");
        if ( versionTokens.hasMoreTokens() )
        {
          int major = Integer.parseInt(versionTokens.nextToken());
          if ( major >= 11 ) release = 1;
          if ( release != 0 ) supported = true;
          else supported = false;
        }

        if ( !supported )
        {
          raise = "-13485;JPEG2000 compression is not supported with Oracle "+
                  "Spatial GeoRaster database version " + sdoversion;
          throw new GeoRasterException(raise);
        }

        /*****************************************************************/
        /* Verify that the number of bands per block is within range for */
        /* compression.  JP2 does not support more than 16384 bands.      */
        /*****************************************************************/
        if ( jgeorRef.getBandBlockSize() > 16384 )
        {
          raise = "-13466;Too many bands.";
          throw new GeoRasterException(raise);
        } 

        // JPEG2000 accepts cell depths up to 32 bits; deeper cells are refused before the
        // compressor is called.
        if ( jgeorRef.getCellDepth() > 32 )
        {
          raise = "-13466;Celldepth not supported for JPEG2000 compression.";
          throw new GeoRasterException(raise);
        } 
        // The JP2 overload also gets the connection, the compression ratio and the JP2 color space
        // from the owner.
        comp = Compressor.compressData(compressionType, 
                                       rawbytes,
                                       jgeorRef.getConnection(),
                                       Compressor.getCellDepthCode(jgeorRef.getCellDepthText()),
                                       jgeorRef.getColumnBlockSize(pyramidLevel),
                                       jgeorRef.getRowBlockSize(pyramidLevel),
                                       jgeorRef.getBandBlockSize(),
                                       orient,
                                       jgeorRef.getCompressionRatio(),
                                       jgeorRef.getJP2ColorSpace(),
                                       dataTypeSize);
      }
      else if ( compressionType.compareTo("JPEG-B")==0 
                || compressionType.compareTo("JPEG-F")==0 )
      {
        /*****************************************************************/
        /* Verify that the number of bands per block is within range for */
        /* compression.  JPEG-B and JPEG-F support a maximum of 4 bands.   */
        /*****************************************************************/
        if ( jgeorRef.getBandBlockSize() > 4
             || jgeorRef.getBandBlockSize() == 2
        )
        {
          // JPEG accepts only 1, 3 or 4 bands per block; 2 bands or more than 4 are refused.
          raise = "-13466;Number of bands per block " +
                  "not supported for JPEG compression: " +
                  jgeorRef.getBandBlockSize();
          throw new GeoRasterException(raise);
        } 

        // JPEG accepts only 8-bit cells.
        if ( jgeorRef.getCellDepth() != 8 )
        {
          raise = "-13466;Celldepth not supported for JPEG compression: " +
                  jgeorRef.getCellDepth();
          throw new GeoRasterException(raise);
        } 

        // JPEG uses the owner's compression quality rather than the ratio used for JP2.
        comp = Compressor.compressData(compressionType, 
                                       rawbytes,
                                       Compressor.getCellDepthCode(jgeorRef.getCellDepthText()),
                                       jgeorRef.getColumnBlockSize(pyramidLevel),
                                       jgeorRef.getRowBlockSize(pyramidLevel),
                                       jgeorRef.getBandBlockSize(),
                                       orient,
                                       jgeorRef.getCompressionQuality(),
                                       dataTypeSize);
        // process jpeg
      }
      else if ( compressionType.compareTo("DEFLATE")==0 )
      {
        // DEFLATE has no band or cell-depth limits here and takes the same arguments as JPEG.
        comp = Compressor.compressData(compressionType, 
                                       rawbytes,
                                       Compressor.getCellDepthCode(jgeorRef.getCellDepthText()),
                                       jgeorRef.getColumnBlockSize(pyramidLevel),
                                       jgeorRef.getRowBlockSize(pyramidLevel),
                                       jgeorRef.getBandBlockSize(),
                                       orient,
                                       jgeorRef.getCompressionQuality(),
                                       dataTypeSize);
      }
      return comp;
    }

    public void storeRasterDataStream(ImageInputStream iis, 
                                      ImageReader ir, 
                                      long blockMinCol, 
                                      long blockMinRow, 
                                      long blockMinBand, 
                                      long widthInBlocks, 
                                      long heightInBlocks, 
                                      long bandsInBlocks,
                                      int dataTypeSize,
                                      String compressionType,
                                      Connection conn) throws GeoRasterException, IllegalAccessException, Exception 
    {
      // Acts only when compressionType is exactly "JP2"; the comparison is case-sensitive, and for
      // any other value the method returns without writing.
      if ( compressionType.compareTo("JP2")==0 ) 
      {
        GeorJP2Interface JP2Handler = GeorJP2Interface.getInstance(conn);

        String raise;
        java.awt.image.Raster r;
        JGeoRasterMeta jgeorMeta = jgeorRef.getMetadataObject();
        
        int cellDepth = Compressor.getCellDepthCode(jgeorRef.getCellDepthText());
        float ratio = jgeorRef.getCompressionRatio(); 
        // The band count is the GeoRaster's total band dimension, not the bands per block.
        long bands = jgeorMeta.rasterInfo_dimensionSize_band;
        int orient = -1;

        switch ( jgeorRef.getInterleaving() )
        {
        case 1:
          orient = 1;
          break;     
        case 2:
          orient = 3;
          break;
        case 3:
          orient = 2;
          break;
        default:
          // An unsupported interleaving raises an exception whose message is an empty string.
          raise = "";
          throw new GeoRasterException(raise);
        } 

        // If the GeoRaster is stored compressed, the JP2 image is decoded into a Raster and
        // re-stored through storeRasterData, which applies the GeoRaster's own compression;
        // otherwise the decoder writes straight into this block's BLOB.
        String compressionFormat = jgeorRef.getCompressionFormat().toUpperCase();
        if ( compressionFormat.compareTo("")!=0 
             && compressionFormat.compareTo("NONE")!=0 )
        {
          // Block bounds are passed as inclusive first and last indices: blockMinCol 4 with
          // widthInBlocks 2 covers columns 4 to 5.
          r = JP2Handler.decompressDataJP2_NS(3, ir, iis,
                                             cellDepth, bands, orient, ratio, dataTypeSize,
                                             blockMinCol, // block x
                                             blockMinRow, // block y
                                             blockMinBand, // block band
                                             blockMinCol + widthInBlocks - 1, // block x last
                                             blockMinRow + heightInBlocks - 1, // block y last
                                             blockMinBand + bandsInBlocks - 1);
          // A null Raster from the decoder is reported as -13485.
          if ( r == null ) throw new GeoRasterException("-13485;");
          this.setRasterBlock(r);
          this.storeRasterData();
        }
        else
        {
          String s = JP2Handler.decompressDataJP2(3, ir, iis,
                                             rasterBlockBlob,
                                             cellDepth, bands, orient, ratio, dataTypeSize,
                                             blockMinCol, // block x
                                             blockMinRow, // block y
                                             blockMinBand, // block band
                                             blockMinCol + widthInBlocks - 1, // block x last
                                             blockMinRow + heightInBlocks - 1, // block y last
                                             blockMinBand + bandsInBlocks - 1,
                                             0,
                                             0);
          // The direct-write decoder returns "NONE" on success; any other string is thrown as the
          // exception message.
          if ( s.compareTo("NONE") != 0 ) throw new GeoRasterException(s);
        }
      }
    }

    // Writes the stream into the raster block BLOB as is, without decompression.
    public void storeRasterDataNoDecomp(ImageInputStream iis) throws Exception 
    {
      // With no locator, nothing is written and no error is raised.
      if ( rawByteCached || iis != null )
      {
        if ( rasterBlockBlob == null ) return;
        OutputStream os = null;
        try
        {
          // BLOB positions start at 1, so writing starts at the first byte, in pieces of the
          // BLOB's preferred buffer size.
          os = rasterBlockBlob.setBinaryStream(1L);
          int bufferSize = rasterBlockBlob.getBufferSize();

          byte[] buffer = new byte[bufferSize];

          int read = 0;
            // start at the beginning of the stream
          iis.seek(0);
          read = iis.read(buffer, 0, buffer.length);
          // ImageInputStream.read returns -1 at end of stream; each chunk is written with the
          // length actually read.
          while ( read > -1 )
          {
            os.write(buffer, 0, read);
            read = iis.read(buffer, 0, buffer.length);
          } 
        }
        catch (Exception e) { throw e; }
        finally { 
          try {
            // The BLOB stream is flushed and closed in finally, and any failure there is rethrown.
            os.flush();
            os.close();
          } 
          catch (Exception e) { throw e; }
        }
      }
    }

    public void storeRasterData() throws Exception
    {
      // With neither cached bytes nor a Raster there is nothing to store, so the method returns
      // before touching the BLOB.
      if (! rawByteCached )
        if ( bufferedRasterBlock == null) return;

      if ( rasterBlockBlob == null ) return;
      OutputStream os = null;
      try {
        byte[] rawBytes;
        byte[] compBytes;

        // Output starts at BLOB byte 1 and is written in pieces of the BLOB's buffer size; partial
        // pieces are gathered in buffer.
        os = rasterBlockBlob.setBinaryStream(1L);
        int bufferSize = rasterBlockBlob.getBufferSize();

        byte[] buffer = new byte[bufferSize];

        // cursorRaw is the read position inside the current bank's bytes. cursorRemainder is the
        // free space left at the end of buffer after the previous bank's tail. cursorBuffer is the
        // read offset on the cached-bytes path.
        int cursorBuffer = 0;
        int cursorRemainder = 0;
        int cursorRaw = 0;

        if ( !rawByteCached )
        {
  // use the following if user provides java.awt.image.Raster
          int numBanks;
          int i;

          // Each bank of the DataBuffer is converted, compressed and written in turn, so the BLOB
          // holds the banks one after another.
          DataBuffer dataBuffer = bufferedRasterBlock.getDataBuffer();
          int dataBufferType = dataBuffer.getDataType();
          numBanks = dataBuffer.getNumBanks();
          // getSize gives elements per bank, and the wider types below scale it to bytes: a USHORT
          // bank of 65536 elements becomes 131072. Byte banks keep the element count.
          int dataTypeSize = dataBuffer.getSize();
          int[] bankOffsets = dataBuffer.getOffsets();
          

          for ( i=0 ; i<numBanks ; i++ )
          {
            cursorRaw = cursorBuffer + bankOffsets[i];
            switch ( dataBufferType )
            {
              case DataBuffer.TYPE_BYTE:
                // Sub-byte cells lose their row-end padding bits before compression.
                if (isMPP()) {
                rawBytes = unpadMPP(((DataBufferByte)dataBuffer).getData(i));
                }
                else {
                rawBytes = ((DataBufferByte)dataBuffer).getData(i);
                }
                break;
              case DataBuffer.TYPE_USHORT:
                dataTypeSize = dataBuffer.getSize() * 2;
                // DataOutputStream writes big-endian, two bytes per element; signed and unsigned
                // shorts share one conversion because both are short arrays.
                rawBytes = convertShortToByteArray(((DataBufferUShort)dataBuffer).getData(i));
                break;
              case DataBuffer.TYPE_SHORT:
                dataTypeSize = dataBuffer.getSize() * 2;
                rawBytes = convertShortToByteArray(((DataBufferShort)dataBuffer).getData(i));
                break;
              case DataBuffer.TYPE_INT:
                dataTypeSize = dataBuffer.getSize() * 4;
                rawBytes = convertIntToByteArray(((DataBufferInt)dataBuffer).getData(i));
                break;
              case DataBuffer.TYPE_FLOAT:
                dataTypeSize = dataBuffer.getSize() * 4;
                // The JDK float buffer class is tried first, and when the buffer is JAI's class
                // instead, the cast fails and JAI's getData is used; the double case below works
                // the same way.
                try
                {
                  rawBytes = convertFloatToByteArray(((DataBufferFloat)dataBuffer).getData(i));
                }
                catch (ClassCastException e)
                {
                  rawBytes = convertFloatToByteArray(((javax.media.jai.DataBufferFloat)dataBuffer).getData(i));
                }
                break;
              case DataBuffer.TYPE_DOUBLE:
                dataTypeSize = dataBuffer.getSize() * 8;
                try
                {
                  rawBytes = convertDoubleToByteArray(((DataBufferDouble)dataBuffer).getData(i));
                }
                catch (ClassCastException e)
                {
                  rawBytes = convertDoubleToByteArray(((javax.media.jai.DataBufferDouble)dataBuffer).getData(i));
                }
                break;
              default:
                // Any other buffer type, such as TYPE_UNDEFINED, is refused.
                throw new GeoRasterException("-13467; The celldepth of the data is not supported for this operation.");
            }

            // Each bank is compressed on its own, and the compressed bytes replace the raw ones
            // when a format applies.
            compBytes = doCompression(rawBytes, dataTypeSize);
            if ( compBytes != null )
            {
              rawBytes = null;
              rawBytes = compBytes;
              compBytes = null;
            }
    // num bytes                      cursor
    // |-----------------------------|
    // |--------------------------|----------|-|
    //           a                      b      c
    // a = number of bytes written out already
    // b = remaining number of bytes from this databuffer
    // c = cursorRemainder - number of bytes left over from last databuffer
    // out to the file in blocks of 'bufferSize'

            int dbLength = rawBytes.length;
            // The previous bank's tail sits at the start of buffer, so the first cursorRemainder
            // bytes of this bank fill it up and a full buffer is written. For example, with
            // bufferSize 8192 and a 3000-byte tail, 5192 bytes are copied to buffer[3000..8191].
            if ( cursorRemainder > 0 )
            {
              System.arraycopy(rawBytes, cursorRaw, buffer, bufferSize - cursorRemainder, cursorRemainder);
              os.write(buffer);
              cursorRaw += cursorRemainder;
            }

            // Whole buffers are written while at least bufferSize bytes remain. With dbLength
            // 20000, cursorRaw 0 and bufferSize 8192, chunks at 0 and 8192 are written and the
            // loop stops at 16384 with 3616 bytes left.
            for ( ; cursorRaw<=(dbLength - bufferSize) ; cursorRaw+=bufferSize )
            {
              System.arraycopy(rawBytes, cursorRaw, buffer, 0, bufferSize);
              os.write(buffer);
            }
    
            // The bank ended on a chunk boundary, so nothing carries over to the next bank.
            if ( cursorRaw == dbLength ) 
            {
              cursorBuffer = 0;
              cursorRemainder = 0;
            }
            else
            {
              // The tail goes to the start of buffer; the last bank writes just the tail, while
              // earlier banks keep it and record the free space, so a 3616-byte tail with
              // bufferSize 8192 leaves cursorRemainder 4576.
              System.arraycopy(rawBytes, cursorRaw, buffer, 0, dbLength - cursorRaw);
              if ( i == numBanks - 1 )
                os.write(buffer, 0, (dbLength - cursorRaw));
              else
                cursorRemainder = bufferSize - (dbLength - cursorRaw);
              cursorBuffer = 0;
            }
          } // end for
        }
        else // assume it's a raw byte in bytes
        {
    // rawBytesCached
          compBytes = doCompression(rasterBlock, rasterBlock.length);
          // The cached bytes were compressed as one piece, with their byte length passed as the
          // data size; when a format applies, the compressed array replaces rasterBlock, so
          // getRasterBlock afterwards returns the compressed bytes.
          if ( compBytes != null )
          {
            rasterBlock = null;
            rasterBlock = compBytes;
            compBytes = null;
          }
          // Full buffers first, then the tail: with 10000 bytes and bufferSize 4096, the writes
          // are 4096, 4096 and 1808 bytes.
          for ( ; cursorBuffer <= (rasterBlock.length - bufferSize) ; cursorBuffer += bufferSize )
          {
            System.arraycopy(rasterBlock, cursorBuffer, buffer, 0, bufferSize);
            os.write(buffer);
          }
          if ( cursorBuffer < rasterBlock.length )
          {
            System.arraycopy(rasterBlock, cursorBuffer, buffer, 0, rasterBlock.length - cursorBuffer);
            os.write(buffer, 0, (rasterBlock.length - cursorBuffer));
          }
        }
      }
      catch (Exception e) { throw e; }
      finally { 
        try {
          // Flushing and closing in finally ends the BLOB write; a failure there is rethrown.
          os.flush();
          os.close();
        } 
        catch (Exception e) { throw e; }
      }
    }

    // get the padding amount from the rowendpad
    private int getPadAmt(int dataTypeBits, int usedBits)
    {
      return (dataTypeBits - usedBits);
    }

    // get the padding amount from the rowendpad
    private int getPadAmt(int usedBits)
    {
      // Bits needed to reach the next byte boundary: 60 used bits give 8 - 4 = 4. A multiple of 8
      // gives 8 rather than 0, and unpadData treats 8 the same as 0.
      return (8 - (usedBits % 8));
    }

    private int getPwrOf2(int length)
    {
      int n = 1;
      while (length < n) n *= 2;
      return n;
    }

    // Removes the row end padding bits of cells packed several per byte
    // (cell depth below 8).
    protected byte[] unpadData( byte[] b, 
                      int padAmt, 
                      int minX, 
                      int maxX, 
                      int minY, 
                      int maxY ) throws IOException
    {
      int height;
      int width;
      long outSize;

      // A pad of 0 or 8 means rows already end on byte boundaries, so the input array itself is
      // returned.
      if ( padAmt == 0 || padAmt == 8 )
      {
        return b;
      }

      // Here width is the number of bits per row and height the number of rows, and the output
      // holds width*height bits rounded up to whole bytes. For 30 two-bit cells per row and 10
      // rows: 60 bits x 10 = 600 bits = 75 bytes.
      height = maxY - minY;
      width = maxX - minX;

      int rawSize = b.length;

      int cellDepthCode = jgeorRef.getCellDepth();

      if (((width*height) % 8) > 0)
        outSize = (width*height)/8 + 1;
      else
        outSize = (width*height)/8;

      byte[] newb = new byte[(int)outSize];

      // number of bits in one row of the block
      int rollOver = cellDepthCode * jgeorRef.getColumnBlockSize(0);
      byte current;
      byte next;
      // Each output byte is built as current shifted left by holdNB, ORed with next shifted right
      // by nextNB. rowCount counts bits consumed in the current row, and RB marks a row break
      // whose remaining bits must be merged into the last output byte.
      int newbcur = 0;
      int nextNB = 8;
      int holdNB = 0;
      int saveNextNB = 8;
      int saveHoldNB = 0;
      int rowCount = 0;
      int inCursor;
      boolean RB = false;
      for( inCursor = 0 ; inCursor < rawSize ; inCursor++ )
      {
        boolean fromInput = true;

        // Normally the next input byte is taken and its bits counted; after a row break, the last
        // output byte is taken back as current and combined with the following input byte's bits.
        if( !RB )
        {
          current = b[inCursor];
          rowCount += nextNB;
        }
        else
        {
          // merge the rest of the row into the last output byte
          newbcur--;
          current = newb[newbcur];
          RB = false;
          fromInput = false;
        }

        // Past the last input byte, next is treated as zero, so only zero bits are shifted in.
        if ( inCursor + 1 < rawSize )
        {
          next = b[inCursor+1];
        }
        else next = 0;

        // When the count reaches exactly one row, the shifts reset for a fresh row and this step
        // writes no output byte.
        if ( rowCount == rollOver )
        {
          rowCount = 0;
          nextNB = 8;
          holdNB = 0;
        }
        else
        {

          // The count ran past the row end, so the pad bits are skipped by changing the shifts; if
          // too few bits remain in the byte, RB is set so they merge into the next step.
          if ( rowCount > rollOver )
          {
            if ( (nextNB + 8) - padAmt < 8 )
            {
              RB = true;
            }
            saveNextNB = 8 - holdNB - padAmt;
            nextNB = saveNextNB;
            saveHoldNB = 8 - saveNextNB;

            if ( RB ) {
              rowCount = 0;
            }
            else {
              rowCount = saveHoldNB;
            } 
          }
          else
          {
            // Adding the bits held from the previous byte may cross the row end; the overflow
            // becomes the new hold count and a row break is flagged.
            rowCount += holdNB;

            if ( rowCount > rollOver )
            {
              saveHoldNB = rowCount - rollOver;
              saveNextNB = 8 - saveHoldNB;
              RB = true;
              rowCount = 0;
            }
            else if ( rowCount == rollOver )
            {
              rowCount = 0;
              saveNextNB = 8;
              saveHoldNB = 0;
              // When the row completes exactly here, one extra input byte is skipped.
              inCursor++;
            }
          }

          // The 255 masks leave values unchanged once shifted; with Java precedence the shifts
          // bind tighter than &, and & 0xff keeps each result within one byte.
          int xcurNB = 255;
          int xnextNB = 255;
          int forCurrent;

          if( fromInput )
          {
            forCurrent = (current & 0xff) << holdNB & 0xff & xcurNB << holdNB;
          }
          else
          {
            forCurrent = current & 0xff;
          }

          byte aByte = (byte) ( (forCurrent | (next & 0xff) >> nextNB & 0xff & xnextNB >> nextNB) & 0xff );

          // Writing stops once the output is full, so extra input bits at the end are dropped.
          if ( newbcur >= newb.length )
          {
            break;
          }
          newb[ newbcur ] = aByte;
          newbcur++;
          // The shifts computed in this step take effect for the next byte.
          nextNB = saveNextNB;
          holdNB = saveHoldNB;
        }
      }
      return newb;
    }

    /**
     * Row bits are the level-0 column block size times the cell depth, padded to the next byte: 30
     * columns of 2-bit cells give 60 bits and a pad of 4. Level-0 sizes are used whatever this
     * block's pyramid level is.
     */
    private byte[] unpadMPP(byte[] b) throws IOException
    {
      long rowCount = jgeorRef.getRowBlockSize(0);
      long finalRowSize = (long)jgeorRef.getColumnBlockSize(0) * (long)jgeorRef.getCellDepth();

      return unpadData(b, getPadAmt((int)finalRowSize), 0, (int)finalRowSize, 0, (int)rowCount);
    }

    /**
     * Each short becomes two big-endian bytes, so the result is twice as long as the input.
     */
    private byte[] convertShortToByteArray(short[] data) throws IOException
    {
      int i;
      ByteArrayOutputStream bytes = new ByteArrayOutputStream(data.length * 2);
      DataOutputStream dos = new DataOutputStream(bytes);

      for ( i=0 ; i < data.length ; i++ )
      {
        dos.writeShort(data[i]);
      }
      byte[] returnValue = bytes.toByteArray();
      dos.close();
      bytes.close();
      dos = null;
      bytes = null;
      return returnValue;
    }

    /**
     * writeFloat stores each value's IEEE 754 bits as four big-endian bytes; the initial capacity
     * is only a hint, and the stream grows as needed.
     */
    private byte[] convertFloatToByteArray(float[] data) throws IOException
    {
      int i;
      ByteArrayOutputStream bytes = new ByteArrayOutputStream(data.length * 2);
      DataOutputStream dos = new DataOutputStream(bytes);

      for ( i=0 ; i < data.length ; i++ )
      {
        dos.writeFloat(data[i]);
      }
      byte[] returnValue = bytes.toByteArray();
      dos.close();
      bytes.close();
      dos = null;
      bytes = null;
      return returnValue;
    }

    /**
     * Each double becomes eight big-endian bytes of its IEEE 754 bit pattern.
     */
    private byte[] convertDoubleToByteArray(double[] data) throws IOException
    {
      int i;
      ByteArrayOutputStream bytes = new ByteArrayOutputStream(data.length * 8);
      DataOutputStream dos = new DataOutputStream(bytes);

      for ( i=0 ; i < data.length ; i++ )
      {
        dos.writeDouble(data[i]);
      }
      byte[] returnValue = bytes.toByteArray();
      dos.close();
      bytes.close();
      dos = null;
      bytes = null;
      return returnValue;
    }

    /**
     * Each int becomes four big-endian bytes.
     */
    private byte[] convertIntToByteArray(int[] data) throws IOException
    {
      int i;
      ByteArrayOutputStream bytes = new ByteArrayOutputStream(data.length * 4);
      DataOutputStream dos = new DataOutputStream(bytes);

      for ( i=0 ; i < data.length ; i++ )
      {
        dos.writeInt(data[i]);
      }
      byte[] returnValue = bytes.toByteArray();
      dos.close();
      bytes.close();
      dos = null;
      bytes = null;
      return returnValue;
    }

    public void storeRasterData( FileInputStream dataStream,
                                 int blockMinCol, int blockMinRow )
    {
    }

    /**
     * Writes to standard output; rasterId and blockMBR must be non-null, and reading the BLOB
     * length goes to the database and can throw SQLException.
     */
    public void print() throws SQLException
    {
	System.out.println("JRaster object:");
	System.out.println("    rasterId:     " + rasterId.longValue());
	System.out.println("    pyramidLevel: " + pyramidLevel);
	System.out.println("    layerNumber:  " + layerNumber);
	System.out.println("    rowNumber:    " + rowNumber);
	System.out.println("    columnNumber: " + columnNumber);
	System.out.println("    block MBR:    " + blockMBR.toString());
	if (rasterBlockBlob != null)
	    System.out.println("    BLOB length:  " + rasterBlockBlob.length());
	else
	  System.out.println("    NO BLOB locator!!  ");
	if (rasterBlock == null)
	    return;
	printArray( rasterBlock );
    }

  /**
   * Prints 60 bytes per line as signed decimals with no separators; only whole rows are printed,
   * so with 130 bytes the last 10 do not appear.
   */
  private void printArray( byte b[] )
    {
	int i, j;
	int rowCount = b.length/60;
	for (i = 0; i < rowCount; i++)
	{
	    for (j = 0; j < 60; j++)
		System.out.print( b[ i*60 + j ] );
		System.out.println();
	}
    }
    /**
       Converts a RAW (32 bit) to NUMBER (signed).
       @param aRaw the RAW to convert: a String of 8 hex digits, such as "7431257A".
    */
    public static final NUMBER raw32SignedToNUMBER( RAW aRaw ) throws Exception
    {
	// The hex string is parsed as a long and then cast to int, which gives the two's-complement
	// value: "FFFFFFFF" parses to 4294967295 and becomes -1.
	return new NUMBER( (int) Long.parseLong( aRaw.stringValue(), 16 ) );
    }

    /**
       Converts a RAW (32 bit) to NUMBER (unsigned).
       @param aRaw the RAW to convert: a String of 8 hex digits, such as "7431257A".
    */
    public static final NUMBER raw32UNSignedToNUMBER( RAW aRaw )
	throws Exception
    {
	// No cast is applied, so "FFFFFFFF" stays 4294967295.
	return new NUMBER( Long.parseLong( aRaw.stringValue(), 16 ) );
    }

    /**
       Converts a RAW (32 bit containing a float) to NUMBER.
       It assumes the RAW contains a float raster data type.
       @param aRaw the RAW to convert: a String of 8 hex digits, such as "7431257A".
    */
    public static final NUMBER rawFloatToNUMBER( RAW aRaw ) throws Exception
    {
	// The parsed bits are read as an IEEE 754 float, so "3F800000" gives 1.0.
	return new NUMBER( Float.intBitsToFloat( (int)
					  Long.parseLong( aRaw.stringValue(), 16 ) ) );
    }

    /**
       Converts a RAW (64 bit containing a double) to NUMBER.
       It assumes the RAW contains a double raster data type.
       @param aRaw the RAW to convert: a String of 16 hex digits,
       such as "7431257A12345678".
    */
    public static final NUMBER rawDoubleToNUMBER( RAW aRaw ) throws Exception
    {
	// The first 8 hex digits are multiplied by 2^32 and the last 8 added. For "3FF0000000000000"
	// that gives bits 0x3FF0000000000000, which is 1.0. Long overflow wraps, so a high half of
	// 0x80000000 or more still lands on the right bit pattern.
	long bits = Long.parseLong( aRaw.stringValue().substring(0,8), 16 )  * 65536 * 65536
	            + Long.parseLong( aRaw.stringValue().substring(8), 16 );
	return new NUMBER( Double.longBitsToDouble( bits ) );
    }
}
