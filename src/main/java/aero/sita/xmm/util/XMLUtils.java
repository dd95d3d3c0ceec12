package aero.sita.xmm.util;

import java.io.StringWriter;

import javax.xml.XMLConstants;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Utilities relating to XML
 */
public class XMLUtils {

    // no public constructor
    private XMLUtils() {
    }

    /**
     * Serializes a Document object into a String that can be output.
     *
     * @param xmlDocument The Document to be serialized.
     * @return String The String representation of the Document.
     * @throws TransformerException
     */
    public static String serialize(Document xmlDocument) throws TransformerException {
        return serialize(xmlDocument, false);
    }

    /**
     * Serializes a Document object into a String that can be output.
     *
     * @param xmlDocument          The Document to be serialized.
     * @param omitXmlDeclaration   If true the XML Declaration '< ?xml version="1.0" encoding="UTF-8"?>' will be omitted
     * @return String The String representation of the Document.
     * @throws TransformerException
     */
    public static String serialize(Document xmlDocument, boolean omitXmlDeclaration) throws TransformerException {
        StringWriter resultString = new StringWriter();

        // Use a Transformer for output
        TransformerFactory tFactory = TransformerFactory.newInstance();
        try {
            // the follow attributes help prevent XXE
            tFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
            tFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
        } catch (IllegalArgumentException iae) {
            // ignored if the factory implementation does not support these attributes
        }

        // With no stylesheet this is an identity transformer: the DOM is written to the writer as
        // it is, with an XML declaration unless it is omitted below.
        Transformer transformer = tFactory.newTransformer();

        if (omitXmlDeclaration) {
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        }

        DOMSource source = new DOMSource(xmlDocument);
        StreamResult result = new StreamResult(resultString);
        transformer.transform(source, result);

        return resultString.toString();
    }

    /**
     * Serializes a DOMResult object into a String that can be output.
     *
     * @param domResult The DOMResult to be serialized.
     * @return String The String representation of the Document.
     * @throws TransformerException
     */
    public static String serialize(DOMResult domResult) throws TransformerException {
        return serialize(domResult, false);
    }

    /**
     * Serializes a DOMResult object into a String that can be output.
     *
     * @param domResult          The DOMResult to be serialized.
     * @param omitXmlDeclaration If true the XML Declaration '< ?xml version="1.0" encoding="UTF-8"?>' will be omitted
     * @return String The String representation of the Document.
     * @throws TransformerException
     */
    public static String serialize(DOMResult domResult, boolean omitXmlDeclaration) throws TransformerException {
        // Only works when the result's node is a Document. A DOMResult built around an Element or
        // another node raises ClassCastException here.
        Document xmlDocument = (Document) domResult.getNode();
        return serialize(xmlDocument, omitXmlDeclaration);
    }

    /**
     * Removes any text nodes in elements that also contain non-text
     * child nodes. These usually just come about due to pretty printing
     * of the XML.
     *
     * @param document
     */
    public static void removeWhitespaceNodes(Document document) {
        removeWhitespaceNodes(document.getDocumentElement());
    }

    /**
     * Removes any text nodes in elements that also contain non-text
     * child nodes. These usually just come about due to pretty printing
     * of the XML.
     *
     * @param node
     */
    public static void removeWhitespaceNodes(Node node) {
        // Text children are removed only when the node has at least one non-text child, and all
        // text goes, not just whitespace: <a>hi<b/></a> becomes <a><b/></a>. Comments, CDATA
        // sections and processing instructions count as non-text, so <a> x <!--c--></a> loses " x
        // ". A node whose children are all text keeps them, e.g. <n> A </n>.
        if (node.hasChildNodes()) {
            boolean hasChildElements = false;
            // check for child nodes in general
            NodeList list = node.getChildNodes();
            for (int i = 0; i < list.getLength(); i++) {
                if (list.item(i).getNodeType() != Node.TEXT_NODE) {
                    hasChildElements = true;
                }
            }

            // iterate over child nodes
            list = node.getChildNodes();
            // The NodeList is live, so each removal shifts the later items down by one.
            for (int i = 0; i < list.getLength(); i++) {
                Node temp = list.item(i);
                // delete text nodes that sit beside non-text nodes
                if (hasChildElements && temp.getNodeType() == Node.TEXT_NODE) {
                    node.removeChild(temp);
                    // must adjust the counter or will skip over a node
                    i--;
                } else {
                    // recurse into sub-nodes
                    removeWhitespaceNodes(list.item(i));
                }
            }
        }
    }

    /**
     * Return the text of an attribute whose parent is different from the current element node.
     * E.g. <REQSEGPREF CLS="B"/> ...
     * So if you executed getAttributeTextFromElement(elem, "REQSEGPREF", "CLS") Node.getNodeValue() would return B.
     *
     * @param parentElement Parent of target nodes.
     * @param childElementName Name of child element.
     * @param attributeName Name of attribute containing required value.
     * @return The attribute node value or null.
     */
    public static String getAttributeTextFromElement(Element parentElement, String childElementName, String attributeName) {
        // IF there is a parent
        if (parentElement != null) {
            // AND IF there is a child tag
            Element element = (Element) parentElement.getElementsByTagName(childElementName).item(0);
            // This is the first descendant with that tag name at any depth, in document order, not
            // only a direct child.
            if (element != null) {

                // AND IF the child has the specified attribute
                Attr attribute = element.getAttributeNode(attributeName);
                if (attribute != null) {
                    return attribute.getNodeValue();
                }
            }
        }
        return null;
    }

    /**
     * Returns the text of the specified attribute on the named attribute node.
     * E.g. <REQSEGPREF CLS="B"/>
     * getAttributeTextFromAttribute(node, "CLS"); would return B
     *
     * @param element The node to search for the named attribute.
     * @param attributeName The attribute value to return.
     * @return The attribute value or null if the attribute doesn't exist.
     */
    public static String getAttributeTextFromAttribute(Element element, String attributeName) {
        // getAttributeNode lets an absent attribute give null while a present empty one gives "".
        // getAttribute returns "" for both. element must not be null.
        Attr attribute = element.getAttributeNode(attributeName);
        String attributeText = null;
        if (attribute != null) {
            attributeText = attribute.getNodeValue();
        }
        return attributeText;
    }

    /**
     * Returns the text of the given DOM element or null if the element is null.
     * For example HotelName returns Uno+Hotel+One for the XML: <HotelName>Uno+Hotel+One</HotelName>
     *
     * @param element Element to search for text.
     *
     * @return Text of the element or null if the element is null.
     */
    public static String getElementText(Element element) {
        String elementText = null;
        if (element != null) {
            // getTextContent joins the text of all descendants, e.g. <a>x<b>y</b></a> gives "xy".
            elementText = element.getTextContent();
        }
        return elementText;
    }

    /**
     * Returns true if the input string is neither null or empty, false if either is true
     *
     * @param string string to test
     * @return boolean
     */
    public static boolean notNullOrEmpty(String string) {
        // Whitespace-only strings such as " " count as non-empty and return true.
        if (string != null && !string.isEmpty()) {
            return true;
        } else {
            return false;
        }
    }
}
