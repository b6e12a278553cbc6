/*
 * Holds an OPS reply with the request XML and the patent number parts that were asked for.
 * Validity and error text are read from the reply by path queries on each call; nothing is cached.
 */
package org.briravio.jtaskmods.webservicetools.ops;

import java.io.StringReader;

import org.briravio.jtaskmods.webservicetools.XmlResponse;
import org.briravio.jtaskmods.xmltools.XmlContentAccess;

/**
 * This class represents the server responses to a OPS requests.
 * Success and error content is returned by the server as XML.
 */
public class OpsResponse extends XmlResponse implements IOpsResponse {

	private String country;
	private String kind;
	private String pubNumber;
	
	public OpsResponse(String request, String value, String country, String pubNumber, String kind) {
		super(request, value);
		this.country = country;
		this.kind = kind;
		this.pubNumber = pubNumber;
	}
	
	public String getCountry() {
		return country;
	}
	
	public String getPubNumber() {
		return pubNumber;
	}

	public String getKind() {
		return kind;
	}
	
	public boolean isValid() {
		try {
			XmlContentAccess access = new XmlContentAccess(new StringReader(value));
			// The reply counts as valid if it holds bibliographic data, a family or an error
			// entry. Unparsable XML returns false through the catch.
			return access.check("/WORLDPATENTDATA/BIBLIO/SDOBI or /WORLDPATENTDATA/FAMILY or /WORLDPATENTDATA/ERRORS/ERROR"); //$NON-NLS-1$
		} catch(Exception exception) {
			return false;
		}
	}
	
	public String getError() {
		try {
			XmlContentAccess access = new XmlContentAccess(new StringReader(value));
			return access.getXml("/WORLDPATENTDATA/ERRORS"); //$NON-NLS-1$
		} catch(Exception exception) {
			// On a parse failure, the exception message is returned in place of the error XML.
			return exception.getMessage();
		}
	}

}
