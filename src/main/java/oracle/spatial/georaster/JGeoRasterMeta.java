/*
 * Holds GeoRaster metadata as plain fields and moves it between three forms: an XML document,
 * those fields, and derived views such as a property set, a display table and a nested label tree.
 * The XML constructors parse text with a whitespace-dropping DOM parser, and extractInfo then
 * fills the object, raster, band, gray-scale, color-map and spatial-reference fields in an order
 * where later steps read values set by earlier ones. The static create and createFromStream
 * factories fill the fields instead from a Java2D sample model and color model plus a block
 * layout, and getXMLDoc rebuilds a namespaced document from the fields, with setSRSMetadata
 * writing the spatial-reference part. getX and getY map a cell column and row to model
 * coordinates. They use a closed-form solution for one polynomial header and otherwise the
 * rational function built from the parsed coefficients. getXMLText and getXMLTextUpdated print the
 * current document and then drop it, so the next build starts again from the fields.
 */
package oracle.spatial.georaster;

import java.awt.image.ColorModel;
import java.awt.image.ComponentSampleModel;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;
import java.awt.image.MultiPixelPackedSampleModel;
import java.awt.image.SampleModel;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.sql.Connection;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.media.jai.RenderedOp;

import oracle.spatial.util.Logger;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XMLPrintDriver;
import oracle.xml.parser.v2.XSLException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Holds GeoRaster metadata, parsed from or written to its XML representation.
 */
public class JGeoRasterMeta
{
  /**
   * Static logger shared by all instances; parseMetadata and getXMLTextUpdated log failures and
   * carry on, while the XML constructors and getXMLText log before throwing.
   */
  private static Logger log = 
    Logger.getLogger("oracle.spatial.georaster.JGeoRasterMeta");

  /**
   * The current XML form: set from the parsed text by the XML constructors or built lazily by
   * getXMLDoc, and reset to null by both serializers, so after one of them getDocument returns
   * null until getXMLDoc runs again.
   */
  private Document metaDoc;

  /**
   * Per-band identifiers and scaling coefficients; empty until parseBandInfo replaces it with one
   * entry per band from the parsed band count. The factories do not fill it.
   */
  private BandInfo[] layers = new BandInfo[0];

  /**
   * Inverse model used by getX and getY outside the closed-form case. extractInfo builds it only
   * when all four SRS coefficient vectors hold at least one coefficient past their four header
   * slots; otherwise it is null and those methods return 0.
   */
  RationalFunction rFunction = null;
  int objectInfo_rasterType = 0;
  boolean objectInfo_isBlank = false;
  double objectInfo_blankCellValue = 0;
  /**
   * Default display bands, counted from 1: the factories set them from the sample model's
   * zero-based band offsets plus one, and getXMLDoc leaves out any that is 0.
   */
  public int objectInfo_defaultRed = 1;
  public int objectInfo_defaultBlue = 1;
  public int objectInfo_defaultGreen = 1;

  String rasterInfo_cellRepresentation = "UNDEFINED";

  /**
   * Bits per cell as a number, taken from the digits before "BIT" in rasterInfo_cellDepth_text
   * when parsing. parseGrayScale and parseColorMap size their tables as two to this power, so 8
   * gives 256 entries.
   */
  int rasterInfo_cellDepth = 8;
  String rasterInfo_cellDepth_text = "8BIT_U";
  int rasterInfo_totalDimensions = 2;
  int rasterInfo_dimensionSize_column = 0;
  int rasterInfo_dimensionSize_row = 0;
  int rasterInfo_dimensionSize_band = 1;
  int rasterInfo_ULTCoordinate_row = 0;
  int rasterInfo_ULTCoordinate_column = 0;
  int rasterInfo_ULTCoordinate_band = 0;
  String rasterInfo_blocking_type = "REGULAR";
  int rasterInfo_blocking_totalRowBlocks = 0;
  int rasterInfo_blocking_totalColumnBlocks = 0;
  int rasterInfo_blocking_totalBandBlocks = 1;
  int rasterInfo_blocking_rowBlockSize = 0;
  int rasterInfo_blocking_columnBlockSize = 0;
  int rasterInfo_blocking_bandBlockSize = 0;
  /**
   * Numeric interleaving code kept beside its text: 1 is BSQ, 2 is BIL, 3 is BIP. getXMLDoc writes
   * the text back from this code, and both factories set 3.
   */
  int rasterInfo_interleaving = 1;
  String rasterInfo_interleaving_text = "BSQ";
  String rasterInfo_pyramid_type = "NONE";
  int rasterInfo_pyramid_maxLevel = 0;
  String rasterInfo_compression_type = "NONE";
  int rasterInfo_compression_quality = 75;
  boolean objectInfo_bitmapMask = false;
  /**
   * Layer numbers, as Integers, of subLayer entries whose bitmapMask text is TRUE; getBitmapMask
   * scans it for any band other than 0.
   */
  Vector layerInfo_bitmapMask = new Vector();

  /**
   * Palette taken from an IndexColorModel by the factories and stored as blue, red, green and
   * alpha byte arrays in that order, the order colorMapXML reads. It is separate from
   * layerInfo_colorMap, which holds parsed colors in red, green, blue, alpha order.
   */
  Vector colorMap = null;
  /**
   * Gray lookup with 2^cellDepth entries filled by parseGrayScale; it stays null unless the depth
   * is 8 or 16 and the document has a grayScale element with a grays child.
   */
  byte[] grays = null;
  JGeoRasterSRS srs = null;

  /**
   * Raw text of the isReferenced and isRectified elements; reconstructSRS turns them into SRS
   * flags according to whether they start with TRUE or FALSE.
   */
  String isReferenced = "";
  String isRectified = "";
  int SRID = 0;
  double spatialResolutionX = 0;
  double spatialResolutionY = 0;
  public String modelCoordinateLocation = "";

  /**
   * Space-separated coefficient text of the p (row numerator) and r (column numerator)
   * polynomials. getX and getY tokenize these on every call in the closed-form case, and
   * reconstructSRS turns them into Double vectors.
   */
  public String columnNumerator = "";
  public String rowNumerator = "";


  public String columnDenominator = "";
  public String rowDenominator = "";
  /**
   * Polynomial header read from the pPolynomial attributes only and used for all four polynomials;
   * pType 1, nVars 2, order 2 with nCoefficients 3 selects the closed-form path in getX and getY.
   */
  public int pType = 0;
  public int nVars = 0;
  public int order = 0;
  public int nCoefficients = 0;
  /**
   * Normalization terms: getX and getY compute the normalized row as (r - rowOff)/rowScale and the
   * column likewise, and map normalized model values back as v*xScale + xOff. Scales default to 1
   * and offsets to 0, so an absent polynomialModel leaves coordinates unscaled.
   */
  double rowOff = 0;
  double columnOff = 0;
  double xOff = 0;
  double yOff = 0;
  double zOff = 0;
  double rowScale = 1;
  double columnScale = 1;
  double xScale = 1;
  double yScale = 1;
  double zScale = 1;

  String layerInfo_layerDimension = "BAND";
  Vector layerInfo_colorMap = null;
  BandInfo[] layerInfo = new BandInfo[0];
  String sourceInfo = "";

  /**
   * Cache for getProperties, built on the first call and returned as is afterwards, so field
   * changes made after that call do not show in it.
   */
  Properties props = null;
  Connection thisConn = null;


  boolean serverside = false;

  public JGeoRasterMeta()
  {
  }

  public void setServerSide(boolean val)
  {
    serverside = val;
  }

  /**
   * Parses the text and fills the fields from it. Any failure is logged and turned into an
   * IllegalArgumentException with no message. This includes null text or unparseable XML, which
   * make parseMetadata return null so that extractInfo then throws.
   */
  public JGeoRasterMeta(String xml)
  {
    try
    {
      Document doc = null;
      
      doc = parseMetadata(xml);
      serverside = false;
      this.metaDoc = doc;
      extractInfo(doc);
    }
    catch(Exception e)
    {
      log.error(e);
      throw(new IllegalArgumentException());
    }
  }


  /**
   * Same as the one-argument constructor, except that serverside is recorded from the argument
   * before parsing.
   */
  public JGeoRasterMeta(String xml, boolean serverside)
  {
    try
    {
      Document doc = null;
      this.serverside = serverside;
      doc = parseMetadata(xml);
      this.metaDoc = doc;
      extractInfo(doc);
    }
    catch(Exception e)
    {
      log.error(e);
      throw(new IllegalArgumentException());
    }
  }

  
  /**
   * Band 0 stands for the whole object and returns the objectLayer flag; any other number is true
   * only if it appears in layerInfo_bitmapMask. For example, subLayers with layerNumber 1 and 3
   * and bitmapMask TRUE make bands 1 and 3 true and band 2 false.
   */
  public boolean getBitmapMask(int bandNumber)
  {
    if(bandNumber == 0)
      return(objectInfo_bitmapMask);

    // search the list of layers....
    boolean res = false;
    // The loop does not stop at a match, and duplicate numbers in the list make no difference to
    // the result.
    for(int i = 0; i < layerInfo_bitmapMask.size(); i++)
    {
      Integer localLayer = (Integer)layerInfo_bitmapMask.elementAt(i);
      if(localLayer.intValue() == bandNumber)
        res = true;
    }
    return(res);
  }

  /**
   * Returns the band information extracted from the metadata.
   * @return the individual layer information fields
   */
  public BandInfo[] getBandInfo()
  {
    // Returns the field itself, so changes the caller makes to the array's entries affect this
    // object.
    return layers;
  }


  public String getCellDepthText()
  {
    return(rasterInfo_cellDepth_text);
  }


  /**
   * Set the SRID value.
   * @param val SRID value
   */
  public void setSRID(int val)
  {
    // Only this field changes; srs keeps its old SRID until reconstructSRS builds a new SRS.
    SRID = val;
  }


  /**
   * Builds a two-column label/value table for display. Nesting is shown by leading spaces in the
   * label, and section rows have an empty value.
   */
  public Object[][] makeTable()
  {
    // A band block size of 0, the field's default, is shown as the full band count, so 3 bands and
    // size 0 display 3.
    int bandBlocking = rasterInfo_blocking_bandBlockSize;
    if(rasterInfo_blocking_bandBlockSize == 0)
      bandBlocking = rasterInfo_dimensionSize_band;
    // A null compression type is shown as NONE so that the row never holds null.
    String cpType = rasterInfo_compression_type;
    if(rasterInfo_compression_type == null)
      cpType = "NONE";
    Object[][] all = {
        {"objectInfo", ""},
        {"     rasterType", String.valueOf(objectInfo_rasterType)},
        {"     isBlank", String.valueOf(objectInfo_isBlank)},
        {"     defaultRed", String.valueOf(objectInfo_defaultRed)},
        {"     defaultGreen", String.valueOf(objectInfo_defaultGreen)},
        {"     defaultBlue", String.valueOf(objectInfo_defaultBlue)},

     {"rasterInfo", ""},
     {"     cellDepth", String.valueOf(rasterInfo_cellDepth)},
     {"     cellDepth_text", rasterInfo_cellDepth_text},
     {"     totalDimensions", String.valueOf(rasterInfo_totalDimensions)},
     {"     dimensionSize", ""},
     {"          row", String.valueOf(rasterInfo_dimensionSize_row)},
     {"          column", String.valueOf(rasterInfo_dimensionSize_column)},
     {"          band", String.valueOf(rasterInfo_dimensionSize_band)},
     {"     ULTCoordinate", ""},
     {"          row", String.valueOf(rasterInfo_ULTCoordinate_row)},
     {"          column", String.valueOf(rasterInfo_ULTCoordinate_column)},
     {"          band", String.valueOf(rasterInfo_ULTCoordinate_band)},
     {"     blocking", ""},
     {"          type", rasterInfo_blocking_type},
     {"          totalRowBlocks", String.valueOf(rasterInfo_blocking_totalRowBlocks)},
     {"          totalColumnBlocks", String.valueOf(rasterInfo_blocking_totalColumnBlocks)},
     {"          totalBandBlocks", String.valueOf(rasterInfo_blocking_totalBandBlocks)},
     {"          rowBlockSize", String.valueOf(rasterInfo_blocking_rowBlockSize)},
     {"          columnBlockSize", String.valueOf(rasterInfo_blocking_columnBlockSize)},
     {"          bandBlockSize", String.valueOf(bandBlocking)},
     {"     interleaving", String.valueOf(rasterInfo_interleaving_text)},
     {"     pyramid", ""},
     {"          type", rasterInfo_pyramid_type},
     {"          maxLevel", String.valueOf(rasterInfo_pyramid_maxLevel)},
     {"     compression", ""},
     {"          type", String.valueOf(cpType)},

    };
  return(all);
  }

