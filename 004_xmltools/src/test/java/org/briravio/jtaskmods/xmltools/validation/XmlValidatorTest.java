/*
 * Tests XmlValidator with a DTD, an XML catalog and XSD schemas, and with each input form: String,
 * File, Reader, stream and SAXSource. It checks the counts and messages collected by the handler
 * set on the validator, and tag-by-tag mode, which validates each element with a given tag on its
 * own. It also tests validateAndCopy, which writes out only what passed. The DTD is named by an
 * absolute file URI, so documents given as strings can find it without a base location.
 */
package org.briravio.jtaskmods.xmltools.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.file.Files;

import javax.xml.transform.sax.SAXSource;

import org.briravio.jtaskmods.logtools.StaErrLogger;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xml.sax.InputSource;

public class XmlValidatorTest {

	private static final String RESOURCES = "src/test/resources/xmltools/";
	private static final String DOCTYPE = "<!DOCTYPE docs SYSTEM \"" + new File(RESOURCES + "doc.dtd").toURI() + "\">";
	private static final String VALID = "<docs><doc id=\"1\"><title>One</title><para>a <b>b</b></para></doc></docs>";
	/**
	 * INVALID holds two validity errors: the first doc has no id, and the second doc has a para
	 * without a title.
	 */
	private static final String INVALID = "<docs><doc><title>One</title></doc><doc id=\"2\"><para/></doc></docs>";
	/**
	 * The second doc's id "x" is rejected by docs.xsd.
	 */
	private static final String NS_DOCS = "<docs><doc id=\"1\"><title>One</title></doc><doc id=\"x\"><title>Two</title></doc></docs>";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void validatesAgainstTheDtd() throws Exception {
		XmlValidator validator = new XmlValidator();
		DefaultXmlValidatorHandler handler = new DefaultXmlValidatorHandler(true);
		validator.setHandler(handler);
		// validate returns true only when the document passes.
		assertTrue(validator.validate(DOCTYPE + VALID));
		assertFalse(validator.validate(DOCTYPE + INVALID));
		assertEquals(2, handler.getErrorsCount());
		assertEquals(0, handler.getFatalErrorsCount());
		assertTrue(handler.getErrorsMessages().get(0).contains("Attribute \"id\" is required"));
		// "<docs>" is not well-formed, so it is reported as a fatal error rather than an ordinary
		// error.
		assertFalse(validator.validate("<docs>"));
		assertEquals(1, handler.getFatalErrorsCount());
	}

	@Test
	public void eachInputForm() throws Exception {
		XmlValidator validator = new XmlValidator();
		validator.setHandler(new DefaultXmlValidatorHandler(true));
		File latin1 = folder.newFile("latin1.xml");
		// The é characters are encoded as single Latin-1 bytes, so the file validates only when
		// read with the charset that is passed in.
		Files.write(latin1.toPath(), (DOCTYPE + VALID.replace("One", "\u00e9t\u00e9")).getBytes("ISO-8859-1"));
		assertTrue(validator.validate(latin1, "ISO-8859-1"));
		assertFalse(validator.validate(new StringReader(DOCTYPE + INVALID)));
		assertTrue(validator.validate(new ByteArrayInputStream((DOCTYPE + VALID).getBytes())));
		assertFalse(validator.validate(new SAXSource(new InputSource(new StringReader(DOCTYPE + INVALID)))));
	}

	@Test
	public void aFileFindsTheDtdBesideIt() throws Exception {
		XmlValidator validator = new XmlValidator();
		DefaultXmlValidatorHandler handler = new DefaultXmlValidatorHandler(true);
		validator.setHandler(handler);
		Files.copy(new File(RESOURCES + "doc.dtd").toPath(), new File(folder.getRoot(), "doc.dtd").toPath());
		String doctype = "<!DOCTYPE docs SYSTEM \"doc.dtd\">";
		// The relative system id "doc.dtd" is resolved against the file's own folder, where the
		// DTD was copied.
		assertTrue(validator.validate(write("good.xml", doctype + VALID)));
		assertFalse(validator.validate(write("bad.xml", doctype + INVALID)));
		assertEquals(2, handler.getErrorsCount());
		assertEquals(0, handler.getFatalErrorsCount());
	}

	@Test
	public void catalogResolvesASystemIdThatPointsNowhere() throws Exception {
		// The catalog maps the unreachable system id to the local DTD.
		XmlValidator validator = new XmlValidator(new File(RESOURCES + "catalog.xml"));
		validator.setHandler(new DefaultXmlValidatorHandler(true));
		String doctype = "<!DOCTYPE docs SYSTEM \"http://nowhere.invalid/dtd/doc.dtd\">";
		assertTrue(validator.validate(doctype + VALID));
		assertFalse(validator.validate(doctype + INVALID));
	}

	@Test
	public void validatesAgainstSchemas() throws Exception {
		XmlValidator validator = new XmlValidator(new File[] { new File(RESOURCES + "docs.xsd") });
		DefaultXmlValidatorHandler handler = new DefaultXmlValidatorHandler(true);
		validator.setHandler(handler);
		assertTrue(validator.validate("<docs xmlns=\"urn:docs\"><doc id=\"1\"><title>a</title></doc></docs>"));
		assertFalse(validator.validate(NS_DOCS.replace("<docs>", "<docs xmlns=\"urn:docs\">")));
		// Only the second doc fails: its id "x" is not a valid value for the schema.
		assertTrue(handler.getErrorsMessages().get(0).contains("'x' is not a valid value"));
	}

