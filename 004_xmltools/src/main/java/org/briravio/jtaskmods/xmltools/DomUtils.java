package org.briravio.jtaskmods.xmltools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Iterator;

import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.briravio.jtaskmods.xmltools.resolvers.DtdEntityResolver;
import org.briravio.jtaskmods.xmltools.resolvers.NoEntityResolver;
import org.jdom.JDOMException;
import org.jdom.input.DOMBuilder;
import org.jdom.input.SAXBuilder;
import org.jdom.output.DOMOutputter;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * DomUtils provides various methods to manipulate XML files using W3C DOM
 * objects.
 * <p>
 * Two sets of methods are provided :
 * <ul>
 * <li>
 * <code>dom=string2dom(aString)</code> and <code>string=dom2string(dom)</code>
 * to go from string to DOM and vice versa,</li>
 * <li>
 * <code>dom=file2dom(aFile)</code> and <code>dom2file(dom,aFile)</code> to
 * go from file to DOM and vice versa,</li>
 * <li>
 * <code>dom=inputStream2dom(inputStream)</code> to go from inputStream to a DOM.</li>
 * <li>
 * <code>reader2dom(reader)</code> and <code>dom2outputStream(dom,outputStream)</code> to
 * go from a Reader to a DOM and from a DOM to an OutputStream.</li>
 * </ul>
 * <p>
 * Additionnaly, methods to go from <code>org.w3c.dom</code> to
 * <code>org.jdom</code> are provided.
 * <p>
 * Additionally, methods to copy a part of the XML file to another, or retrieve
 * a part using an XPath expression can be used.  
 */
public final class DomUtils {

  /**
   * SAXBuilder instance.
   */
  private static SAXBuilder saxBuilder;

  /**
   * DOMOutputter instance used in <code>jdom2dom</code> method.
   */
  private static DOMOutputter domOutputter;

  /**
   * DOMBuilder instance used in <code>dom2jdom</code> method.
   */
  private static DOMBuilder domBuilder;

  /**
   * Entity resolver that resolves to local DTD.
   */
  private static DtdEntityResolver dtdEntityResolver;

  /**
   * Entity resolver that resolves to empty string.
   */
  private static NoEntityResolver noEntityResolver;

  /**
   * JAXP Transformer instance used to get the DOM content out as a string,
   * outputtream...
   */
  private static Transformer transformer;

  /**
   * DocumentBuilder instance
   */
  private static DocumentBuilder documentBuilder;

  private static DocumentBuilder documentBuilderValidator;

  private static XPathFactory xpathFactory;

  private static boolean initialized = false;

  /**
   * Initializes static fields.
   * 
   * @throws XmlToolsException
   *           anything that may have happened in the process.
   */
  private static void initialize() throws XmlToolsException {
    if (!initialized) {
      initialized = true;
    }

    try {
      dtdEntityResolver = new DtdEntityResolver();
      noEntityResolver = new NoEntityResolver();

      // A transformer built without a stylesheet is an identity transform. The DOM is written out
      // as is, under whatever output properties were last set on it.
      transformer = TransformerFactory.newInstance().newTransformer();

      DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
      // Without namespace awareness, getNamespaceURI() returns null on every node, and the XPath
      // helpers would never install a namespace context.
      documentBuilderFactory.setNamespaceAware(true);
      // This is set on the factory before either builder is made, so neither builder expands
      // external general entities.
      documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      documentBuilder = documentBuilderFactory.newDocumentBuilder();
      documentBuilder.setEntityResolver(noEntityResolver);
      // This comes after the plain builder is created, so only documentBuilderValidator validates.
      // The factory keeps both settings, and moving this line up would make string2dom(String),
      // file2dom(File), reader2dom(Reader) and inputStream2dom(InputStream) validate as well.
      documentBuilderFactory.setValidating(true);
      documentBuilderValidator = documentBuilderFactory.newDocumentBuilder();
      // The validating builder asks dtdEntityResolver for external entities, so the DTD path set
      // by the calling method decides which DTD is read.
      documentBuilderValidator.setEntityResolver(dtdEntityResolver);
      // An invalid document is refused, as by the validating builder of JdomUtils.
      documentBuilderValidator.setErrorHandler(new DefaultHandler() {
        // DefaultHandler ignores validity errors and warnings and throws only on fatal errors.
        // Throwing here makes a document that breaks the DTD fail the parse; warnings are still
        // ignored.
        public void error(SAXParseException e) throws SAXException {
          throw e;
        }
      });

      domOutputter = new DOMOutputter();
      saxBuilder = new SAXBuilder();
      saxBuilder.setValidation(false);
      saxBuilder.setEntityResolver(noEntityResolver);

      xpathFactory = XPathFactory.newInstance();

      domBuilder = new DOMBuilder();
    } catch (TransformerConfigurationException e) {
      throw new XmlToolsException(e);
    } catch (TransformerFactoryConfigurationError e) {
      throw new XmlToolsException(e);
    } catch (ParserConfigurationException e) {
      throw new XmlToolsException(e);
    }
  }