  /**
   * Returns a tree as nested Object arrays: each node is an array whose first element is its label
   * and whose remaining elements are child nodes, and each leaf value is an array of strings.
   * cellDepth's leaf holds two strings, the bit count and its text, such as {"8", "8BIT_U"}.
   * Unlike makeTable, interleaving shows the numeric code and bandBlockSize shows the raw field.
   */
  public Object[] makeHierarchy()
  {

  Object[] obj = new Object[]{
      "GeoRaster Metadata",
      new Object[]{
      "objectInfo",
      new Object[]{"rasterType", new Object[]{String.valueOf(objectInfo_rasterType)}},
      new Object[]{"isBlank", new Object[]{String.valueOf(objectInfo_isBlank)}},
      new Object[]{"defaultRed", new Object[]{String.valueOf(objectInfo_defaultRed)}},
      new Object[]{"defaultGreen", new Object[]{String.valueOf(objectInfo_defaultGreen)}},
      new Object[]{"defaultBlue", new Object[]{String.valueOf(objectInfo_defaultBlue)}},

}, new Object[]{
     "rasterInfo",
     new Object[]{"cellRepresentation", new Object[]{rasterInfo_cellRepresentation}},
     new Object[]{"cellDepth", new Object[]{String.valueOf(rasterInfo_cellDepth),rasterInfo_cellDepth_text}},
     new Object[]{"totalDimensions", new Object[]{String.valueOf(rasterInfo_totalDimensions)}},
     new Object[]{"dimensionSize", new Object[]{
      "column", new Object[]{String.valueOf(rasterInfo_dimensionSize_column)}},
      new Object[]{
      "row", new Object[]{String.valueOf(rasterInfo_dimensionSize_row)}},
      new Object[]{
      "band", new Object[]{String.valueOf(rasterInfo_dimensionSize_band)}},
     },
     new Object[]{"ULTCoordinate", new Object[]{
      "column", new Object[]{String.valueOf(rasterInfo_ULTCoordinate_column)}},
      new Object[]{
      "row", new Object[]{String.valueOf(rasterInfo_ULTCoordinate_row)}},
      new Object[]{
      "band", new Object[]{String.valueOf(rasterInfo_ULTCoordinate_band)}},
      },
      new Object[]{"blocking", new Object[]{
      "type", new Object[]{rasterInfo_blocking_type}},
     new Object[]{"totalColumnBlocks", new Object[]{String.valueOf(rasterInfo_blocking_totalColumnBlocks)}},
     new Object[]{"totalRowBlocks", new Object[]{String.valueOf(rasterInfo_blocking_totalRowBlocks)}},
     new Object[]{"totalBandBlocks", new Object[]{String.valueOf(rasterInfo_blocking_totalBandBlocks)}},
     new Object[]{"columnBlockSize", new Object[]{String.valueOf(rasterInfo_blocking_columnBlockSize)}},
     new Object[]{"rowBlockSize", new Object[]{String.valueOf(rasterInfo_blocking_rowBlockSize)}},
     new Object[]{"bandBlockSize", new Object[]{String.valueOf(rasterInfo_blocking_bandBlockSize)}},


      },
     new Object[]{"interleaving", new Object[]{String.valueOf(rasterInfo_interleaving)}},
     new Object[]{"pyramid", new Object[]{
      "type", new Object[]{rasterInfo_pyramid_type}},
      new Object[]{
      "maxLevel",new Object[]{ String.valueOf(rasterInfo_pyramid_maxLevel)}},

      },
     new Object[]{"compression", new Object[]{"type", new Object[]{rasterInfo_compression_type}}},
}
    };



    return obj;
  }


  /**
   * Returns the metadata as a set of properties.
   * @return the metadata properties
   */
  public Properties getProperties()
  {
    // Keys are section/name paths such as rasterInfo/dimensionSize_row. Values are the fields
    // turned into strings with "" +, so a null string field becomes the text "null".
    if(props != null)
      return(props);

    props = new Properties();
    System.out.println("setting objectInfo...");
// Objectinfo

    props.setProperty("objectInfo/rasterType", "" + objectInfo_rasterType);
    props.setProperty("objectInfo/isBlank", "" + objectInfo_isBlank);
    props.setProperty("objectInfo/defaultRed", "" + objectInfo_defaultRed);
    props.setProperty("objectInfo/defaultBlue", "" + objectInfo_defaultBlue);
    props.setProperty("objectInfo/defaultGreen", "" + objectInfo_defaultGreen);

// RasterInfo

    System.out.println("setting rasterInfo...");
    props.setProperty("rasterInfo/cellRepresentation", "" + rasterInfo_cellRepresentation);
    props.setProperty("rasterInfo/cellDepth", "" + rasterInfo_cellDepth);
    props.setProperty("rasterInfo/totalDimensions", "" + rasterInfo_totalDimensions);
    props.setProperty("rasterInfo/dimensionSize_column", "" + rasterInfo_dimensionSize_column);
    props.setProperty("rasterInfo/dimensionSize_row", "" + rasterInfo_dimensionSize_row);
    props.setProperty("rasterInfo/dimensionSize_band", "" + rasterInfo_dimensionSize_band);

    props.setProperty("rasterInfo/ULTCoordinate_row", "" + rasterInfo_ULTCoordinate_row);
    props.setProperty("rasterInfo/ULTCoordinate_column", "" + rasterInfo_ULTCoordinate_column);
    props.setProperty("rasterInfo/ULTCoordinate_band", "" + rasterInfo_ULTCoordinate_band);

    props.setProperty("rasterInfo/compression", "" + rasterInfo_compression_type);

    props.setProperty("rasterInfo/blocking_type", "" + rasterInfo_blocking_type);
    props.setProperty("rasterInfo/blocking_totalRowBlocks", "" + rasterInfo_blocking_totalRowBlocks);
    props.setProperty("rasterInfo/blocking_totalColumnBlocks", "" + rasterInfo_blocking_totalColumnBlocks);

    props.setProperty("rasterInfo/interleaving", "" + rasterInfo_interleaving);
    props.setProperty("rasterInfo/pyramid_type", "" + rasterInfo_pyramid_type);
    props.setProperty("rasterInfo/pyramid_maxLevel", "" + rasterInfo_pyramid_maxLevel);

    props.setProperty("rasterInfo/blocking_rowBlockSize", "" + rasterInfo_blocking_rowBlockSize);
    props.setProperty("rasterInfo/blocking_columnBlockSize", "" + rasterInfo_blocking_columnBlockSize);

// layerInfo: one set of properties per band, keyed by "layerInfo/<bandNumber>_"
    System.out.println("setting layerInfo...");

    if(layers == null)
      return(props);

    for(int i = 0; i < layers.length; i++)
    {
      BandInfo b = layers[i];
      // Keys use the band's number, not its array index. With default BandInfo values, band 0
      // yields layerInfo/0_scalingFunction = "1.0,1.0,1.0,1.0", and a null bandID is stored as
      // "null".
      String prefix = "layerInfo/" + b.bandNumber + "_";
      props.setProperty(prefix + "layerID", "" + b.bandID);
      props.setProperty(prefix + "displayLUTName", "" + b.displayLUTName);
      String scale = "" + b.sf_a0 + "," + b.sf_a1 + "," + b.sf_b0 + "," + b.sf_b1;
      props.setProperty(prefix + "scalingFunction", "" + scale);
    }

    return(props);
  }



  /**
   * Get the column of the upper left coordinate of the underlying data.
   * @return the column of the upper left coordinate
   */
  public int getULTCol()
  {
    return rasterInfo_ULTCoordinate_column;
  }

  /**
   * Get the row of the upper left coordinate of the underlying data.
   * @return the row of the upper left coordinate
   */
  public int getULTRow()
  {
    return rasterInfo_ULTCoordinate_row;
  }


  /**
   * Maps cell coordinates (column c, row r) to model x. In the closed-form case the two numerators
   * are read as c = j0 + j1*x + j2*y and r = i0 + i1*x + i2*y; the code solves for y first and
   * then takes x = (c - j0 - j2*y)/j1. The denominators, offsets and scales are not used on that
   * path. Otherwise the normalized row and column go through rFunction's inverse, and the result
   * is 0 when rFunction is null or nVars is neither 2 nor 3.
   */
  public double getX(double c, double r)
  {
    double x = 0;
    if ((pType == 1) && (nVars == 2) && (order == 2) && (nCoefficients == 3))
    {

      // Coefficients are read from the text again on each call; fewer than three tokens throws
      // NoSuchElementException, and a token that is not a number throws NumberFormatException.
      StringTokenizer tokenizer1 = new StringTokenizer(columnNumerator, " ");
      String number1 = tokenizer1.nextToken();
      double j0 = Double.parseDouble(number1);
      number1 = tokenizer1.nextToken();
      double j1 = Double.parseDouble(number1);
      number1 = tokenizer1.nextToken();
      double j2 = Double.parseDouble(number1);

      StringTokenizer tokenizer2 = new StringTokenizer(rowNumerator, " ");
      String number2 = tokenizer2.nextToken();
      double i0 = Double.parseDouble(number2);
      number2 = tokenizer2.nextToken();
      double i1 = Double.parseDouble(number2);
      number2 = tokenizer2.nextToken();

      double i2 = Double.parseDouble(number2);
      // Worked example: columnNumerator "10 2 0" and rowNumerator "5 0 3" mean c = 10 + 2x and r =
      // 5 + 3y. For c = 14 and r = 11 the inner term is (11 - 5 - 0 + 0)/(3 - 0) = 2, so x = (14 -
      // 10 - 0*2)/2 = 2. j1 and i2 - i1*j2/j1 must be nonzero, or the division yields Infinity or
      // NaN.
      x = (c - j0 - (j2 * ((r - i0 - (i1 * c/j1) + (i1 * j0/j1))  /(i2 - (i1 * j2/j1)))))/j1;
    }
    else
    {

      double[] u = new double[2];
      double[] v = new double[2];
      // u[0] is the normalized row and u[1] the normalized column; for example rowOff 100,
      // rowScale 50 and r = 150 give u[0] = 1.
      u[0] = (r - rowOff)/rowScale;
      u[1] = (c - columnOff)/columnScale;

      // The tolerance passed to the inverse is half the smaller of xScale and yScale, so xScale
      // 0.5 and yScale 0.2 give 0.1.
      double maxError = xScale/2;
      if ((yScale/2) < (xScale/2))
        maxError = yScale/2;

      if (rFunction != null)
      {
        if (nVars == 2)
        {
          rFunction.inverseTransform2D(u, v, maxError);
          // v[0] is the normalized x, mapped back to model units with xScale and xOff.
          x = ((v[0]) * xScale) + xOff;
        }
        else if(nVars == 3)
        {
          // For three-variable models the height is fixed at model z = 0, whose normalized value
          // is (0 - zOff)/zScale.
          rFunction.inverseTransform3D(u, v, -zOff/zScale, maxError);
          x = ((v[0]) * xScale) + xOff;
        }
      }
    }
    return x;
  }

  /**
   * Companion of getX that returns model y, using the same two paths. In the closed-form case it
   * is the intermediate value that getX substitutes, and in the rational-function case it comes
   * from v[1].
   */
  public double getY(double c, double r)
  {
    double y = 0;
    if ((pType == 1) && (nVars == 2) && (order == 2) && (nCoefficients == 3))
    {

      StringTokenizer tokenizer1 = new StringTokenizer(columnNumerator, " ");
      String number1 = tokenizer1.nextToken();
      double j0 = Double.parseDouble(number1);
      number1 = tokenizer1.nextToken();
      double j1 = Double.parseDouble(number1);
      number1 = tokenizer1.nextToken();
      double j2 = Double.parseDouble(number1);

      StringTokenizer tokenizer2 = new StringTokenizer(rowNumerator, " ");
      String number2 = tokenizer2.nextToken();
      double i0 = Double.parseDouble(number2);
      number2 = tokenizer2.nextToken();
      double i1 = Double.parseDouble(number2);
      number2 = tokenizer2.nextToken();
      double i2 = Double.parseDouble(number2);

      // With rowNumerator "5 0 3" and columnNumerator "10 2 0", r = 11 gives (11 - 5 - 0*c/2 +
      // 0*10/2)/(3 - 0*0/2) = 2 for any column c.
      y = (r - i0 - (i1 * c/j1) + (i1 * j0/j1))  /(i2 - (i1 * j2/j1));
    }
    else
    {
      double[] u = new double[2];
      double[] v = new double[2];
      u[0] = (r - rowOff)/rowScale;
      u[1] = (c - columnOff)/columnScale;

      double maxError = xScale/2;
      if ((yScale/2) < (xScale/2))
        maxError = yScale/2;

      if (rFunction != null)
      {
        if (nVars == 2)
        {
          rFunction.inverseTransform2D(u, v, maxError);
          y = ((v[1]) * yScale) + yOff;
        }
        else if(nVars == 3)
        {
          rFunction.inverseTransform3D(u, v, -zOff/zScale, maxError);
          y = ((v[1]) * yScale) + yOff;
        }
      }
    }
    return y;
  }

  /**
   * The array is sized by the band count parsed from rasterInfo. The i-th subLayer element fills
   * the i-th entry. Bands beyond the number of subLayer elements keep the defaults: the
   * zero-based position as band number and all scaling coefficients 1.0.
   */
  private void parseBandInfo(Document doc)
  {
    // A band count of 0 gives an empty array, and a negative count throws
    // NegativeArraySizeException out through extractInfo.
    BandInfo[] info = new BandInfo[rasterInfo_dimensionSize_band];

    // getElementsByTagName searches the whole document in document order, so the i-th subLayer
    // anywhere in the tree fills band i.
    NodeList layerSet = doc.getElementsByTagName("subLayer");
    for(int i = 0; i < info.length; i++)
    {
      BandInfo binfo = new BandInfo(i);
      info[i] = binfo;
      if(layerSet.getLength() > i)
      {
        Element layerNum = (Element)layerSet.item(i);
        parseOneBand(layerNum, binfo);
      }
    }
    layers = info;
  }


