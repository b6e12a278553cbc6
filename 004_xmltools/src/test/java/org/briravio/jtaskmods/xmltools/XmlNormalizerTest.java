/*
 * Exercises XmlNormalizer, which repairs loose markup according to normalize.* properties and,
 * optionally, a DTD's nesting rules. It logs through an ILogger and counts tags, entities and
 * warnings. keep() is a baseline in which every required property is set so that input passes
 * through; each test changes a few properties. Recorder captures info and warning messages for
 * assertions. The error test checks that missing or bad properties, and a WARNING log level with
 * no logger, are rejected.
 */
package org.briravio.jtaskmods.xmltools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.briravio.jtaskmods.logtools.ILogger;
import org.junit.Test;

public class XmlNormalizerTest {

	/**
	 * The DTD whose element rules decide where tags may nest.
	 */
	private static final File DTD = new File(XmlTransformerTest.RESOURCES + "doc.dtd");
	/**
	 * para and zz are left open, and zz is a tag the DTD does not allow there.
	 */
	private static final String LOOSE = "<doc><title>Hi</title><para>one <zz>q</doc>";

	/** Every property that normalize needs, each set to keep the input. */
	private static Properties keep() {
		Properties p = new Properties();
		// DISABLE lets the constructors without a logger run.
		p.setProperty("normalize.log", "DISABLE");
		p.setProperty("normalize.prolog", "ENABLE");
		p.setProperty("normalize.doctype", "ENABLE");
		p.setProperty("normalize.comments", "ENABLE");
		// XML mode leaves text, entities, CDATA and tags as they are and only counts problems.
		p.setProperty("normalize.text", "XML");
		p.setProperty("normalize.entities", "XML");
		p.setProperty("normalize.cdata", "XML");
		p.setProperty("normalize.tags", "XML");
		// With tag rules off, normalize.undefined-tags is not required.
		p.setProperty("normalize.tag-rules", "DISABLE");
		return p;
	}

	private static String normalize(Properties p, String xml) throws Exception {
		return new XmlNormalizer(p).normalize(xml);
	}

	@Test
	public void repairsLooseMarkupWithTheRulesOfADtd() throws Exception {
		Properties p = keep();
		p.setProperty("normalize.tag-rules", "ENABLE");
		p.setProperty("normalize.undefined-tags", "KEEP");
		// KEEP leaves zz in place. The DTD closes zz and para before </doc> and turns &copy; into
		// a character reference.
		XmlNormalizer normalizer = new XmlNormalizer(p, DTD);
		assertEquals("<doc><title>Hi &#169;</title><para>one <zz>q</zz></para></doc>",
				normalizer.normalize("<doc><title>Hi &copy;</title><para>one <zz>q</doc>"));
		// Tags are counted per name. An entity the DTD defines leaves the entity statistics empty.
		assertEquals(1, normalizer.getTagStatistics().get("zz").get());
		assertEquals(0, normalizer.getEntityStatistics().size());
	}

	@Test
	public void undefinedTags() throws Exception {
		Properties p = keep();
		p.setProperty("normalize.tag-rules", "ENABLE");
		p.setProperty("normalize.undefined-tags", "TEXT");
		// TEXT escapes the undefined start tag and keeps its content.
		assertEquals("<doc><title>Hi</title><para>one &lt;zz&gt;q</para></doc>", new XmlNormalizer(p, DTD).normalize(LOOSE));
		p.setProperty("normalize.undefined-tags", "EMPTY_TAG");
		// EMPTY_TAG turns every zz tag, start or end, into an empty element, so the content ends
		// up between them.
		assertEquals("<doc><title>Hi</title><para>one <zz/>q</para></doc>", new XmlNormalizer(p, DTD).normalize(LOOSE));
		assertEquals("<doc><title>T</title><para>one <b>bold <zz/>odd<zz/> two</b></para></doc>",
				new XmlNormalizer(p, DTD).normalize("<doc><title>T</title><para>one <b>bold <zz>odd</zz> two</b></para></doc>"));

		// WARNING with logging disabled throws with the bad-child message.
		p.setProperty("normalize.undefined-tags", "WARNING");
		try {
			new XmlNormalizer(p, DTD).normalize(LOOSE);
			fail("XmlToolsException expected");
		} catch (XmlToolsException e) {
			assertTrue(e.getMessage().contains("The tag <zz> is not the child of <para>"));
		}
		// With a logger, the same case only warns, and the tag is kept and closed.
		p.setProperty("normalize.log", "WARNING");
		Recorder log = new Recorder();
		XmlNormalizer normalizer = new XmlNormalizer(p, DTD, log);
		assertEquals("<doc><title>Hi</title><para>one <zz>q</zz></para></doc>", normalizer.normalize(LOOSE));
		assertEquals(1, normalizer.getBadChildWarnings());
		assertEquals(1, log.warnings.size());
		assertEquals(0, normalizer.getEndTagWarnings());
		// The stray </x> and </zz> add two end-tag warnings. Statistics accumulate across calls,
		// so doc now counts 2.
		normalizer.normalize("</x><doc><para>a</doc></zz>");
		assertEquals(2, normalizer.getEndTagWarnings());
		assertEquals(2, normalizer.getTagStatistics().get("doc").get());
		// clearStatistics resets both the counters and the maps.
		normalizer.clearStatistics();
		assertEquals(0, normalizer.getBadChildWarnings());
		assertTrue(normalizer.getTagStatistics().isEmpty());
	}

