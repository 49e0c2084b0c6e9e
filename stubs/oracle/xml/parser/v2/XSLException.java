// Stand-in for the XML library's XSL/XPath exception.
package oracle.xml.parser.v2;

public class XSLException extends Exception
{
  public XSLException(String msg) { super(msg); }
}
