/*
 * Tests the XmlSplitter class, which walks an XML input and hands out each element with a given
 * tag name, one per call to next(). The tests check that the same elements come back from a
 * String, a file, a Reader and a byte stream. They also cover the optional declaration, DOCTYPE
 * and xmlns text added around an element, and the byte offset and length reported for each
 * element.
 */
package org.briravio.jtaskmods.xmltools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XmlSplitterTest {

	/**
	 * The two doc elements are split by a newline, and the second title holds a non-ASCII é, so
	 * the file and stream tests depend on the charset being decoded correctly.
	 */
	private static final String DOCS = "<docs><doc id=\"1\"><title>One</title></doc>\n<doc id=\"2\"><title>Two \u00e9</title></doc></docs>";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void splitsAStringOnATag() throws Exception {
		XmlSplitter splitter = new XmlSplitter(DOCS, "doc");
		assertTrue(splitter.next());
		assertEquals("<doc id=\"1\"><title>One</title></doc>", splitter.getString());
		// No declaration, DOCTYPE or xmlns text is set, so both getters are expected to return the
		// bare element.
		assertEquals(splitter.getString(), splitter.getXmlString());
		assertEquals(1, splitter.getCounter());
		assertTrue(splitter.next());
		assertEquals("Two \u00e9", splitter.getDOM().getElementsByTagName("title").item(0).getTextContent());
		assertEquals("2", splitter.getJDOM().getRootElement().getAttributeValue("id"));
		assertFalse(splitter.next());
		// The counter also grows on the call that returns false: after two found elements and one
		// failed call it is 3.
		assertEquals(3, splitter.getCounter());
	}

	@Test
	public void fileReaderAndStreamInputs() throws Exception {
		File utf8 = folder.newFile("utf8.xml");
		Files.write(utf8.toPath(), DOCS.getBytes("UTF-8"));
		File latin1 = folder.newFile("latin1.xml");
		// In ISO-8859-1 the é is one byte, not two as in UTF-8, so this input reads correctly only
		// if the charset argument is used.
		Files.write(latin1.toPath(), DOCS.getBytes("ISO-8859-1"));
		XmlSplitter[] splitters = { new XmlSplitter(utf8, "doc"), new XmlSplitter(latin1, "doc", "ISO-8859-1"),
				new XmlSplitter(new StringReader(DOCS), "doc"),
				new XmlSplitter(new ByteArrayInputStream(DOCS.getBytes("UTF-8")), "doc") };
		for (XmlSplitter splitter : splitters) {
			assertTrue(splitter.next());
			assertTrue(splitter.next());
			assertEquals("<doc id=\"2\"><title>Two \u00e9</title></doc>", splitter.getString());
			assertFalse(splitter.next());
		}
	}

	@Test
	public void declarationDoctypeAndXmlns() throws Exception {
		XmlSplitter splitter = new XmlSplitter("<a:docs xmlns:a=\"urn:a\"><a:doc id=\"1\">x</a:doc></a:docs>", "a:doc");
		splitter.setXmlDeclaration(true);
		splitter.setDocType("<!DOCTYPE a:doc>");
		splitter.setXmlnsDeclaration("xmlns:a=\"urn:a\"");
		assertTrue(splitter.next());
		// The xmlns text is placed right after the tag name, before the element's own attributes,
		// even in getString(). getXmlString() then puts the declaration and the DOCTYPE in front,
		// each followed by a newline.
		assertEquals("<a:doc xmlns:a=\"urn:a\" id=\"1\">x</a:doc>", splitter.getString());
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE a:doc>\n<a:doc xmlns:a=\"urn:a\" id=\"1\">x</a:doc>",
				splitter.getXmlString());
		// The namespace URI is resolved, so the DOM built here is namespace-aware.
		assertEquals("urn:a", splitter.getDOM().getDocumentElement().getNamespaceURI());

		splitter = new XmlSplitter("<shop><item><name>Tea</name></item><item>x y</item><item id=\"3\">z</item></shop>", "item");
		splitter.setXmlnsDeclaration("xmlns=\"urn:shop\"");
		// The default namespace is added the same way to an element with a child, one with spaced
		// text and one with an attribute.
		for (String item : new String[] { "<item xmlns=\"urn:shop\"><name>Tea</name></item>",
				"<item xmlns=\"urn:shop\">x y</item>", "<item xmlns=\"urn:shop\" id=\"3\">z</item>" }) {
			assertTrue(splitter.next());
			assertEquals(item, splitter.getXmlString());
		}
	}

	@Test(timeout = 10000)
	public void offsetLengthAndSelfClosingTags() throws Exception {
		String data = "<doc>\u00e9</doc>\n<doc/>\n<doc>b</doc>";
		XmlSplitter splitter = new XmlSplitter(new ByteArrayInputStream(data.getBytes("UTF-8")), "doc");
		assertTrue(splitter.next());
		assertEquals(0, splitter.getOffset());
		// Offsets and lengths count bytes. "<doc>é</doc>" is 12 characters, but é takes two bytes
		// in UTF-8, giving 13.
		assertEquals(13, splitter.getLength());
		assertTrue(splitter.next());
		assertEquals("<doc/>", splitter.getXmlString());
		// 13 bytes for the first element plus 1 for the newline gives 14.
		assertEquals(14, splitter.getOffset());
		assertEquals(6, splitter.getLength());
		assertTrue(splitter.next());
		// 14 + 6 for "<doc/>" + 1 for the newline gives 21.
		assertEquals(21, splitter.getOffset());
		assertFalse(splitter.next());

		splitter = new XmlSplitter("<docs><other/></docs>", "doc");
		assertFalse(splitter.next());
		// When no element matched, getXmlString() returns null.
		assertNull(splitter.getXmlString());

		// tags outside the split elements count in the offset
		splitter = new XmlSplitter("<docs>\n<doc>a</doc><x/><doc/></docs>", "doc");
		assertTrue(splitter.next());
		// "<docs>\n" is 7 bytes. The second element starts after 12 bytes of "<doc>a</doc>" and 4
		// of "<x/>": 7 + 12 + 4 = 23.
		assertEquals(7, splitter.getOffset());
		assertTrue(splitter.next());
		assertEquals("<doc/>", splitter.getString());
		assertEquals(23, splitter.getOffset());

		// input cut off inside a tag ends the splitting
		splitter = new XmlSplitter("<docs><doc>a</doc><doc", "doc");
		// The complete first element is still returned before the cut-off "<doc" makes next()
		// return false.
		assertTrue(splitter.next());
		assertFalse(splitter.next());
	}
}
