/*
 * Exercises DomUtils round trips between W3C DOM documents and strings, files, streams, readers,
 * writers and JDOM documents, and checks DTD validation, extraction of XML by XPath and insertion
 * of XML fragments. Each test writes its inputs into a JUnit temporary folder that is removed
 * afterwards. JdomUtilsTest reuses the DTD constants, the Latin-1 sample and assertRefused, so
 * both document models are held to the same inputs and the same error text.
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

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

public class DomUtilsTest {

	/**
	 * Absolute path of the shared test resources folder. The DOCTYPEs below name "doc.dtd" without
	 * a folder, so the two-argument parse methods receive this path, and the tests expect doc.dtd
	 * to be found there.
	 */
	static final String DTD_PATH = new File(XmlTransformerTest.RESOURCES).getAbsolutePath();
	/**
	 * Passes doc.dtd: it has the required id attribute. It also uses &copy;, which is not one of
	 * XML's predefined entities, so it can only expand through the DTD.
	 */
	static final String VALID = "<!DOCTYPE doc SYSTEM \"doc.dtd\"><doc id=\"1\"><title>T &copy;</title><para>p</para></doc>";
	/**
	 * The same document without the id attribute on doc, so every validating parse must fail.
	 */
	static final String INVALID = "<!DOCTYPE doc SYSTEM \"doc.dtd\"><doc><para>p</para></doc>";
	/**
	 * The document declares ISO-8859-1 and is written in that charset. Reading back the two
	 * accented characters shows that the declared encoding is honoured rather than UTF-8 being
	 * assumed.
	 */
	static final String LATIN1 = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><a>\u00e9t\u00e9</a>";

	/**
	 * A fresh folder for each test, deleted by JUnit afterwards.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The assertions fix the meaning of the two flags on the dom2... methods. With the first flag
	 * true, the output is indented and so contains a newline. With the second flag true, the XML
	 * declaration is left out.
	 */
	@Test
	public void convertsToAndFromDom() throws Exception {
		Document dom = DomUtils.string2dom("<a><b>x</b></a>");
		assertEquals("<a><b>x</b></a>", DomUtils.dom2string(dom, false, true));
		assertTrue(DomUtils.dom2string(dom, false, false).startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\""));
		assertTrue(DomUtils.dom2string(dom, true, true).contains("\n"));

		File file = new File(folder.getRoot(), "a.xml");
		DomUtils.dom2file(dom, file, false, true);
		assertEquals("x", DomUtils.file2dom(file).getDocumentElement().getTextContent());
		Files.write(file.toPath(), LATIN1.getBytes("ISO-8859-1"));
		assertEquals("\u00e9t\u00e9", DomUtils.file2dom(file).getDocumentElement().getTextContent());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DomUtils.dom2outputStream(dom, out, false, true);
		assertEquals("x", DomUtils.inputStream2dom(new ByteArrayInputStream(out.toByteArray())).getDocumentElement().getTextContent());
		StringWriter writer = new StringWriter();
		DomUtils.dom2writer(dom, writer, false, true);
		// With indentation off, the first child of a is the b element itself, not a whitespace
		// text node.
		assertEquals("b", DomUtils.reader2dom(new StringReader(writer.toString())).getDocumentElement().getFirstChild().getNodeName());

		// Converting to JDOM and back must give the same markup as the original document.
		org.jdom.Document jdom = DomUtils.dom2jdom(dom);
		assertEquals("x", jdom.getRootElement().getChildText("b"));
		assertEquals("<a><b>x</b></a>", DomUtils.dom2string(DomUtils.jdom2dom(jdom), false, true));
		// A new document has no root element yet.
		assertEquals(null, DomUtils.createDocument().getDocumentElement());
	}

	@Test
	public void validatesAgainstTheDtdOfDtdPath() throws Exception {
		File valid = new File(folder.getRoot(), "valid.xml");
		Files.write(valid.toPath(), VALID.getBytes("UTF-8"));
		File invalid = new File(folder.getRoot(), "invalid.xml");
		Files.write(invalid.toPath(), INVALID.getBytes("UTF-8"));
		// Each of the four input kinds (string, file, reader, stream) accepts the DTD folder and
		// must validate.
		assertEquals("T \u00a9", DomUtils.string2dom(VALID, DTD_PATH).getElementsByTagName("title").item(0).getTextContent());
		assertEquals("1", DomUtils.file2dom(valid, DTD_PATH).getDocumentElement().getAttribute("id"));
		assertEquals("doc", DomUtils.reader2dom(new StringReader(VALID), DTD_PATH).getDocumentElement().getNodeName());
		assertEquals("doc", DomUtils.inputStream2dom(new ByteArrayInputStream(VALID.getBytes()), DTD_PATH).getDocumentElement().getNodeName());
		// A null DTD path still parses a document that has no DOCTYPE.
		assertEquals("doc", DomUtils.inputStream2dom(new ByteArrayInputStream("<doc/>".getBytes()), null).getDocumentElement().getNodeName());

		// Every input kind must reject INVALID with the same missing-attribute message.
		assertRefused(() -> DomUtils.string2dom(INVALID, DTD_PATH));
		assertRefused(() -> DomUtils.file2dom(invalid, DTD_PATH));
		assertRefused(() -> DomUtils.reader2dom(new StringReader(INVALID), DTD_PATH));
		assertRefused(() -> DomUtils.inputStream2dom(new ByteArrayInputStream(INVALID.getBytes()), DTD_PATH));
	}

	@Test
	public void xmlStringsByXPath() throws Exception {
		Document dom = DomUtils.string2dom("<a><b><c>1</c></b><d>text</d></a>");
		// Only the matched element is serialized, and the next check shows that the document is
		// left unchanged.
		assertEquals("<b><c>1</c></b>", DomUtils.getXmlString(dom, "/a/b", false, true));
		assertEquals("<a><b><c>1</c></b><d>text</d></a>", DomUtils.dom2string(dom, false, true));
		// With the third flag true, only the content of the node is returned. For d that is its
		// text, and for an empty element it is an empty string.
		assertEquals("text", DomUtils.getXmlString(dom.getElementsByTagName("d").item(0), false, true, true));
		// Even with the second flag false, no declaration appears when only the content of b is
		// asked for.
		assertEquals("<c>1</c>", DomUtils.getXmlString(dom.getElementsByTagName("b").item(0), false, false, true));
		assertEquals("", DomUtils.getXmlString(DomUtils.string2dom("<e/>").getDocumentElement(), false, true, true));
		// A path that matches nothing throws an exception rather than returning an empty result.
		try {
			DomUtils.getXmlString(dom, "/a/none", false, true);
			fail("XmlToolsException expected");
		} catch (XmlToolsException e) {
			assertTrue(e.getMessage().startsWith("Cannot access the node according to the XPath"));
		}

		Document ns = DomUtils.string2dom("<a xmlns=\"urn:a\"><b/></a>");
		// The prefix p in the XPath, together with the "unused" argument, still reaches b in
		// namespace urn:a. The fragment repeats the xmlns declaration so that it stands alone.
		assertEquals("<b xmlns=\"urn:a\"/>", DomUtils.getXmlString(ns, "/p:a/p:b", "unused", false, true));
	}

	@Test
	public void addsXmlStrings() throws Exception {
		Document dom = DomUtils.string2dom("<a><b/></a>");
		// The parsed fragment becomes a child of the element matched by /a/b.
		DomUtils.addXmlString(dom, "/a/b", "<c>1</c>");
		// Element overload: the list is parsed, /list/d is selected inside it, and both d elements
		// are appended to a. The e element is not selected, so it is dropped.
		DomUtils.addXmlString(dom.getDocumentElement(), "<list><d>2</d><d>3</d><e/></list>", "/list/d");
		assertEquals("<a><b><c>1</c></b><d>2</d><d>3</d></a>", DomUtils.dom2string(dom, false, true));
		// With "/" the whole parsed fragment, f, is appended after the existing children of a.
		DomUtils.addXmlString(dom.getDocumentElement(), "<f>4</f>", "/");
		assertTrue(DomUtils.dom2string(dom, false, true).endsWith("<f>4</f></a>"));

		Document ns = DomUtils.string2dom("<a xmlns=\"urn:a\"><b/></a>");
		// x is bound to urn:a only for the path. The c element is parsed with no namespace, so
		// serializing it inside urn:a gives it xmlns="".
		DomUtils.addXmlString(ns, "/x:a/x:b", "<c/>", "urn:a");
		// Here y is bound to urn:l for the path inside the fragment, and the selected e keeps its
		// urn:l namespace.
		DomUtils.addXmlString(ns.getDocumentElement(), "<l xmlns=\"urn:l\"><d/><e/></l>", "/y:l/y:e", "urn:l");
		assertEquals("<a xmlns=\"urn:a\"><b><c xmlns=\"\"/></b><e xmlns=\"urn:l\"/></a>", DomUtils.dom2string(ns, false, true));
	}

	/**
	 * Lets assertRefused take a lambda that throws checked exceptions, which Runnable does not
	 * allow.
	 */
	interface Parse {
		void run() throws Exception;
	}

	/**
	 * Runs a parse that must fail DTD validation. Any other exception type propagates and fails
	 * the test, and the actual message is shown if the text check fails.
	 */
	static void assertRefused(Parse parse) throws Exception {
		try {
			parse.run();
			fail("XmlToolsException expected");
		} catch (XmlToolsException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Attribute \"id\" is required"));
		}
	}
}
