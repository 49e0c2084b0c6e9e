// Stand-in for the imaging library's composite operator descriptor: only the alpha position
// constant GeoImagePanel passes to JAI.create("composite", ...).
package javax.media.jai.operator;

public class CompositeDescriptor
{
  public static final Object DESTINATION_ALPHA_LAST = "DESTINATION_ALPHA_LAST";
}
