package org.briravio.jtaskmods.xmltools;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.util.List;

import org.briravio.jtaskmods.xmltools.resolvers.DtdEntityResolver;
import org.briravio.jtaskmods.xmltools.resolvers.NoEntityResolver;
import org.jdom.Content;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.DOMBuilder;
import org.jdom.input.SAXBuilder;
import org.jdom.output.DOMOutputter;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.jdom.xpath.XPath;

public final class JdomUtils
{

	private static XMLOutputter xmlOutputter = null;

	private static SAXBuilder saxBuilder = null;

	private static SAXBuilder saxBuilderValidator = null;

	private static DOMOutputter domOutputter = null;

	private static DOMBuilder domBuilder = null;

	private static DtdEntityResolver dtdEntityResolver = null;

	private static NoEntityResolver noEntityResolver = null;

	private static boolean initialized = false;

	private static synchronized void initialize()
	{

		if (!initialized)
		{
			// The flag is set before the objects are built; as this method is synchronized, another
			// thread sees it only once they exist. Every public method calls this first, so the
			// shared builders and outputters exist before use.
			initialized = true;
			dtdEntityResolver = new DtdEntityResolver();
			noEntityResolver = new NoEntityResolver();
			xmlOutputter = new XMLOutputter();
			xmlOutputter.getFormat().setIndent("");
			domOutputter = new DOMOutputter();
			saxBuilder = new SAXBuilder();
			saxBuilder.setValidation(false);
			// Non-validating builder: entity lookups go through the no-entity resolver rather than
			// fetching external DTDs.
			saxBuilder.setEntityResolver(noEntityResolver);
			saxBuilderValidator = new SAXBuilder();
			saxBuilderValidator.setValidation(true);
			// Validating builder: DTD lookups go through the resolver, whose path is set by each
			// caller before it parses.
			saxBuilderValidator.setEntityResolver(dtdEntityResolver);
			domBuilder = new DOMBuilder();
		}

	}

	private JdomUtils()
	{
	}

	// -------------------------------------------------------------------------
	// JDOM CONVERTION TOOLKIT
	// -------------------------------------------------------------------------

	// JDOM to X

	/**
	 * This function can return any xml string whith or without header according
	 * to the specified parameter.
	 * 
	 * @param dom
	 *            the jdom object to convert to an xml string value.
	 * @param autoIndentXml
	 *            <code>boolean</code> should the xml returned contains a
	 *            readable indentation or not.
	 * @param omitDeclaration
	 *            <code>boolean</code> should the xml returned contains the
	 *            header declration.
	 * @return <code>String</code> the xml
	 */
	public static String jdom2string(Document dom, boolean autoIndentXml,
			boolean omitDeclaration) throws XmlToolsException
	{
		initialize();
		// The formatter is shared by every output method. The indent and declaration settings are
		// written back on each call, so nothing from a previous call's flags carries over.
		Format outputFormat = xmlOutputter.getFormat();
		if (autoIndentXml)
		{
			outputFormat.setIndent(" ");
		}
		else
		{
			// A null indent turns off indentation and line breaks. A single space gives one space
			// per nesting level.
			outputFormat.setIndent(null);
		}
		outputFormat.setOmitDeclaration(omitDeclaration);
		// The modified format only takes effect once it is set back on the outputter.
		xmlOutputter.setFormat(outputFormat);
		return xmlOutputter.outputString(dom);

	}

	public static void jdom2file(Document dom, File target,
			boolean autoIndentXml, boolean omitDeclaration)
			throws XmlToolsException
	{
		initialize();
		Format outputFormat = xmlOutputter.getFormat();
		if (autoIndentXml)
		{
			outputFormat.setIndent(" ");
		}
		else
		{
			outputFormat.setIndent(null);
		}
		outputFormat.setOmitDeclaration(omitDeclaration);
		xmlOutputter.setFormat(outputFormat);
		// The stream is opened here, handed to the outputter and closed afterwards. A target that
		// cannot be opened is reported as XmlToolsException.
		try (FileOutputStream output = new FileOutputStream(target))
		{
			xmlOutputter.output(dom, output);
		}
		catch (FileNotFoundException fnfe)
		{
			throw new XmlToolsException(fnfe);
		}
		catch (IOException ioe)
		{
			throw new XmlToolsException(ioe);
		}

	}

