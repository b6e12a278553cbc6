/*
 * Starts the shared stub proxy, copies ops.xsl from the module sources into the folder E:, and
 * runs Test.main with standard output captured in memory. The test expects exactly two console
 * lines, a download line followed by a transformation line. It then checks that opsdata.html,
 * written beside the copied style sheet, holds the stylesheet link and the expected bibliographic,
 * family and legal values.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.briravio.mimosa.ops.StubProxy;

/**
 * Runs the program Test in the module's target folder, where it finds E:/ops.xsl.
 */
public class TestProgramTest {

	@org.junit.Test
	public void downloadsAndTransforms() throws Exception {
		StubProxy.start();
		File drive = new File("E:");
		drive.mkdirs();
		Files.copy(new File("../src/main/xsl/ops.xsl").toPath(), new File(drive, "ops.xsl").toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		PrintStream console = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			Test.main(new String[0]);
		} finally {
			// Restored in finally so that a failing main does not leave System.out redirected for
			// later tests.
			System.setOut(console);
		}
		assertEquals("DownOK" + System.lineSeparator() + "xsltOK" + System.lineSeparator(), out.toString());
		String html = new String(Files.readAllBytes(new File(drive, "opsdata.html").toPath()), "UTF-8");
		assertTrue(html.contains("<link rel=\"stylesheet\" type=\"text/css\" href=\"file:/E:/esp.css\"/>"));
		assertTrue(html.contains("Self-cleaning filter cartridge for rain water tanks"));
		assertTrue(html.contains("AQUAVERDE SA; BLUE BASIN GMBH"));
		assertTrue(html.contains("<td>FR 2887451 A1</td>"));
		assertTrue(html.contains("<td>Application deemed to be withdrawn</td>"));
	}
}