  private DomUtils() throws XmlToolsException {
  }

  /**
   * Converts the DOM to a String.
   * 
   * @param dom
   *          DOM to convert
   * @param autoIndentXml
   *          Indent the resulting string
   * @param omitDeclaration
   *          Omit the XML declaration.
   * @return the DOM content to a String.
   * @throws XmlToolsException
   *           anything that may have happened in the process.
   */
  public static String dom2string(Document dom, boolean autoIndentXml, boolean omitDeclaration)
      throws XmlToolsException {
    initialize();

    StringWriter output = new StringWriter();

    // The transformer is shared by all the output methods, so both properties are set explicitly
    // on every call. Otherwise a setting from an earlier call would carry over.
    if (autoIndentXml) {
      transformer.setOutputProperty(OutputKeys.INDENT, "yes");
    } else {
      transformer.setOutputProperty(OutputKeys.INDENT, "no");
    }

    if (omitDeclaration) {
      transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
    } else {
      transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
    }

    try {
      transformer.transform(new DOMSource(dom), new StreamResult(output));
    } catch (TransformerException e) {
      throw new XmlToolsException(e);
    }
    return output.toString();
  }

  /**
   * Converts the DOM to a file.
   * 
   * @param dom
   *          DOM to convert
   * @param target
   *          file to save the DOM content to.
   * @param autoIndentXml
   *          Indent the resulting file
   * @param omitDeclaration
   *          Omit the XML declaration in the file.
   * @throws XmlToolsException
   *           anything that may have happened in the process.
   */
  public static void dom2file(Document dom, File target, boolean autoIndentXml,
      boolean omitDeclaration) throws XmlToolsException {
    initialize();

    // Both properties are set on each call for the same reason as in dom2string.
    if (autoIndentXml) {
      transformer.setOutputProperty(OutputKeys.INDENT, "yes");
    } else {
      transformer.setOutputProperty(OutputKeys.INDENT, "no");
    }

    if (omitDeclaration) {
      transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
    } else {
      transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
    }

    DOMSource source = new DOMSource(dom);
    StreamResult result = new StreamResult(target);

    try {
      transformer.transform(source, result);
    } catch (TransformerException e) {
      throw new XmlToolsException(e);
    }
  }

  /**
   * Converts the DOM to an <code>OutputStream</code>.
   * 
   * @param dom
   *          DOM to convert
   * @param output
   *          <code>OutputStream</code> to save the DOM content to.
   * @param autoIndentXml
   *          Indent the resulting file
   * @param omitDeclaration
   *          Omit the XML declaration in the output.
   * @throws XmlToolsException
   *           anything that may have happened in the process.
   */
  public static void dom2outputStream(Document dom, OutputStream output, boolean autoIndentXml,
      boolean omitDeclaration) throws XmlToolsException {
    initialize();

    if (autoIndentXml) {
      transformer.setOutputProperty(OutputKeys.INDENT, "yes");
    } else {
      transformer.setOutputProperty(OutputKeys.INDENT, "no");
    }

    if (omitDeclaration) {
      transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
    } else {
      transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
    }

    DOMSource source = new DOMSource(dom);
    StreamResult result = new StreamResult(output);

    try {
      transformer.transform(source, result);
    } catch (TransformerException e) {
      throw new XmlToolsException(e);
    }
  }

