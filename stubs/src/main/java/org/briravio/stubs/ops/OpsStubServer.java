/*
 * Stand-in for the Open Patent Services (OPS) SOAP server, which cannot be reached from here.
 *
 * A small HTTP server on the loopback interface. It takes the SOAP request that the client of
 * org.briravio.jtaskmods.webservicetools.ops.wsdl sends, either addressed to it directly or through
 * it as an HTTP proxy, reads the OpenPatentServices request inside (ACTION Biblio, Family or Legal,
 * SEED, SEED_FORMAT E or D, SEED_TYPE PN, AP or PR), looks the document up in patents.xml and
 * answers the WORLDPATENTDATA XML built from that data, or WORLDPATENTDATA/ERRORS/ERROR.
 */
package org.briravio.stubs.ops;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class OpsStubServer {

	private static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";

	private final HttpServer server;
	private final List<Element> patents = new ArrayList<Element>();

	/**
	 * Starts the stand-in on the given loopback port (0 picks a free one).
	 */
	public OpsStubServer(int port) throws Exception {
		try (InputStream in = OpsStubServer.class.getResourceAsStream("patents.xml")) {
			NodeList list = newBuilder().parse(in).getElementsByTagName("patent");
			for (int i = 0; i < list.getLength(); i++) {
				patents.add((Element) list.item(i));
			}
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/**
	 * Runs the stand-in until the process is ended; the first argument is the port.
	 */
	public static void main(String[] args) throws Exception {
		OpsStubServer stub = new OpsStubServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("OPS stand-in listening on 127.0.0.1:" + stub.getPort());
	}

	private void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		String body;
		try {
			body = answerSoap(readAll(exchange.getRequestBody()));
		} catch (Exception e) {
			status = 500;
			body = "<soap:Envelope xmlns:soap=\"" + SOAP_NS + "\"><soap:Body><soap:Fault>"
					+ "<faultcode>soap:Client</faultcode><faultstring>Unreadable SOAP request</faultstring>"
					+ "</soap:Fault></soap:Body></soap:Envelope>";
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/**
	 * Reads the wrapper element of the SOAP body and answers "&lt;name&gt;Response" holding
	 * "&lt;name&gt;Result", in the wrapper's namespace, with the OPS answer as its text.
	 */
	String answerSoap(byte[] soapRequest) throws Exception {
		Document request = newBuilder().parse(new java.io.ByteArrayInputStream(soapRequest));
		Element wrapper = firstChild((Element) request.getElementsByTagNameNS(SOAP_NS, "Body").item(0));
		Element parameter = firstChild(wrapper);
		String answer = answer(parameter == null ? "" : parameter.getTextContent());

		Document response = newBuilder().newDocument();
		Element envelope = response.createElementNS(SOAP_NS, "soap:Envelope");
		response.appendChild(envelope);
		Element responseBody = (Element) envelope.appendChild(response.createElementNS(SOAP_NS, "soap:Body"));
		String ns = wrapper.getNamespaceURI();
		String name = wrapper.getLocalName();
		Element result = (Element) responseBody.appendChild(response.createElementNS(ns, name + "Response"))
				.appendChild(response.createElementNS(ns, name + "Result"));
		result.setTextContent(answer);
		return serialize(response, false);
	}

	/**
	 * Answers one OpenPatentServices request with the WORLDPATENTDATA XML, with no XML declaration.
	 */
	String answer(String opsRequest) throws Exception {
		Document out = newBuilder().newDocument();
		Element data = out.createElement("WORLDPATENTDATA");
		out.appendChild(data);
		Element query;
		String action;
		try {
			Element root = newBuilder().parse(new InputSource(new StringReader(opsRequest))).getDocumentElement();
			action = root.getAttribute("ACTION");
			query = firstChild(firstChild(root));
		} catch (Exception e) {
			return error(out, data, "REQUEST", "Cannot read the request: " + e.getMessage());
		}
		if (query == null) {
			return error(out, data, "REQUEST", "The request names no seed");
		}
		String seed = query.getAttribute("SEED");
		String format = query.getAttribute("SEED_FORMAT");
		String type = query.getAttribute("SEED_TYPE");
		String[] number = parseSeed(seed, format);
		if (number == null) {
			return error(out, data, "SEED", "Invalid seed \"" + seed + "\" for format " + format);
		}
		List<Element> found = find(number, type);
		if (found.isEmpty()) {
			return error(out, data, "NOT_FOUND", "No document found for " + type + " \"" + seed + "\"");
		}
		if ("Biblio".equals(action)) {
			Element biblio = child(data, "BIBLIO", null);
			for (Element patent : found) {
				sdobi(child(biblio, "SDOBI", null), patent);
			}
		} else if ("Family".equals(action) || "Legal".equals(action)) {
			Element family = child(data, "FAMILY", null);
			family.setAttribute("SEED", seed);
			Set<String> ids = new LinkedHashSet<String>();
			for (Element patent : found) {
				ids.add(patent.getAttribute("family"));
			}
			for (Element patent : patents) {
				if (ids.contains(patent.getAttribute("family"))) {
					member(family, patent, "Legal".equals(action));
				}
			}
		} else {
			return error(out, data, "ACTION", "Unknown action \"" + action + "\"");
		}
		return serialize(out, true);
	}

	/**
	 * Returns country, number and kind (null when not given) of a seed, or null when it is
	 * unreadable. EPODOC ("E"): country and number joined. DOCDB ("D"): a space, the country, the
	 * number padded with spaces, and the kind padded with a fill character.
	 */
	static String[] parseSeed(String seed, String format) {
		String s = seed.trim();
		if (s.length() < 3 || !Character.isLetter(s.charAt(0)) || !Character.isLetter(s.charAt(1))) {
			return null;
		}
		String country = s.substring(0, 2);
		String rest = s.substring(2).trim();
		int end = 0;
		while (end < rest.length() && Character.isDigit(rest.charAt(end))) {
			end++;
		}
		if (end == 0) {
			return null;
		}
		String kind = null;
		if ("D".equals(format)) {
			kind = rest.substring(end).replaceAll("[^A-Za-z0-9]", "");
			if (kind.length() == 0) {
				kind = null;
			}
		} else if (!"E".equals(format) || end != rest.length()) {
			return null;
		}
		return new String[] { country, rest.substring(0, end), kind };
	}

	private List<Element> find(String[] number, String type) {
		String tag = "PN".equals(type) ? "publication" : "AP".equals(type) ? "application" : "PR".equals(type) ? "priority" : null;
		List<Element> found = new ArrayList<Element>();
		if (tag == null) {
			return found;
		}
		for (Element patent : patents) {
			NodeList list = patent.getElementsByTagName(tag);
			for (int i = 0; i < list.getLength(); i++) {
				Element e = (Element) list.item(i);
				if (e.getAttribute("country").equals(number[0]) && e.getAttribute("number").equals(number[1])
						&& (number[2] == null || !tag.equals("publication") || e.getAttribute("kind").equals(number[2]))
						&& !found.contains(patent)) {
					found.add(patent);
				}
			}
		}
		return found;
	}

	private void sdobi(Element sdobi, Element patent) {
		Element pub = first(patent, "publication");
		Element b100 = child(sdobi, "B100", null);
		child(b100, "B110", pub.getAttribute("number"));
		child(b100, "B130", pub.getAttribute("kind"));
		child(child(b100, "B140", null), "DATE", pub.getAttribute("date"));
		child(b100, "B190", pub.getAttribute("country"));
		Element app = first(patent, "application");
		Element b200 = child(sdobi, "B200", null);
		child(b200, "B210", app.getAttribute("country") + app.getAttribute("number"));
		child(child(b200, "B220", null), "DATE", app.getAttribute("date"));
		NodeList priorities = patent.getElementsByTagName("priority");
		if (priorities.getLength() > 0) {
			Element b300 = child(sdobi, "B300", null);
			for (int i = 0; i < priorities.getLength(); i++) {
				Element p = (Element) priorities.item(i);
				child(b300, "B310", p.getAttribute("number"));
				child(child(b300, "B320", null), "DATE", p.getAttribute("date"));
				child(child(b300, "B330", null), "CTRY", p.getAttribute("country"));
			}
		}
		Element title = first(patent, "title");
		Element b540 = child(child(sdobi, "B500", null), "B540", null);
		child(b540, "B541", title.getAttribute("lang"));
		child(b540, "B542", title.getTextContent());
		Element b700 = child(sdobi, "B700", null);
		Element b710 = child(b700, "B710", null);
		for (Element applicant : all(patent, "applicant")) {
			child(child(b710, "B711", null), "SNM", applicant.getTextContent());
		}
		Element b720 = child(b700, "B720", null);
		for (Element inventor : all(patent, "inventor")) {
			child(child(b720, "B721", null), "SNM", inventor.getTextContent());
		}
	}

	private void member(Element family, Element patent, boolean legal) {
		Element member = child(family, "FAMILY_MEMBER", null);
		Element pub = first(patent, "publication");
		Element publication = child(member, "PUBLICATION", null);
		child(publication, "CTRY", pub.getAttribute("country"));
		child(publication, "NUMBER", pub.getAttribute("number"));
		child(publication, "KIND", pub.getAttribute("kind"));
		child(publication, "DATE", pub.getAttribute("date"));
		Element app = first(patent, "application");
		Element application = child(member, "APPLICATION", null);
		child(application, "CTRY", app.getAttribute("country"));
		child(application, "NUMBER", app.getAttribute("number"));
		child(application, "DATE", app.getAttribute("date"));
		for (Element p : all(patent, "priority")) {
			Element priority = child(member, "PRIORITY", null);
			child(priority, "CTRY", p.getAttribute("country"));
			child(priority, "NUMBER", p.getAttribute("number"));
			child(priority, "DATE", p.getAttribute("date"));
		}
		if (legal) {
			Element status = child(member, "LEGAL_STATUS", null);
			for (Element event : all(patent, "legal")) {
				Element l = child(status, "LEGAL", null);
				child(l, "DATE", event.getAttribute("date"));
				child(l, "CODE", event.getAttribute("code"));
				child(l, "DESC", event.getTextContent());
			}
		}
	}

	private String error(Document out, Element data, String code, String message) throws Exception {
		Element error = child(child(data, "ERRORS", null), "ERROR", message);
		error.setAttribute("CODE", code);
		return serialize(out, true);
	}

	private static Element child(Element parent, String name, String text) {
		Element e = parent.getOwnerDocument().createElement(name);
		if (text != null) {
			e.setTextContent(text);
		}
		parent.appendChild(e);
		return e;
	}

	private static Element first(Element patent, String name) {
		return (Element) patent.getElementsByTagName(name).item(0);
	}

	private static List<Element> all(Element patent, String name) {
		List<Element> list = new ArrayList<Element>();
		NodeList nodes = patent.getElementsByTagName(name);
		for (int i = 0; i < nodes.getLength(); i++) {
			list.add((Element) nodes.item(i));
		}
		return list;
	}

	private static Element firstChild(Element parent) {
		for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				return (Element) n;
			}
		}
		return null;
	}

	private static DocumentBuilder newBuilder() throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		DocumentBuilder builder = factory.newDocumentBuilder();
		// Parse errors are answered to the client, not printed.
		builder.setErrorHandler(new DefaultHandler());
		return builder;
	}

	private static String serialize(Document document, boolean omitDeclaration) throws Exception {
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, omitDeclaration ? "yes" : "no");
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		StringWriter writer = new StringWriter();
		transformer.transform(new DOMSource(document), new StreamResult(writer));
		return writer.toString();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toByteArray();
	}
}
