package org.briravio.jtaskmods.xmltools;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.util.Iterator;

import javax.xml.namespace.NamespaceContext;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Convenient class to access XML content using XPath.
 */
public class XmlContentAccess {

	/** The source */
	private Document document;
	
	/** The Xpath factory used by all instances */
	private static XPathFactory xpathFactory = XPathFactory.newInstance();
	
	/** A simple transformer to get the XML as String */
	private Transformer transformer;

	/**
	 * Constructor
	 * @param xmlContent a string that contains the XML
	 * @throws XmlToolsException
	 */
	public XmlContentAccess(String xmlContent) throws XmlToolsException {
		this(DomUtils.string2dom(xmlContent));
	}
	
	/**
	 * Constructor
	 * @param file the file to read the XML from
	 * @throws XmlToolsException
	 */
	public XmlContentAccess(File file) throws XmlToolsException {
		this(DomUtils.file2dom(file));
	}
	
	/**
	 * Constructor
	 * @param inputStream the input stream to read the XML from
	 * @throws XmlToolsException
	 */
	public XmlContentAccess(InputStream inputStream) throws XmlToolsException {
		this(DomUtils.inputStream2dom(inputStream));
	}
	
	/**
	 * Constructor
	 * @param reader the reader to get the XML from
	 * @throws XmlToolsException
	 */
	public XmlContentAccess(Reader reader) throws XmlToolsException {
		this(DomUtils.reader2dom(reader));
	}
	
