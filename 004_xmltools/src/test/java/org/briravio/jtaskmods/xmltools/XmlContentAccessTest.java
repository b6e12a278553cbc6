/*
 * Tests XmlContentAccess, which parses a document from a string, file, stream, reader or DOM and
 * answers XPath queries as booleans, nodes, strings or serialized XML. String queries accept a
 * ";begin;end" suffix that cuts the result like String.substring. In a default-namespace document,
 * the prefixes x and p both select its elements. Compiled expressions can carry their own
 * namespace context. Errors surface as XmlToolsException naming the XPath.
 */
package org.briravio.jtaskmods.xmltools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;

import javax.xml.xpath.XPathExpression;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XmlContentAccessTest {

	/**
	 * Three items: a long text for the substring checks, a short text, and an empty element whose
	 * string value is null.
	 */
	private static final String XML = "<root><item n=\"1\">abcdefg</item><item n=\"2\">hij</item><item n=\"3\"/></root>";
	private static final String NS_XML = "<root xmlns=\"urn:x\"><item>one</item><item>two</item></root>";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void readsByXPathFromEachSource() throws Exception {
		File file = folder.newFile("a.xml");
		Files.write(file.toPath(), XML.getBytes("UTF-8"));
		// The same content through each of the five constructors; every one must give the same
		// answers.
		XmlContentAccess[] accesses = { new XmlContentAccess(XML), new XmlContentAccess(file),
				new XmlContentAccess(new ByteArrayInputStream(XML.getBytes())), new XmlContentAccess(new StringReader(XML)),
				new XmlContentAccess(DomUtils.string2dom(XML)) };
		for (XmlContentAccess access : accesses) {
			// check accepts expressions of any type, here a boolean comparison.
			assertTrue(access.check("count(/root/item) = 3"));
			assertEquals("hij", access.getString("/root/item[2]"));
		}
	}

	@Test
	public void stringsNodesAndXml() throws Exception {
		XmlContentAccess access = new XmlContentAccess(XML);
		// A node-set with no match counts as false.
		assertFalse(access.check("/root/none"));
		assertEquals("2", access.getNode("/root/item[2]/@n").getNodeValue());
		assertNull(access.getNode("/root/none"));
		assertEquals(3, access.getNodeList("//item").getLength());
		// ";2;5" applied to abcdefg gives substring(2,5), which is cde. With one number the cut
		// runs to the end, so ";3" gives defg.
		assertEquals("cde", access.getString("/root/item[1];2;5"));
		assertEquals("defg", access.getString("/root/item[1];3"));
		// An element without text yields null, not an empty string.
		assertNull(access.getString("/root/item[3]"));
		assertArrayEquals(new String[] { "abcdefg", "hij", null }, access.getStringList("//item"));
		// The cut applies to each item, and the null item stays null.
		assertArrayEquals(new String[] { "bc", "ij", null }, access.getStringList("//item;1;3"));
		assertEquals("<item n=\"2\">hij</item>", access.getXml("/root/item[2]"));
		// Each match is serialized without a declaration.
		assertArrayEquals(new String[] { "<item n=\"3\"/>" }, access.getXmlList("//item[not(node())]"));
	}

	@Test
	public void namespacedDocumentsAndCompiledExpressions() throws Exception {
		XmlContentAccess access = new XmlContentAccess(NS_XML);
		assertTrue(access.check("/x:root/x:item"));
		// Unprefixed names match only elements in no namespace, so they find nothing here.
		assertFalse(access.check("/root/item"));
		assertEquals("two", access.getString("/x:root/x:item[2]"));
		assertArrayEquals(new String[] { "one", "two" }, access.getStringList("//p:item"));

		// A compiled expression with an explicit prefix binding. getString returns the first
		// match.
		XPathExpression items = XmlContentAccess.createXPathExpression("/n:root/n:item",
				XmlContentAccess.createNamespaceContext("n", "urn:x"));
		assertEquals("one", access.getString(items));
		assertEquals(2, access.getNodeList(items).getLength());
		assertArrayEquals(new String[] { "one", "two" }, access.getStringList(items));
		assertTrue(access.check(items));
		assertEquals("one", access.getNode(items).getTextContent());
		// Each serialized item repeats its xmlns so that it stands alone.
		assertEquals("<item xmlns=\"urn:x\">two</item>", access.getXmlList(items)[1]);

		XPathExpression plain = XmlContentAccess.createXPathExpression("count(/*/*)");
		assertTrue(access.check(plain));
	}

	@Test
	public void errors() throws Exception {
		XmlContentAccess access = new XmlContentAccess(XML);
		try {
			// An end past the text length (9 > 7) is an error. The message names the XPath without
			// the suffix.
			access.getString("/root/item[1];9");
			fail("XmlToolsException expected");
		} catch (XmlToolsException e) {
			assertEquals("Cannot get the string value according to the XPath [/root/item[1]].", e.getMessage());
		}
		try {
			// A malformed XPath is reported as a node error.
			access.getNodeList("//item[");
			fail("XmlToolsException expected");
		} catch (XmlToolsException e) {
			assertEquals("Cannot get the node according to the XPath [//item[].", e.getMessage());
		}
		try {
			// A parse failure keeps the parser's own message.
			new XmlContentAccess("<root>");
			fail("XmlToolsException expected");
		} catch (XmlToolsException e) {
			assertTrue(e.getMessage().contains("XML document structures must start and end"));
		}
	}
}
