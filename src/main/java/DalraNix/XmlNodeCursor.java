package DalraNix;

import java.io.StringReader;
import java.util.ArrayList;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A cursor over the elements of an XML document. Paths start at the document ("/") and name each
 * step by its element name as written (prefix included) or by its 1-based position among the
 * element children ("[2]"), as in "/result/records/[2]".
 */
public class XmlNodeCursor {
  private final Document document;

  private Node current;

  private String path = "";

  public XmlNodeCursor(String xml) throws ConnectorException {
    try {
      this.document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
          .parse(new org.xml.sax.InputSource(new StringReader(xml)));
    } catch (Exception e) {
      throw new ConnectorException("Invalid XML: " + e.getMessage());
    }
    this.current = this.document;
  }

  public void moveTo(String path) throws ConnectorException {
    Node node = this.document;
    for (String step : path.split("/")) {
      if (step.isEmpty()) {
        continue;
      }
      ArrayList<Element> children = children(node);
      node = null;
      if (step.startsWith("[") && step.endsWith("]")) {
        int index = Integer.parseInt(step.substring(1, step.length() - 1));
        node = index >= 1 && index <= children.size() ? children.get(index - 1) : null;
      } else {
        for (int i = 0; i < children.size() && node == null; i++) {
          node = children.get(i).getNodeName().equals(step) ? children.get(i) : null;
        }
      }
      if (node == null) {
        throw new ConnectorException("No XML node at the path '" + path + "'.");
      }
    }
    this.current = node;
    this.path = path;
  }

  private static ArrayList<Element> children(Node node) {
    ArrayList<Element> result = new ArrayList<Element>();
    for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n instanceof Element) {
        result.add((Element) n);
      }
    }
    return result;
  }

  /** The path the cursor last moved to, as it was given; "" at the document. */
  public String getPath() {
    return this.path;
  }

  public int getChildCount() {
    return children(this.current).size();
  }

  public String getName() {
    return this.current.getNodeName();
  }

  public String getText() {
    return this.current.getTextContent();
  }
}
