package org.briravio.jtaskmods.webservicetools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * This class is the base tool to manage XML responses. This class implements
 * the IXmlResponse interface, but some of the methods remain to be implemented.
 */
public abstract class XmlResponse implements IXmlResponse {

	/**
	 * Both fields are readable by subclasses; OpsResponse parses value to decide validity.
	 */
	protected String request;
	protected String value;

	/**
	 * This constructor builds a XmlResponse object with a XML response and its
	 * corresponding XML request.
	 * @param request The XML corresponding request.
	 * @param value The XML response.
	 */
	public XmlResponse(String request, String value) {
		this.request = request;
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	public String getRequest() {
		return request;
	}

	public void write(String filename) throws WebServiceToolsException {
		File file = new File(filename);
		write(file);
	}

	/**
	 * The stream is closed in every case; a failure on close is also wrapped and can replace an
	 * earlier write error.
	 */
	public void write(File file) throws WebServiceToolsException {
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
			write(fos);
		} catch (IOException e) {
			throw new WebServiceToolsException(e);
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					throw new WebServiceToolsException(e);
				}
			}
		}
	}

	/**
	 * The bytes use the platform default charset, so the written XML encoding depends on the
	 * running JVM. The stream is left open for the caller.
	 */
	public void write(OutputStream ous) throws WebServiceToolsException {
		try {
			ous.write(value.getBytes());
		} catch (IOException e) {
			throw new WebServiceToolsException(e);
		}
	}

}
