// Stand-in for the imaging library's float data buffer: banks of floats, read by JRaster.
package javax.media.jai;

import java.awt.image.DataBuffer;

public class DataBufferFloat extends DataBuffer
{
  private final float[][] banks;

  public DataBufferFloat(float[][] banks, int size)
  {
    super(TYPE_FLOAT, size, banks.length);
    this.banks = banks;
  }

  public float[] getData(int bank) { return banks[bank]; }

  public int getElem(int bank, int i) { return (int)banks[bank][i]; }

  public void setElem(int bank, int i, int value) { banks[bank][i] = value; }
}
