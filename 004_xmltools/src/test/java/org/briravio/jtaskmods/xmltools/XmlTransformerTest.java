/*
 * Tests XmlTransformer, which applies docs.xsl to turn each doc of a docs element into an item of
 * a list, carrying the id and the title text. The tests cover file, stream, reader and Source
 * inputs, stylesheet parameters, output properties, DTD validation against a folder of DTDs, and
 * constructor failures. They also check that the static error listener receives stylesheet compile
 * errors. Because that listener is shared by all instances, it is reset after each test.
 */
package org.briravio.jtaskmods.xmltools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;

import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.briravio.jtaskmods.logtools.StaErrLogger;
import org.briravio.jtaskmods.xmltools.resolvers.DtdEntityResolver;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

public class XmlTransformerTest {

	static final String RESOURCES = "src/test/resources/xmltools/";
	private static final String XSL = RESOURCES + "docs.xsl";
	/**
	 * LIST is the output expected from DOCS with the XML declaration omitted.
	 */
	private static final String DOCS = "<docs><doc id=\"1\"><title>One</title></doc><doc id=\"2\"><title>Two</title></doc></docs>";
	private static final String LIST = "<list><item id=\"1\">One</item><item id=\"2\">Two</item></list>";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The error listener is static, so a logger left in place by one test would also receive
	 * errors from later tests.
	 */
	@After
	public void resetListener() {
		XmlTransformer.setErrorListener(null);
	}

	@Test
	public void transformsFilesStreamsReadersAndSources() throws Exception {
		XmlTransformer transformer = new XmlTransformer(XSL);
		transformer.setOmitXmlDeclaration(true);
		File in = write("in.xml", DOCS);
		File out = new File(folder.getRoot(), "out.xml");
		transformer.transform(in.getPath(), out.getPath());
		assertEquals(LIST, read(out));
		// With a single File argument the result replaces the input file's contents.
		transformer.transform(in);
		assertEquals(LIST, read(in));
		File broken = write("broken.xml", "<docs><doc>");
		try {
			// A failed transform must leave the input file as it was.
			transformer.transform(broken);
			fail("XmlToolsException expected");
		} catch (XmlToolsException e) {
			assertEquals("<docs><doc>", read(broken));
		}

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// getBytes() uses the platform charset here, which works because DOCS is plain ASCII.
		transformer.transform(new ByteArrayInputStream(DOCS.getBytes()), bytes);
		assertEquals(LIST, bytes.toString());
		StringWriter writer = new StringWriter();
		transformer.transform(new StringReader(DOCS), writer);
		assertEquals(LIST, writer.toString());
		writer = new StringWriter();
		transformer.transform(new StreamSource(new StringReader(DOCS)), new StreamResult(writer));
		assertEquals(LIST, writer.toString());
	}

	@Test
	public void parameters() throws Exception {
		XmlTransformer transformer = new XmlTransformer(new File(XSL));
		transformer.setOmitXmlDeclaration(true);
		transformer.setParameter("prefix", "[");
		assertEquals("<list><item id=\"1\">[One</item><item id=\"2\">[Two</item></list>", transform(transformer, DOCS));
		// setParameters returns how many parameters it set. Without a separator argument, the
		// pairs here are split on the space.
		assertEquals(2, transformer.setParameters("prefix=( suffix=)"));
		assertEquals("<list><item id=\"1\">(One)</item><item id=\"2\">(Two)</item></list>", transform(transformer, DOCS));
		transformer.clearParameters();
		// Only the first '=' splits name from value, so prefix gets "a=b" and the output holds
		// "a=bOne!".
		assertEquals(2, transformer.setParameters("prefix=a=b;suffix=!", ";"));
		assertTrue(transform(transformer, DOCS).contains(">a=bOne!<"));
		try {
			// A part with no '=' is rejected with an XmlToolsException.
			transformer.setParameters("prefix");
			fail("XmlToolsException expected");
		} catch (XmlToolsException e) {
			assertTrue(e.getMessage().startsWith("Invalid format of parameters: cannot find the char '='"));
		}
	}

	@Test
	public void outputProperties() throws Exception {
		XmlTransformer transformer = new XmlTransformer(XSL);
		transformer.setEncoding("ISO-8859-1");
		transformer.setStandalone(true);
		// The encoding and standalone settings both show up in the XML declaration.
		assertTrue(transform(transformer, DOCS).startsWith("<?xml version=\"1.0\" encoding=\"ISO-8859-1\" standalone=\"yes\"?>"));
		transformer.setOmitXmlDeclaration(true);
		transformer.setDoctypeSystem("list.dtd");
		transformer.setDoctypePublic("-//EX//LIST//EN");
		transformer.setIndent(true);
		String out = transform(transformer, DOCS);
		assertTrue(out, out.startsWith("<!DOCTYPE list PUBLIC \"-//EX//LIST//EN\" \"list.dtd\">"));
		// Either of two indentation styles is accepted, a bare newline or a newline followed by
		// four spaces.
		assertTrue(out, out.contains("\n<item id=\"1\">One</item>") || out.contains("\n    <item"));
		transformer.setMethod("text");
		transformer.setOutputProperty("indent", "no");
		// With the text method only text nodes are written, and with indenting switched off again
		// none are added: "OneTwo".
		assertEquals("OneTwo", transform(transformer, DOCS));
	}