  /**
   * Extract the metadata of a single layer element, which corresponds to a single band of imagery.
   * This information is limited to identifiers referencing the layer and the scaling function assigned to the band.
   * @param layerNumber layer node in the parsed metadata tree
   * @param info band information to fill in
   */
  private void parseOneBand(Element layerNumber, BandInfo info)
  {
    // Each child is cast to Element, which relies on the parser having dropped whitespace-only
    // text nodes. Unknown tags are ignored, and displayLUTName is not read here, so it stays null.
    NodeList details = layerNumber.getChildNodes();
    for(int i = 0; i < details.getLength(); i++)
    {
      Element tag = (Element)details.item(i);
      String tagName = tag.getNodeName();
      if(tagName.equals("layerNumber"))
      {
        // The text child replaces the zero-based number given by parseBandInfo; for example,
        // <layerNumber>1</layerNumber> in the first subLayer turns band 0 into band 1.
        Node node = tag.getFirstChild();
        String val = node.getNodeValue();
        info.setBandNumber(Integer.parseInt(val));
      }
      else if(tagName.equals("layerID"))
      {
        Node layerID = tag.getFirstChild();
        info.setBandID(layerID.getNodeValue());
      }
      else if(tagName.equals("scalingFunction"))
      {
        // Each of a0, a1, b0 and b1 that is present overwrites its default of 1.0, and an absent
        // one keeps it; a non-numeric value throws NumberFormatException out through extractInfo.
        NodeList sf = tag.getChildNodes();

        for(int j = 0; j < sf.getLength(); j++)
        {
          Element aValue = (Element)sf.item(j);
          String valueName = aValue.getNodeName();
          if(valueName.equals("a0"))
          {
            Node valueNode = aValue.getFirstChild();
            info.setA0(Double.parseDouble(valueNode.getNodeValue()));
          }
          else if(valueName.equals("a1"))
          {
            Node valueNode = aValue.getFirstChild();
            info.setA1(Double.parseDouble(valueNode.getNodeValue()));
          }
          else if(valueName.equals("b0"))
          {
            Node valueNode = aValue.getFirstChild();
            info.setB0(Double.parseDouble(valueNode.getNodeValue()));
          }
          else if(valueName.equals("b1"))
          {
            Node valueNode = aValue.getFirstChild();
            info.setB1(Double.parseDouble(valueNode.getNodeValue()));
          }
        }
      }
    }
  }


  /**
   * Parse supplied XML string into an XMLDocument (oracle.xml.parser.v2) and return.
   * @param xml metadata XML text
   * @return the parsed document, or null if it could not be parsed
   */
  private Document parseMetadata(String xml)
  {
    // Null text returns null without parsing. Parse errors are logged and also yield null, so
    // callers must handle a null document.
    if(xml == null) return(null);
    DOMParser parser = new DOMParser();
    // Whitespace-only text between tags is dropped, so the extract methods can cast every child
    // node to Element.
    parser.setPreserveWhitespace(false);
    StringReader rd = new StringReader(xml);
    XMLDocument doc = null;
    try
    {
      parser.parse(rd);
      doc = parser.getDocument();
    }
    catch (Exception e)
    {
      log.error(e);
    }

    rd.close();
    return(doc);
  }

  /**
   * Returns XML Document object containing XML metadata (oracle.xml.parser.v2).
   * @return XMLDocument object
   */
  public Document getDocument()
  {
    return(metaDoc);
  }


  /**
   * Returns true if the raster object is blank; getBlankCellValue then gives the value of its cells.
   * @return true when the object is blank
   */
  public boolean isBlank()
  {
    return objectInfo_isBlank;
  }

  /**
   * Read from blankCellValue whether or not isBlank is true; 0 when that element is absent.
   */
  public double getBlankCellValue()
  {
    return objectInfo_blankCellValue;
  }


  /**
   * Method for extracting all the metadata
   * @param xmlDoc parsed metadata document
   */
  private void extractInfo(Document xmlDoc) throws XSLException
  {
    // Order matters here: objectInfo and rasterInfo are read first because parseBandInfo needs the
    // band count and parseGrayScale and parseColorMap need the cell depth. parseSRS must come
    // before rFunction is built, since rFunction uses srs and the polynomial header that parseSRS
    // sets.
    Node node = null;
    NodeList layerlist = null;
    Element layerelement = null;
    Element element = null;
    String s1 = null;
    String s2 = null;

    // Only the first objectInfo is read, and it must exist, because a missing one makes item(0)
    // null and the next call throws. Every child needs a first child, since its value is read
    // before its name is checked.
    Element objectInfo = (Element)xmlDoc.getElementsByTagName("objectInfo").item(0);
    NodeList nl = objectInfo.getChildNodes();
    for (int i=0; i<nl.getLength(); i++)
    {
      element  = (Element) nl.item(i);
      s1 = element.getNodeName();
      node = element.getFirstChild();
      s2 = node.getNodeValue();
      if (s1.equals("rasterType"))
        objectInfo_rasterType = Integer.parseInt(s2);
      else if (s1.equals("isBlank"))
      {
        // The check is case-insensitive and ignores surrounding spaces, so " true " counts; any
        // other text leaves the flag unchanged.
        if (s2.toUpperCase().trim().compareTo("TRUE") == 0)
          this.objectInfo_isBlank = true;
      }
      else if (s1.equals("blankCellValue"))
      {
        this.objectInfo_blankCellValue = Double.parseDouble(s2.trim());
      }
      else if (s1.equals("defaultRed"))
      {
        this.objectInfo_defaultRed = Integer.parseInt(s2);
      }
      else if (s1.equals("defaultGreen"))
      {
        this.objectInfo_defaultGreen = Integer.parseInt(s2);
      }
      else if (s1.equals("defaultBlue"))
      {
        this.objectInfo_defaultBlue = Integer.parseInt(s2);
      }
    }

    Element rasterInfo = (Element)xmlDoc.getElementsByTagName("rasterInfo").item(0);
    nl = rasterInfo.getChildNodes();
    for (int i=0; i<nl.getLength(); i++)
    {
      element  = (Element) nl.item(i);
      s1 = element.getNodeName();

      node = element.getFirstChild();
      s2 = node.getNodeValue();
      if (s1.equals("cellRepresentation"))
      {
        rasterInfo_cellRepresentation = s2;
      }
      else if (s1.equals("cellDepth"))
      {
        rasterInfo_cellDepth_text = s2;
        // the number of bits is the part in front of "BIT"
        int index = s2.indexOf("BIT");
        // For example, "16BIT_S" gives index 2 and depth 16. Text without "BIT" is logged, and the
        // depth keeps its previous value, 8 by default.
        if (index < 0)
          log.error("unknown cell depth unit: " + s2);
        else
          rasterInfo_cellDepth = Integer.parseInt(s2.substring(0, index));
        
      }
      else if (s1.equals("compression"))
      {
        // The compression, blocking, ULTCoordinate and pyramid branches reuse element, s1 and s2
        // for their children. The outer loop reads nl.item(i) again on each pass, so overwriting
        // them does not affect it.
        NodeList children = element.getChildNodes();
        for (int j=0; j<children.getLength(); j++)
        {
          element = (Element)children.item(j);
          s1 = element.getNodeName();
          node = element.getFirstChild();
          s2 = node.getNodeValue();
          if (s1.equals("type"))
          {
            rasterInfo_compression_type = s2;
          }
          else if (s1.equals("quality"))
          {
            rasterInfo_compression_quality = Integer.parseInt(s2);
          }
        }
      }
      else if (s1.equals("interleaving"))
      {
        // Matched case-insensitively and stored as upper-case text with code 1, 2 or 3; an unknown
        // value leaves both fields as they were.
        if (s2.equalsIgnoreCase("BSQ"))
        {
          rasterInfo_interleaving = 1;
          rasterInfo_interleaving_text = "BSQ";
        }
        else if (s2.equalsIgnoreCase("BIL"))
        {
          rasterInfo_interleaving = 2;
          rasterInfo_interleaving_text = "BIL";
        }
        else if (s2.equalsIgnoreCase("BIP"))
        {
          rasterInfo_interleaving = 3;
          rasterInfo_interleaving_text = "BIP";
        }
      }
      else if (s1.equals("totalDimensions"))
      {
        rasterInfo_totalDimensions = Integer.parseInt(s2);
      }
      else if (s1.equals("dimensionSize"))
      {
        // The kind of dimension comes from the type attribute and the size from the text of the
        // first child element. For example, <dimensionSize
        // type="BAND"><size>3</size></dimensionSize> sets the band count to 3, and other types are
        // ignored.
        s1 = element.getAttribute("type");
        element = (Element)element.getFirstChild();
        node = element.getFirstChild();
        s2 = node.getNodeValue();

        if (s1.equals("COLUMN"))
          rasterInfo_dimensionSize_column = Integer.parseInt(s2);
        else if (s1.equals("ROW"))
          rasterInfo_dimensionSize_row = Integer.parseInt(s2);
        else if (s1.equals("BAND"))
          rasterInfo_dimensionSize_band = Integer.parseInt(s2);
      }
      else if (s1.equals("blocking"))
      {
        // Each block field that is present overwrites its default; absent ones keep REGULAR, one
        // band block and sizes of 0.
        NodeList children = element.getChildNodes();
        for (int j=0; j<children.getLength(); j++)
        {
          element = (Element) children.item(j);
          s1 = element.getNodeName();
          node = element.getFirstChild();
          s2 = node.getNodeValue();
          if (s1.equals("type"))
          {
            rasterInfo_blocking_type = s2;
          }
          else if (s1.equals("totalRowBlocks"))
          {
            rasterInfo_blocking_totalRowBlocks = Integer.parseInt(s2);
          }
          else if (s1.equals("totalColumnBlocks"))
          {
            rasterInfo_blocking_totalColumnBlocks = Integer.parseInt(s2);
          }
          else if (s1.equals("totalBandBlocks"))
          {
            rasterInfo_blocking_totalBandBlocks = Integer.parseInt(s2);
          }
          else if (s1.equals("rowBlockSize"))
          {
            rasterInfo_blocking_rowBlockSize = Integer.parseInt(s2);
          }
          else if (s1.equals("columnBlockSize"))
          {
            rasterInfo_blocking_columnBlockSize = Integer.parseInt(s2);
          }
          else if (s1.equals("bandBlockSize"))
          {
            rasterInfo_blocking_bandBlockSize = Integer.parseInt(s2);
          }
        }
      }
      else if (s1.equals("ULTCoordinate"))
      {
        NodeList children = element.getChildNodes();
        for (int j=0; j<children.getLength(); j++)
        {
          element = (Element) children.item(j);
          s1 = element.getNodeName();
          node = element.getFirstChild();
          s2 = node.getNodeValue();
          if (s1.equals("row"))
          {
            rasterInfo_ULTCoordinate_row = Integer.parseInt(s2);
          }
          else if (s1.equals("column"))
          {
            rasterInfo_ULTCoordinate_column = Integer.parseInt(s2);
          }
          else if (s1.equals("band"))
          {
            rasterInfo_ULTCoordinate_band = Integer.parseInt(s2);
          }
        }
      }
      else if (s1.equals("pyramid"))
      {
        NodeList children = element.getChildNodes();
        for (int j=0; j<children.getLength(); j++)
        {
          element = (Element) children.item(j);
          s1 = element.getNodeName();
          node = element.getFirstChild();
          s2 = node.getNodeValue();
          if (s1.equals("type"))
          {
            rasterInfo_pyramid_type = s2;
          }
          else if (s1.equals("maxLevel"))
          {
            rasterInfo_pyramid_maxLevel = Integer.parseInt(s2);
          }
        }
      }
    }


    parseBandInfo(xmlDoc);
    parseColorMap(xmlDoc);


    try
    {
      parseGrayScale(xmlDoc);
    }
    catch(OutOfMemoryError ex)
    {
      throw ex;
    }




    // srs is set only when a spatialReferenceInfo element exists, so without one srs stays null
    // and rFunction ends up null below.
    parseSRS(xmlDoc);
      // build the rational function from the polynomial coefficients (skipping the four header values)
      if ((srs != null) && 
        (srs.rowNumerator != null) && 
        (srs.rowDenominator != null) && 
        (srs.columnNumerator != null) && 
        (srs.columnDenominator != null) &&
        (srs.rowNumerator.size() > 4) &&
        (srs.rowDenominator.size() > 4) &&
        (srs.columnNumerator.size() > 4) &&
        (srs.columnDenominator.size() > 4))
      {
          //getrowNumPolynomial
          double[] rCoeff = new double[srs.rowNumerator.size() - 4];
          double[] rPCoeff = new double[srs.rowDenominator.size() - 4];
          double[] cCoeff = new double[srs.columnNumerator.size() - 4];
          double[] cPCoeff = new double[srs.columnDenominator.size() - 4];
          // Each vector is laid out as [pType, nVars, order, count, c1, c2, ...], and copying from
          // index 4 keeps only the coefficients; a row numerator of 7 elements gives 3
          // coefficients.
          for (int i = 4; i < srs.rowNumerator.size() ; i++)
            rCoeff[i - 4] = ((Double)srs.rowNumerator.elementAt(i)).doubleValue();
          // All four polynomials take the header fields parsed from pPolynomial, not the header
          // values stored in their own vectors.
          Polynomial p = new Polynomial(pType, nVars, order, nCoefficients, rCoeff);


          //getrowDenPolynomial
          for(int i = 4; i < srs.rowDenominator.size(); i++)
           rPCoeff[i - 4] = ((Double)srs.rowDenominator.elementAt(i)).doubleValue();
          Polynomial q = new Polynomial(pType, nVars, order, nCoefficients, rPCoeff);

          //getcolumnNumPolynomial
          for(int i = 4; i < srs.columnNumerator.size(); i++)
           cCoeff[i - 4] = ((Double)srs.columnNumerator.elementAt(i)).doubleValue();
          Polynomial p2 = new Polynomial(pType, nVars, order, nCoefficients, cCoeff);


          //getcolumnDenPolynomial
          for(int i = 4; i < srs.columnDenominator.size(); i++)
           cPCoeff[i - 4] = ((Double)srs.columnDenominator.elementAt(i)).doubleValue();
          Polynomial q2 = new Polynomial(pType, nVars, order, nCoefficients, cPCoeff);

          // p and q are the row numerator and denominator, and p2 and q2 the column numerator and
          // denominator, passed in that order.
          rFunction = new RationalFunction(p, q, p2, q2);
      }
      else
      {
        rFunction = null;
      }
    

    layerlist = xmlDoc.getElementsByTagName("/spatialReferenceInfo");
    if (layerlist.getLength() > 0)
    {
      nl = ((Element)layerlist.item(0)).getChildNodes();
      for (int j=0; j<nl.getLength(); j++)
      {
        element = (Element)nl.item(j);
        s1 = element.getNodeName();
        node = element.getFirstChild();
        s2 = node.getNodeValue();
      }
      log.info("spatialReferenceInfo is not yet supported.");
    }

    layerlist = null;
    // Only direct children are searched here, unlike in parseBandInfo. The first layerInfo's
    // objectLayer supplies the object-level mask flag, and each of its subLayer children can add
    // its layer number.
    layerlist = xmlDoc.getElementsByTagName("layerInfo");
    if (layerlist.getLength() > 0)
    {
    
    
      layerelement = (Element)layerlist.item(0);
      NodeList nl2 = ((XMLElement)layerelement).getChildrenByTagName("objectLayer");
      if (nl2.getLength() > 0)
      {
        nl2 = ((XMLElement)((Element)nl2.item(0))).getChildrenByTagName("bitmapMask");
        if (nl2.getLength() > 0)
        {
          node = ((Element)nl2.item(0)).getFirstChild();
          // The text is trimmed and upper-cased, so "true" and " TRUE " both set the flag; any
          // other text leaves it false.
          s2 = node.getNodeValue().trim().toUpperCase();
          if (s2.equals("TRUE")) 
          {
            objectInfo_bitmapMask = true;
          }
        }
      }
      nl2 = ((XMLElement)layerelement).getChildrenByTagName("subLayer");

      if (nl2.getLength() > 0)
      {
        for (int j=0; j < nl2.getLength(); j++)
        {
          layerelement = (Element)nl2.item(j);
          NodeList nl3 = ((XMLElement)layerelement).getChildrenByTagName("bitmapMask");
          if (nl3.getLength() > 0)
          {

            node = ((Element)nl3.item(0)).getFirstChild();
            s2 = node.getNodeValue().trim().toUpperCase();
            if (s2.equals("TRUE")) 
            {
              // A masked subLayer without a layerNumber child is skipped, and a layerNumber that
              // is not an integer throws NumberFormatException.
              nl3 = ((XMLElement)layerelement).getChildrenByTagName("layerNumber");
              if (nl3.getLength() > 0)
              {
                // layerelement is reassigned here, but the loop takes its next subLayer from nl2,
                // so later passes are not affected.
                layerelement = (Element)nl3.item(0);
                node = layerelement.getFirstChild();
                s2 = node.getNodeValue().trim();
                Integer layerNumber = new Integer(s2);
                layerInfo_bitmapMask.add(layerNumber);
              }
            }
          }
        }
      }
    }
    layerlist = null;

  }