	/**
	 * Constructor
	 * @param dom the document that contains the XML source
	 * @throws XmlToolsException
	 */
	public XmlContentAccess(Document dom) throws XmlToolsException {
		// The document is kept by reference. Later changes to it are visible to every query on
		// this instance.
		this.document = dom;
		
		// creates a simple transformer in order to serialize nodes as a String
		TransformerFactory transformerFactory = TransformerFactory.newInstance();
		try {
			// This identity transformer copies the source unchanged into the output. The
			// properties below only control the output format.
			transformer = transformerFactory.newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "no");
			// Leaving out the declaration keeps serialized fragments free of a leading "<?xml
			// ...?>" line.
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		} catch (TransformerConfigurationException e) {
			throw new XmlToolsException(e);
		}
	}
	
	/**
	 * Checks an xpath expression. Returns true if it can be evaluated and if the result is true.
	 * @param xpath an xpath expression
	 * @return true if it can be evaluated and if the result is true
	 * @throws XmlToolsException 
	 */
	public boolean check(String xpath) throws XmlToolsException {
		
		// A new XPath object is made on each call because XPath objects are not meant to be shared
		// between threads. Only the factory is static.
		XPath xpathObject = xpathFactory.newXPath();
		// Every prefix in the expression resolves to the root element's namespace URI, so on a
		// namespaced document elements must be written with some prefix (for example
		// "/x:root/x:item"). In XPath 1.0 an unprefixed name matches only elements in no
		// namespace.
		if (document.getDocumentElement().getNamespaceURI() != null) {		
			xpathObject.setNamespaceContext(createNamespaceContext(null, document.getDocumentElement().getNamespaceURI()));
		}
			
		try {
			return check(xpathObject.compile(xpath));		
		} catch (XPathExpressionException e) {
			throw new XmlToolsException(e);
		} catch (XmlToolsException e) {
			throw new XmlToolsException(e);
		}
	}
	
	/**
	 * Checks an xpath expression, but the expression has to be already compiled. Returns true if it can be evaluated
	 * and if the result is true.
	 * @param xpath a compiled xpath expression
	 * @return true if it can be evaluated and if the result is true
	 * @throws XmlToolsException 
	 */
	public boolean check(XPathExpression xpath) throws XmlToolsException {
        	
        Boolean b = null;  
		try {
		    // The BOOLEAN return type applies XPath boolean() conversion. A path such as "/a/b" is
		    // true when at least one such node exists, and a number is true when it is neither
		    // zero nor NaN.
		    b = (Boolean)xpath.evaluate(document, XPathConstants.BOOLEAN);
		} catch (Exception e) {
			throw new XmlToolsException(Messages.getString("XmlContentAccess.CANNOT_GET_ASSERTION_ACCORDING_TO_THE_XPATH") + xpath + "].", e); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return b;
	}
	
	/**
	 * Getter
	 * @return the document
	 */
	public Document getDocument() {
		return document;
	}	
	
	/**
	 * Gets a DOM node from an xpath.
	 * @param xpath an xpath
	 * @return the DOM node from an xpath
	 * @throws XmlToolsException 
	 */
	public Node getNode(String xpath) throws XmlToolsException {

		// The namespace handling here works the same way as in check(String).
		XPath xpathObject = xpathFactory.newXPath();
		if (document.getDocumentElement().getNamespaceURI() != null) {		
			xpathObject.setNamespaceContext(createNamespaceContext(null, document.getDocumentElement().getNamespaceURI()));
		}

		try {
			return getNode(xpathObject.compile(xpath));		
		} catch (XPathExpressionException e) {
			throw new XmlToolsException(e);
		} catch (XmlToolsException e) {
			throw new XmlToolsException(e);
		}
	}
	
	/**
	 * Gets a DOM node from an xpath, but the expression has to be already compiled.
	 * @param xpath a compiled xpath
	 * @return the DOM node from an xpath
	 * @throws XmlToolsException 
	 */
	public Node getNode(XPathExpression xpath) throws XmlToolsException {
        Node node = null;
	    try {
	    	// When no node matches, evaluate returns null. When several match, it returns the
	    	// first in document order.
	    	node = (Node) xpath.evaluate(document, XPathConstants.NODE);	
		} catch (Exception e) {
			throw new XmlToolsException(Messages.getString("XmlContentAccess.CANNOT_GET_NODE_ACCORDING_TO_THE_XPATH") + xpath + "].", e); //$NON-NLS-1$ //$NON-NLS-2$
		}
		
		return node;
	}	
	
	/**
	 * Return a Node List
	 * @param xpath an xpath expression (taken as relative or absolute)
	 * @return the NodeList found at the end of the xpath
	 * @throws XmlToolsException
	 */
	public NodeList getNodeList(String xpath) throws XmlToolsException {

		// The namespace handling here works the same way as in check(String).
		XPath xpathObject = xpathFactory.newXPath();
		if (document.getDocumentElement().getNamespaceURI() != null) {		
			xpathObject.setNamespaceContext(createNamespaceContext(null, document.getDocumentElement().getNamespaceURI()));
		}

		try {
			return getNodeList(xpathObject.compile(xpath));		
		} catch (XPathExpressionException e) {
			// Compile and evaluation failures are rewrapped with the expression text in the
			// message.
			throw new XmlToolsException(Messages.getString("XmlContentAccess.CANNOT_GET_NODE_ACCORDING_TO_THE_XPATH") + xpath + "].", e); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (XmlToolsException e) {
			throw new XmlToolsException(Messages.getString("XmlContentAccess.CANNOT_GET_NODE_ACCORDING_TO_THE_XPATH") + xpath + "].", e); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
	
	/**
	 * Return a Node List, the xpath is precompiled.
	 * @param xpath an compiled xpath expression (taken as relative or absolute)
	 * @return the NodeList found at the end of the xpath
	 * @throws XmlToolsException
	 */
	public NodeList getNodeList(XPathExpression xpath) throws XmlToolsException {
        NodeList list = null;
		try {
		    list = (NodeList)xpath.evaluate(document, XPathConstants.NODESET);    					
		} catch (Exception e) {
			throw new XmlToolsException(Messages.getString("XmlContentAccess.CANNOT_GET_NODE_LIST_ACCORDING_TO_THE_XPATH") + xpath + "].", e); //$NON-NLS-1$ //$NON-NLS-2$
		}		

		return list;
	}
	
	/**
	 * Returns or gets the string corresponding to the xpath.
	 * If the value cannot be found, null is returned.
	 * xpath extensions are supported: xpath;beginIndex and xpath;beginIndex;endIndex.
	 * @param xpath xpath expression (taken as relative or absolute)
	 * @return the string found at the end of the xpath, null if no value is found.
	 * @throws XmlToolsException if any problem occurs
	 */	
	public String getString(String xpath) throws XmlToolsException {

		String aString = null;
		int beginIndex = -1;
		int endIndex = -1;
		String newXpath = xpath;
		
		try {			
			// The two-index form must be tested first, because "p;2;5" also matches the one-index
			// pattern with ".*" taking "p;2". For example, "/a/b;2;5" on the text "abcdefg" gives
			// xpath "/a/b", beginIndex 2, endIndex 5 and the result "cde". The form "/a/b;3" gives
			// "defg".
			if (newXpath.matches("\\A.*;\\d*;\\d*\\z")) { //$NON-NLS-1$
				// case xpath;beginIndex;endIndex
				int index = newXpath.lastIndexOf(";"); //$NON-NLS-1$
				// Because the pattern accepts "\d*", an empty index such as "/a/b;;5" reaches
				// parseInt with "" and throws. Here the exception is wrapped by the catch below.
				endIndex = Integer.parseInt(newXpath.substring(index+1));
				newXpath = newXpath.substring(0, index);
				index = newXpath.lastIndexOf(";"); //$NON-NLS-1$
				beginIndex = Integer.parseInt(newXpath.substring(index+1));
				newXpath = newXpath.substring(0, index);
			} else if (newXpath.matches("\\A.*;\\d*\\z")) { //$NON-NLS-1$
				// case xpath;beginIndex
				int index = newXpath.lastIndexOf(";"); //$NON-NLS-1$
				beginIndex = Integer.parseInt(newXpath.substring(index+1));			
				newXpath = newXpath.substring(0, index);
			}
			
			XPath xpathObject = xpathFactory.newXPath();
			// The namespace handling here works the same way as in check(String).
			if (document.getDocumentElement().getNamespaceURI() != null) {		
				xpathObject.setNamespaceContext(createNamespaceContext(null, document.getDocumentElement().getNamespaceURI()));
			}
			
			XPathExpression xpathExpression = xpathObject.compile(newXpath);
		    Node node = (Node)xpathExpression.evaluate(
					document, XPathConstants.NODE);
		    
		    if (node != null) {
		    	// Only the first child's value is taken. For an element whose text is split by a
		    	// comment or a child element, only the leading text is returned. For an attribute
		    	// node, the first child is its text node. An element with no children leaves the
		    	// result null.
		    	if (node.getFirstChild() != null) {
		    		aString = node.getFirstChild().getNodeValue();
		    	} 		    	
		    }
		    
		    // deals with begin/end index; no value stays null
		    if (aString == null) {
		    	return null;
		    } else if (beginIndex >= 0 && endIndex >= 0) {
		    	aString = aString.substring(beginIndex, endIndex);
		    } else if (beginIndex >= 0) {
		    	aString = aString.substring(beginIndex);
		    }
		    
		} catch (Exception e) {
			// The message shows the xpath after the index suffix has been removed.
			throw new XmlToolsException(Messages.getString("XmlContentAccess.CANNOT_GET_STRING_VALUE_ACCORDING_TO_THE_XPATH") + newXpath + "].", e); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return aString;
	}
	
	/**
	 * Returns or gets the string corresponding to the xpath. The expression has to be already compiled.
	 * If the value cannot be found, null is returned.
	 * @param xpath an compiled xpath expression (taken as relative or absolute)
	 * @return the string found at the end of the xpath, null if no value is found.
	 * @throws XmlToolsException if any problem occurs
	 */
	public String getString(XPathExpression xpath) throws XmlToolsException {

		String aString = null;
		
		try {
		    Node node = (Node)xpath.evaluate(document, XPathConstants.NODE);
		    
		    if (node != null) {
		    	if (node.getFirstChild() != null) {
		    		aString = node.getFirstChild().getNodeValue();
		    	} 		    	
		    }
		} catch (Exception e) {
			throw new XmlToolsException(Messages.getString("XmlContentAccess.CANNOT_GET_STRING_VALUE_ACCORDING_TO_THE_XPATH") + xpath + "].", e); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return aString;
	}
	
	/**
	 * Returns a string list corresponding to the xpath.
	 * @param xpath xpath expression (taken as relative or absolute)
	 * @return a string list corresponding to the xpath
	 * @throws XmlToolsException if any problem occurs
	 */	
	public String[] getStringList(String xpath) throws XmlToolsException {

		int beginIndex = -1;
		int endIndex = -1;
		String newXpath = xpath;
		
		// This uses the same suffix parsing as getString(String), but it runs outside any try
		// block. A parse failure therefore propagates as NumberFormatException rather than
		// XmlToolsException.
		if (newXpath.matches("\\A.*;\\d*;\\d*\\z")) { //$NON-NLS-1$
			// case xpath;beginIndex;endIndex
			int index = newXpath.lastIndexOf(";"); //$NON-NLS-1$
			endIndex = Integer.parseInt(newXpath.substring(index+1));
			newXpath = newXpath.substring(0, index);
			index = newXpath.lastIndexOf(";"); //$NON-NLS-1$
			beginIndex = Integer.parseInt(newXpath.substring(index+1));
			newXpath = newXpath.substring(0, index);
		} else if (newXpath.matches("\\A.*;\\d*\\z")) { //$NON-NLS-1$
			// case xpath;beginIndex
			int index = newXpath.lastIndexOf(";"); //$NON-NLS-1$
			beginIndex = Integer.parseInt(newXpath.substring(index+1));			
			newXpath = newXpath.substring(0, index);
		}

		// This call applies the root namespace context through getNodeList(String).
		NodeList nodeList = getNodeList(newXpath);
		String[] list = new String[nodeList.getLength()];
		for (int i=0; i<list.length; ++i) {
			// A node with no children gives a null entry, so the array length always equals the
			// number of matched nodes.
			if (nodeList.item(i).getFirstChild() != null) {
				list[i] = nodeList.item(i).getFirstChild().getNodeValue();
				if (beginIndex >= 0 && endIndex >= 0) {
					// The same offsets are applied to every entry.
					list[i] = list[i].substring(beginIndex, endIndex);
				} else if (beginIndex >= 0) {
					list[i] = list[i].substring(beginIndex);
				}
			} else {
				list[i] = null;
			}
		}
	    
		return list;
	}
	
	/**
	 * Returns a string list corresponding to the xpath.
	 * @param xpath an compiled xpath expression (taken as relative or absolute)
	 * @return a string list corresponding to the xpath
	 * @throws XmlToolsException if any problem occurs
	 */
	public String[] getStringList(XPathExpression xpath) throws XmlToolsException {

		try {
			NodeList nodeList = getNodeList(xpath);
			String[] list = new String[nodeList.getLength()];
			for (int i=0; i<list.length; ++i) {
				if (nodeList.item(i).getFirstChild() != null) {
					list[i] = nodeList.item(i).getFirstChild().getNodeValue();
				} else {
					list[i] = null;
				}
			}
		    
			return list;
		} catch (Exception e) {
			throw new XmlToolsException(Messages.getString("XmlContentAccess.CANNOT_GET_STRING_LIST_ACCORDING_TO_THE_XPATH") + xpath + "].", e); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
	
	/**
	 * Returns the XML content corresponding to the xpath.
	 * @param xpath the xpath targeting the node in the XML to return
	 * @throws XmlToolsException if any problem occurs
	 */
	public String getXml(String xpath) throws XmlToolsException {
		// This compiles without the root-namespace context, unlike getNode(String). On a
		// namespaced document, pass a prefixed expression compiled with
		// createXPathExpression(String, NamespaceContext) to the XPathExpression overload instead.
		return getXml(createXPathExpression(xpath));
	}
	
	/**
	 * Returns the XML content corresponding to the xpath.
	 * @param xpath the xpath targeting the node in the XML to return
	 * @throws XmlToolsException if any problem occurs
	 */
	public String getXml(XPathExpression xpath) throws XmlToolsException {
		
		String string = null;
		try {
			Node node = (Node)xpath.evaluate(document, XPathConstants.NODE);
			 
		    // The shared transformer serializes the node with no indentation and no XML
		    // declaration, so the fragment can be embedded as is.
		    DOMSource domSource = new DOMSource(node);
		    StringWriter writer = new StringWriter();
		    StreamResult result = new StreamResult(writer);
		    // The transformer is held per instance and a Transformer is not safe for concurrent
		    // use. One instance must therefore not serialize from several threads at once.
		    transformer.transform(domSource, result);	
		   
		    string = writer.toString();
		    writer.close();
		} catch (XPathExpressionException e) {
			throw new XmlToolsException(Messages.getString("XmlContentAccess.CANNOT_GET_XML_CONTENT_ACCORDING_TO_THE_XPATH") + xpath + "].", e); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (TransformerException e) {
			throw new XmlToolsException(Messages.getString("XmlContentAccess.CANNOT_GET_XML_CONTENT_ACCORDING_TO_THE_XPATH") + xpath + "].", e); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (IOException e) {
			throw new XmlToolsException(Messages.getString("XmlContentAccess.CANNOT_GET_XML_CONTENT_ACCORDING_TO_THE_XPATH") + xpath + "].", e); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return string;
	}	
	
	/**
	 * Returns the XML content corresponding to the xpath.
	 * @param xpath the xpath targeting a list of nodes in the XML to return
	 * @throws XmlToolsException if any problem occurs
	 */
	public String[] getXmlList(String xpath) throws XmlToolsException {
		// This is compiled without a namespace context, just as in getXml(String).
		return getXmlList(createXPathExpression(xpath));
	}
	
	/**
	 * Returns a list of XML content corresponding to the xpath.
	 * @param xpath the xpath targeting a list of nodes in the XML to return
	 * @throws XmlToolsException if any problem occurs
	 */
	public String[] getXmlList(XPathExpression xpath) throws XmlToolsException {

		try {
			NodeList nodeList = (NodeList)xpath.evaluate(document, XPathConstants.NODESET);
			String[] list = new String[nodeList.getLength()];
			
			for (int i=0; i<list.length; ++i) {
				// Each node is serialized separately, giving one string per node in NodeList
				// order.
				DOMSource domSource = new DOMSource(nodeList.item(i));
				StringWriter writer = new StringWriter();
				StreamResult result = new StreamResult(writer);
				transformer.transform(domSource, result);	
			   
				list[i] = writer.toString();
				writer.close();
			}			
		    return list;
		} catch (XPathExpressionException e) {
			throw new XmlToolsException(Messages.getString("XmlContentAccess.CANNOT_GET_XML_CONTENT_LIST_ACCORDING_TO_THE_XPATH") + xpath + "].", e); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (TransformerException e) {
			throw new XmlToolsException(Messages.getString("XmlContentAccess.CANNOT_GET_XML_CONTENT_LIST_ACCORDING_TO_THE_XPATH") + xpath + "].", e); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (IOException e) {
			throw new XmlToolsException(Messages.getString("XmlContentAccess.CANNOT_GET_XML_CONTENT_LIST_ACCORDING_TO_THE_XPATH") + xpath + "].", e); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}	
	
	/**
	 * Creates a precompiled xpath expression,
	 * @param xpath an xpath expression
	 * @return a precompiled xpath expression
	 * @throws XmlToolsException
	 */
	public static XPathExpression createXPathExpression (String xpath) throws XmlToolsException {
				
		// No namespace context is set here, so prefixed names cannot be resolved against this
		// expression.
		XPath xpathObject = xpathFactory.newXPath();

		try {
			return xpathObject.compile(xpath);
		} catch (XPathExpressionException e) {
			throw new XmlToolsException(e);
		}
	}		
	
	/**
	 * Creates a precompiled xpath expression, providing a namespace context,
	 * @param xpath an xpath expression
	 * @param namespaceContext a namespace context
	 * @return a precompiled xpath expression
	 * @throws XmlToolsException
	 */	
	public static XPathExpression createXPathExpression (String xpath, NamespaceContext namespaceContext) throws XmlToolsException {
				
		XPath xpathObject = xpathFactory.newXPath();
		
		try {
			// The context is set before compile so that prefixes are bound during compilation.
			xpathObject.setNamespaceContext(namespaceContext);			
			return xpathObject.compile(xpath);
		} catch (XPathExpressionException e) {
			throw new XmlToolsException(e);
		}
	}		
	
	/**
	 * Creates a simple namespace context.
	 * @param prefix the prefix
	 * @param uri the uri
	 * @return a namespace context
	 */
	public static NamespaceContext createNamespaceContext(String prefix, String uri) {
		// The context maps every prefix to the given URI and every URI to the given prefix.
		return new NamespaceContextImpl(prefix, uri); 
	}
	
	/**
	 * NamespaceContext implementation
	 * @see NamespaceContext
	 */
	private static class NamespaceContextImpl implements NamespaceContext {

		/** The prefix */
		private String prefix;
		
		/** The uri */
		private String uri;
		
		/**
		 * Constructor
		 * @param prefix the prefix
		 * @param uri the uri
		 */
		public NamespaceContextImpl(String prefix, String uri) {
			this.prefix = prefix;
			this.uri = uri;
		}
		@Override
		public String getNamespaceURI(String prefix) {
			// The prefix argument is ignored, so any prefix, including the default one, returns
			// the same URI.
			return uri;
		}
		@Override
		public String getPrefix(String namespaceURI) {
			// The URI argument is ignored, and the stored prefix is returned for every URI.
			return prefix;
		}
		@Override
		public Iterator getPrefixes(String namespaceURI) {
			return null;
		}
		
	}
}
