// Stand-in for the XML library's printer: writes a document as XML text through the JDK's transformer.
package oracle.xml.parser.v2;

import java.io.OutputStream;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

public class XMLPrintDriver
{
  private final OutputStream out;

  public XMLPrintDriver(OutputStream out)
  {
    this.out = out;
  }

  public void printDocument(XMLDocument doc) throws java.io.IOException
  {
    try
    {
      Transformer t = TransformerFactory.newInstance().newTransformer();
      t.setOutputProperty(OutputKeys.INDENT, "yes");
      t.transform(new DOMSource(doc), new StreamResult(out));
    }
    catch (javax.xml.transform.TransformerException e)
    {
      throw new java.io.IOException(e);
    }
  }

  public void flush() throws java.io.IOException
  {
    out.flush();
  }

  public void close() throws java.io.IOException
  {
    out.close();
  }
}