  /**
   * Builds an SRS from the string fields. Each coefficient vector is laid out as pType, nVars,
   * order, its own number of coefficients, followed by the parsed coefficients. setElementAt
   * requires the new SRS's vectors to already hold at least four elements. For rowNumerator
   * "1 2 3", the row numerator becomes [pType, nVars, order, nCoefficients, 1.0, 2.0, 3.0].
   */
  public JGeoRasterSRS reconstructSRS()
  {
    JGeoRasterSRS s = new JGeoRasterSRS();
    if ((rowNumerator.compareTo("") != 0) &&
        (columnNumerator.compareTo("") != 0))
    {
      StringTokenizer tokenizer1 = new StringTokenizer(rowNumerator, " ");
      StringTokenizer tokenizer2 = new StringTokenizer(columnNumerator, " ");
      StringTokenizer tokenizer3 = new StringTokenizer(rowDenominator, " ");
      StringTokenizer tokenizer4 = new StringTokenizer(columnDenominator, " ");

      // The row numerator's count slot takes the nCoefficients field from pPolynomial, while the
      // other three vectors record their own token counts.
      s.rowNumerator.setElementAt(new Integer(pType), 0);
      s.rowNumerator.setElementAt(new Integer(nVars), 1);
      s.rowNumerator.setElementAt(new Integer(order), 2);
      s.rowNumerator.setElementAt(new Integer(nCoefficients), 3);
 
      s.columnNumerator.setElementAt(new Integer(pType), 0);
      s.columnNumerator.setElementAt(new Integer(nVars), 1);
      s.columnNumerator.setElementAt(new Integer(order), 2);
      // countTokens is read before the while loops consume the tokens, so it gives the full count;
      // after the loops it would be 0.
      s.columnNumerator.setElementAt(new Integer(tokenizer2.countTokens()), 3);

      s.rowDenominator.setElementAt(new Integer(pType), 0);
      s.rowDenominator.setElementAt(new Integer(nVars), 1);
      s.rowDenominator.setElementAt(new Integer(order), 2);
      s.rowDenominator.setElementAt(new Integer(tokenizer3.countTokens()), 3);

      s.columnDenominator.setElementAt(new Integer(pType), 0);
      s.columnDenominator.setElementAt(new Integer(nVars), 1);
      s.columnDenominator.setElementAt(new Integer(order), 2);
      s.columnDenominator.setElementAt(new Integer(tokenizer4.countTokens()), 3);

      int index = 4; 
      while(tokenizer2.hasMoreTokens())
      {
        // Slots from index 4 that already exist are overwritten, and tokens beyond the vector's
        // current end are appended.
        if(index < s.columnNumerator.size()) 
          s.columnNumerator.setElementAt(new Double(tokenizer2.nextToken()), index);
        else 
          s.columnNumerator.add(new Double(tokenizer2.nextToken()));
        index++;
      }

      index = 4;
      while(tokenizer1.hasMoreTokens())
      {
        if(index < s.rowNumerator.size()) 
          s.rowNumerator.setElementAt(new Double(tokenizer1.nextToken()), index);
        else
          s.rowNumerator.add(new Double(tokenizer1.nextToken()));
        index++;
      }



      index = 4; 
      while(tokenizer4.hasMoreTokens())
      {
        if(index < s.columnDenominator.size()) 
          s.columnDenominator.setElementAt(new Double(tokenizer4.nextToken()), index);
        else 
          s.columnDenominator.add(new Double(tokenizer4.nextToken()));
        index++;
      }

      index = 4;
      while(tokenizer3.hasMoreTokens())
      {
        if(index < s.rowDenominator.size()) 
          s.rowDenominator.setElementAt(new Double(tokenizer3.nextToken()), index);
        else
          s.rowDenominator.add(new Double(tokenizer3.nextToken()));
        index++;
      }
    }
    // Matched on an upper-cased prefix, so "true" and "TRUE " both count. Text that starts with
    // neither, including the empty default, leaves the new SRS's value as constructed.
    if (isReferenced.toUpperCase().startsWith("TRUE"))
    {
      s.isReferenced = true;
    }
    else if (isReferenced.toUpperCase().startsWith("FALSE"))
    {
      s.isReferenced = false;
    }

    // isRectified becomes 1 for true and -1 for false, with Boolean.parseBoolean on the trimmed
    // text deciding which. Text with neither prefix, such as the empty default or text with
    // leading spaces, leaves the value unchanged.
    if (isRectified.toUpperCase().startsWith("TRUE") || isRectified.toUpperCase().startsWith("FALSE"))
    {
      if(Boolean.parseBoolean(isRectified.trim()))
        s.isRectified = 1;
      else
        s.isRectified = -1;
    }

    s.setSRID(SRID);
    s.setModelCoordinateLocation(modelCoordinateLocation);
    s.rowOff = rowOff;
    s.columnOff = columnOff;
    s.xOff = xOff;
    s.yOff = yOff;
    s.zOff = zOff;
    s.rowScale = rowScale;
    s.columnScale = columnScale;
    s.xScale = xScale;
    s.yScale = yScale;
    s.zScale = zScale;
    // The model type set here is FunctionalFitting, which makes setSRSMetadata write a
    // polynomialModel element from these offsets, scales and vectors.
    s.modelType = "FunctionalFitting";

    s.xResolution = spatialResolutionX;
    s.yResolution = spatialResolutionY;

    return(s);
  }

  /**
   * Reads the direct children of the first spatialReferenceInfo into the string and number fields,
   * then builds a new SRS from them with reconstructSRS and stores it. With no such element
   * nothing changes and srs stays null. Each part is read inside its own catch, so a missing
   * element keeps that field's default.
   */
  private void parseSRS(Document xmlDoc)
  {
    Element element = null;
    XMLElement parentElem = null;

    element = (Element)xmlDoc.getElementsByTagName("spatialReferenceInfo").item(0);

    if(element == null)
      return;

    parentElem = (XMLElement)element;
    try
    {
      isReferenced = ((Element)parentElem.getChildrenByTagName("isReferenced").item(0)).getFirstChild().getNodeValue();
    }
    catch(NullPointerException e) { ; }
    
    try
    {
      isRectified = ((Element)parentElem.getChildrenByTagName("isRectified").item(0)).getFirstChild().getNodeValue();
    }
    catch(NullPointerException e) { ; }
    try
    {
      // Only a missing element is caught here; an SRID that is not an integer throws
      // NumberFormatException, which the constructors turn into IllegalArgumentException.
      SRID        = Integer.parseInt(((Element)parentElem.getChildrenByTagName("SRID").item(0)).getFirstChild().getNodeValue());
    }
    catch(NullPointerException e) { ; }
try
{
    NodeList resolutionElList = parentElem.getChildrenByTagName("spatialResolution");
    for(int i = 0; i < resolutionElList.getLength() ; i++)
    {
      Element spa = (Element)resolutionElList.item(i);
      // The resolution is the text of the first child element, and a dimensionType starting with X
      // or Y picks the field. For example, dimensionType="X" with 0.5 sets spatialResolutionX to
      // 0.5, and any other type is skipped.
      Element resolution = (Element)spa.getChildNodes().item(0); 
      String type = spa.getAttribute("dimensionType");
      if(type.startsWith("X"))
        spatialResolutionX = Double.parseDouble(resolution.getFirstChild().getNodeValue());
      else if(type.startsWith("Y"))
        spatialResolutionY = Double.parseDouble(resolution.getFirstChild().getNodeValue());
    }
}
catch(NullPointerException e) { ; }


       
    try
    {    
      modelCoordinateLocation = ((Element)parentElem.getChildrenByTagName("modelCoordinateLocation").item(0)).getFirstChild().getNodeValue();
    }
    catch(NullPointerException e) { ; }


    // polynomialModel: offsets and scales as attributes, p/q/r/s polynomials with their coefficients
try
{
    // Any exception in this block stops it at that point; causes include a missing polynomialModel
    // or an absent attribute, since getAttribute then returns an empty string that parseDouble
    // rejects. Fields assigned before the failure keep their new values, and the rest keep their
    // defaults.
    element = (Element)parentElem.getChildrenByTagName("polynomialModel").item(0);
    rowOff = Double.parseDouble(element.getAttribute("rowOff"));
    columnOff = Double.parseDouble(element.getAttribute("columnOff"));
    xOff = Double.parseDouble(element.getAttribute("xOff"));
    yOff = Double.parseDouble(element.getAttribute("yOff"));
    zOff = Double.parseDouble(element.getAttribute("zOff"));

    rowScale = Double.parseDouble(element.getAttribute("rowScale"));
    columnScale = Double.parseDouble(element.getAttribute("columnScale"));
    xScale = Double.parseDouble(element.getAttribute("xScale"));
    yScale = Double.parseDouble(element.getAttribute("yScale"));
    zScale = Double.parseDouble(element.getAttribute("zScale"));
    
    // p and r hold the row and column numerators, and q and s the row and column denominators;
    // their coefficient text is copied unparsed into the four string fields.
    Element pCoefficients = (Element)((XMLElement)((XMLElement)element).getChildrenByTagName("pPolynomial").item(0)).getChildrenByTagName("polynomialCoefficients").item(0);
    Element rCoefficients = (Element)((XMLElement)((XMLElement)element).getChildrenByTagName("rPolynomial").item(0)).getChildrenByTagName("polynomialCoefficients").item(0);

    Element pPolynomial = (Element)((XMLElement)element).getChildrenByTagName("pPolynomial").item(0);
    pType = Integer.parseInt(pPolynomial.getAttribute("pType"));
    nVars = Integer.parseInt(pPolynomial.getAttribute("nVars"));
    order = Integer.parseInt(pPolynomial.getAttribute("order"));
    nCoefficients = Integer.parseInt(pPolynomial.getAttribute("nCoefficients"));

    Element qCoefficients = (Element)((XMLElement)((XMLElement)element).getChildrenByTagName("qPolynomial").item(0)).getChildrenByTagName("polynomialCoefficients").item(0);
    Element sCoefficients = (Element)((XMLElement)((XMLElement)element).getChildrenByTagName("sPolynomial").item(0)).getChildrenByTagName("polynomialCoefficients").item(0); 
    rowNumerator = pCoefficients.getFirstChild().getNodeValue();
    columnNumerator = rCoefficients.getFirstChild().getNodeValue();
    rowDenominator = qCoefficients.getFirstChild().getNodeValue();
    columnDenominator = sCoefficients.getFirstChild().getNodeValue();

}
catch(Exception e) { ; }


  // This runs even when the polynomial block failed, so an SRS is built whenever
  // spatialReferenceInfo exists.
  JGeoRasterSRS s = this.reconstructSRS();

  setSRS(s);
  }


