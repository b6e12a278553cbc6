/*
 * Exercises the OPS query path end to end against the stub server, reached through the HTTP proxy
 * setting. It covers OPSQuery with OPS.getXmlData, the flags of MimosaSimpleBridge.getXmlData, the
 * XSL transformation to XHTML with and without logging, and the proxy settings. Each test writes
 * into a fresh temporary folder through path, and read decodes a result as UTF-8. Before each test
 * StubProxy.start points the proxy at the shared stub again, because proxySettings changes it.
 */
package org.briravio.mimosa.ops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.EnumSet;

import org.briravio.jtaskmods.webservicetools.Proxy;
import org.briravio.jtaskmods.webservicetools.ops.OpsException;
import org.briravio.jtaskmods.xmltools.XmlContentAccess;
import org.briravio.jtaskmods.xmltools.XmlToolsException;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The OPS query chain through OPS and MimosaSimpleBridge, against the OPS stand-in set as proxy.
 */
public class OpsChainTest {

	/**
	 * Resolved against the working directory, so the tests must run from a folder where
	 * ../src/main/xsl/ops.xsl exists.
	 */
	private static final String XSL = new File("../src/main/xsl/ops.xsl").getAbsolutePath();

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Before
	public void proxy() throws Exception {
		StubProxy.start();
	}

	@Test
	public void queryToXmlFileForEachSearchType() throws Exception {
		String file = path("pn.xml");
		OPSQuery query = new OPSQuery();
		query.setPatentCountry("WO");
		query.setPatentNumber("2007000001");
		query.setPatentKind("A2");
		query.setSearchType(SearchType.PUBLICATION_NUMBER);
		// With every data type requested, the file holds three WORLDPATENTDATA elements under one
		// OPS root, as asserted below.
		query.setDataTypes(EnumSet.allOf(DataType.class));
		new OPS().getXmlData(query, file);
		XmlContentAccess access = new XmlContentAccess(new File(file));
		assertEquals(3, access.getNodeList("/OPS/WORLDPATENTDATA").getLength());
		assertEquals("A2", access.getString("/OPS/WORLDPATENTDATA/BIBLIO/SDOBI/B100/B130"));
		// The family part carries no LEGAL data; the legal part adds two LEGAL entries under the
		// matching family member.
		assertTrue(access.check("/OPS/WORLDPATENTDATA/FAMILY[not(.//LEGAL)]"));
		assertEquals(2, access.getNodeList("//FAMILY_MEMBER[PUBLICATION/NUMBER='2007000001']//LEGAL").getLength());

		// The same file is overwritten by each call, so it is parsed again after every request.
		MimosaSimpleBridge.getXmlData(1, "EP", "2006763321", "", true, false, false, file);
		access = new XmlContentAccess(new File(file));
		assertEquals("1899001", access.getString("/OPS/WORLDPATENTDATA/BIBLIO/SDOBI/B100/B110"));

		MimosaSimpleBridge.getXmlData(2, "FR", "2005006789", "", false, true, false, file);
		access = new XmlContentAccess(new File(file));
		assertEquals(3, access.getNodeList("/OPS/WORLDPATENTDATA/FAMILY/FAMILY_MEMBER").getLength());

		// With all three flags false nothing is requested, and the file holds only an empty OPS
		// root.
		MimosaSimpleBridge.getXmlData(0, "WO", "2007000001", "A2", false, false, false, file);
		assertEquals("<OPS></OPS>", read(file));
	}

	@Test
	public void unknownDocumentIsWrappedAsError() throws Exception {
		String file = path("unknown.xml");
		// An unknown number does not throw: each requested part comes back as an ERROR with code
		// NOT_FOUND, two here for the two true flags.
		MimosaSimpleBridge.getXmlData(0, "EP", "42", "B1", true, true, false, file);
		XmlContentAccess access = new XmlContentAccess(new File(file));
		assertEquals(2, access.getNodeList("/OPS/WORLDPATENTDATA/ERRORS/ERROR[@CODE='NOT_FOUND']").getLength());
	}