	@Test
	public void prologDoctypeAndComments() throws Exception {
		Properties p = keep();
		// A prolog or doctype value replaces the input's declaration, or adds one where there is
		// none. The newline after the old declaration stays.
		p.setProperty("normalize.prolog", "<?xml version=\"1.0\"?>");
		p.setProperty("normalize.doctype", "<!DOCTYPE doc SYSTEM \"doc.dtd\">");
		p.setProperty("normalize.comments", "DISABLE");
		assertEquals("<?xml version=\"1.0\"?><!DOCTYPE doc SYSTEM \"doc.dtd\"><doc>a</doc>", normalize(p, "<!-- c --><doc>a</doc>"));
		assertEquals("<?xml version=\"1.0\"?>\n<!DOCTYPE doc SYSTEM \"doc.dtd\"><doc/>",
				normalize(p, "<?xml version=\"1.1\"?>\n<!DOCTYPE doc><doc/>"));
		p.setProperty("normalize.prolog", "DISABLE");
		p.setProperty("normalize.doctype", "DISABLE");
		// DISABLE removes the prolog and doctype but keeps the whitespace between them.
		assertEquals("\n<doc/>", normalize(p, "<?xml version=\"1.1\"?>\n<!DOCTYPE doc><doc/>"));
		// ENABLE keeps the prolog and the comment as they are.
		assertEquals("<?xml version=\"1.1\"?><!-- c --><doc/>", normalize(keep(), "<?xml version=\"1.1\"?><!-- c --><doc/>"));
	}

	@Test
	public void textEntitiesAndCdata() throws Exception {
		Properties p = keep();
		XmlNormalizer normalizer = new XmlNormalizer(p);
		String xml = "<doc>a > b &eacute; &amp; <![CDATA[x<y]]></doc>";
		// XML mode returns the input unchanged, but counts one text warning for >, one CDATA
		// section, and one occurrence of the unknown entity &eacute;.
		assertEquals(xml, normalizer.normalize(xml));
		assertEquals(1, normalizer.getTextWarnings());
		assertEquals(1, normalizer.getCdataWarnings());
		assertEquals(1, normalizer.getEntityStatistics().get("&eacute;").get());

		p.setProperty("normalize.text", "TEXT");
		p.setProperty("normalize.entities", "TEXT");
		// normalize.entity.NAME maps an entity to its replacement. In TEXT mode the unmapped
		// &nbsp; is escaped as text.
		p.setProperty("normalize.entity.eacute", "&#233;");
		p.setProperty("normalize.cdata", "TEXT");
		assertEquals("<doc>a &gt; b &#233; &amp; &amp;nbsp; &lt;![CDATA[x&lt;y]]&gt;</doc>",
				normalize(p, "<doc>a > b &eacute; &amp; &nbsp; <![CDATA[x<y]]></doc>"));
		// An empty tag value drops font and keeps its content. Unquoted attributes get quotes, and
		// a bare & becomes &amp;.
		p.setProperty("normalize.tag.font", "");
		assertEquals("<doc><title>T</title><para align=\"left\">a&amp;b c</para><para>keep this</para></doc>",
				normalize(p, "<doc><title>T</title><para align=left>a&b c</para><para><font size=2>keep this</font></para></doc>"));
		// Only one level of escaping is undone.
		assertEquals("x <b> &lt; & y", XmlNormalizer.convertXmlToText("x &lt;b&gt; &amp;lt; &amp; y"));
	}

	@Test
	public void tagsCharsAndStrings() throws Exception {
		Properties p = keep();
		// i as TEXT escapes its tags. The {EMPTY} rule writes br as an empty element with its
		// attribute quoted. The string rule c+ also rewrites the tag name doc.
		p.setProperty("normalize.tag.i", "TEXT");
		p.setProperty("normalize.tag.font", "");
		p.setProperty("normalize.tag-rule.br", "{EMPTY}");
		p.setProperty("normalize.char.a", "b");
		p.setProperty("normalize.string.c+", "C");
		p.setProperty("normalize.string." + XmlNormalizer.ESCAPE_CHAR_TAB, " ");
		XmlNormalizer normalizer = new XmlNormalizer(p);
		assertEquals("<doC>&lt;i&gt;bbC &lt;/i&gt;x<br id=\"1\"/></doC>",
				normalizer.normalize("<doc><i>aacc\t</i><font size='2'>x</font><br id=1></doc>"));
		// A dropped tag is not counted.
		assertEquals(null, normalizer.getTagStatistics().get("font"));
		// The </br> end tag is dropped because br is empty.
		assertEquals("<doC>x<br/>y</doC>", normalizer.normalize("<doc>x<br>y</br></doc>"));

		// each normalizer keeps its own string rules
		Properties other = keep();
		other.setProperty("normalize.string.y", "Y");
		new XmlNormalizer(other);
		// The char rule turns a into b, and y is untouched.
		assertEquals("<doC>by</doC>", normalizer.normalize("<doc>ay</doc>"));

		p = keep();
		// Global TEXT with a per-tag XML override: doc stays markup, while b is escaped.
		p.setProperty("normalize.tags", "TEXT");
		p.setProperty("normalize.tag.doc", "XML");
		assertEquals("<doc>&lt;b&gt;x&lt;/b&gt;</doc>", normalize(p, "<doc><b>x</b></doc>"));
	}