  /**
   * Builds a lookup of 2^cellDepth gray bytes, 256 or 65536 entries, since other depths return
   * with grays left null. Cells are taken as run starts in ascending value order: each value
   * between two listed cells takes the gray of the earlier one, and values after the last cell
   * take its gray. With the three cells above, 1..126 get gray 0, 127..254 get 50 and 255 gets
   * 100.
   */
  private void parseGrayScale(Document xmldoc)
  {
    // <grayScale>
    //<grays><cell value="0" gray="0"/><cell value="127" gray="50"/><cell value="255" gray="100"/></grays>
    //</grayscale>
    //stream the values into the grays byte array (skipping blocks of cells with identical values)
    if ((rasterInfo_cellDepth != 8) && (rasterInfo_cellDepth != 16))
      return;
    Element parentElem = null;
    Element element = null;
    Element childElement = null;
    // Only the first grayScale element and its first grays child are used; if either is missing,
    // grays stays null.
    parentElem = (Element)xmldoc.getElementsByTagName("grayScale").item(0);
    if(parentElem == null)
      return;
    element = (Element)((XMLElement)parentElem).getChildrenByTagName("grays").item(0);
    if(element == null)
      return;
    NodeList nl = element.getChildNodes();
    
    try
    {
      grays = new byte[(int)Math.pow(2.0,(double)rasterInfo_cellDepth) ];
    }
    catch(OutOfMemoryError ex)
    {
      throw ex;
    }

    // cellValOld starts at 0 with gray 0, so values below the first listed cell get gray 0.
    int cellVal = 1;
    int cellValOld = 0;
    grays[0] = 0;
    for (int i = 0; i<nl.getLength() ; i++)
    {
      try
      {
      childElement  = (Element) nl.item(i);
      // The value attribute is parsed as a double and truncated, so "127.0" and "127.9" both mean
      // 127.
      cellVal = (int)Double.parseDouble(childElement.getAttribute("value"));
      // Gray numbers are cast to byte, so 200 is stored as -56 and reads back as 200 only when
      // masked with 0xFF.
      byte b = (byte) Integer.parseInt(childElement.getAttribute("gray"));
      //fill in this block
      for (int j = cellVal - 1; j > cellValOld; j--)
      {
        // Walks down from just below the new value to just above the previous one; when the new
        // value is not above the previous one, no step runs. Previous 127 and new 255 fill 254
        // down to 128.
        grays[j] = grays[cellValOld];
      }
      // A value outside 0 to 2^depth - 1, such as 256 at 8 bits, throws
      // ArrayIndexOutOfBoundsException.
      grays[cellVal] = b;
      cellValOld = cellVal;
      }
      catch(OutOfMemoryError ex)
      {
        throw ex;
      }
    }
    //fill in the rest
    for (int i = grays.length - 1; i > cellValOld; i--)
      grays[i] = grays[cellValOld];
  }


  /**
   * Uses the same run-filling scheme as parseGrayScale, applied to four parallel channel arrays,
   * with each cell giving value, red, green, blue and alpha attributes. The result goes to
   * layerInfo_colorMap in red, green, blue, alpha order, not to colorMap. Only the first colorMap
   * element in the document and its direct colors child are read.
   */
  private void parseColorMap(Document xmldoc)
  {
    //stream the values into the separate red, green, blue, alpha byte arrays (skipping blocks of cells with identical values)
    Element parentElem = null;
    Element element = null;
    Element childElement = null;
    parentElem = (Element)xmldoc.getElementsByTagName("colorMap").item(0);
    if(parentElem == null)
      return;
    element = (Element)((XMLElement)parentElem).getChildrenByTagName("colors").item(0);
    NodeList nl = element.getChildNodes();
    // Sized from the cell depth, so 8 bits gives 256 entries per channel. All four arrays share
    // this length, which lets the final fill loop bounded by red.length cover each of them.
    byte[] red = new byte[(int)Math.pow(2.0,(double)rasterInfo_cellDepth)];
    byte[] green = new byte[(int)Math.pow(2.0,(double)rasterInfo_cellDepth)];
    byte[] blue = new byte[(int)Math.pow(2.0,(double)rasterInfo_cellDepth)];
    byte[] alpha = new byte[(int)Math.pow(2.0,(double)rasterInfo_cellDepth)];
    int cellVal = 1;
    int cellVal2 = 0;
    red[cellVal2] = 0;
    green[cellVal2] = 0;
    blue[cellVal2] = 0;
    alpha[cellVal2] = 0;
    for (int i = 0; i<nl.getLength() ; i++)
    {
      childElement  = (Element) nl.item(i);
      // Unlike in parseGrayScale, the value is parsed as an integer, so "127.0" throws
      // NumberFormatException here. Channel numbers are cast to byte, so 255 becomes -1.
      cellVal = Integer.parseInt(childElement.getAttribute("value"));
      byte b1 = (byte) Integer.parseInt(childElement.getAttribute("red"));
      byte b2 = (byte) Integer.parseInt(childElement.getAttribute("green"));
      byte b3 = (byte) Integer.parseInt(childElement.getAttribute("blue"));
      byte ba = (byte) Integer.parseInt(childElement.getAttribute("alpha"));
      //fill in this block
      for (int j = cellVal - 1; j > cellVal2; j--)
      {
        red[j] = red[cellVal2];
        green[j] = green[cellVal2];
        blue[j] = blue[cellVal2];
        alpha[j] = alpha[cellVal2];
      }
      red[cellVal] = b1;
      green[cellVal] = b2;
      blue[cellVal] = b3;
      alpha[cellVal] = ba;
      cellVal2 = cellVal;
    }
    //fill in the rest
    for (int i = red.length - 1; i > cellVal2; i--)
    {
      red[i] = red[cellVal2];
      green[i] = green[cellVal2];
      blue[i] = blue[cellVal2];
      alpha[i] = alpha[cellVal2];
    }

    Vector t1 = new Vector();
    t1.addElement(red);
    t1.addElement(green);
    t1.addElement(blue);
    t1.addElement(alpha);

    layerInfo_colorMap = t1;

  }



  /**
   * Returns the ceiling of x1/x2 by reading the integer part from the decimal text of the quotient
   * and adding one if a fraction remains. For 1000/256 = 3.90625 the part before '.' is 3 and the
   * remainder is nonzero, so the result is 4; 768/256 = 3.0 returns 3. A zero divisor gives
   * "Infinity" or "NaN", which parseInt rejects with NumberFormatException.
   */
  public static int getNumTilesRB(double x1, double x2)
  {
    double n1 = x1/x2;
    String s1 = Double.toString(n1);
    int dpos = 0;
    // The loop has an empty body and only moves dpos to the first '.', or to the end when there is
    // none.
    for (dpos=0; dpos < s1.length() && s1.charAt(dpos) != '.'; dpos++);
    int n3 = Integer.parseInt(s1.substring(0,dpos));
    if (n1 - n3 == 0.0)
      return n3;
    else
    {
      n3++;
      return n3;
    }
  }


  private void setRasterType(int rasterType)
  {
    this.objectInfo_rasterType = rasterType;
  }

  /**
   * Sets all seven blocking fields at once, without checking counts against sizes.
   */
  private void setBlocking(String blockingType, int totalRowBlocks, int totalColumnBlocks, int totalBandBlocks, int rowBlockSize, int columnBlockSize, int bandBlockSize)
  {
    this.rasterInfo_blocking_totalRowBlocks = totalRowBlocks;
    this.rasterInfo_blocking_totalColumnBlocks = totalColumnBlocks;
    this.rasterInfo_blocking_totalBandBlocks = totalBandBlocks;
    this.rasterInfo_blocking_type = blockingType;
    this.rasterInfo_blocking_rowBlockSize = rowBlockSize;
    this.rasterInfo_blocking_columnBlockSize = columnBlockSize;
    this.rasterInfo_blocking_bandBlockSize = bandBlockSize;
  }

  /**
   * Returns the palette of an IndexColorModel as four byte arrays of its map size, ordered blue,
   * red, green, alpha as colorMapXML reads them. Any other color model, or null, gives null, so no
   * color map is written. The model is recognized by the prefix of its class name.
   */
  private static Vector extractColorMap(ColorModel cm)
  {
    if(cm == null) return null; 
    if (cm.getClass().getName().startsWith("java.awt.image.IndexColorModel"))
    {
      int mapSize = ((IndexColorModel)cm).getMapSize();
      byte[] blue = new byte[mapSize];
      byte[] red = new byte[mapSize];
      byte[] green = new byte[mapSize];
      byte[] alpha = new byte[mapSize];
      ((IndexColorModel)cm).getBlues(blue);
      ((IndexColorModel)cm).getReds(red);
      ((IndexColorModel)cm).getGreens(green);
      ((IndexColorModel)cm).getAlphas(alpha);
      Vector t1 = new Vector();
      t1.addElement(blue);
      t1.addElement(red);
      t1.addElement(green);
      t1.addElement(alpha);
      return t1;
    }
    else
      return null;
  }

  public void setConnection(Connection newConn)
  {
    thisConn = newConn;
  }