	@Test
	public void invalidQueryThrowsOpsException() throws Exception {
		try {
			MimosaSimpleBridge.getXmlData(0, "EPO", "42", "", true, false, false, path("bad.xml"));
			fail("OpsException expected");
		} catch (OpsException e) {
			assertTrue(e.getMessage().startsWith("Invalid country"));
		}
	}

	@Test
	public void xmlToXhtmlWithParameters() throws Exception {
		String xml = path("data.xml");
		MimosaSimpleBridge.getXmlData(0, "US", "7123456", "B2", true, false, true, xml);
		String html = path("data.html");
		// Parameters are separated by '+'. The cssfile value becomes the stylesheet href, and an
		// unknown name such as unused causes no failure.
		MimosaSimpleBridge.xmlToXhtml(xml, folder.getRoot().getPath(), XSL, "unused=1+cssfile=style.css", html);
		String text = read(html);
		assertTrue(text.contains("href=\"style.css\""));
		assertTrue(text.contains("Folding bicycle hinge with quick lock"));
		assertTrue(text.contains("<td>Patented case</td>"));

		// A null folder and an empty parameter string give output without any link element.
		new OPS().xmlToXhtml(xml, null, XSL, "", html);
		assertFalse(read(html).contains("<link"));
	}

	@Test
	public void xmlToXhtmlWithMissingXsl() throws Exception {
		String xml = path("data.xml");
		Files.write(new File(xml).toPath(), "<OPS></OPS>".getBytes());
		try {
			// A missing style sheet surfaces as XmlToolsException, and its message names the file.
			new OPS().xmlToXhtml(xml, null, path("missing.xsl"), null, path("out.html"));
			fail("XmlToolsException expected");
		} catch (XmlToolsException e) {
			assertTrue(e.getMessage().contains("missing.xsl\" does not exist"));
		}
	}

	@Test
	public void loggedXmlToXhtml() throws Exception {
		String xml = path("log.xml");
		MimosaSimpleBridge.getXmlData(0, "WO", "2007000001", "A2", true, false, false, xml);
		// The last argument is a base path: the logs go to run.sta and run.err, and the statistics
		// file lists the style sheet under XSL_FILENAME.
		new OPS().xmlToXhtmlLog(xml, folder.getRoot().getPath(), XSL, path("log.html"), path("run"));
		assertTrue(read(path("log.html")).contains("DUPONT MARIE; KELLER JONAS"));
		assertTrue(read(path("run.sta")).contains("Process terminated with success"));
		assertTrue(read(path("run.sta")).contains(" - XSL_FILENAME : " + XSL));

		// Here a failing transformation does not throw. It is recorded as PROCESS_ABORTED in
		// failed.err, and the statistics file ends with errors.
		new OPS().xmlToXhtmlLog(xml, null, path("missing.xsl"), path("log2.html"), path("failed"));
		String errors = read(path("failed.err"));
		assertTrue(errors.contains("PROCESS_ABORTED"));
		assertTrue(errors.contains("missing.xsl\" does not exist"));
		assertTrue(read(path("failed.sta")).contains("Process terminated with errors"));
	}

	@Test
	public void proxySettings() throws Exception {
		// A null host disables the proxy but keeps the port from the previous setting, which is
		// the stub port set in proxy().
		MimosaSimpleBridge.setProxySettings(null, 0, "user", "secret");
		assertFalse(Proxy.isEnabled());
		assertEquals(StubProxy.port(), Proxy.getPort());
		try {
			// The local port 80 cannot be reached, so the bridge throws OpsException. start is
			// called afterwards to restore the proxy for the following tests.
			MimosaSimpleBridge.setProxySettings("127.0.0.1", 80, null, null);
			fail("OpsException expected");
		} catch (OpsException e) {
			assertTrue(e.getMessage().contains("Cannot access the proxy server"));
		}
		StubProxy.start();
		assertTrue(Proxy.isEnabled());
		assertEquals("127.0.0.1", Proxy.getHost());
	}

	private String path(String name) {
		return new File(folder.getRoot(), name).getPath();
	}

	/**
	 * Decodes as UTF-8 so that text comparisons do not depend on the platform charset.
	 */
	private static String read(String file) throws Exception {
		return new String(Files.readAllBytes(new File(file).toPath()), "UTF-8");
	}
}