  /**
   * Converts the DOM to an <code>Writer</code>.
   * 
   * @param dom
   *          DOM to convert
   * @param writer
   *          <code>Writer</code> to save the DOM content to.
   * @param autoIndentXml
   *          Indent the resulting file
   * @param omitDeclaration
   *          Omit the XML declaration in the output.
   * @throws XmlToolsException
   *           anything that may have happened in the process.
   */
  public static void dom2writer(Document dom, Writer writer, boolean autoIndentXml,
      boolean omitDeclaration) throws XmlToolsException {
    initialize();

    if (autoIndentXml) {
      transformer.setOutputProperty(OutputKeys.INDENT, "yes");
    } else {
      transformer.setOutputProperty(OutputKeys.INDENT, "no");
    }

    if (omitDeclaration) {
      transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
    } else {
      transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
    }

    DOMSource source = new DOMSource(dom);
    StreamResult result = new StreamResult(writer);

    try {
      transformer.transform(source, result);
    } catch (TransformerException e) {
      throw new XmlToolsException(e);
    }
  }

  /**
   * Converts the DOM document to a JDOM one.
   * 
   * @param dom
   *          DOM to convert
   * @return a JDOM document.
   * @throws XmlToolsException
   *           anything that may have happened in the process.
   */
  public static org.jdom.Document dom2jdom(Document dom) throws XmlToolsException {
    initialize();

    org.jdom.Document document = null;

    try {
      document = domBuilder.build(dom);
    } catch (Exception e) {
      throw new XmlToolsException(Messages.getString("DomUtils.CANNOT_CONVERT_INPUT_STREAM_TO_DOM"),
          e);
    }

    return document;
  }

  /**
   * Converts the <code>String</code> to a DOM document.
   * 
   * @param xmlString
   *          the string containing the XML document
   * @return a DOM document.
   * @throws XmlToolsException
   *           anything that may have happened in the process.
   */
  public static Document string2dom(String xmlString) throws XmlToolsException {
    initialize();

    StringReader reader = new StringReader(xmlString);
    InputSource source = new InputSource(reader);

    try {
      return documentBuilder.parse(source);
    } catch (SAXException e) {
      throw new XmlToolsException(e);
    } catch (IOException e) {
      throw new XmlToolsException(e);
    }
  }

  /**
   * Converts the <code>String</code> to a DOM document.
   * 
   * @param xmlString
   *          the string containing the XML document
   * @param dtdPath
   *          path to the DTD to validate the xml document against
   * @return a DOM document validated against the provided DTD.
   * @throws XmlToolsException
   *           anything that may have happened in the process.
   */
  public static Document string2dom(String xmlString, String dtdPath) throws XmlToolsException {
    initialize();
    // The path goes into the shared resolver before parsing, because the validating builder reads
    // it during the parse.
    dtdEntityResolver.setDtdPath(dtdPath);

    // The input gets the DTD's file URI as its system id, so relative system identifiers in the
    // document resolve against the DTD's directory. With dtdPath "dtd/doc.dtd", a DOCTYPE naming
    // "doc.dtd" points at that same file.
    String systemID = new File(dtdPath).toURI().toString();
    InputSource inputSource = new InputSource(new StringReader(xmlString));
    inputSource.setSystemId(systemID);

    try {
      return documentBuilderValidator.parse(inputSource);
    } catch (SAXException e) {
      throw new XmlToolsException(e);
    } catch (IOException e) {
      throw new XmlToolsException(e);
    }
  }

  /**
   * Converts the <code>File</code> to a DOM document.
   * 
   * @param xmlFile
   *          the XML file
   * @return a DOM document.
   * @throws XmlToolsException
   *           anything that may have happened in the process.
   */
  public static Document file2dom(File xmlFile) throws XmlToolsException {
    initialize();

    try {
      // The file is read as bytes, so the parser takes the encoding from the XML declaration.
      FileInputStream inputStream = new FileInputStream(xmlFile);
      InputSource source = new InputSource(inputStream);
      return documentBuilder.parse(source);
    } catch (FileNotFoundException e) {
      throw new XmlToolsException(e);
    } catch (SAXException e) {
      throw new XmlToolsException(e);
    } catch (IOException e) {
      throw new XmlToolsException(e);
    }
  }