  /**
   * Builds metadata for raster data described by a sample model and color model, with sizes and
   * block layout supplied by the caller and no pixels read. Only pixel-interleaved layouts pass,
   * so interleaving is BIP. The pyramid is NONE, the upper-left coordinate is 0 and the cell
   * representation is UNDEFINED.
   */
  public static JGeoRasterMeta createFromStream(ColorModel sm, SampleModel sampleModel, long columns, long rows, long bands, long totalColumnBlocks, long nColumnBlockSize, long totalRowBlocks, long nRowBlockSize,
         long totalBandBlocks, long nBandBlockSize, int nBytesPerScanline, String compression,  boolean rgbtobgr)
    throws GeoRasterException
  {    
    // An empty compression string means NONE; the value is compared with JPEG-F later, when the
    // default bands are chosen.
    if(compression.compareTo("") == 0)
      compression = "NONE";

    JGeoRasterMeta meta = new JGeoRasterMeta();
    int numBands = (int)bands;
    meta.rasterInfo_dimensionSize_band = numBands;
    meta.objectInfo_isBlank = false;
    meta.rasterInfo_cellRepresentation = "UNDEFINED";

    String sampleModelName = sampleModel.getClass().getName();
    String pixelInterleavedName = sampleModelName;
    

    meta.rasterInfo_dimensionSize_column = (int)columns;
    meta.rasterInfo_dimensionSize_row = (int)rows;


    if (sampleModelName.startsWith("java.awt.image.MultiPixelPackedSampleModel"))
    {
      // A packed model's bit stride becomes the cell depth, with text such as "1BIT" or "4BIT" and
      // no sign suffix.
      int nbits = ((MultiPixelPackedSampleModel)sampleModel).getPixelBitStride();
      meta.rasterInfo_cellDepth = nbits;
      meta.rasterInfo_cellDepth_text = String.valueOf(nbits) + "BIT";
    }
    else if ((sampleModelName.startsWith("java.awt.image.PixelInterleavedSampleModel")) || 
             (sampleModelName.startsWith("java.awt.image.BandedSampleModel")) ||
             sampleModel instanceof ComponentSampleModel)
    {

      // The depth is the bit size of band index 1, and the text comes from the data buffer type,
      // so TYPE_USHORT gives "16BIT_U". A BandedSampleModel passes this check but is rejected
      // later by the interleaving check.
      meta.rasterInfo_cellDepth = sampleModel.getSampleSize(1);
      int sampleDataType = sampleModel.getDataType();
      switch (sampleDataType)
      {
      case DataBuffer.TYPE_BYTE:
        meta.rasterInfo_cellDepth_text = "8BIT_U";
        break;
      case DataBuffer.TYPE_USHORT:
        meta.rasterInfo_cellDepth_text = "16BIT_U";
        break;
      case DataBuffer.TYPE_SHORT:
        meta.rasterInfo_cellDepth_text = "16BIT_S";
        break;
      case DataBuffer.TYPE_INT:
        meta.rasterInfo_cellDepth_text = "32BIT_U";
        break;
      case DataBuffer.TYPE_FLOAT:
        meta.rasterInfo_cellDepth_text = "32BIT_REAL";
        break;
      case DataBuffer.TYPE_DOUBLE:
        meta.rasterInfo_cellDepth_text = "64BIT_REAL";
        break;
      default:
        throw(new GeoRasterException("-13467; The celldepth of the data is not supported for this operation."));
      }
    }
    else
      throw(new GeoRasterException("-13461;"));


 

    meta.colorMap = null; 
    meta.colorMap = extractColorMap(sm);

    meta.rasterInfo_ULTCoordinate_row = 0;
    meta.rasterInfo_ULTCoordinate_column = 0;
    meta.rasterInfo_ULTCoordinate_band = 0;

    meta.rasterInfo_blocking_type = "NONE";

    meta.rasterInfo_compression_type = compression;


    int columnBlockSize_ = (int)nColumnBlockSize;
    int rowBlockSize_ = (int)nRowBlockSize;

    meta.rasterInfo_blocking_totalRowBlocks = (int)totalRowBlocks;
    meta.rasterInfo_blocking_totalColumnBlocks = (int)totalColumnBlocks;
    meta.rasterInfo_blocking_totalBandBlocks = (int)totalBandBlocks;

    meta.rasterInfo_blocking_rowBlockSize = rowBlockSize_;
    meta.rasterInfo_blocking_columnBlockSize = columnBlockSize_;
    meta.rasterInfo_blocking_bandBlockSize = (int)nBandBlockSize;

    // The blocking type stays NONE unless some direction has more than one block; 2 row blocks by
    // 1 column block gives REGULAR.
    if((totalColumnBlocks > 1) || (totalRowBlocks > 1) || (totalBandBlocks > 1))
      meta.rasterInfo_blocking_type = "REGULAR";

    // The raster type follows the dimension count. A single band without band blocking is
    // 2-dimensional with type 20001, and anything else is 3-dimensional with type 21001, so one
    // band with bandBlockSize 2 still counts as 3-dimensional.
    if (meta.rasterInfo_dimensionSize_band == 1)
    {
      if (meta.rasterInfo_blocking_bandBlockSize > 1)
      {
        meta.rasterInfo_totalDimensions = 3;
        meta.objectInfo_rasterType = 21001;
      }
      else
      {
        meta.rasterInfo_totalDimensions = 2;
        meta.objectInfo_rasterType = 20001;
      }
    }
    else
    {
      meta.rasterInfo_totalDimensions = 3;
      meta.objectInfo_rasterType = 21001;
    }

    // PixelInterleaved and MultiPixelPacked models give BIP, and a BandedSampleModel is rejected.
    // Any other ComponentSampleModel passes only if its pixel stride equals the band count, so 3
    // bands with stride 3 pass while stride 1 throws.
    if(pixelInterleavedName.startsWith("java.awt.image.PixelInterleavedSampleModel"))
    {
      meta.rasterInfo_interleaving = 3;
    }
    else if(pixelInterleavedName.startsWith("java.awt.image.BandedSampleModel"))
    {
      throw(new GeoRasterException("-13461;"));
    }
    else if(pixelInterleavedName.startsWith("java.awt.image.MultiPixelPackedSampleModel"))
    {
      meta.rasterInfo_interleaving = 3;
    }
    else if (sampleModel instanceof ComponentSampleModel)
    {
      int pixelStride = ((ComponentSampleModel)sampleModel).getPixelStride();
      // only pixel interleaved data is supported
      if(pixelStride != bands)
        throw(new GeoRasterException("-13461;"));
      meta.rasterInfo_interleaving = 3;
    }
    else
    {
      throw(new GeoRasterException("-13461;"));
    } 

    meta.rasterInfo_pyramid_type = "NONE";
    meta.rasterInfo_pyramid_maxLevel = 0;

    if(meta.rasterInfo_dimensionSize_band >= 3)
    {
      if(sampleModel == null)
      {
        meta.objectInfo_defaultRed = 1;
        meta.objectInfo_defaultGreen = 2;
        meta.objectInfo_defaultBlue  = 3;
      }
      else
      {
        // default bands follow the band offsets, reversed for JPEG-F data stored as BGR
        int[] offsets = ((ComponentSampleModel)sampleModel).getBandOffsets();
        // Offsets are zero-based, hence the +1. For offsets {2, 1, 0} the normal mapping gives red
        // 3, green 2, blue 1, and with rgbtobgr and JPEG-F compression the reversed mapping gives
        // red 1, green 2, blue 3.
        if (rgbtobgr && (meta.rasterInfo_compression_type.compareTo("JPEG-F") == 0))
        {
          meta.objectInfo_defaultRed = offsets[2] + 1;
          meta.objectInfo_defaultGreen = offsets[1] + 1;
          meta.objectInfo_defaultBlue  = offsets[0] + 1;
        }
        else
        {
        meta.objectInfo_defaultRed = offsets[0] + 1;
        meta.objectInfo_defaultGreen = offsets[1] + 1;
        meta.objectInfo_defaultBlue  = offsets[2] + 1;
        }
      }
    }

    return(meta);
  }

  /**
   * Builds metadata from a rendered image's sample model, color model, size, origin and tiling.
   * blocking chooses between one block for the whole image and blocks of the given sizes. In the
   * blocked case a size of -1 means the image's own tile size, or a single band block for bands. A
   * null image returns metadata with all defaults, and compression is NONE here.
   */
  public static JGeoRasterMeta create(RenderedOp ri,  // raster info
                                      boolean blocking, int columnBlockSize, int rowBlockSize, int bandBlockSize)
    throws GeoRasterException
  {
    SampleModel sampleModel;
    ColorModel sm;

    JGeoRasterMeta meta = new JGeoRasterMeta();

    if(ri == null) return(meta);

    sampleModel = ri.getSampleModel();
    sm = ri.getColorModel();

    meta.rasterInfo_dimensionSize_band = ri.getNumBands();

    meta.objectInfo_isBlank = false;
    meta.rasterInfo_cellRepresentation = "UNDEFINED";

    String sampleModelName = sampleModel.getClass().getName();
    String pixelInterleavedName = sampleModelName;

    meta.rasterInfo_dimensionSize_column = ri.getWidth();
    meta.rasterInfo_dimensionSize_row = ri.getHeight();

    if (sampleModelName.startsWith("java.awt.image.MultiPixelPackedSampleModel"))
    {
      int nbits = ((MultiPixelPackedSampleModel)sampleModel).getPixelBitStride();
      meta.rasterInfo_cellDepth = nbits;
      meta.rasterInfo_cellDepth_text = String.valueOf(nbits) + "BIT";

    }
    else if ((sampleModelName.startsWith("java.awt.image.PixelInterleavedSampleModel")) || 
             (sampleModelName.startsWith("java.awt.image.BandedSampleModel")) ||
             sampleModel instanceof ComponentSampleModel)
    {
      meta.rasterInfo_cellDepth = sampleModel.getSampleSize(1);

      int sampleDataType = sampleModel.getDataType();
      switch (sampleDataType)
      {
      case DataBuffer.TYPE_BYTE:
        meta.rasterInfo_cellDepth_text = "8BIT_U";
        break;
      case DataBuffer.TYPE_USHORT:
        meta.rasterInfo_cellDepth_text = "16BIT_U";
        break;
      case DataBuffer.TYPE_SHORT:
        meta.rasterInfo_cellDepth_text = "16BIT_S";
        break;
      case DataBuffer.TYPE_INT:
        meta.rasterInfo_cellDepth_text = "32BIT_U";
        break;
      case DataBuffer.TYPE_FLOAT:
        meta.rasterInfo_cellDepth_text = "32BIT_REAL";
        break;
      case DataBuffer.TYPE_DOUBLE:
        meta.rasterInfo_cellDepth_text = "64BIT_REAL";
        break;
      default:
        throw(new GeoRasterException("-13467; The celldepth of the data is not supported for this operation."));
      }
    }
    else
      throw(new GeoRasterException("-13461;"));

    meta.colorMap = extractColorMap(sm);

    // The image's minimum x and y become the upper-left cell, so an image starting at (10, 20)
    // gets column 10 and row 20.
    meta.rasterInfo_ULTCoordinate_row = ri.getMinY();
    meta.rasterInfo_ULTCoordinate_column = ri.getMinX();
    meta.rasterInfo_ULTCoordinate_band = 0;

    meta.rasterInfo_compression_type = "NONE";

    int totalColumnBlocks = -1;
    int totalRowBlocks = -1;
    totalRowBlocks = ri.getNumYTiles();
    totalColumnBlocks = ri.getNumXTiles();
    ri.getTileWidth();
    ri.getTileHeight();

    // Without blocking the whole image is one block: the sizes equal the full height, width and
    // band count, and totalBandBlocks keeps its default of 1.
    if(blocking == false)
    {
      meta.rasterInfo_blocking_totalRowBlocks = 1;
      meta.rasterInfo_blocking_totalColumnBlocks = 1;
    }
    else
    {
      // With an explicit size the count is the rounded-up quotient, so height 1000 and
      // rowBlockSize 256 give 4 row blocks; -1 takes the image's own tile count instead.
      if(rowBlockSize == -1)
        meta.rasterInfo_blocking_totalRowBlocks = totalRowBlocks;
      else
        meta.rasterInfo_blocking_totalRowBlocks = getNumTilesRB(ri.getHeight(), rowBlockSize);

      if(columnBlockSize == -1)
        meta.rasterInfo_blocking_totalColumnBlocks = totalColumnBlocks;
      else
        meta.rasterInfo_blocking_totalColumnBlocks = getNumTilesRB(ri.getWidth(), columnBlockSize);

      if(bandBlockSize == -1)
        meta.rasterInfo_blocking_totalBandBlocks = 1;
      else
        meta.rasterInfo_blocking_totalBandBlocks = getNumTilesRB(ri.getNumBands(), bandBlockSize);
    }

    if(blocking == false)
    {
      meta.rasterInfo_blocking_rowBlockSize = ri.getHeight();
      meta.rasterInfo_blocking_columnBlockSize = ri.getWidth();
      meta.rasterInfo_blocking_bandBlockSize = ri.getNumBands();
    }
    else
    {

      if(rowBlockSize != -1)
        meta.rasterInfo_blocking_rowBlockSize = rowBlockSize;
      else
        meta.rasterInfo_blocking_rowBlockSize = ri.getTileHeight();

      if(columnBlockSize != -1)
        meta.rasterInfo_blocking_columnBlockSize = columnBlockSize;
      else
        meta.rasterInfo_blocking_columnBlockSize = ri.getTileWidth();

      // Without an explicit band size, the band block size is the band count divided by
      // totalBandBlocks, which is 1 in that case, so it equals the band count.
      if(bandBlockSize != -1)
        meta.rasterInfo_blocking_bandBlockSize = bandBlockSize;
      else
        meta.rasterInfo_blocking_bandBlockSize = ri.getNumBands() / meta.rasterInfo_blocking_totalBandBlocks;
    }

    // a single block without explicit block sizes means no blocking
    if((meta.rasterInfo_blocking_totalRowBlocks == 1) && (meta.rasterInfo_blocking_totalColumnBlocks == 1) && (meta.rasterInfo_blocking_totalBandBlocks == 1))
    {
      // So blocking with all sizes -1 on an untiled image still gives NONE, while no blocking with
      // any explicit size gives REGULAR with a single block.
      if((columnBlockSize == -1) && (rowBlockSize == -1) && (bandBlockSize == -1))
      {
        meta.rasterInfo_blocking_type = "NONE";
      }
      else
      {
        meta.rasterInfo_blocking_type = "REGULAR";
      }
    }
    else
    {
      meta.rasterInfo_blocking_type = "REGULAR";
    }

    if (meta.rasterInfo_dimensionSize_band == 1)
    {
      if (meta.rasterInfo_blocking_bandBlockSize > 1)
      {
        meta.rasterInfo_totalDimensions = 3;
        meta.objectInfo_rasterType = 21001;
      }
      else
      {
        meta.rasterInfo_totalDimensions = 2;
        meta.objectInfo_rasterType = 20001;
      }
    }
    else
    {
      meta.rasterInfo_totalDimensions = 3;
      meta.objectInfo_rasterType = 21001;
    }

    if(pixelInterleavedName.startsWith("java.awt.image.PixelInterleavedSampleModel"))
    {
      meta.rasterInfo_interleaving = 3;
    }
    else if(pixelInterleavedName.startsWith("java.awt.image.BandedSampleModel"))
    {
      throw(new GeoRasterException("-13461;"));
    }
    else if(pixelInterleavedName.startsWith("java.awt.image.MultiPixelPackedSampleModel"))
    {
      meta.rasterInfo_interleaving = 3;
    }
    else if (sampleModel instanceof ComponentSampleModel)
    {
      int pixelStride = ((ComponentSampleModel)sampleModel).getPixelStride();
      // only pixel interleaved data is supported
      if(pixelStride != meta.rasterInfo_dimensionSize_band)
        throw(new GeoRasterException("-13461;"));
      meta.rasterInfo_interleaving = 3;
    }
    else
    {
      throw(new GeoRasterException("-13461;"));
    } 

    meta.rasterInfo_pyramid_type = "NONE";
    meta.rasterInfo_pyramid_maxLevel = 0;

    // Unlike createFromStream, no BGR reversal happens here; offsets {2, 1, 0} give red 3, green
    // 2, blue 1.
    if(meta.rasterInfo_dimensionSize_band >= 3)
    {
      if(sampleModel == null)
      {
        meta.objectInfo_defaultRed = 1;
        meta.objectInfo_defaultGreen = 2;
        meta.objectInfo_defaultBlue  = 3;
      }
      else
      {
        // default bands follow the band offsets of the sample model
        int[] offsets = ((ComponentSampleModel)sampleModel).getBandOffsets();
        meta.objectInfo_defaultRed = offsets[0] + 1;
        meta.objectInfo_defaultGreen = offsets[1] + 1;
        meta.objectInfo_defaultBlue  = offsets[2] + 1;
      }
    }
    return(meta);
  }