	@Test
	public void tagByTag() throws Exception {
		XmlValidator validator = new XmlValidator();
		DefaultXmlValidatorHandler handler = new DefaultXmlValidatorHandler(true);
		validator.setHandler(handler);
		// The DOCTYPE is rooted at doc, so each doc element is validated as a document of its own.
		// This also lets INVALID + VALID, which has two root elements, be checked.
		validator.enableTagByTagValidation("doc", DOCTYPE.replace("docs SYSTEM", "doc SYSTEM"), null);
		assertTrue(validator.isTagByTagValidationEnabled());
		assertFalse(validator.validate(INVALID + VALID));
		// All three doc elements are matched, and only the one from VALID passes. The first error
		// names tag index 1, which is the first doc.
		assertEquals(3, handler.getMatchedTagsCount());
		assertEquals(1, handler.getValidTagsCount());
		assertTrue(handler.getErrorsMessages().get(0).contains("Tag index: 1"));
		// a malformed tag is counted, and the tags after it are still validated
		assertFalse(validator.validate(VALID.replace("</title>", "</titl>") + VALID));
		// The counts start over on each validate call; otherwise 3 would have grown to 5.
		assertEquals(2, handler.getMatchedTagsCount());
		assertEquals(1, handler.getValidTagsCount());
		assertEquals(1, handler.getFatalErrorsCount());

		XmlValidator schema = new XmlValidator(new File[] { new File(RESOURCES + "docs.xsd") });
		schema.setHandler(handler);
		// Instead of a DOCTYPE, the default namespace is added to each doc so that the schema
		// applies to it.
		schema.enableTagByTagValidation("doc", null, "xmlns=\"urn:docs\"");
		assertFalse(schema.validate(NS_DOCS));
		assertEquals(2, handler.getMatchedTagsCount());
		assertEquals(1, handler.getValidTagsCount());
		schema.disableTagByTagValidation();
		assertFalse(schema.isTagByTagValidationEnabled());
	}

	@Test
	public void validateAndCopy() throws Exception {
		XmlValidator validator = new XmlValidator();
		validator.setHandler(new DefaultXmlValidatorHandler(true));
		File valid = write("valid.xml", DOCTYPE + VALID);
		File invalid = write("invalid.xml", DOCTYPE + INVALID);
		File copy = new File(folder.getRoot(), "out/copy.xml");
		// The copy goes into an out folder that does not exist yet, and it is written unchanged.
		assertTrue(validator.validateAndCopy(valid, copy));
		assertEquals(DOCTYPE + VALID, read(copy));
		assertFalse(validator.validateAndCopy(invalid, copy));
		// The copy written by the previous call is gone after an invalid input.
		assertFalse(copy.exists());

		validator.enableTagByTagValidation("doc", DOCTYPE.replace("docs SYSTEM", "doc SYSTEM"), null);
		// In tag-by-tag mode the copy holds only the elements that passed. The split count shows
		// exactly one doc, the valid one from VALID.
		assertFalse(validator.validateAndCopy(write("mixed.xml", INVALID + VALID), copy));
		String copied = read(copy);
		assertTrue(copied, copied.endsWith("<doc id=\"1\"><title>One</title><para>a <b>b</b></para></doc>"));
		assertEquals(1, copied.split("<doc ").length - 1);
	}

	@Test
	public void handlers() throws Exception {
		PrintStream console = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// System.out is redirected only while the validator is built, yet the messages printed
		// later are captured. So the default handler keeps the stream that was current when it was
		// created.
		System.setOut(new PrintStream(printed, true));
		XmlValidator validator = new XmlValidator();
		System.setOut(console);
		validator.validate(DOCTYPE + INVALID);
		// For a String input the Source line is empty.
		assertTrue(printed.toString().contains("ERROR: \nSource: \nLine: 1\nColumn: "));

		File messages = new File(folder.getRoot(), "messages.txt");
		FileXmlValidatorHandler fileHandler = new FileXmlValidatorHandler(messages);
		validator.setHandler(fileHandler);
		File invalid = write("invalid.xml", DOCTYPE + INVALID);
		assertFalse(validator.validate(invalid));
		fileHandler.close();
		// For a File input the Source line holds the file's absolute path. The handler is closed
		// before its file is read.
		assertTrue(read(messages).startsWith("ERROR: \nSource: " + invalid.getAbsolutePath()));

		File err = new File(folder.getRoot(), "v.err");
		StaErrLogger logger = new StaErrLogger(new File(folder.getRoot(), "v.sta").getPath(), err.getPath(), "VALIDATOR");
		XmlValidatorHandler4ILogger loggerHandler = new XmlValidatorHandler4ILogger(logger);
		validator.setHandler(loggerHandler);
		assertFalse(validator.validate(DOCTYPE + INVALID));
		assertFalse(validator.validate("<docs>"));
		assertEquals(1, loggerHandler.getFatalErrorsCount());
		// Only the fatal error of "<docs>" adds to the logger's error count; the two validity
		// errors of INVALID do not.
		assertEquals(1, logger.getErrorCount());
		loggerHandler.setOmitWarnings(true);
		// With warnings omitted, the valid document still passes.
		assertTrue(validator.validate(DOCTYPE + VALID));
		logger.finish();
		assertTrue(read(err).contains("FATAL ERROR: "));
	}

	private File write(String name, String content) throws Exception {
		File file = new File(folder.getRoot(), name);
		Files.write(file.toPath(), content.getBytes("UTF-8"));
		return file;
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}
}
