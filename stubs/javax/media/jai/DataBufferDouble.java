// Stand-in for the imaging library's double data buffer: banks of doubles, read by JRaster.
package javax.media.jai;

import java.awt.image.DataBuffer;

public class DataBufferDouble extends DataBuffer
{
  private final double[][] banks;

  public DataBufferDouble(double[][] banks, int size)
  {
    super(TYPE_DOUBLE, size, banks.length);
    this.banks = banks;
  }

  public double[] getData(int bank) { return banks[bank]; }

  public int getElem(int bank, int i) { return (int)banks[bank][i]; }

  public void setElem(int bank, int i, int value) { banks[bank][i] = value; }
}