  /**
   * Replaces srs only. The document does not change until setSRSMetadata runs, and rFunction is
   * not rebuilt.
   */
  public void setSRS(JGeoRasterSRS s)
  {
    this.srs = s;
  }

  public JGeoRasterSRS getSRS()
  {
    return(this.srs);
  }


  /**
   * getXMLDoc writes this type and adds a quality element only when it is JPEG-B or JPEG-F.
   */
  public void setCompressionType(String type)
  {
    rasterInfo_compression_type = type;
  }


  public void setCompressionQuality(int qual)
  {
    rasterInfo_compression_quality = qual;
  }


  public boolean validate(String geoRasterXML)
  {
    return(false);
  }

  // builds the metadata document unless one already exists
  public Document getXMLDoc()
    throws Exception
  {
    // An existing document, parsed or built earlier, is returned unchanged even if fields were
    // modified since; it is rebuilt from the fields only after a serializer clears metaDoc.
    if(metaDoc != null)
      return(metaDoc); 

    metaDoc = new XMLDocument();
    metaDoc.getDocumentElement();
    // Every element, here and in appendElement and appendLeafElement, uses the same namespace URI,
    // and the xmlns attribute makes it the default namespace of the printed text.
    Element georasterMetadata = metaDoc.createElementNS("http://xmlns.oracle.com/spatial/georaster", "georasterMetadata");
    georasterMetadata.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns", "http://xmlns.oracle.com/spatial/georaster");

    metaDoc.appendChild(georasterMetadata);

    Element objectInfo = appendElement(metaDoc, georasterMetadata, "objectInfo");
    appendLeafElement(metaDoc, objectInfo, "rasterType", String.valueOf(objectInfo_rasterType));
    appendLeafElement(metaDoc, objectInfo, "isBlank", String.valueOf(objectInfo_isBlank));
    // A default band of 0 is left out of the document.
    if(objectInfo_defaultRed != 0)
      appendLeafElement(metaDoc, objectInfo, "defaultRed", String.valueOf(objectInfo_defaultRed));
    if(objectInfo_defaultGreen != 0)
      appendLeafElement(metaDoc, objectInfo, "defaultGreen", String.valueOf(objectInfo_defaultGreen));
    if(objectInfo_defaultBlue  != 0)
      appendLeafElement(metaDoc, objectInfo, "defaultBlue", String.valueOf(objectInfo_defaultBlue));

    Element rasterInfo = appendElement(metaDoc, georasterMetadata, "rasterInfo");
    appendLeafElement(metaDoc, rasterInfo, "cellRepresentation", rasterInfo_cellRepresentation);
    appendLeafElement(metaDoc, rasterInfo, "cellDepth", rasterInfo_cellDepth_text);
    appendLeafElement(metaDoc, rasterInfo, "totalDimensions", String.valueOf(rasterInfo_totalDimensions));


    // A dimensionSize element is written only for sizes above 1, so a 1-row image has no ROW
    // entry. The BAND entry is also written for a single band when bandBlockSize exceeds 1, the
    // case the factories treat as 3-dimensional.
    if (rasterInfo_dimensionSize_row > 1)
    {
      Element dimensionSize = appendElement(metaDoc, rasterInfo, "dimensionSize");
      dimensionSize.setAttribute("type", "ROW");
      appendLeafElement(metaDoc, dimensionSize, "size", String.valueOf(rasterInfo_dimensionSize_row));
    }
    if (rasterInfo_dimensionSize_column > 1)
    {
      Element dimensionSize = appendElement(metaDoc, rasterInfo, "dimensionSize");
      dimensionSize.setAttribute("type", "COLUMN");
      appendLeafElement(metaDoc, dimensionSize, "size", String.valueOf(rasterInfo_dimensionSize_column));
    }
    if ((rasterInfo_dimensionSize_band > 1) || (rasterInfo_blocking_bandBlockSize > 1))
    {
      Element dimensionSize = appendElement(metaDoc, rasterInfo, "dimensionSize");
      dimensionSize.setAttribute("type", "BAND");
      appendLeafElement(metaDoc, dimensionSize, "size", String.valueOf(rasterInfo_dimensionSize_band));
    }

    Element ultCoordinate = appendElement(metaDoc, rasterInfo, "ULTCoordinate");
    appendLeafElement(metaDoc, ultCoordinate, "row", String.valueOf(rasterInfo_ULTCoordinate_row));
    appendLeafElement(metaDoc, ultCoordinate, "column", String.valueOf(rasterInfo_ULTCoordinate_column));

    if(rasterInfo_dimensionSize_band > 1)
      appendLeafElement(metaDoc, ultCoordinate, "band", String.valueOf(rasterInfo_ULTCoordinate_band));

    Element blocking = appendElement(metaDoc, rasterInfo, "blocking");
    appendLeafElement(metaDoc, blocking, "type", rasterInfo_blocking_type);
    appendLeafElement(metaDoc, blocking, "totalRowBlocks", String.valueOf(rasterInfo_blocking_totalRowBlocks));
    appendLeafElement(metaDoc, blocking, "totalColumnBlocks", String.valueOf(rasterInfo_blocking_totalColumnBlocks));
    // totalBandBlocks and bandBlockSize appear only when the band block size differs from the band
    // count; 6 bands in blocks of 3 write both, while 3 bands in one block of 3 write neither.
    if(rasterInfo_blocking_bandBlockSize != rasterInfo_dimensionSize_band )
      appendLeafElement(metaDoc, blocking, "totalBandBlocks", String.valueOf(rasterInfo_blocking_totalBandBlocks));

    appendLeafElement(metaDoc, blocking, "rowBlockSize", String.valueOf(rasterInfo_blocking_rowBlockSize));
    appendLeafElement(metaDoc, blocking, "columnBlockSize", String.valueOf(rasterInfo_blocking_columnBlockSize));
    if(rasterInfo_blocking_bandBlockSize != rasterInfo_dimensionSize_band)
      appendLeafElement(metaDoc, blocking, "bandBlockSize", String.valueOf(rasterInfo_blocking_bandBlockSize));


    // The numeric code, not the text field, decides the element, and a code outside 1 to 3 writes
    // no interleaving element.
    if(rasterInfo_interleaving == 1)
      appendLeafElement(metaDoc, rasterInfo, "interleaving", "BSQ");
    else if(rasterInfo_interleaving == 3)
      appendLeafElement(metaDoc, rasterInfo, "interleaving", "BIP");
    else if(rasterInfo_interleaving == 2)
      appendLeafElement(metaDoc, rasterInfo, "interleaving", "BIL");

    Element pyramid = appendElement(metaDoc, rasterInfo, "pyramid");
    appendLeafElement(metaDoc, pyramid, "type", rasterInfo_pyramid_type);
    if(rasterInfo_pyramid_maxLevel > 0)
      appendLeafElement(metaDoc, pyramid, "maxLevel", String.valueOf(rasterInfo_pyramid_maxLevel));

    Element compression = appendElement(metaDoc, rasterInfo, "compression");
    appendLeafElement(metaDoc, compression, "type", rasterInfo_compression_type);

    // Quality is written only for JPEG-B and JPEG-F; for other types the stored quality, 75 by
    // default, is left out.
    if ((rasterInfo_compression_type.compareTo("JPEG-B") == 0) ||
        (rasterInfo_compression_type.compareTo("JPEG-F") == 0))
    {
      appendLeafElement(metaDoc, compression, "quality", Integer.toString(rasterInfo_compression_quality));
    }

    // This call comes after rasterInfo and before layerInfo is added, so appending places
    // spatialReferenceInfo between them; with srs null nothing is written.
    setSRSMetadata(true);

    Element layerInfo = appendElement(metaDoc, georasterMetadata, "layerInfo");
    appendLeafElement(metaDoc, layerInfo, "layerDimension", String.valueOf(layerInfo_layerDimension));

    // A color map is written as a single subLayer numbered 1 whose colors element lists one cell
    // per palette entry.
    if (colorMap != null)
    {
      Element subLayer = this.appendElement(metaDoc, layerInfo, "subLayer");
      appendLeafElement(metaDoc, subLayer, "layerNumber", String.valueOf(1));
      appendLeafElement(metaDoc, subLayer, "layerDimensionOrdinate", String.valueOf(0));
      appendLeafElement(metaDoc, subLayer, "layerID", "subLayer1");
      Element colorMap_meta = appendElement(metaDoc, subLayer, "colorMap");
      Element colors = appendElement(metaDoc, colorMap_meta, "colors");
      colorMapXML(metaDoc, colors);
    }

    return(metaDoc);
  }