	@Test
	public void validationAgainstTheDtdOfDtdPath() throws Exception {
		// The system id of valid points to an unreachable host, yet the DTD is read, since &copy;
		// expands to ©. So doc.dtd is taken from the DTD folder by its file name.
		String valid = "<!DOCTYPE docs SYSTEM \"http://nowhere.invalid/doc.dtd\"><docs><doc id=\"1\"><title>One &copy;</title></doc></docs>";
		String invalid = "<!DOCTYPE docs SYSTEM \"doc.dtd\"><docs><doc><title>One</title><title/></doc></docs>";
		// The third argument turns on validation against the DTD named in the DOCTYPE.
		XmlTransformer validating = new XmlTransformer(XSL, RESOURCES, true);
		validating.setOmitXmlDeclaration(true);
		assertEquals("<list><item id=\"1\">One \u00a9</item></list>", transform(validating, valid));

		try {
			transform(validating, invalid);
			fail("XmlToolsException expected");
		} catch (XmlToolsException e) {
			// invalid lacks the id attribute that the DTD requires on doc.
			assertTrue(e.getMessage(), e.getMessage().contains("Attribute \"id\" is required"));
		}

		// The JDK's XSLT sets its own error handler on the reader, so the parser error logger is
		// shown here on a validating parse of its own.
		File err = new File(folder.getRoot(), "run.err");
		StaErrLogger logger = new StaErrLogger(new File(folder.getRoot(), "run.sta").getPath(), err.getPath(), "XMLTEST1");
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setValidating(true);
		XMLReader reader = factory.newSAXParser().getXMLReader();
		reader.setEntityResolver(new DtdEntityResolver(RESOURCES));
		reader.setErrorHandler(new XmlParserErrorLogger(logger));
		reader.parse(new InputSource(new StringReader(invalid)));
		// The two validity errors in invalid (the missing id and the second title) reach the
		// logger as warnings, and the parse still completes.
		assertEquals(2, logger.getWarnCount());
		try {
			reader.parse(new InputSource(new StringReader("<docs>")));
			fail("SAXParseException expected");
		} catch (SAXParseException e) {
			// A well-formedness error throws and is counted once as an error.
			assertEquals(1, logger.getErrorCount());
		}
		logger.finish();
		String errors = read(err);
		assertTrue(errors, errors.contains("Attribute \"id\" is required"));

		// Without validation the DOCTYPE is not fetched and the document is not checked.
		XmlTransformer plain = new XmlTransformer(XSL, RESOURCES);
		plain.setOmitXmlDeclaration(true);
		// The missing id is not reported, and the stylesheet writes it as an empty attribute.
		assertEquals("<list><item id=\"\">One</item></list>", transform(plain, invalid));
	}

	@Test
	public void constructionErrors() throws Exception {
		try {
			// A stylesheet path that does not exist fails with a message ending in the quoted path
			// and "does not exist".
			new XmlTransformer(RESOURCES + "none.xsl");
			fail("XmlToolsException expected");
		} catch (XmlToolsException e) {
			assertTrue(e.getMessage(), e.getMessage().endsWith("none.xsl\" does not exist"));
		}
		try {
			// A DTD folder that does not exist fails with a message ending in "was not found".
			new XmlTransformer(XSL, RESOURCES + "nodtds");
			fail("XmlToolsException expected");
		} catch (XmlToolsException e) {
			assertTrue(e.getMessage(), e.getMessage().endsWith("nodtds\" was not found"));
		}
		try {
			new XmlTransformer((File) null);
			fail("XmlToolsException expected");
		} catch (XmlToolsException e) {
			assertEquals("Cannot initialize XmlTransformer: the XSL file is null", e.getMessage());
		}
	}

	@Test
	public void errorListenerLogsStylesheetErrors() throws Exception {
		File err = new File(folder.getRoot(), "xsl.err");
		StaErrLogger logger = new StaErrLogger(new File(folder.getRoot(), "xsl.sta").getPath(), err.getPath(), "XMLTEST2");
		// The listener is set before construction, so compile errors from the stylesheet reach the
		// logger.
		XmlTransformer.setErrorListener(new XmlTransformerErrorLogger(logger));
		File bad = write("bad.xsl", "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
				+ "<xsl:template match=\"/\"><xsl:value-of select=\"((\"/></xsl:template></xsl:stylesheet>");
		try {
			new XmlTransformer(bad);
			fail("XmlToolsException expected");
		} catch (XmlToolsException e) {
			// The exception carries only a generic message; the detail, including "((", is found
			// in the logger's err file.
			assertEquals("Cannot initialize the transformer of XmlTransformer", e.getMessage());
		}
		assertTrue(logger.getErrorCount() + logger.getWarnCount() > 0);
		logger.finish();
		assertTrue(read(err).contains("(("));
	}

	/**
	 * Input and output are both UTF-8. Carriage returns are stripped so that comparisons do not
	 * depend on the platform's line ending.
	 */
	private static String transform(XmlTransformer transformer, String xml) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		transformer.transform(new ByteArrayInputStream(xml.getBytes("UTF-8")), out);
		return out.toString("UTF-8").replace("\r", "");
	}

	private File write(String name, String content) throws Exception {
		File file = new File(folder.getRoot(), name);
		Files.write(file.toPath(), content.getBytes("UTF-8"));
		return file;
	}

	static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}
}
