/*
 * Checks that XmlConcat.concat joins XML files line by line into one output. Each file's
 * declaration and DOCTYPE lines are kept or dropped, and the whole output can be wrapped in a
 * named root element. A missing input file must raise XmlToolsException.
 */
package org.briravio.jtaskmods.xmltools;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XmlConcatTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void concatenatesWithAndWithoutHeaders() throws Exception {
		List<String> files = Arrays.asList(write("a.xml", "<?xml version=\"1.0\"?>\n<a>1</a>\n"),
				write("b.xml", "<!DOCTYPE b>\n<b>\u00e9</b>\n"));
		// Output lines end with the platform separator, even though the inputs use \n.
		String lf = System.getProperty("line.separator");
		String out = new File(folder.getRoot(), "out.xml").getPath();

		XmlConcat.concat(files, out, true);
		// With headers kept, every line appears in order, and é shows that UTF-8 text survives.
		assertEquals("<?xml version=\"1.0\"?>" + lf + "<a>1</a>" + lf + "<!DOCTYPE b>" + lf + "<b>\u00e9</b>" + lf, read(out));
		XmlConcat.concat(files, out, false);
		// With headers dropped, the declaration and DOCTYPE lines are gone.
		assertEquals("<a>1</a>" + lf + "<b>\u00e9</b>" + lf, read(out));
		XmlConcat.concat(files, out, false, "all");
		// The closing wrapper tag has no separator after it.
		assertEquals("<all>" + lf + "<a>1</a>" + lf + "<b>\u00e9</b>" + lf + "</all>", read(out));
		XmlConcat.concat(files, out, true, "all");
		assertEquals("<all>" + lf + "<?xml version=\"1.0\"?>" + lf + "<a>1</a>" + lf + "<!DOCTYPE b>" + lf + "<b>\u00e9</b>" + lf
				+ "</all>", read(out));
	}

	@Test(expected = XmlToolsException.class)
	public void missingInputFile() throws Exception {
		XmlConcat.concat(Arrays.asList(new File(folder.getRoot(), "none.xml").getPath()),
				new File(folder.getRoot(), "out.xml").getPath(), true);
	}

	private String write(String name, String content) throws Exception {
		File file = new File(folder.getRoot(), name);
		Files.write(file.toPath(), content.getBytes("UTF-8"));
		return file.getPath();
	}

	private static String read(String file) throws Exception {
		// Read as UTF-8, matching how write stores the inputs.
		return new String(Files.readAllBytes(new File(file).toPath()), "UTF-8");
	}
}