  /**
   * Converts the <code>File</code> to a DOM document and validates it against
   * a provided DTD.
   * 
   * @param xmlFile
   *          the XML file
   * @param dtdPath
   *          path to the DTD to validate the xml document against
   * @return a DOM document validated against the provided DTD.
   * @throws XmlToolsException
   *           anything that may have happened in the process.
   */
  public static Document file2dom(File xmlFile, String dtdPath) throws XmlToolsException {
    initialize();
    dtdEntityResolver.setDtdPath(dtdPath);

    // This uses the same system id rule as string2dom(String, String); parse(InputStream, String)
    // takes the id directly.
    String systemID = new File(dtdPath).toURI().toString();

    try {
      FileInputStream inputStream = new FileInputStream(xmlFile);
      return documentBuilderValidator.parse(inputStream, systemID);
    } catch (FileNotFoundException e) {
      throw new XmlToolsException(e);
    } catch (SAXException e) {
      throw new XmlToolsException(e);
    } catch (IOException e) {
      throw new XmlToolsException(e);
    }
  }

  /**
   * Converts the <code>Reader</code> to a DOM document.
   * 
   * @param reader
   *          a <code>Reader</code> to the xml document
   * @return a DOM document.
   * @throws XmlToolsException
   *           anything that may have happened in the process.
   */
  public static Document reader2dom(Reader reader) throws XmlToolsException {
    initialize();

    InputSource source = new InputSource(reader);

    try {
      return documentBuilder.parse(source);
    } catch (SAXException e) {
      throw new XmlToolsException(e);
    } catch (IOException e) {
      throw new XmlToolsException(e);
    }
  }

  /**
   * Converts the <code>Reader</code> to a DOM document and validate against
   * the provided <code>dtdPath</code>.
   * 
   * @param reader
   *          a <code>Reader</code> to the xml document
   * @param dtdPath
   *          path to the DTD to validate the xml document against
   * @return a DOM document validated against the provided DTD.
   * @throws XmlToolsException
   *           anything that may have happened in the process.
   */
  public static Document reader2dom(Reader reader, String dtdPath) throws XmlToolsException {
    initialize();
    dtdEntityResolver.setDtdPath(dtdPath);

    String systemID = new File(dtdPath).toURI().toString();
    InputSource inputSource = new InputSource(reader);
    inputSource.setSystemId(systemID);

    try {
      return documentBuilderValidator.parse(inputSource);
    } catch (SAXException e) {
      throw new XmlToolsException(e);
    } catch (IOException e) {
      throw new XmlToolsException(e);
    }
  }

  /**
   * Converts the <code>InputStream</code> to a DOM document.
   * 
   * @param input
   *          an <code>InputStream</code> to the XML document.
   * @return a DOM document.
   * @throws XmlToolsException
   *           anything that may have happened in the process.
   */
  public static Document inputStream2dom(InputStream input) throws XmlToolsException {
    initialize();

    try {
      return documentBuilder.parse(input);
    } catch (SAXException e) {
      throw new XmlToolsException(e);
    } catch (IOException e) {
      throw new XmlToolsException(e);
    }
  }

  /**
   * Converts the <code>InputStream</code> to a DOM document and validates
   * against a provided DTD.
   * 
   * @param input
   *          an <code>InputStream</code> to the XML document.
   * @param dtdPath
   *          path to the DTD to validate the xml document against
   * @return a DOM document validated against the provided DTD.
   * @throws XmlToolsException
   *           anything that may have happened in the process.
   */
  public static Document inputStream2dom(InputStream input, String dtdPath)
      throws XmlToolsException {
    initialize();

    // A null dtdPath falls back to the non-validating parse instead of failing in new File(null).
    if (dtdPath != null) {
      dtdEntityResolver.setDtdPath(dtdPath);
      String systemID = new File(dtdPath).toURI().toString();
      try {
        return documentBuilderValidator.parse(input, systemID);
      } catch (SAXException e) {
        throw new XmlToolsException(e);
      } catch (IOException e) {
        throw new XmlToolsException(e);
      }
    } else {
      return inputStream2dom(input);
    }
  }

  /**
   * Converts the JDOM document to a DOM one.
   * 
   * @param dom
   *          JDOM document to convert
   * @return a DOM document.
   * @throws XmlToolsException
   *           anything that may have happened in the process.
   */
  public static Document jdom2dom(org.jdom.Document dom) throws XmlToolsException {
    initialize();

    try {
      return domOutputter.output(dom);
    } catch (JDOMException e) {
      throw new XmlToolsException(e);
    }
  }

