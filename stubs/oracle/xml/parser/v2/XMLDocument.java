// Stand-in for the XML library's document: a Xerces document whose elements are XMLElements.
package oracle.xml.parser.v2;

import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.Element;

public class XMLDocument extends DocumentImpl
{
  public Element createElement(String name)
  {
    return new XMLElement(this, null, name);
  }

  public Element createElementNS(String namespace, String qname)
  {
    return new XMLElement(this, namespace, qname);
  }

  public Element createElementNS(String namespace, String qname, String localName)
  {
    return new XMLElement(this, namespace, qname);
  }

  /** Releases the document: its nodes are dropped, and it is empty from then on. */
  public void freeNode()
  {
    while (getFirstChild() != null)
      removeChild(getFirstChild());
  }
}
