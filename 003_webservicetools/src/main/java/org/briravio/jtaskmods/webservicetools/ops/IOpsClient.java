package org.briravio.jtaskmods.webservicetools.ops;

/**
 * This interface describes the capabilities of the OPS client.
 */
public interface IOpsClient {

	/**
	 * Returns the OPS response to a bibliographic request.
	 * @param country the country part of the patent number of the bibliographic
	 * request.
	 * @param pubNumber the publication number part of the patent number of the 
	 * bibliographic request.
	 * @param kind numbers the kind part of the patent number of the 
	 * bibliographic request.
	 * @return The OPS bibliographic data response with these patent number parts.
	 * @throws OpsException When a problem occurs with the OPS seerver, or when the
	 * patent number parts are not properly formated.
	 */
	public IOpsResponse getBiblioData(String country, String pubNumber, String kind) throws OpsException;

}