  /**
   * Rewrites the spatialReferenceInfo section of metaDoc from srs: old elements directly under the
   * root are removed, and a new one is appended at the end of the root when append is true or
   * inserted before the first layerInfo when it is false. metaDoc must already exist, and with srs
   * null nothing changes. Resolutions, tolerance and RMS values are written only when nonzero, and
   * the polynomialModel only for the FunctionalFitting model type.
   */
  public void setSRSMetadata(boolean append)
  {
    // replace any spatialReferenceInfo element under the root element with the current SRS
    NodeList layerList = metaDoc.getElementsByTagName("layerInfo");
    if(layerList != null)
    {
      // The root is found by its tag name georasterMetadata, and the first match is used.
      Element docElement = (Element)metaDoc.getElementsByTagName("georasterMetadata").item(0);

      if(srs != null)
      {
        NodeList nl2 = ((XMLElement)docElement).getChildrenByTagName("spatialReferenceInfo");
        if(nl2 != null) 
        {
          for(int i = 0; i < nl2.getLength(); i++)
          {
            Node node = nl2.item(i);
            if(node != null) docElement.removeChild(node);
          }
        }

        Element sref = null;
        if(append == false)
        {
          if(layerList == null)
          {
            System.out.println("layerinfo not found");
            return;
          }

          Node layerElement = layerList.item(0);
          sref = metaDoc.createElementNS("http://xmlns.oracle.com/spatial/georaster", "spatialReferenceInfo");
          docElement.insertBefore(sref, layerElement);
        }
        else
        {
         sref = this.appendElement(metaDoc, docElement, "spatialReferenceInfo");
        }
        // isReferenced is written as true or false text. isRectified and isOrthoRectified take
        // three values: 1 writes true, -1 writes false, and anything else leaves the element out.
        appendLeafElement(metaDoc, sref, "isReferenced", String.valueOf(srs.isReferenced));
        if(srs.isRectified == 1)
          appendLeafElement(metaDoc, sref, "isRectified", "true");
        else if(srs.isRectified == -1)
          appendLeafElement(metaDoc, sref, "isRectified", "false");
        if(srs.isOrthoRectified == 1)
          appendLeafElement(metaDoc, sref, "isOrthoRectified", "true");
        else if(srs.isOrthoRectified == -1)
          appendLeafElement(metaDoc, sref, "isOrthoRectified", "false");

        if (srs.description != null)
          appendLeafElement(metaDoc, sref, "description", srs.description);

        appendLeafElement(metaDoc, sref, "SRID", String.valueOf(srs.SRID));

        if (srs.modelDimensionDescription != null)
          appendLeafElement(metaDoc, sref, "modelDimensionDescription", srs.modelDimensionDescription);
        // Each nonzero resolution becomes its own spatialResolution element tagged X, Y or Z, the
        // shape parseSRS reads back for X and Y.
        if (srs.xResolution != 0.0)
        {
           Element spatialResolution = this.appendElement(metaDoc, sref, "spatialResolution");
           spatialResolution.setAttribute("dimensionType", "X");
           appendLeafElement(metaDoc, spatialResolution, "resolution", String.valueOf(srs.xResolution));
        }
        if (srs.yResolution != 0.0)
        {
           Element spatialResolution = this.appendElement(metaDoc, sref, "spatialResolution");
           spatialResolution.setAttribute("dimensionType", "Y");
           appendLeafElement(metaDoc, spatialResolution, "resolution", String.valueOf(srs.yResolution));
        }
        if (srs.zResolution != 0.0)
        {
           Element spatialResolution = this.appendElement(metaDoc, sref, "spatialResolution");
           spatialResolution.setAttribute("dimensionType", "Z");
           appendLeafElement(metaDoc, spatialResolution, "resolution", String.valueOf(srs.zResolution));
        }
        if (srs.tolerance != 0.0)
          appendLeafElement(metaDoc, sref, "spatialTolerance", String.valueOf(srs.tolerance));
        appendLeafElement(metaDoc, sref, "modelCoordinateLocation", srs.modelCoordinateLocation);

        if (srs.modelType != null)
          appendLeafElement(metaDoc, sref, "modelType", srs.modelType);
        if (srs.modelType == "FunctionalFitting")
        {
          Element polynomialModel = this.appendElement(metaDoc, sref, "polynomialModel");

          polynomialModel.setAttribute("rowOff", String.valueOf(srs.rowOff));
          polynomialModel.setAttribute("columnOff", String.valueOf(srs.columnOff));
          polynomialModel.setAttribute("xOff", String.valueOf(srs.xOff));
          polynomialModel.setAttribute("yOff", String.valueOf(srs.yOff));
          polynomialModel.setAttribute("zOff", String.valueOf(srs.zOff));
          polynomialModel.setAttribute("rowScale", String.valueOf(srs.rowScale));
          polynomialModel.setAttribute("columnScale", String.valueOf(srs.columnScale));
          polynomialModel.setAttribute("xScale", String.valueOf(srs.xScale));
          polynomialModel.setAttribute("yScale", String.valueOf(srs.yScale));
          polynomialModel.setAttribute("zScale", String.valueOf(srs.zScale));
          if (srs.rowRMS != 0)
            polynomialModel.setAttribute("rowRMS", String.valueOf(srs.rowRMS));
          if (srs.columnRMS != 0)
            polynomialModel.setAttribute("columnRMS", String.valueOf(srs.columnRMS));
          if (srs.totalRMS != 0)
            polynomialModel.setAttribute("totalRMS", String.valueOf(srs.totalRMS));

          Element pPolynomial = this.appendElement(metaDoc, polynomialModel, "pPolynomial");
          // Each polynomial's attributes come from the four header slots of its vector, and its
          // coefficient text joins the next count values with single spaces; [1, 2, 2, 3, 0.5,
          // 1.0, 2.0] gives nCoefficients 3 and "0.5 1.0 2.0".
          pPolynomial.setAttribute("pType", srs.rowNumerator.elementAt(0).toString());
          pPolynomial.setAttribute("nVars", srs.rowNumerator.elementAt(1).toString());
          pPolynomial.setAttribute("order", srs.rowNumerator.elementAt(2).toString());
          pPolynomial.setAttribute("nCoefficients", srs.rowNumerator.elementAt(3).toString());
          String polyCoeffVal = null;
          // The count slot must hold an Integer and the following slots Doubles, as reconstructSRS
          // lays them out; a count larger than the number of stored coefficients throws
          // ArrayIndexOutOfBoundsException.
          int nCoeff = ((Integer)srs.rowNumerator.elementAt(3)).intValue();
          if (nCoeff > 0)
            polyCoeffVal = ((Double)srs.rowNumerator.elementAt(4)).toString();
          for(int i = 1; i < nCoeff; i++)
            polyCoeffVal = polyCoeffVal + " " + ((Double)srs.rowNumerator.elementAt(4 + i)).toString();
          appendLeafElement(metaDoc, pPolynomial, "polynomialCoefficients", polyCoeffVal);

          // q is the row denominator, r the column numerator and s the column denominator,
          // matching how parseSRS reads them back.
          Element qPolynomial = this.appendElement(metaDoc, polynomialModel, "qPolynomial");
          qPolynomial.setAttribute("pType", srs.rowDenominator.elementAt(0).toString());
          qPolynomial.setAttribute("nVars", srs.rowDenominator.elementAt(1).toString());
          qPolynomial.setAttribute("order", srs.rowDenominator.elementAt(2).toString());
          qPolynomial.setAttribute("nCoefficients", srs.rowDenominator.elementAt(3).toString());
          polyCoeffVal = null;
          nCoeff = ((Integer)srs.rowDenominator.elementAt(3)).intValue();
          if (nCoeff > 0)
            polyCoeffVal = srs.rowDenominator.elementAt(4).toString();
          for(int i = 1; i < nCoeff; i++)
            polyCoeffVal = polyCoeffVal + " " + srs.rowDenominator.elementAt(4 + i).toString();
          appendLeafElement(metaDoc, qPolynomial, "polynomialCoefficients", polyCoeffVal);

          Element rPolynomial = this.appendElement(metaDoc, polynomialModel, "rPolynomial");
          rPolynomial.setAttribute("pType", srs.columnNumerator.elementAt(0).toString());
          rPolynomial.setAttribute("nVars", srs.columnNumerator.elementAt(1).toString());
          rPolynomial.setAttribute("order", srs.columnNumerator.elementAt(2).toString());
          rPolynomial.setAttribute("nCoefficients", srs.columnNumerator.elementAt(3).toString());
          polyCoeffVal = null;
          nCoeff = ((Integer)srs.columnNumerator.elementAt(3)).intValue();
          if (nCoeff > 0)
            polyCoeffVal = srs.columnNumerator.elementAt(4).toString();
          for(int i = 1; i < nCoeff; i++)
            polyCoeffVal = polyCoeffVal + " " + srs.columnNumerator.elementAt(4 + i).toString();
          appendLeafElement(metaDoc, rPolynomial, "polynomialCoefficients", polyCoeffVal);

          Element sPolynomial = this.appendElement(metaDoc, polynomialModel, "sPolynomial");
          sPolynomial.setAttribute("pType", srs.columnDenominator.elementAt(0).toString());
          sPolynomial.setAttribute("nVars", srs.columnDenominator.elementAt(1).toString());
          sPolynomial.setAttribute("order", srs.columnDenominator.elementAt(2).toString());
          sPolynomial.setAttribute("nCoefficients", srs.columnDenominator.elementAt(3).toString());
          polyCoeffVal = null;
          nCoeff = ((Integer)srs.columnDenominator.elementAt(3)).intValue();
          if (nCoeff > 0)
            polyCoeffVal = srs.columnDenominator.elementAt(4).toString();
          for(int i = 1; i < nCoeff; i++)
            polyCoeffVal = polyCoeffVal + " " + srs.columnDenominator.elementAt(4 + i).toString();
          appendLeafElement(metaDoc, sPolynomial, "polynomialCoefficients", polyCoeffVal);
        }
      }
    }
  }


  /**
   * Prints the existing document as it stands, without rebuilding it from the fields, then frees
   * it and clears metaDoc so that the next getXMLDoc builds a new one. Returns null when there is
   * no document, or when the document is not an XMLDocument, in which case it is kept.
   */
  public String getXMLTextUpdated()
    throws IOException
  {
    String text = null;
    if(metaDoc == null)
      return(text);

    ByteArrayOutputStream buf = new ByteArrayOutputStream();

    if (metaDoc instanceof XMLDocument)
    {
      XMLPrintDriver pd = new XMLPrintDriver(buf);

      // A print failure is only logged, and the returned text is whatever reached the buffer.
      try
      {
        pd.printDocument((XMLDocument) metaDoc);
      }
      catch (IOException e)
      {
        log.error(e);
      }
      text = buf.toString();
      pd.close();
      buf.close();
      ((XMLDocument)metaDoc).freeNode();
      metaDoc = null;
    }
    return(text);
  }

  /**
   * Writes one cell element per palette index with its value and four channels, called by
   * getXMLDoc only when colorMap is non-null. Masking with 0xFF turns the signed bytes back into 0
   * to 255, so byte -1 becomes 255.
   */
  private void colorMapXML(Document doc, Element colors)
  {   
    // colorMap holds blue, red, green and alpha arrays in that order
    byte[] blue = (byte[])colorMap.elementAt(0);
    byte[] red = (byte[])colorMap.elementAt(1);
    byte[] green =  (byte[])colorMap.elementAt(2);
    byte[] alpha = (byte[])colorMap.elementAt(3);    
    // The loop length comes from the blue array; the four arrays from extractColorMap share the
    // palette's map size.
    for(int i = 0; i < blue.length; i++)
    {
      Element cell = appendElement(doc, colors, "cell");

      cell.setAttribute("value", String.valueOf(i));
      cell.setAttribute("blue", String.valueOf(0xFF & blue[i]));
      cell.setAttribute("red", String.valueOf(0xFF & red[i]));
      cell.setAttribute("green", String.valueOf(0xFF & green[i]));
      cell.setAttribute("alpha", String.valueOf(0xFF & alpha[i]));

    }
  }

  /**
   * Creates an element in the georaster namespace, attaches it as the last child of parentNode and
   * returns it so that callers can nest further elements under it.
   */
  private Element appendElement(Document doc, Element parentNode, String elementName )
  {

    Element child = doc.createElementNS("http://xmlns.oracle.com/spatial/georaster", elementName);
    parentNode.appendChild(child);
    return child;
  }

  /**
   * Adds a namespaced element holding a single text node as the last child of parentElement.
   */
  private void appendLeafElement(Document doc, Element parentElement, String localName, String value)
  {
    Element child = doc.createElementNS("http://xmlns.oracle.com/spatial/georaster", localName );
    Text text = doc.createTextNode(value);
    child.appendChild(text);
    parentElement.appendChild(child);
  }

  /**
   * Builds the document if needed, prints it, then frees it and clears metaDoc, so every later
   * call rebuilds from the current fields. For metadata parsed from XML, the first call prints the
   * parsed document and later calls print one rebuilt from the fields, which can differ, for
   * example where optional elements are left out. A print failure is logged and rethrown.
   */
  public String getXMLText()
    throws IOException, Exception
  {
    getXMLDoc();

    String text = null;

    if(metaDoc == null)
      return(text);

    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    XMLPrintDriver pd = new XMLPrintDriver(buf);

    try
    {
      pd.printDocument((XMLDocument) metaDoc);
    }
    catch (IOException e)
    {
      log.error(e);
      throw(e);
    }
    text = buf.toString();
    pd.close();
    buf.close();
    ((XMLDocument)metaDoc).freeNode();
    metaDoc = null;
    return(text);
  }

  /**
   * Per-band record of a band number, an identifier, a display lookup-table name and four scaling
   * coefficients a0, a1, b0 and b1 that default to 1.0; getProperties joins the coefficients as
   * "a0,a1,b0,b1".
   */
  public static class BandInfo
  {
    /**
     * The default of 1 is overwritten by every constructor; parseBandInfo passes the zero-based
     * array index.
     */
    int bandNumber = 1;
    String bandID = null;
    String displayLUTName = null;
    double sf_a0 = 1.0;
    double sf_a1 = 1.0;
    double sf_b0 = 1.0;
    double sf_b1 = 1.0;

    public BandInfo(int bandNumber)
    {
      this.bandNumber = bandNumber;
    }

    public BandInfo(int bandNumber, String bandID, String displayLUTName)
    {
      this.bandNumber = bandNumber;
      this.bandID = bandID;
      this.displayLUTName = displayLUTName;
    }

    public BandInfo(int bandNumber,
                    String bandID,
                    String displayLUTName,
                    double sf_a0, double sf_a1,
                    double sf_b0, double sf_b1)
    {
      this(bandNumber, bandID, displayLUTName);
      this.sf_a0 = sf_a0;
      this.sf_a1 = sf_a1;
      this.sf_b0 = sf_b0;
      this.sf_b1 = sf_b1;
    }

    public void setBandNumber(int bandNumber)
    {
      this.bandNumber = bandNumber;
    }

    public int getBandNumber()
    {
      return(bandNumber);
    }

    public void setBandID(String bandID)
    {
      this.bandID = bandID;
    }

    public String getBandID()
    {
      return(bandID);
    }

    public void setDisplayLUTName(String displayLUTName)
    {
      this.displayLUTName = displayLUTName;
    }

    public String getDisplayLUTName()
    {
      return(displayLUTName);
    }

    /**
     * Sets all four coefficients at once; setA0, setA1, setB0 and setB1 set them one at a time, as
     * parseOneBand does.
     */
    public void setScalingFunction(double a0, double a1, double b0, double b1)
    {
      this.sf_a0 = a0;
      this.sf_a1 = a1;
      this.sf_b0 = b0;
      this.sf_b1 = b1;
    }

    public void setA0(double v)
    {
      sf_a0 = v;
    }

    public void setB0(double v)
    {
      sf_b0 = v;
    }

    public void setA1(double v)
    {
      sf_a1 = v;
    }

    public void setB1(double v)
    {
      sf_b1 = v;
    }

    public double getA0()
    {
      return(sf_a0);
    }

    public double getA1()
    {
      return(sf_a1);
    }

    public double getB0()
    {
      return(sf_b0);
    }

    public double getB1()
    {
      return(sf_b1);
    }

    /**
     * Renders, for example, [band: 1 [id=null] [a0= 1.0] [a1=1.0] [b0= 1.0] [b1= 1.0] ].
     */
    @Override
    public String toString()
    {
      return "[band: " + bandNumber + " [id=" + bandID + "] " +
             "[a0= " + sf_a0 + "] " +
             "[a1=" + sf_a1 + "] " +
             "[b0= " + sf_b0 + "] " +
             "[b1= " + sf_b1 + "] ]";
    }
  }
}
