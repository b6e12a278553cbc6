/*
 * Checks that XmlFormatter, configured by replace.* properties, turns loose markup into
 * well-formed XML. It quotes attributes, renames or drops tags, applies character,
 * regular-expression and entity rules, escapes stray < > &, and closes open tags. replace.type
 * TEXT treats the input as text, and replace.cdata ESCAPE turns CDATA sections into text. The
 * static helpers escape and unescape markup.
 */
package org.briravio.jtaskmods.xmltools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Properties;
import java.util.regex.PatternSyntaxException;

import org.junit.Test;

public class XmlFormatterTest {

	@Test
	public void formatsLooseMarkupToValidXml() throws Exception {
		Properties properties = new Properties();
		// Tag rules: b is renamed to bold, font is dropped while its content is kept, and br is
		// written as an empty element.
		properties.setProperty("replace.tag.b", "bold");
		properties.setProperty("replace.tag.font", "");
		properties.setProperty("replace.tag.br", "br/");
		properties.setProperty("replace.char.\u00a0", " ");
		// String rule keys are regular expressions, and values may use group references.
		properties.setProperty("replace.string.(\\d+)%", "$1 percent");
		properties.setProperty("replace.string." + XmlFormatter.ESCAPE_CHAR_TAB, " ");
		properties.setProperty("replace.entity.nbsp", "&#160;");
		// The stray </x> disappears, the unclosed i and p are closed at the end in nesting order,
		// CDATA is kept, and & and > in text are escaped.
		String xml = new XmlFormatter(properties).formatToValidXml(
				"<p align=center class='x'>A <b>b</b>\u00a0<font color=red>red</font></x><br> 50%\tx & y &nbsp; <i>open <![CDATA[a<b]]> 1 > 0");
		assertEquals("<p align=\"center\" class=\"x\">A <bold>b</bold> red<br/> 50 percent x &amp; y &#160; "
				+ "<i>open <![CDATA[a<b]]> 1 &gt; 0</i></p>", xml);
		// The result must parse.
		DomUtils.string2dom(xml);

		properties = new Properties();
		properties.setProperty("replace.tag.p", "para");
		assertEquals("<doc><para class=\"top\">tip</para></doc>",
				new XmlFormatter(properties).formatToValidXml("<doc><p class=top>tip</p></doc>"));
		// A declaration passes through untouched, while < and > in text are escaped.
		assertEquals("<?xml version=\"1.0\"?><doc><a>x &lt; y &gt; z</a><b/></doc>",
				new XmlFormatter(properties).formatToValidXml("<?xml version=\"1.0\"?><doc><a>x < y > z</a><b/></doc>"));
	}

	@Test
	public void stringRuleKeysAreRegularExpressions() throws Exception {
		Properties properties = new Properties();
		properties.setProperty("replace.string.[{]", "(");
		properties.setProperty("replace.string.[}]", ")");
		assertEquals("<a>f(x)</a>", new XmlFormatter(properties).formatToValidXml("<a>f{x}</a>"));
		// An invalid pattern fails already in the constructor.
		properties.setProperty("replace.string.(ab", "x");
		try {
			new XmlFormatter(properties);
			fail("PatternSyntaxException expected");
		} catch (PatternSyntaxException e) {
		}
	}

	@Test
	public void textTypeAndEscapedCdata() throws Exception {
		Properties properties = new Properties();
		properties.setProperty("replace.type", "TEXT");
		properties.setProperty("replace.char." + XmlFormatter.ESCAPE_CHAR_LINE_FEED, " ");
		// TEXT type escapes every markup character, including text that looks like a tag, but
		// keeps the existing reference &#169;.
		assertEquals("a &lt; b &amp; &#169; &lt;b&gt; c", new XmlFormatter(properties).formatToValidXml("a < b & &#169; <b>\nc"));

		properties = new Properties();
		properties.setProperty("replace.cdata", "ESCAPE");
		// Escaping CDATA turns the section and its content into plain text.
		assertEquals("x&lt;y &lt;![CDATA[a&amp;b]]&gt;", new XmlFormatter(properties).normalizeTagContent("x<y <![CDATA[a&b]]>"));
		assertEquals("<a>x &lt;![CDATA[1]]&gt;</a>", new XmlFormatter(properties).formatToValidXml("<a>x <![CDATA[1]]>"));
	}

	@Test
	public void textAndXmlConversions() {
		// The & of an existing entity becomes &amp;, and converting back restores the input
		// exactly.
		assertEquals("a&lt;b&amp;lt;&gt;", XmlFormatter.convertTextToXml("a<b&lt;>"));
		assertEquals("a<b&lt;>", XmlFormatter.convertXmlToText("a&lt;b&amp;lt;&gt;"));
	}
}
