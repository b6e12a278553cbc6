package org.briravio.jtaskmods.webservicetools.ops;

import org.briravio.jtaskmods.webservicetools.IXmlResponse;

/**
 * This interface represents the server responses to a OPS requests.
 * This interface is a IXmlResponse.
 */
public interface IOpsResponse extends IXmlResponse {
	
	/**
	 * Returns the country exactly as passed to the request, not the normalized form.
	 */
	public String getCountry();
	
	public String getPubNumber();

	public String getKind();

}