  /**
   * Returns a <code>String</code> containing the fragment of xml matching the
   * xpath <code>xpath</code> in the <code>dom</code> document.
   * 
   * @param dom
   *          DOM document to retrieve XML data from.
   * @param xpath
   *          XPath pointing to the XML data to retrieve.
   * @param autoIndent
   *          <code>true</code> if XML string must be auto-indented.
   * @param omitDeclaration
   *          <code>true</code> if XML declaration must be omitted from the
   *          resulting string.
   * @return a <code>String</code> containing the XML data matching the XPath.
   * @throws XmlToolsException
   *           Anything that could have happened in the process.
   */
  public static String getXmlString(Document dom, String xpath, boolean autoIndent,
      boolean omitDeclaration) throws XmlToolsException {

    initialize();
    try {
      XPath xpathObject = xpathFactory.newXPath();

      // A document without a root element fails here with a NullPointerException. When the root
      // has a namespace, every prefix in the expression resolves to it. In XPath 1.0, unprefixed
      // names match only elements in no namespace, so the expression must use some prefix, as in
      // "/p:doc/p:item".
      if (dom.getDocumentElement().getNamespaceURI() != null) {
        xpathObject.setNamespaceContext(createNamespaceContext(null, dom.getDocumentElement()
            .getNamespaceURI()));
      }

      XPathExpression xpathExpression = xpathObject.compile(xpath);
      // Only compile errors are caught and rewrapped here; the no-match exception from the called
      // method passes through unchanged.
      return getXmlString(dom, xpathExpression, autoIndent, omitDeclaration);
    } catch (XPathExpressionException e) {
      throw new XmlToolsException(Messages.getString("DomUtils.CANNOT_ACCESS_NODE_ACCORDING_TO_THE_XPATH")
          + xpath + "].", e);
    }
  }

  /**
   * Returns a <code>String</code> containing the fragment of xml matching the
   * xpath <code>xpath</code> in the <code>dom</code> document.
   * 
   * @param dom
   *          DOM document to retrieve XML data from.
   * @param xpath
   *          XPath pointing to the XML data to retrieve.
   * @param namespaceURI
   *          not used; the namespace of the document root element is used
   *          for the xpath expression.
   * @param autoIndent
   *          <code>true</code> if XML string must be auto-indented.
   * @param omitDeclaration
   *          <code>true</code> if XML declaration must be omitted from the
   *          resulting string.
   * @return a <code>String</code> containing the XML data matching the XPath.
   * @throws XmlToolsException
   *           Anything that could have happened in the process.
   */
  public static String getXmlString(Document dom, String xpath, String namespaceURI,
      boolean autoIndent, boolean omitDeclaration) throws XmlToolsException {

    initialize();
    try {
      XPath xpathObject = xpathFactory.newXPath();

      if (dom.getDocumentElement().getNamespaceURI() != null) {
        xpathObject.setNamespaceContext(createNamespaceContext(null, dom.getDocumentElement()
            .getNamespaceURI()));
      }

      XPathExpression xpathExpression = xpathObject.compile(xpath);
      // Any failure, including the no-match exception from the called method, is rewrapped with
      // the expression in the message.
      return getXmlString(dom, xpathExpression, autoIndent, omitDeclaration);
    } catch (Exception e) {
      throw new XmlToolsException(Messages.getString("DomUtils.CANNOT_ACCESS_NODE_ACCORDING_TO_THE_XPATH")
          + xpath + "].", e);
    }
  }

  /**
   * Returns a <code>String</code> containing the fragment of xml matching the
   * xpath <code>xpath</code> in the <code>dom</code> document.
   * 
   * @param dom
   *          DOM document to retrieve XML data from.
   * @param xpath
   *          XPath pointing to the XML data to retrieve.
   * @param autoIndent
   *          <code>true</code> if XML string must be auto-indented.
   * @param omitDeclaration
   *          <code>true</code> if XML declaration must be omitted from the
   *          resulting string.
   * @return a <code>String</code> containing the XML data matching the XPath.
   * @throws XmlToolsException
   *           Anything that could have happened in the process.
   */
  public static String getXmlString(Document dom, XPathExpression xpath, boolean autoIndent,
      boolean omitDeclaration) throws XmlToolsException {
    initialize();
    Node node;
    try {
      // NODE yields the first match in document order, or null when nothing matches. A null is
      // turned into an exception below, never into an empty string.
      node = (Node) xpath.evaluate(dom, XPathConstants.NODE);
    } catch (XPathExpressionException e) {
      throw new XmlToolsException(Messages.getString("DomUtils.CANNOT_ACCESS_NODE_ACCORDING_TO_THE_XPATH"));
    }

    if (node != null) {
      return getXmlString(node, autoIndent, omitDeclaration);
    } else {
      throw new XmlToolsException(Messages.getString("DomUtils.CANNOT_ACCESS_NODE_ACCORDING_TO_THE_XPATH"));
    }
  }

