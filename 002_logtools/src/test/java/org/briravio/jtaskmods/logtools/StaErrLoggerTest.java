/*
 * Checks StaErrLogger, which writes a statistics file and an error file for a named module. The
 * logger helper places both files under a subfolder of the temporary folder named after the
 * module, and keeps them in sta and err for the assertions. The tests cover the content of both
 * files in text and XML format, and the closing summary chosen from the error and warning counts.
 * They also cover the call order rules: parameters are accepted only before the first log call,
 * and no logging is allowed after finish.
 */
package org.briravio.jtaskmods.logtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StaErrLoggerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File sta;
	private File err;

	/**
	 * The module name doubles as the subfolder, so each test's logger writes to its own files.
	 */
	private StaErrLogger logger(String module, boolean xml) {
		sta = new File(folder.getRoot(), module + "/run.sta");
		err = new File(folder.getRoot(), module + "/run.err");
		return new StaErrLogger(sta.getPath(), err.getPath(), module, xml);
	}

	@Test
	public void writesStatisticsAndErrorFiles() throws Exception {
		StaErrLogger logger = logger("LOGTEST1", false);
		logger.addParam("INPUT", "in.xml");
		logger.log("Converting");
		// info goes only to the error file, which is why the statistics file is checked for not
		// containing it.
		logger.info("detail");
		logger.warning("odd value");
		logger.error("broken", new IllegalStateException("cause text"));
		logger.addStatistic("FILES", "3");
		assertEquals(1, logger.getWarnCount());
		assertEquals(1, logger.getErrorCount());
		// Both files are read only after finish, which writes the closing summaries and the
		// counts.
		logger.finish();

		String statistics = read(sta);
		assertTrue(statistics.contains("Module: LOGTEST1\nStatistics file\n"));
		assertTrue(statistics.contains("PARAMETERS\n----------\n - INPUT : in.xml\nError file: " + err.getPath()));
		assertTrue(statistics.contains("Converting"));
		assertFalse(statistics.contains("detail"));
		assertTrue(statistics.contains("Process terminated with errors. See the error file for more information."));
		// The duration is formatted as hours, minutes and seconds and must stay under ten seconds;
		// statistics added with addStatistic follow the two counts.
		assertTrue(statistics.matches("(?s).*Process duration: 00:00:0\\d\nNumber of errors: 1\nNumber of warnings: 1\n - FILES : 3\n.*"));

		String errors = read(err);
		assertTrue(errors.contains("Module: LOGTEST1\nError file\n"));
		assertTrue(errors.contains("Process started"));
		assertTrue(errors.contains("[INFO] "));
		assertTrue(errors.contains("[WARNING] "));
		assertTrue(errors.contains("odd value"));
		assertTrue(errors.contains("[SEVERE] "));
		assertTrue(errors.contains("java.lang.IllegalStateException: cause text\n\tat "));
		assertTrue(errors.contains("ERRORS/WARNINGS\n---------------\nNumber of errors: 1\nNumber of warnings: 1"));
	}

	@Test
	public void closingSummaries() throws Exception {
		StaErrLogger logger = logger("LOGTEST2", false);
		logger.finish();
		assertTrue(read(sta).contains("Process terminated with success\n"));
		assertTrue(read(sta).contains("PARAMETERS"));

		logger = logger("LOGTEST3", false);
		logger.warning("w");
		logger.error("e");
		// getLastInfo returns the text gathered since its previous call and then clears it, so an
		// immediate second call gives an empty string.
		assertTrue(logger.getLastInfo().startsWith("\n*********************************\nModule: LOGTEST3\n"));
		assertEquals("", logger.getLastInfo());
		logger.finish();
		// After finish the pending text begins with the closing summary, and errors take
		// precedence over warnings.
		assertTrue(logger.getLastInfo().startsWith("Process terminated with errors"));

		logger = logger("LOGTEST4", false);
		logger.warning("w");
		logger.finish();
		// Warnings without any error give the success-with-warnings summary in both files.
		assertTrue(read(sta).contains("Process terminated with success but with warnings. See the error file"));
		assertTrue(read(err).contains("Process terminated with success but with warnings\n"));
	}

	@Test
	public void xmlFormat() throws Exception {
		StaErrLogger logger = logger("LOGTEST5", true);
		logger.error("bad <thing>", new RuntimeException("why"));
		logger.finish();
		assertTrue(read(err).contains("<level>SEVERE</level>"));
		// In XML format, markup characters in the message are escaped, and a line break ends the
		// message text.
		assertTrue(read(err).contains("<message>bad &lt;thing&gt;\n</message>"));
		assertTrue(read(err).contains("<exception>"));
		// The statistics file uses the module name with a [statistics file] suffix as its logger
		// name.
		assertTrue(read(sta).contains("<logger>LOGTEST5[statistics file]</logger>"));
	}

	@Test
	public void callOrderErrors() throws Exception {
		StaErrLogger logger = logger("LOGTEST6", false);
		logger.info("first");
		try {
			logger.addParam("LATE", "x");
			fail("LogToolsException expected");
		} catch (LogToolsException e) {
			// Once any log method has run, addParam is refused.
			assertEquals("Cannot add a parameter: a log method was already called", e.getMessage());
		}
		logger.finish();
		// A second finish is accepted without an exception, while any logging after finish is
		// refused.
		logger.finish();
		try {
			logger.log("after");
			fail("LogToolsException expected");
		} catch (LogToolsException e) {
			assertEquals("Cannot call this method: the log is finished", e.getMessage());
		}
		try {
			logger.error("after", null);
			fail("LogToolsException expected");
		} catch (LogToolsException e) {
			assertEquals("Cannot call this method: the log is finished", e.getMessage());
		}
	}

	private static String read(File file) throws Exception {
		// Carriage returns are removed so that the expected texts, written with \n, match on every
		// platform.
		return new String(Files.readAllBytes(file.toPath()), "UTF-8").replace("\r", "");
	}
}