	public static void jdom2outputStream(Document dom, OutputStream output,
			boolean autoIndentXml, boolean omitDeclaration)
			throws XmlToolsException
	{
		initialize();
		Format outputFormat = xmlOutputter.getFormat();
		if (autoIndentXml)
		{
			outputFormat.setIndent(" ");
		}
		else
		{
			outputFormat.setIndent(null);
		}
		outputFormat.setOmitDeclaration(omitDeclaration);
		xmlOutputter.setFormat(outputFormat);
		try
		{
			xmlOutputter.output(dom, output);
		}
		catch (IOException ioe)
		{
			throw new XmlToolsException(ioe);
		}

	}

	public static void jdom2writer(Document dom, Writer writer,
			boolean autoIndentXml, boolean omitDeclaration)
			throws XmlToolsException
	{
		initialize();
		Format outputFormat = xmlOutputter.getFormat();
		if (autoIndentXml)
		{
			outputFormat.setIndent(" ");
		}
		else
		{
			outputFormat.setIndent(null);
		}
		outputFormat.setOmitDeclaration(omitDeclaration);
		xmlOutputter.setFormat(outputFormat);
		try
		{
			xmlOutputter.output(dom, writer);
		}
		catch (IOException ioe)
		{
			throw new XmlToolsException(ioe);
		}
	}

	public static org.w3c.dom.Document jdom2dom(Document dom)
			throws XmlToolsException
	{

		initialize();
		org.w3c.dom.Document documentDOM = null;
		try
		{
			// Produces a W3C DOM copy of the JDOM document. A conversion failure is wrapped.
			documentDOM = domOutputter.output(dom);
		}
		catch (JDOMException jdome)
		{
			throw new XmlToolsException(jdome);
		}
		return documentDOM;
	}

	////////////////////////////////////////////////////////////////////////////
	// X to JDOM
	////////////////////////////////////////////////////////////////////////////

	public static Document string2jdom(String xmlString)
			throws XmlToolsException
	{
		initialize();
		Document document = null;
		StringReader reader = new StringReader(xmlString);
		try
		{
			document = saxBuilder.build(reader);
		}
		catch (JDOMException jdome)
		{
			// Closed on failure. On success the reader is left for garbage collection.
			reader.close();
			throw new XmlToolsException(jdome);
		}
		catch (IOException ioe)
		{
			reader.close();
			throw new XmlToolsException(ioe);
		}

		return document;

	}

	public static Document string2jdom(String xmlString, String dtdPath)
			throws XmlToolsException
	{
		initialize();
		// The DTD path lives on the shared resolver. It must be set before the build, and it stays
		// in effect for later validating parses until changed.
		dtdEntityResolver.setDtdPath(dtdPath);
		StringReader reader = new StringReader(xmlString);
		Document document = null;
		try
		{
			document = saxBuilderValidator.build(reader);
		}
		catch (JDOMException jdome)
		{
			reader.close();
			throw new XmlToolsException(jdome);
		}
		catch (IOException ioe)
		{
			reader.close();
			throw new XmlToolsException(ioe);
		}
		return document;
	}

