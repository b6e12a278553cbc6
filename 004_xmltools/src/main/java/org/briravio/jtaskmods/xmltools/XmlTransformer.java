package org.briravio.jtaskmods.xmltools;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.StringTokenizer;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.briravio.jtaskmods.tools.FileUtils;
import org.briravio.jtaskmods.xmltools.resolvers.DtdEntityResolver;
import org.briravio.jtaskmods.xmltools.resolvers.NoEntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Applies an XSL stylesheet to XML data, optionally validating the XML against DTD's.
 * 
 */
public class XmlTransformer {

	/**
	 * Local Error Listener<br>
	 */
	private static final class InternalErrorListner implements ErrorListener {
		/**
		 * Constructor
		 */
		public InternalErrorListner() {
			super();
		}

		/**
		 * Warning message
		 * 
		 * @param exception Transformer Exception
		 * @throws TransformerException Warning message
		 */
		public void warning(TransformerException exception) throws TransformerException {
			throw new TransformerException("WARNING: "
					+ Messages.getString("XmlTransformer.CANNOT_INITIALIZE_TRANSFORMER_OF_XMLTRANSFORMER")
					+ "\n" + exception.getMessageAndLocation());
		}

		/**
		 * Fatal Error Message
		 * 
		 * @param exception Transformer Exception
		 * @throws TransformerException Fatal Error Message
		 */
		public void fatalError(TransformerException exception) throws TransformerException {
			throw new TransformerException("FATAL ERROR: "
					+ Messages.getString("XmlTransformer.CANNOT_INITIALIZE_TRANSFORMER_OF_XMLTRANSFORMER")
					+ "\n" + exception.getMessageAndLocation());
		}

		/**
		 * Error Message
		 * 
		 * @param exception Transformer Exception
		 * @throws TransformerException Error Message
		 */
		public void error(TransformerException exception) throws TransformerException {
			throw new TransformerException("ERROR: "
					+ Messages.getString("XmlTransformer.CANNOT_INITIALIZE_TRANSFORMER_OF_XMLTRANSFORMER")
					+ "\n" + exception.getMessageAndLocation());
		}
	}

	private String dtdPath;
	private Transformer transformer;
	private XMLReader xmlReader;

	/**
	 * Static and shared by all instances; it is read only when a transformer is constructed, so
	 * changing it later does not affect existing instances.
	 */
	private static ErrorListener errorListener;

	/**
	 * @param xslFilename name of Xsl File
	 * @throws XmlToolsException cannot initialize transformer of Xml Transformer - Cause: xsl file is
	 *             null - does not exist
	 */
	public XmlTransformer(String xslFilename) throws XmlToolsException {
		this(xslFilename, null);
	}

	/**
	 * @param xslFilename name of Xsl File
	 * @param dtdPath path to DTD's
	 * 
	 * @throws XmlToolsException cannot initialize transformer of Xml Transformer - Cause: xsl file is
	 *             null - does not exist
	 */
	public XmlTransformer(String xslFilename, String dtdPath) throws XmlToolsException {
		this(new File(xslFilename), dtdPath);
	}

	/**
	 * @param xslFilename name of Xsl File
	 * @param dtdPath path to DTD's
	 * @param validation if true, XML's will be validated against DTD's
	 * @throws XmlToolsException cannot initialize transformer of Xml Transformer - Cause: xsl file is
	 *             null - does not exist
	 */
	public XmlTransformer(String xslFilename, String dtdPath, boolean validation)
			throws XmlToolsException {
		this(new File(xslFilename), dtdPath, validation);
	}

	/**
	 * @param xslFile Xsl file
	 * @throws XmlToolsException cannot initialize transformer of Xml Transformer - Cause: xsl file is
	 *             null - does not exist
	 */
	public XmlTransformer(File xslFile) throws XmlToolsException {
		this(xslFile, null);
	}

	/**
	 * @param xslFile Xsl file
	 * @param dtdPath Path to DTD's
	 * @throws XmlToolsException cannot initialize transformer of Xml Transformer - Cause: xsl file is
	 *             null - does not exist
	 */
	public XmlTransformer(File xslFile, String dtdPath) throws XmlToolsException {
		this(xslFile, dtdPath, false);
	}

