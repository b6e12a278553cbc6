/*
 * Renders a one-page XSL-FO document through FORenderer to PDF, plain text and PostScript, and
 * checks that the words appear in each output. One test first transforms plain XML with fo.xsl.
 * PDF content streams are compressed, so pdfText inflates them before the text operators are
 * searched. Inputs are written as UTF-8 into a temporary folder.
 */
package org.briravio.jtaskmods.xmltools;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.zip.Inflater;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FORendererTest {

	/**
	 * One 21cm by 29.7cm page holding a single block of text.
	 */
	private static final String FO = "<fo:root xmlns:fo=\"http://www.w3.org/1999/XSL/Format\"><fo:layout-master-set>"
			+ "<fo:simple-page-master master-name=\"p\" page-height=\"29.7cm\" page-width=\"21cm\"><fo:region-body/>"
			+ "</fo:simple-page-master></fo:layout-master-set><fo:page-sequence master-reference=\"p\">"
			+ "<fo:flow flow-name=\"xsl-region-body\"><fo:block>Hello FOP</fo:block></fo:flow></fo:page-sequence></fo:root>";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void rendersFoToPdf() throws Exception {
		File fo = write("hello.fo", FO);
		File pdf = new File(folder.getRoot(), "hello.pdf");
		// String-path overload. With no format set, the output is PDF, as the %PDF check shows.
		new FORenderer().render(fo.getPath(), pdf.getPath());
		String text = pdfText(pdf);
		assertTrue(text.startsWith("%PDF"));
		// The renderer emits the words as separate strings inside a TJ array, so the check matches
		// that exact operator form.
		assertTrue(text, text.contains("[(Hello) -278.0 (FOP) ] TJ"));
	}

	@Test
	public void rendersToOtherFormats() throws Exception {
		File fo = write("hello.fo", FO);
		File txt = new File(folder.getRoot(), "hello.txt");
		FORenderer renderer = new FORenderer();
		// The format is state on the renderer. It stays in force for later render calls until it
		// is set again.
		renderer.setOutputFormat(FORenderer.RENDER_TXT);
		renderer.render(fo, txt);
		// The text output separates the two words with two spaces.
		assertTrue(read(txt).startsWith("Hello  FOP"));
		File ps = new File(folder.getRoot(), "hello.ps");
		renderer.setOutputFormat(FORenderer.RENDER_PS);
		renderer.render(fo, ps);
		String postscript = read(ps);
		assertTrue(postscript.startsWith("%!PS"));
		assertTrue(postscript, postscript.contains("(Hello)") && postscript.contains("(FOP)"));
	}

	@Test
	public void rendersXmlThroughATransformer() throws Exception {
		File xml = write("docs.xml", "<docs><doc id=\"1\"><title>First title</title></doc></docs>");
		File pdf = new File(folder.getRoot(), "docs.pdf");
		// fo.xsl first turns the docs XML into FO, which the renderer then lays out.
		new FORenderer(new XmlTransformer(XmlTransformerTest.RESOURCES + "fo.xsl")).render(xml, pdf);
		assertTrue(pdfText(pdf).contains("(First) -278.0 (title)"));
	}

	@Test(expected = XmlToolsException.class)
	public void unreadableInput() throws Exception {
		// Truncated FO input must surface as XmlToolsException.
		new FORenderer().render(write("bad.fo", "<fo:root"), new File(folder.getRoot(), "bad.pdf"));
	}

	private File write(String name, String content) throws Exception {
		File file = new File(folder.getRoot(), name);
		Files.write(file.toPath(), content.getBytes("UTF-8"));
		return file;
	}

	private static String read(File file) throws Exception {
		// ISO-8859-1 maps each byte to one char, so binary output reads back without loss.
		return new String(Files.readAllBytes(file.toPath()), "ISO-8859-1");
	}

	/**
	 * The PDF with each Flate-compressed stream replaced by its inflated content.
	 */
	private static String pdfText(File pdf) throws Exception {
		byte[] bytes = Files.readAllBytes(pdf.toPath());
		// Latin-1 decoding keeps each char index equal to its byte offset, so indexes found in raw
		// can be used on bytes.
		String raw = new String(bytes, "ISO-8859-1");
		StringBuilder text = new StringBuilder();
		int from = 0;
		int start;
		// Stops once no further "stream" keyword has an "endstream" after it.
		while ((start = raw.indexOf("stream\n", from)) >= 0 && raw.indexOf("endstream", start) > 0) {
			int end = raw.indexOf("endstream", start);
			// Copies, unchanged, the text from the previous stream's end up to this keyword.
			text.append(raw, from, start);
			Inflater inflater = new Inflater();
			// Skips the 7 characters of "stream\n". The input runs up to "endstream", so any line
			// break before that keyword is included.
			inflater.setInput(bytes, start + 7, end - start - 7);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			try {
				// Stops when the data ends or the input is used up, so a truncated stream cannot
				// loop forever.
				while (!inflater.finished() && !inflater.needsInput()) {
					out.write(buffer, 0, inflater.inflate(buffer));
				}
				text.append(out.toString("ISO-8859-1"));
			} catch (java.util.zip.DataFormatException e) {
				text.append(raw, start, end);
			}
			// The next copy starts at "endstream", so that keyword stays in the text.
			from = end;
		}
		return text.append(raw.substring(from)).toString();
	}
}
