// Stand-in for the XML library's DOM parser: Xerces building XMLDocument trees.
package oracle.xml.parser.v2;

import java.io.Reader;

import org.xml.sax.InputSource;

public class DOMParser
{
  private final org.apache.xerces.parsers.DOMParser parser = new org.apache.xerces.parsers.DOMParser();

  public DOMParser()
  {
    try
    {
      parser.setFeature("http://xml.org/sax/features/namespaces", true);
      parser.setFeature("http://apache.org/xml/features/dom/defer-node-expansion", false);
      parser.setProperty("http://apache.org/xml/properties/dom/document-class-name",
                         XMLDocument.class.getName());
    }
    catch (Exception e)
    {
      throw new IllegalStateException(e);
    }
  }

  public void setPreserveWhitespace(boolean keep)
  {
    try
    {
      parser.setFeature("http://apache.org/xml/features/dom/include-ignorable-whitespace", keep);
    }
    catch (Exception e)
    {
      throw new IllegalStateException(e);
    }
    this.keepWhitespace = keep;
  }

  private boolean keepWhitespace = true;

  public void parse(Reader in) throws Exception
  {
    parser.parse(new InputSource(in));
    if (!keepWhitespace)
      dropBlankText(parser.getDocument());
  }

  private static void dropBlankText(org.w3c.dom.Node n)
  {
    for (org.w3c.dom.Node c = n.getFirstChild(); c != null; )
    {
      org.w3c.dom.Node next = c.getNextSibling();
      if (c.getNodeType() == org.w3c.dom.Node.TEXT_NODE && c.getNodeValue().trim().isEmpty())
        n.removeChild(c);
      else
        dropBlankText(c);
      c = next;
    }
  }

  public XMLDocument getDocument()
  {
    return (XMLDocument) parser.getDocument();
  }
}