	public static Document file2jdom(File xmlFile) throws XmlToolsException
	{
		initialize();
		FileInputStream inputStream = null;
		Document document = null;

		try
		{
			// A missing file is reported before any parsing is attempted. The file is read as
			// bytes, so the parser takes the encoding from the XML declaration.
			inputStream = new FileInputStream(xmlFile);
		}
		catch (FileNotFoundException fnfe)
		{
			throw new XmlToolsException(fnfe);
		}
		try
		{
			document = saxBuilder.build(inputStream);
		}
		catch (JDOMException jdome)
		{
			try
			{
				// The stream is closed on a parse failure. If closing also fails, the parse error
				// is still the one reported.
				inputStream.close();
			}
			catch (IOException ioe)
			{
				throw new XmlToolsException(jdome);
			}
			throw new XmlToolsException(jdome);
		}
		catch (IOException ioe)
		{
			try
			{
				inputStream.close();
			}
			catch (IOException ioe1)
			{
				throw new XmlToolsException(ioe);
			}
			throw new XmlToolsException(ioe);
		}
		return document;
	}

	public static Document file2jdom(File xmlFile, String dtdPath)
			throws XmlToolsException
	{
		initialize();
		// Same rule as for strings: the resolver path is set before the validating build reads the
		// file.
		dtdEntityResolver.setDtdPath(dtdPath);
		FileInputStream inputStream = null;
		Document document = null;

		try
		{
			inputStream = new FileInputStream(xmlFile);
		}
		catch (FileNotFoundException fnfe)
		{
			throw new XmlToolsException(fnfe);
		}
		try
		{
			document = saxBuilderValidator.build(inputStream);
		}
		catch (JDOMException jdome)
		{
			try
			{
				inputStream.close();
			}
			catch (IOException ioe)
			{
				throw new XmlToolsException(jdome);
			}
			throw new XmlToolsException(jdome);
		}
		catch (IOException ioe)
		{
			try
			{
				inputStream.close();
			}
			catch (IOException ioe1)
			{
				throw new XmlToolsException(ioe);
			}
			throw new XmlToolsException(ioe);
		}
		return document;
	}

	public static Document reader2jdom(Reader reader)
			throws XmlToolsException
	{
		initialize();
		try
		{
			return saxBuilder.build(reader);
		}
		catch (JDOMException jdome)
		{
			throw new XmlToolsException(jdome);
		}
		catch (IOException ioe)
		{
			throw new XmlToolsException(ioe);
		}

	}

	public static Document reader2jdom(Reader reader, String dtdPath)
			throws XmlToolsException
	{
		initialize();
		// The resolver path must be set before validation starts.
		dtdEntityResolver.setDtdPath(dtdPath);

		try
		{
			return saxBuilderValidator.build(reader);
		}
		catch (JDOMException jdome)
		{
			throw new XmlToolsException(jdome);
		}
		catch (IOException ioe)
		{
			throw new XmlToolsException(ioe);
		}
	}

	public static Document inputStream2jdom(InputStream input)
			throws XmlToolsException
	{
		initialize();
		try
		{
			return saxBuilder.build(input);
		}
		catch (JDOMException jdome)
		{
			throw new XmlToolsException(jdome);
		}
		catch (IOException ioe)
		{
			throw new XmlToolsException(ioe);
		}

	}

	public static Document inputStream2jdom(InputStream input, String dtdPath)
			throws XmlToolsException
	{
		initialize();
		// The resolver path must be set before validation starts.
		dtdEntityResolver.setDtdPath(dtdPath);
		try
		{
			return saxBuilderValidator.build(input);

		}
		catch (JDOMException jdome)
		{
			throw new XmlToolsException(jdome);
		}
		catch (IOException ioe)
		{
			throw new XmlToolsException(ioe);
		}

	}

	public static Document dom2jdom(org.w3c.dom.Document dom)
			throws XmlToolsException
	{
		initialize();
		// Converts a W3C DOM tree into a new JDOM document. The input tree is read, not altered.
		return domBuilder.build(dom);
	}

	// -------------------------------------------------------------------------
	// JDOM ELEMENT TOOLKIT
	// -------------------------------------------------------------------------