  /**
   * Returns a <code>String</code> containing the XML of the given
   * <code>node</code>.
   * 
   * @param node
   *          DOM node to retrieve XML data from.
   * @param autoIndent
   *          <code>true</code> if XML string must be auto-indented.
   * @param omitDeclaration
   *          <code>true</code> if XML declaration must be omitted from the
   *          resulting string.
   * @return a <code>String</code> containing the XML data contained within the
   *         node.
   * @throws XmlToolsException
   *           Anything that could have happened in the process.
   */
  public static String getXmlString(Node node, boolean autoIndent, boolean omitDeclaration)
      throws XmlToolsException {
    // onlyContent is false here, so the node's own tags are kept.
    return getXmlString(node, autoIndent, omitDeclaration, false);
  }

  /**
   * Returns a <code>String</code> containing the XML of the given
   * <code>node</code>. A copy of the node is put into a new document, so the node stays where it
   * is.
   * 
   * @param node
   *          DOM node to retrieve Xml data from.
   * @param autoIndent
   *          <code>true</code> if Xml string must be auto-indented.
   * @param omitDeclaration
   *          <code>true</code> if XML declaration must be omitted from the
   *          resulting string.
   * @param onlyContent
   *          <code>true</code> if the node is only a content node. For
   *          instance, a node that contains only a text section. In this case,
   *          only the content of the node will be returned.
   * @return a <code>String</code> containing the Xml data contained within the
   *         node.
   * @throws XmlToolsException
   *           Anything that could have happened in the process.
   */
  public static String getXmlString(Node node, boolean autoIndent, boolean omitDeclaration,
      boolean onlyContent) throws XmlToolsException {
    String domString = null;
    initialize();
    // importNode makes a deep copy owned by newDom, so the node passed in is neither moved nor
    // changed.
    Document newDom = documentBuilder.newDocument();

    // The node must be one a document can hold as its child, such as an element. appendChild on a
    // Document refuses a text or attribute node, and importNode refuses a Document node.
    newDom.appendChild(newDom.importNode(node, true));
    // The content has no XML declaration, so the first '>' ends the node's start tag.
    domString = dom2string(newDom, autoIndent, omitDeclaration || onlyContent);

    if (onlyContent) {
      // For "<a>text</a>", start is 3 and end is 7, giving "text". For "<a/>", start is 4 and end
      // is 0. Nested markup inside the node is kept, since only the outer tags are cut.
      int start = domString.indexOf('>') + 1;
      int end = domString.lastIndexOf('<');
      // An empty element such as "<a/>" has no content.
      return start > end ? "" : domString.substring(start, end);
    }

    return domString;
  }

  /**
   * Appends <code>xmlData</code> XML data to the XML document at xpath
   * <code>xpathInDoc</code> in <code>dom</code> document.
   * 
   * @param dom
   *          DOM document to add data to.
   * @param xpathInDoc
   *          XPath where to add the XML Data.
   * @param xmlData
   *          XML data to add the DOM document.
   * @throws XmlToolsException
   *           Anything that may have happen in the process.
   */
  public static void addXmlString(Document dom, String xpathInDoc, String xmlData)
      throws XmlToolsException {
    initialize();

    try {
      XPath xpathObject = xpathFactory.newXPath();

      if (dom.getDocumentElement().getNamespaceURI() != null) {
        xpathObject.setNamespaceContext(createNamespaceContext(null, dom.getDocumentElement()
            .getNamespaceURI()));
      }

      XPathExpression xpathExpression = xpathObject.compile(xpathInDoc);
      addXmlString(dom, xpathExpression, xmlData);
    } catch (Exception e) {
      throw new XmlToolsException(Messages.getString("DomUtils.CANNOT_ACCESS_NODE_ACCORDING_TO_THE_XPATH")
          + xpathInDoc + "].", e);
    }
  }