	/**
	 * @param xslFile Xsl file
	 * @param dtdPath Path to DTD's
	 * @param validation If true, XML will be validated against DTD's
	 * @throws XmlToolsException cannot initialize transformer of Xml Transformer - Cause: xsl file is
	 *             null
	 */
	public XmlTransformer(File xslFile, String dtdPath, boolean validation)
			throws XmlToolsException {

		this.dtdPath = dtdPath;

		if (this.dtdPath != null) {
			File dtdPathFile = new File(dtdPath);
			if (!dtdPathFile.exists()) {
				throw new XmlToolsException(Messages.getString("XmlTransformer.CANNOT_INITIALIZE_XMLTRANSFORMER_CAUSE_DTD_SEARCH_PATH")
						+ dtdPath + Messages.getString("XmlTransformer.WAS_NOT_FOUND"));
			}
			// Append File separator char if necessary.
			if (!dtdPath.endsWith("/") && !dtdPath.endsWith("\\")) {
				// A trailing separator is needed because dtdPath is later used as a system id that
				// relative DTD names resolve against.
				this.dtdPath += File.separator;
			}
		}

		// The dtd path is checked before the XSL file, so a missing dtd path is reported even when
		// the XSL file is also invalid.
		if (xslFile == null) {
			throw new XmlToolsException(Messages.getString("XmlTransformer.CANNOT_INITIALIZE_XMLTRANSFORMER_CAUSE_XSL_FILE_IS_NULL"));
		}
		if (!xslFile.exists()) {
			throw new XmlToolsException(Messages.getString("XmlTransformer.CANNOT_INITIALIZE_XMLTRANSFORMER_CAUSE_XSL_FILE")
					+ xslFile.getAbsolutePath() + Messages.getString("XmlTransformer.DOES_NOT_EXIST"));
		}

		try {
			// Initialize transformer
			TransformerFactory factory = TransformerFactory.newInstance();

			// Replace errorListener if one has been set.
			if (errorListener != null) {
				factory.setErrorListener(errorListener);
			} else {
				factory.setErrorListener(new InternalErrorListner());
			}

			this.transformer = factory.newTransformer(new StreamSource(xslFile));

			try {
				this.transformer.setOutputProperty(OutputKeys.INDENT, "no");
			} catch (NullPointerException npe) {
				throw new XmlToolsException(Messages.getString("XmlTransformer.CANNOT_INITIALIZE_TRANSFORMER_OF_XMLTRANSFORMER"));
			}
			// Default output keeps the XML declaration; callers may override it with
			// setOmitXmlDeclaration.
			this.transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");

			xmlReader = XMLReaderFactory.createXMLReader();
			if (validation) {
				// When validating, DTDs are loaded through DtdEntityResolver from dtdPath;
				// otherwise NoEntityResolver is used for entity lookups.
				xmlReader.setEntityResolver(new DtdEntityResolver(this.dtdPath));
				xmlReader.setFeature("http://xml.org/sax/features/validation", true);
			} else {
				xmlReader.setEntityResolver(new NoEntityResolver());
				xmlReader.setFeature("http://xml.org/sax/features/validation", false);
			}
		} catch (TransformerConfigurationException exception) {
			throw new XmlToolsException(Messages.getString("XmlTransformer.CANNOT_INITIALIZE_TRANSFORMER_OF_XMLTRANSFORMER"), exception);
		} catch (SAXException exception) {
			throw new XmlToolsException(
					Messages.getString("XmlTransformer.CANNOT_INITIALIZE_TRANSFORMER_OF_XMLTRANSFORMER"), exception);
		} catch (XmlToolsException exception) {
			throw new XmlToolsException(
					Messages.getString("XmlTransformer.CANNOT_INITIALIZE_TRANSFORMER_OF_XMLTRANSFORMER"), exception);
		}
	}

	/**
	 * @param inputXmlFilename input Xml file name
	 * @param outputXmlFilename output Xml file name
	 * @throws Exception cannot create XML output File
	 */
	public void transform(String inputXmlFilename, String outputXmlFilename) throws Exception {
		File xmlIn = new File(inputXmlFilename);
		File xmlOut = new File(outputXmlFilename);

		transform(xmlIn, xmlOut);
	}

	/**
	 * 'Inplace' transformation : the file to be transformed will be overwrite.
	 * 
	 * @param xmlFile input xml file name
	 * @throws XmlToolsException Cannot Transform Xml File
	 */
	public void transform(File xmlFile) throws XmlToolsException {
		File tmpFile = null;
		try {
			tmpFile = File.createTempFile("tmp", ".xml");
			// The result goes to the temporary file and replaces the original only once the
			// transformation succeeded, so a failure leaves the original file as it was.
			transform(xmlFile, tmpFile);
			FileUtils.copyFile(tmpFile, xmlFile);
		} catch (IOException e) {
			throw new XmlToolsException(e);
		} finally {
			if (tmpFile != null) {
				tmpFile.delete();
			}
		}
	}