	@Test
	public void logLevels() throws Exception {
		Properties p = keep();
		p.setProperty("normalize.text", "TEXT");
		// VERBOSE logs before-and-after messages for each step but not the numbered steps.
		p.setProperty("normalize.log", "VERBOSE");
		Recorder log = new Recorder();
		new XmlNormalizer(p, log).normalize("<doc>a > b</doc>");
		assertTrue(log.infos.get(0).startsWith("TEXT Normalization (TEXT mode):\n-> BEFORE: a > b"));
		assertFalse(log.infos.toString().contains("STEP-"));

		// DEBUG logs DTD details first, then every numbered step, ending with the final result.
		p.setProperty("normalize.log", "DEBUG");
		log = new Recorder();
		new XmlNormalizer(p, DTD, log).normalize("<doc>x</doc>");
		assertTrue(log.infos.get(0), log.infos.get(0).startsWith("DTD - "));
		assertTrue(log.infos.toString().contains("STEP-15: Final result\n<doc>x</doc>"));

		// WARNING logs no info, only warnings such as the forbidden character >.
		p.setProperty("normalize.log", "WARNING");
		p.setProperty("normalize.text", "XML");
		log = new Recorder();
		new XmlNormalizer(p, log).normalize("<doc>a > b</doc>");
		assertTrue(log.infos.isEmpty());
		assertTrue(log.warnings.get(0).contains("forbidden character"));
	}

	@Test
	public void propertyErrors() throws Exception {
		Properties p = keep();
		p.remove("normalize.log");
		assertPropsError(p, "The property 'normalize.log' is missing or invalid");
		// An unknown level gets a message naming the allowed values.
		p.setProperty("normalize.log", "LOUD");
		try {
			new XmlNormalizer(p, new Recorder());
			fail("XmlNormalizerPropsException expected");
		} catch (XmlNormalizerPropsException e) {
			assertTrue(e.getMessage().contains("DISABLE|WARNING|VERBOSE|DEBUG"));
		}
		p.setProperty("normalize.log", "WARNING");
		try {
			new XmlNormalizer(p);
			fail("XmlToolsException expected");
		} catch (XmlToolsException e) {
			assertTrue(e.getMessage().startsWith("Logger is null"));
		}
		p = keep();
		p.remove("normalize.prolog");
		assertPropsError(p, "The property 'normalize.prolog' is missing");
		p = keep();
		p.setProperty("normalize.comments", "MAYBE");
		assertPropsError(p, "Bad value 'MAYBE' of the property 'normalize.comments'");
		p = keep();
		p.setProperty("normalize.tag-rules", "ENABLE");
		// Enabling tag rules makes undefined-tags required.
		assertPropsError(p, "The property 'normalize.undefined-tags' is missing");
	}

	/**
	 * Builds a normalizer and runs it on a small document with a comment. The properties exception
	 * may come from either step, and its message must start with the given text.
	 */
	private static void assertPropsError(Properties p, String message) throws Exception {
		try {
			normalize(p, "<!-- c --><doc><a>x</a></doc>");
			fail("XmlNormalizerPropsException expected");
		} catch (XmlNormalizerPropsException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith(message));
		}
	}

	/** Keeps what the normalizer logs. */
	private static class Recorder implements ILogger {
		/**
		 * Messages from log and info.
		 */
		final List<String> infos = new ArrayList<String>();
		/**
		 * Warnings and both error forms land here, so getWarnCount counts errors too.
		 */
		final List<String> warnings = new ArrayList<String>();

		public void addParam(String field, String value) {
		}

		public void addStatistic(String field, String value) {
		}

		public void log(String msg) {
			infos.add(msg);
		}

		public void info(String msg) {
			infos.add(msg);
		}

		public void warning(String msg) {
			warnings.add(msg);
		}

		public void error(String msg) {
			warnings.add(msg);
		}

		public void error(String msg, Throwable cause) {
			warnings.add(msg);
		}

		public void finish() {
		}

		public int getWarnCount() {
			return warnings.size();
		}

		public int getErrorCount() {
			return 0;
		}
	}
}
