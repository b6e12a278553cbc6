/*
 * Drives OpsClient directly against one stub server, which is started for the class and stopped
 * afterwards; the endpoint URL is built from the port the stub reports. The tests check the SEED
 * attribute the client builds in EPODOC and DOCDB formats, and the choice of biblio, family or
 * legal data. They also cover search by publication, application or priority number, error
 * answers, input validation and connection failures. assertOpsException expects an OpsException
 * whose message begins with the given text.
 */
package org.briravio.jtaskmods.webservicetools.ops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.briravio.jtaskmods.xmltools.XmlContentAccess;
import org.briravio.stubs.ops.OpsStubServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * OpsClient against the OPS stand-in, addressed directly (no proxy in this JVM).
 */
public class OpsClientTest {

	private static OpsStubServer stub;
	private static String url;

	@BeforeClass
	public static void startStub() throws Exception {
		// Port 0 lets the stub take any free port.
		stub = new OpsStubServer(0);
		url = "http://127.0.0.1:" + stub.getPort() + "/ws/OpenPatentServices.asmx";
	}

	@AfterClass
	public static void stopStub() {
		stub.stop();
	}

	@Test
	public void biblioInEpodocFormat() throws Exception {
		IOpsResponse response = new OpsClient(url).getBiblioData("wo ", "2007000001", "A2");
		// In the default format, country and number are joined without padding, the country is
		// trimmed and upper-cased, and the kind is left out.
		assertTrue(response.getRequest().contains("SEED=\"WO2007000001\" SEED_FORMAT=\"E\" SEED_TYPE=\"PN\""));
		assertTrue(response.isValid());
		XmlContentAccess access = new XmlContentAccess(response.getValue());
		assertEquals("Self-cleaning filter cartridge for rain water tanks",
				access.getString("/WORLDPATENTDATA/BIBLIO/SDOBI/B500/B540/B542"));
		// The response keeps the country as it was passed, untrimmed.
		assertEquals("wo ", response.getCountry());
	}

	@Test
	public void familyAndLegalInDocdbFormat() throws Exception {
		OpsClient client = new OpsClient("127.0.0.1", stub.getPort(), "/ws/OpenPatentServices.asmx");
		client.setSeedFormat(OpsClient.SEED_FORMAT_DOCDB);
		client.setSeedType(OpsClient.SEED_TYPE_PUBLICATION_NUMBER, SEED_DATA_REQUEST.FAMILY);
		IOpsResponse family = client.getBiblioData("ep", "01899001", "a1");
		// DOCDB uses fixed widths: a leading space, the country, the number right-aligned in
		// eleven characters without its leading zero, then the kind upper-cased in two characters.
		assertTrue(family.getRequest().contains("SEED=\" EP    1899001A1\""));
		XmlContentAccess access = new XmlContentAccess(family.getValue());
		assertEquals(3, access.getNodeList("/WORLDPATENTDATA/FAMILY/FAMILY_MEMBER").getLength());
		assertFalse(access.check("//LEGAL"));

		client.setSeedType(OpsClient.SEED_TYPE_PUBLICATION_NUMBER, SEED_DATA_REQUEST.LEGAL);
		// An empty kind is filled with the kind space character, giving two underscores below.
		client.setKindSpaceChar('_');
		IOpsResponse legal = client.getBiblioData("WO", "2007000001", "");
		assertTrue(legal.getRequest().contains("SEED=\" WO 2007000001__\" SEED_FORMAT=\"D\""));
		access = new XmlContentAccess(legal.getValue());
		assertEquals("Application deemed to be withdrawn",
				access.getString("//FAMILY_MEMBER[PUBLICATION/NUMBER='1899001']/LEGAL_STATUS/LEGAL[2]/DESC"));
	}

	@Test
	public void searchByApplicationAndPriorityNumber() throws Exception {
		OpsClient client = new OpsClient(url);
		client.setSeedType(OpsClient.SEED_TYPE_PRIORITY_NUMBER);
		// A null kind is accepted; the priority number search returns two bibliographic records.
		XmlContentAccess access = new XmlContentAccess(client.getBiblioData("FR", "2005006789", null).getValue());
		assertEquals(2, access.getNodeList("//SDOBI").getLength());
		client.setSeedType(OpsClient.SEED_TYPE_APPLICATION_NUMBER);
		access = new XmlContentAccess(client.getBiblioData("US", "2004987654", null).getValue());
		assertEquals("7123456", access.getString("//B110"));
	}

	@Test
	public void unknownDocumentGivesAnErrorResponse() throws Exception {
		IOpsResponse response = new OpsClient(url).getBiblioData("EP", "42", "");
		// An unknown document still gives a valid response, and getError returns its ERRORS
		// element. write stores the raw value unchanged.
		assertTrue(response.isValid());
		assertTrue(response.getError(), response.getError().startsWith("<ERRORS><ERROR CODE=\"NOT_FOUND\">"));
		File file = File.createTempFile("ops", ".xml");
		response.write(file);
		assertEquals(response.getValue(), new String(Files.readAllBytes(file.toPath())));
		file.delete();
	}

	@Test
	public void inputErrors() throws Exception {
		OpsClient client = new OpsClient(url);
		assertOpsException(client, "W", "1", "A1", "Invalid country");
		assertOpsException(client, "WO", "12a", "A1", "Invalid publication number");
		client.setSeedFormat(OpsClient.SEED_FORMAT_DOCDB);
		// A three-character kind is refused in DOCDB format.
		assertOpsException(client, "WO", "12", "A12", "Invalid kind");
	}

	@Test
	public void serverThatDoesNotAnswer() throws Exception {
		int port;
		// Binding port 0 and then closing the socket leaves a port with no listener, so the
		// connection fails.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		assertOpsException(new OpsClient("http://127.0.0.1:" + port + "/ws"), "EP", "1", "",
				"Cannot connect to the OPS server \"http://127.0.0.1:" + port + "/ws\"");
		// The no-argument client uses the locator's default address, which the message names.
		assertOpsException(new OpsClient(), "EP", "1", "",
				"Cannot connect to the OPS server \"http://ops.example/ws/OpenPatentServices.asmx\"");
	}

	private static void assertOpsException(OpsClient client, String country, String number, String kind,
			String message) {
		try {
			client.getBiblioData(country, number, kind);
			fail("OpsException expected");
		} catch (OpsException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith(message));
		}
	}
}