	/**
	 * @param inputXmlFile xml file
	 * @param outputXmlFile output xml file
	 * @throws XmlToolsException Cannot Transform Xml File
	 */
	public void transform(final File inputXmlFile, final File outputXmlFile)
			throws XmlToolsException {

		FileInputStream fileInputStream = null;
		BufferedInputStream xmlIn = null;

		FileOutputStream fileOutputStream = null;
		BufferedOutputStream xmlOut = null;

		try {
			try {
				fileInputStream = new FileInputStream(inputXmlFile);
				xmlIn = new BufferedInputStream(fileInputStream);
			} catch (Exception e) {
				throw new XmlToolsException(Messages.getString("XmlTransformer.CANNOT_OPEN_XML_FILE_IN_READ_MODE")
						+ inputXmlFile, e);
			}

			try {
				fileOutputStream = new FileOutputStream(outputXmlFile);
				xmlOut = new BufferedOutputStream(fileOutputStream);
			} catch (Exception e) {
				throw new XmlToolsException(Messages.getString("XmlTransformer.CANNOT_OPEN_XML_FILE_IN_WRITE_MODE")
						+ outputXmlFile, e);
			}

			try {
				transform(xmlIn, xmlOut);
			} catch (Exception e) {
				throw new XmlToolsException(e);
			}

		} finally {
			// The buffered streams are closed before their underlying file streams; a close
			// failure throws and skips the closes after it.
			if (xmlIn != null) {
				try {
					xmlIn.close();
				} catch (IOException e) {
					throw new XmlToolsException(e);
				}
			}
			if (fileInputStream != null) {
				try {
					fileInputStream.close();
				} catch (IOException e) {
					throw new XmlToolsException(e);
				}
			}
			if (xmlOut != null) {
				try {
					xmlOut.close();
				} catch (IOException e) {
					throw new XmlToolsException(e);
				}
			}
			if (fileOutputStream != null) {
				try {
					fileOutputStream.close();
				} catch (IOException e) {
					throw new XmlToolsException(e);
				}
			}
		}
	}

	/**
	 * @param inputXmlStream Xml Input Stream
	 * @param outputXmlStream Xml Output Stream
	 * @throws XmlToolsException Cannot Transform Xml
	 */
	public void transform(InputStream inputXmlStream, OutputStream outputXmlStream)
			throws XmlToolsException {

		Result xmlResult = null;
		try {
			xmlResult = new StreamResult(outputXmlStream);
		} catch (Exception e) {
			throw new XmlToolsException(Messages.getString("XmlTransformer.CANNOT_TRANSFORM_XML"), e);
		}
		transform(inputXmlStream, xmlResult);

	}

	/**
	 * @param xmlReader Xml to read from
	 * @param xmlWriter Xml to write in
	 * @throws Exception cannot transform Xml
	 */
	public void transform(Reader xmlReader, Writer xmlWriter) throws Exception {
		SAXSource source = null;
		Result result = null;
		try {
			// The SAXSource carries the configured XMLReader, as for streams.
			source = new SAXSource(this.xmlReader, new InputSource(xmlReader));
			result = new StreamResult(xmlWriter);
			if (dtdPath != null) {
				source.setSystemId(dtdPath);
			}
		} catch (Exception e) {
			throw new XmlToolsException(Messages.getString("XmlTransformer.CANNOT_TRANSFORM_XML"), e);
		}

		transformer.transform(source, result);
	}

	/**
	 * @param inputXmlStream to read Xml from
	 * @param result to write Xml to
	 * @throws XmlToolsException cannot transform Xml
	 */
	public void transform(final InputStream inputXmlStream, Result result)
			throws XmlToolsException {

		SAXSource source = null;
		try {
			// The SAXSource carries the configured XMLReader, so the entity resolver and
			// validation chosen at construction are applied.
			source = new SAXSource(new InputSource(inputXmlStream));
			source.setXMLReader(xmlReader);
			if (dtdPath != null) {
				source.setSystemId(dtdPath);
			}
		} catch (Exception e) {
			throw new XmlToolsException(Messages.getString("XmlTransformer.CANNOT_TRANSFORM_XML"), e);
		}
		try {
			transformer.transform(source, result);
		} catch (TransformerException e) {
			throw new XmlToolsException(e);
		}

	}

