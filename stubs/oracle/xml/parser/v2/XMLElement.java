// Stand-in for the XML library's element: a Xerces element with getChildrenByTagName.
package oracle.xml.parser.v2;

import java.util.ArrayList;
import java.util.List;

import org.apache.xerces.dom.CoreDocumentImpl;
import org.apache.xerces.dom.ElementNSImpl;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLElement extends ElementNSImpl
{
  public XMLElement(CoreDocumentImpl doc, String namespace, String qname)
  {
    super(doc, namespace, qname);
  }

  /** The direct child elements whose local name (or name) is the given one. */
  public NodeList getChildrenByTagName(String name)
  {
    final List<Node> found = new ArrayList<Node>();
    for (Node n = getFirstChild(); n != null; n = n.getNextSibling())
    {
      String local = n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
      if (n.getNodeType() == Node.ELEMENT_NODE && name.equals(local))
        found.add(n);
    }
    return new NodeList()
    {
      public Node item(int i) { return i < found.size() ? found.get(i) : null; }
      public int getLength() { return found.size(); }
    };
  }
}
