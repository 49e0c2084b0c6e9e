// Stand-in for the database driver's BLOB: the bytes are held in memory.
package oracle.sql;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class BLOB extends Datum
{
  public BLOB(byte[] data) { super(data); }

  public InputStream getBinaryStream() throws java.sql.SQLException { return binaryStreamValue(); }

  public long length() { return ((byte[]) value).length; }

  public int getBufferSize() { return 4096; }

  /** Writes from the 1-based position pos on; the bytes are kept when the stream is closed. */
  public OutputStream setBinaryStream(long pos) throws java.sql.SQLException
  {
    final byte[] head = java.util.Arrays.copyOf((byte[]) value, (int) pos - 1);
    return new ByteArrayOutputStream()
    {
      public void close()
      {
        byte[] tail = toByteArray();
        byte[] all = java.util.Arrays.copyOf(head, head.length + tail.length);
        System.arraycopy(tail, 0, all, head.length, tail.length);
        value = all;
      }
    };
  }
}