	/**
	 * @param source to read Xml from
	 * @param result to write Xml to
	 * @throws Exception cannot transform Xml
	 */
	public void transform(Source source, Result result) throws Exception {
		transformer.transform(source, result);
	}

	/**
	 * Sets a parameter embedded in the stylesheet.
	 * 
	 * @param key key of parameter
	 * @param value value of parameter
	 */
	public void setParameter(String key, String value) {
		transformer.setParameter(key, value);
	}

	/**
	 * Set the parameters embedded in the stylesheet in one shot.
	 * 
	 * @param params expects format key=value with default separator " " Example :
	 *            "key1=value1 key2=value2 key3=value3"
	 * @return number of parameters set
	 * @throws Exception cannot Set Parameters
	 */
	public int setParameters(String params) throws Exception {
		return setParameters(params, " ");
	}

	/**
	 * Set the parameters embedded in the stylesheet in one shot.
	 * 
	 * @param params expects format key=value with default separator " " Example :
	 *            "key1=value1 key2=value2 key3=value3"
	 * @param separator of Parameters
	 * @return number of parameters set
	 * @throws XmlToolsException cannot Set Parameters
	 */
	public int setParameters(String params, String separator) throws XmlToolsException {
		StringTokenizer tokenizer = new StringTokenizer(params, separator);
		// The token count is taken before parsing, so the return value counts every token even if
		// some fail; a token without '=' stops the loop with some parameters already set.
		int countTokens = tokenizer.countTokens();
		while (tokenizer.hasMoreTokens()) {
			String token = tokenizer.nextToken();
			int indexEqual = token.indexOf('=');
			if (indexEqual < 0) {
				throw new XmlToolsException(Messages.getString("XmlTransformer.INVALID_FORMAT_OF_PARAMETERS_CANNOT_FIND_CHAR_EQUAL")
						+ "\nParameters: " + params + "\n Separator: \"" + separator + "\"");
			}
			// Only the first '=' splits, so "a=b=c" sets key "a" to "b=c"; "=x" gives an empty
			// key.
			String key = token.substring(0, indexEqual);
			String value = token.substring(indexEqual + 1);
			transformer.setParameter(key, value);
		}
		return countTokens;
	}

	/**
	 * Clear the parameters set on the stylesheet.
	 */
	public void clearParameters() {
		transformer.clearParameters();
	}

	/**
	 * sets the error Listener, for all transformer instances.
	 * 
	 * @param listener error Listener
	 */
	public static void setErrorListener(ErrorListener listener) {
		errorListener = listener;
	}

	/**
	 * @param handler error handler
	 */
	public void setErrorHandler(ErrorHandler handler) {
		xmlReader.setErrorHandler(handler);
	}

	/**
	 * @param name name of output property
	 * @param value value of output property
	 */
	public void setOutputProperty(String name, String value) {
		this.transformer.setOutputProperty(name, value);
	}

	/**
	 * Sets URIResolver for the transformer
	 * 
	 * @param resolver URI Resolver
	 */
	public void setURIResolver(URIResolver resolver) {
		this.transformer.setURIResolver(resolver);
	}

	// tricky part to save developer's fingers : shortcuts to the
	// setOutputProperties()

	/**
	 * @param indent if an indentation should be applied
	 */
	public void setIndent(boolean indent) {
		if (indent) {
			this.transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		} else {
			this.transformer.setOutputProperty(OutputKeys.INDENT, "no");
		}
	}

	/**
	 * @param encoding of output property
	 */
	public void setEncoding(String encoding) {
		this.transformer.setOutputProperty(OutputKeys.ENCODING, encoding);
	}

	/**
	 * @param doctype of output property
	 */
	public void setDoctypePublic(String doctype) {
		this.transformer.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, doctype);
	}

	/**
	 * @param doctype of output property
	 */
	public void setDoctypeSystem(String doctype) {
		this.transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, doctype);
	}

	/**
	 * @param method of output property
	 */
	public void setMethod(String method) {
		this.transformer.setOutputProperty(OutputKeys.METHOD, method);
	}

	/**
	 * @param standalone property
	 */
	public void setStandalone(boolean standalone) {
		if (standalone) {
			this.transformer.setOutputProperty(OutputKeys.STANDALONE, "yes");
		} else {
			this.transformer.setOutputProperty(OutputKeys.STANDALONE, "no");
		}
	}

	/**
	 * @param omit xml declaration ?
	 */
	public void setOmitXmlDeclaration(boolean omit) {
		if (omit) {
			this.transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		} else {
			this.transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
		}
	}
}