	/**
	 * This function can return any sub part of an XML dom file pointed by the
	 * XPath specified by the parameter xpath. The result is formatted according
	 * the the two last parameter
	 * 
	 * @param dom
	 *            the xml document to extract the sub section from
	 * @param xpath
	 *            the xpath that specify the section to access. warn if more
	 *            than one element is specify only the first is return
	 * @param autoIndent
	 *            should the xml returned contains indentation
	 * @param omitDeclaration
	 *            <code>boolen</code> should the xml document returned contains
	 *            the header declaration
	 * @return <code>String</code> the new String
	 * @throws XmlToolsException
	 */
	public static String getXmlString(Document dom, String xpath,
			boolean autoIndent, boolean omitDeclaration)
			throws XmlToolsException
	{
		initialize();
		try
		{
			// Any failure, whether compiling the expression or extracting the node, is wrapped
			// with the offending expression in the message.
			XPath xpathObject = XPath.newInstance(xpath);
			return getXmlString(dom, xpathObject, autoIndent, omitDeclaration);
		}
		catch (Exception re)
		{
			throw new XmlToolsException(Messages
					.getString("JdomUtils.CANNOT_ACCESS_NODE_ACCORDING_TO_THE_XPATH")
					+ xpath + "].", re);
		}
	}

	/**
	 * This method can return any sub part of an XML dom file pointed by the
	 * XPath specified by the parameter xpath.
	 * 
	 * @param dom
	 *            the xml document to extract the sub section from
	 * @param xpath
	 *            the xpath that specify the section to access. warn if more
	 *            than one element is specify only the first is return
	 * @param autoIndent
	 *            boolen dhould the xml returned contains indentation
	 * @param omitDeclaration
	 *            boolen dhould the xml document returned must contains the
	 *            header declration
	 * @return <code>String</code> the new String
	 * @throws XmlToolsException
	 */
	public static String getXmlString(Document dom, XPath xpath,
			boolean autoIndent, boolean omitDeclaration)
			throws XmlToolsException
	{
		initialize();
		Element element = null;
		try
		{
			// The first match must be an Element. A text or attribute match fails the cast. In the
			// overload taking a String, that failure is caught and reported as an XPath access
			// error.
			element = (Element) xpath.selectSingleNode(dom);
		}
		catch (JDOMException jdome)
		{
			throw new XmlToolsException(Messages
					.getString("JdomUtils.CANNOT_ACCESS_NODE_ACCORDING_TO_THE_XPATH")
					+ xpath + Messages.getString("]."), jdome);
		}
		if (element != null)
		{
			return getXmlString(element, autoIndent, omitDeclaration);
		}
		// No node matched the expression. This is reported as an error rather than returning null
		// or an empty string.
		throw new XmlToolsException(Messages
				.getString("JdomUtils.CANNOT_ACCESS_NODE_ACCORDING_TO_THE_XPATH"));

	}

	/**
	 * This function returns the string value of the element passed as
	 * parameter. Si calling this function is equivalent of building a new JDOM
	 * Document with the element as root element
	 * 
	 * @param element
	 *            the element to transform in string
	 * @param autoIndent
	 *            should the xml returned contains indentation
	 * @param omitDeclaration
	 *            <code>boolen</code> should the xml returned contains the xml
	 *            header declaration
	 * @return <code>String</code> the string representation of the element
	 * @throws XmlToolsException
	 */
	public static String getXmlString(Element element, boolean autoIndent,
			boolean omitDeclaration) throws XmlToolsException
	{
		return getXmlString(element, autoIndent, omitDeclaration, false);
	}

	public static String getXmlString(Element element, boolean autoIndent,
			boolean omitDeclaration, boolean onlyContent)
			throws XmlToolsException
	{

		initialize();
		String jdomString = null;
		// A JDOM element can have only one parent, so a copy of it is put into the new document.
		// The element stays in the document it came from.
		Document dom = new Document((Element) element.clone());
		jdomString = jdom2string(dom, autoIndent, omitDeclaration || onlyContent);
		if (onlyContent)
		{
			// Keeps only what lies between the first '>' and the last '<', which strips the outer
			// tag. For example, "<a><b/>x</a>" becomes "<b/>x". The content has no XML
			// declaration, so the first '>' ends the outer start tag; an empty element such as
			// "<a />" has no content.
			int start = jdomString.indexOf('>') + 1;
			int end = jdomString.lastIndexOf('<');
			return start > end ? "" : jdomString.substring(start, end);
		}
		else
		{
			return jdomString;
		}
	}

