// Stand-in for the imaging library's lookup table: byte entries, one table shared by all bands
// or one table per band, indexed from 0.
package javax.media.jai;

public class LookupTableJAI
{
  final byte[][] data;

  public LookupTableJAI(byte[] data)
  {
    this.data = new byte[][] {data};
  }

  public LookupTableJAI(byte[][] data)
  {
    this.data = data;
  }

  int lookup(int band, int value)
  {
    byte[] table = data[Math.min(band, data.length - 1)];
    return table[Math.max(0, Math.min(value, table.length - 1))] & 0xff;
  }
}
