package oracle.spatial.georaster;

/**
 * Raised by the GeoRaster classes. The message is "code;text", and the viewer shows the text part.
 */
public class GeoRasterException extends Exception
{
  public GeoRasterException(String message)
  {
    super(message);
  }
}