  /**
   * Appends <code>xmlData</code> XML data to the XML document at xpath
   * <code>xpathInDoc</code> in <code>dom</code> document.
   * 
   * @param dom
   *          DOM document to add data to.
   * @param xpathInDoc
   *          XPath where to add the XML Data.
   * @param xmlData
   *          XML data to add the DOM document.
   * @param namespaceURI
   *          URI of the default namespace for xpath expression if xpath expression
   *          is a relative expression.
   * @throws XmlToolsException
   *           Anything that may have happen in the process.
   */
  public static void addXmlString(Document dom, String xpathInDoc, String xmlData, String namespaceURI)
      throws XmlToolsException {
    initialize();

    try {
      XPath xpathObject = xpathFactory.newXPath();
      xpathObject.setNamespaceContext(createNamespaceContext(null, namespaceURI));
      XPathExpression xpathExpression = xpathObject.compile(xpathInDoc);
      addXmlString(dom, xpathExpression, xmlData);
    } catch (XPathExpressionException e) {
      throw new XmlToolsException(Messages.getString("DomUtils.CANNOT_ACCESS_NODE_ACCORDING_TO_THE_XPATH")
          + xpathInDoc + "].", e);
    }
  }

  /**
   * Appends <code>xmlData</code> XML data to the XML document at xpath
   * <code>xpathInDoc</code> in <code>dom</code> document.
   * 
   * @param dom
   *          DOM document to add data to.
   * @param xpathInDoc
   *          XPath where to add the XML Data.
   * @param xmlData
   *          XML data to add the DOM document.
   * @throws XmlToolsException
   *           Anything that may have happen in the process.
   */
  public static void addXmlString(Document dom, XPathExpression xpathInDoc, String xmlData)
      throws XmlToolsException {
    initialize();
    Node node = null;

    try {
      node = (Node) xpathInDoc.evaluate(dom, XPathConstants.NODE);
    } catch (XPathExpressionException e) {
      throw new XmlToolsException(Messages.getString("DomUtils.CANNOT_ACCESS_NODE_ACCORDING_TO_THE_XPATH"));
    }

    if (node != null) {
      addXmlString(node, xmlData);
    } else {
      throw new XmlToolsException(Messages.getString("DomUtils.CANNOT_ACCESS_NODE_ACCORDING_TO_THE_XPATH"));
    }
  }

  /**
   * Appends <code>xmlData</code> XML data to <code>node</code> DOM node.
   * 
   * @param node
   *          DOM node to add data to.
   * @param xmlData
   *          XML data to add to the DOM node.
   * @throws XmlToolsException
   *           Anything that may have happen in the process.
   */
  public static void addXmlString(Node node, String xmlData) throws XmlToolsException {
    initialize();
    // xmlData must be a complete document with a single root element. It is parsed without
    // validation, and only its root element is moved, so comments or processing instructions
    // outside the root are dropped.
    Document dataDom = string2dom(xmlData);
    Node dataRoot = dataDom.getDocumentElement();
    Document dom = node.getOwnerDocument();
    // appendChild refuses a node owned by another document, so the root is adopted into the target
    // document first. Adoption moves the node rather than copying it.
    dom.adoptNode(dataRoot);
    // The new data goes after any existing children of node.
    node.appendChild(dataRoot);
  }

  /**
   * Appends <code>xmlData</code> XML data to <code>node</code> DOM node.
   * 
   * @param node
   *          DOM node to add data to.
   * @param xmlData
   *          XML data to add to the DOM node.
   * @param xpathInXmlData
   *          XPath of the XML data to retrieve in <code>xmlData</code> document
   *          and to add to the DOM document.
   * @throws XmlToolsException
   *           Anything that may have happen in the process.
   */
  public static void addXmlString(Node node, String xmlData, String xpathInXmlData)
      throws XmlToolsException {
    initialize();
    XPath xpathObject = xpathFactory.newXPath();
    Document dom = node.getOwnerDocument();

    // The namespace comes from the document that receives the data, although the expression is
    // evaluated against xmlData.
    if (dom.getDocumentElement().getNamespaceURI() != null) {
      xpathObject.setNamespaceContext(createNamespaceContext(null, dom.getDocumentElement()
          .getNamespaceURI()));
    }

    XPathExpression xpathExpression;

    try {
      xpathExpression = xpathObject.compile(xpathInXmlData);
      addXmlString(node, xmlData, xpathExpression);
    } catch (XPathExpressionException e) {
      throw new XmlToolsException(Messages.getString("DomUtils.CANNOT_ACCESS_NODE_ACCORDING_TO_THE_XPATH"));
    }
  }