	public static void addXmlString(Document dom, String xpath, String xmlData)
			throws XmlToolsException
	{
		initialize();
		try
		{
			// Compiling or inserting errors are all reported with the expression text appended.
			XPath xpathObject = XPath.newInstance(xpath);
			addXmlString(dom, xpathObject, xmlData);
		}
		catch (Exception re)
		{
			throw new XmlToolsException(Messages
					.getString("JdomUtils.CANNOT_ACCESS_NODE_ACCORDING_TO_THE_XPATH")
					+ xpath + "].", re);
		}
	}

	public static void addXmlString(Document dom, XPath xpath, String xmlData)
			throws XmlToolsException
	{
		initialize();
		Element element = null;
		try
		{
			element = (Element) xpath.selectSingleNode(dom);
		}
		catch (JDOMException jdome)
		{
			throw new XmlToolsException(Messages
					.getString("JdomUtils.CANNOT_ACCESS_NODE_ACCORDING_TO_THE_XPATH")
					+ xpath + "].", jdome);
		}
		if (element != null)
		{
			addXmlString(element, xmlData);
		}
		else
		{
			// No node matched, so nothing is added and the caller gets an exception.
			throw new XmlToolsException(Messages
					.getString("JdomUtils.CANNOT_ACCESS_NODE_ACCORDING_TO_THE_XPATH"));
		}
	}

	public static void addXmlString(Element element, String xmlData)
			throws XmlToolsException
	{
		initialize();
		// The fragment must be well-formed XML with a single root. Parse errors surface as
		// XmlToolsException.
		Document dataDom = JdomUtils.string2jdom(xmlData);
		Element dataRoot = dataDom.getRootElement();
		// The parsed root still belongs to its temporary document. It must be detached before it
		// can be added under another parent.
		dataRoot.detach();
		element.addContent(dataRoot);
	}

	public static void addXmlString(Element element, String xmlData,
			String xpathInXmlData) throws XmlToolsException
	{
		initialize();
		XPath xpathObject = null;
		try
		{
			xpathObject = XPath.newInstance(xpathInXmlData);
		}
		catch (JDOMException jdome)
		{
			throw new XmlToolsException(jdome);
		}
		addXmlString(element, xmlData, xpathObject);
	}

	public static void addXmlString(Element element, String xmlData,
			XPath xpathInXmlData) throws XmlToolsException
	{
		initialize();
		Document dataDom = JdomUtils.string2jdom(xmlData);
		Element dataRoot = dataDom.getRootElement();
		List list = null;
		try
		{
			// The expression is evaluated relative to the root of the parsed fragment, not to the
			// target element.
			list = xpathInXmlData.selectNodes(dataRoot);
		}
		catch (JDOMException jdome)
		{
			throw new XmlToolsException(jdome);
		}
		int size = list.size();
		for (int i = 0; i < size; i++)
		{
			// Only content such as elements and text can be added; attributes, for example, cannot.
			if (!(list.get(i) instanceof Content))
			{
				throw new XmlToolsException(Messages
						.getString("JdomUtils.CANNOT_ACCESS_NODE_ACCORDING_TO_THE_XPATH")
						+ xpathInXmlData.getXPath() + "].");
			}
			Content e = (Content) list.get(i);
			// Each selected node is detached from the parsed data document before it is added. A
			// node that still has a parent cannot be added elsewhere. An empty selection adds
			// nothing.
			e.detach();
			element.addContent(e);

		}
	}

	public static Document createDocument()
	{
		// Returns a document with no root element. A root must be set before it is serialised.
		return new Document();
	}

}
