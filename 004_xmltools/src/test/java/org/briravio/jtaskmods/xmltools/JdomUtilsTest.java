/*
 * Mirrors DomUtilsTest for JDOM documents: round trips through strings, files, streams, readers
 * and writers, conversion to and from W3C DOM, DTD validation, extraction by XPath and fragment
 * insertion. It reuses DomUtilsTest's DTD constants, Latin-1 sample and assertRefused, so both
 * models are held to the same inputs and error text. openHandles also checks that writing a file
 * leaves no handle open; it reads /proc/self/fd, so it relies on Linux.
 */
package org.briravio.jtaskmods.xmltools;

import static org.briravio.jtaskmods.xmltools.DomUtilsTest.DTD_PATH;
import static org.briravio.jtaskmods.xmltools.DomUtilsTest.INVALID;
import static org.briravio.jtaskmods.xmltools.DomUtilsTest.VALID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;

import org.jdom.Document;
import org.jdom.Element;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JdomUtilsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void convertsToAndFromJdom() throws Exception {
		Document jdom = JdomUtils.string2jdom("<a><b>x</b></a>");
		// trim drops the whitespace around the JDOM output. The flags mean the same as for DOM:
		// indent, then omit the declaration.
		assertEquals("<a><b>x</b></a>", JdomUtils.jdom2string(jdom, false, true).trim());
		assertTrue(JdomUtils.jdom2string(jdom, false, false).startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"));
		// Indentation adds one space per level.
		assertTrue(JdomUtils.jdom2string(jdom, true, true).contains("\n <b>x</b>"));

		File file = new File(folder.getRoot(), "a.xml");
		JdomUtils.jdom2file(jdom, file, false, true);
		// Counted right after the write, so jdom2file must already have closed its stream.
		assertEquals(0, openHandles(file));
		assertEquals("x", JdomUtils.file2jdom(file).getRootElement().getChildText("b"));
		Files.write(file.toPath(), DomUtilsTest.LATIN1.getBytes("ISO-8859-1"));
		assertEquals("\u00e9t\u00e9", JdomUtils.file2jdom(file).getRootElement().getText());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		JdomUtils.jdom2outputStream(jdom, out, false, true);
		assertEquals("x", JdomUtils.inputStream2jdom(new ByteArrayInputStream(out.toByteArray())).getRootElement().getChildText("b"));
		StringWriter writer = new StringWriter();
		JdomUtils.jdom2writer(jdom, writer, false, true);
		assertEquals("x", JdomUtils.reader2jdom(new StringReader(writer.toString())).getRootElement().getChildText("b"));

		assertEquals("x", JdomUtils.jdom2dom(jdom).getDocumentElement().getTextContent());
		assertEquals("b", JdomUtils.dom2jdom(DomUtils.string2dom("<a><b/></a>")).getRootElement().getChild("b").getName());
		// An empty JDOM document has no root element.
		assertEquals(false, JdomUtils.createDocument().hasRootElement());
	}

	@Test
	public void validatesAgainstTheDtdOfDtdPath() throws Exception {
		File valid = new File(folder.getRoot(), "valid.xml");
		Files.write(valid.toPath(), VALID.getBytes("UTF-8"));
		File invalid = new File(folder.getRoot(), "invalid.xml");
		Files.write(invalid.toPath(), INVALID.getBytes("UTF-8"));
		assertEquals("T \u00a9", JdomUtils.string2jdom(VALID, DTD_PATH).getRootElement().getChildText("title"));
		assertEquals("1", JdomUtils.file2jdom(valid, DTD_PATH).getRootElement().getAttributeValue("id"));
		// The reader and stream variants are checked on valid input only; the refusal checks cover
		// string and file input.
		assertEquals("doc", JdomUtils.reader2jdom(new StringReader(VALID), DTD_PATH).getRootElement().getName());
		assertEquals("doc", JdomUtils.inputStream2jdom(new ByteArrayInputStream(VALID.getBytes()), DTD_PATH).getRootElement().getName());

		DomUtilsTest.assertRefused(() -> JdomUtils.string2jdom(INVALID, DTD_PATH));
		DomUtilsTest.assertRefused(() -> JdomUtils.file2jdom(invalid, DTD_PATH));
	}

	@Test
	public void xmlStringsByXPath() throws Exception {
		Document jdom = JdomUtils.string2jdom("<a><b><c>1</c></b><d>text<e/></d></a>");
		assertEquals("<b><c>1</c></b>", JdomUtils.getXmlString(jdom, "/a/b", false, true).trim());
		// JDOM writes an empty element with a space before the slash, unlike the DOM serializer.
		assertEquals("<a><b><c>1</c></b><d>text<e /></d></a>", JdomUtils.jdom2string(jdom, false, true).trim());
		// In content-only mode, d yields its text plus the child e. Switching the second flag does
		// not change that.
		assertEquals("text<e />", JdomUtils.getXmlString(jdom.getRootElement().getChild("d"), false, true, true));
		assertEquals("text<e />", JdomUtils.getXmlString(jdom.getRootElement().getChild("d"), false, false, true));
		// An element without content yields an empty string.
		assertEquals("", JdomUtils.getXmlString(jdom.getRootElement().getChild("d").getChild("e"), false, true, true));
		try {
			JdomUtils.getXmlString(jdom, "/a/none", false, true);
			fail("XmlToolsException expected");
		} catch (XmlToolsException e) {
			// The message quotes the failing XPath in brackets.
			assertTrue(e.getMessage().startsWith("Cannot access the node according to the XPath [/a/none]."));
		}
	}

	/** Counts this process's open handles on the file (Linux). */
	private static int openHandles(File file) throws Exception {
		int count = 0;
		// Each entry in /proc/self/fd is a symbolic link to whatever that descriptor has open.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			try {
				// toRealPath resolves any links in the temp folder path, so it can equal the link
				// target.
				if (Files.readSymbolicLink(fd.toPath()).equals(file.toPath().toRealPath())) {
					count++;
				}
			} catch (Exception e) {
				// a handle closed while listing
			}
		}
		return count;
	}

	@Test
	public void addsXmlStrings() throws Exception {
		Document jdom = JdomUtils.string2jdom("<a><b/></a>");
		JdomUtils.addXmlString(jdom, "/a/b", "<c>1</c>");
		Element root = jdom.getRootElement();
		// The JDOM variant takes the relative path "d", evaluated against the fragment's root,
		// where DOM used "/list/d". Both d elements are appended and e is dropped.
		JdomUtils.addXmlString(root, "<list><d>2</d><d>3</d><e/></list>", "d");
		assertEquals("<a><b><c>1</c></b><d>2</d><d>3</d></a>", JdomUtils.jdom2string(jdom, false, true).trim());
		try {
			// A path with no match throws, as it does for getXmlString.
			JdomUtils.addXmlString(jdom, "/a/none", "<c/>");
			fail("XmlToolsException expected");
		} catch (XmlToolsException e) {
			assertTrue(e.getMessage().startsWith("Cannot access the node according to the XPath"));
		}
	}
}