  /**
   * Appends <code>xmlData</code> XML data to <code>node</code> DOM node.
   * 
   * @param node
   *          DOM node to add data to.
   * @param xmlData
   *          XML data to add to the DOM node.
   * @param namespaceURI
   *          URI of the default namespace for xpath expression if the d xpath expression is a
   *          relative expression.
   * @param xpathInXmlData
   *          XPath of the XML data to retrieve in <code>xmlData</code> document
   *          and to add to the DOM document.
   * @throws XmlToolsException
   *           Anything that may have happen in the process.
   */
  public static void addXmlString(Node node, String xmlData, String xpathInXmlData,
      String namespaceURI) throws XmlToolsException {
    initialize();
    XPath xpathObject = xpathFactory.newXPath();
    // Every prefix in the expression maps to namespaceURI.
    xpathObject.setNamespaceContext(createNamespaceContext(null, namespaceURI));

    XPathExpression xpathExpression;

    try {
      xpathExpression = xpathObject.compile(xpathInXmlData);
      addXmlString(node, xmlData, xpathExpression);
    } catch (XPathExpressionException e) {
      throw new XmlToolsException(Messages.getString("DomUtils.CANNOT_ACCESS_NODE_ACCORDING_TO_THE_XPATH"));
    }
  }

  /**
   * Appends <code>xmlData</code> XML data to <code>node</code> DOM node.
   * 
   * @param node
   *          DOM node to add data to.
   * @param xmlData
   *          XML data to add to the DOM node.
   * @param xpathInXmlData
   *          XPath of the XML data to retrieve in <code>xmlData</code> document
   *          and to add to the DOM document.
   * @throws XmlToolsException
   *           Anything that may have happen in the process.
   */
  public static void addXmlString(Node node, String xmlData, XPathExpression xpathInXmlData)
      throws XmlToolsException {
    initialize();
    Document dataDom = string2dom(xmlData);
    Document dom = node.getOwnerDocument();

    NodeList list = null;
    try {
      // All matches are taken, in document order.
      list = (NodeList) xpathInXmlData.evaluate(dataDom, XPathConstants.NODESET);
    } catch (XPathExpressionException e) {
      throw new XmlToolsException(e);
    }

    // An expression that matches nothing appends nothing and raises no error, unlike the
    // single-node variants, which throw.
    int size = list.getLength();

    for (int i = 0; i < size; i++) {
      Node n = list.item(i);

      // Only element and document matches are moved; attribute, text and other matches are skipped
      // without error.
      if (n.getNodeType() == Node.ELEMENT_NODE) {
        dom.adoptNode(n);
        node.appendChild(n);
      } else if (n.getNodeType() == Node.DOCUMENT_NODE) {
        // A Document node cannot be adopted or appended, so its first child is moved instead. That
        // child is the root element unless a comment or processing instruction comes first. This
        // case arises when the expression selects the root, as "/" does. The child is read before
        // adoption, since adoptNode detaches it from n.
        Node child = n.getFirstChild();
        dom.adoptNode(n.getFirstChild());
        node.appendChild(child);
      }
    }
  }

  /**
   * Creates a new empty DOM document
   * 
   * @return new DomDocument.
   */
  public static Document createDocument() throws XmlToolsException {

    initialize();
    // The document comes from the non-validating, namespace-aware builder and has no root element
    // yet.
    return documentBuilder.newDocument();
  }
  
  /**
   * The prefix is only returned by getPrefix; the uri is returned for every prefix asked.
   */
  public static NamespaceContext createNamespaceContext(String prefix, String uri) {
    return new NamespaceContextImpl(prefix, uri);    
  }

  /**
   * This maps any prefix to the one uri given at construction, and any uri to the one prefix.
   */
  private static class NamespaceContextImpl implements NamespaceContext {

    private String prefix;
    private String uri;

    public NamespaceContextImpl(String prefix, String uri) {
      this.prefix = prefix;
      this.uri = uri;
    }

    /**
     * The prefix asked for is ignored, so "a", "b" and the empty prefix all give the same uri.
     */
    public String getNamespaceURI(String prefix) {
      return this.uri;
    }

    public String getPrefix(String namespaceURI) {
      return this.prefix;
    }

    public Iterator getPrefixes(String namespaceURI) {
      return null;
    }    
  }
}
