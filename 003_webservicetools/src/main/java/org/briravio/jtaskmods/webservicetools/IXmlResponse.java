package org.briravio.jtaskmods.webservicetools;

import java.io.File;
import java.io.OutputStream;

/**
 * This interface is the root interface for 'response' objects. Such objects are
 * returned by the web service call method dor dedicated clients.
 */
public interface IXmlResponse {

	/**
	 * This method returns the XML content of the response.
	 * @return The XML response.
	 */
	public String getValue();
	
	/**
	 * ThIs method returns the XML content of the request that was sent to the
	 * web service.
	 * @return The XML request.
	 */
	public String getRequest();
	
	/**
	 * This method writes the XML response value in a given file.
	 * @param filename A file name to write the content of the response.
	 * @throws WebServiceToolsException On writting erros. 
	 */
	public void write(String filename) throws WebServiceToolsException;
	
	/**
	 * This method writes the XML response value in a given file.
	 * @param file A file to write the content of the response.
	 * @throws WebServiceToolsException On writting erros. 
	 */
	public void write(File file) throws WebServiceToolsException;
	
	/**
	 * This method writes the XML response value in a given stream.
	 * @param ous A stream to write the content of the response.
	 * @throws WebServiceToolsException On writting erros. 
	 */
	public void write(OutputStream ous) throws WebServiceToolsException;
	
	/**
	 * This method returns true if the response is valid, false otherwise. A 
	 * response is valid only if the web service succeeded. False usually means
	 * a protocl errors has occurred.
	 * @return true if the response is valid, false otherwise.  
	 */
	public boolean isValid(); 
	
	/**
	 * This method returns the error reported when the response is invalid. If 
	 * the response is valid, the return value is undefined.
	 * When protocol error occurs, some additional error information can be
	 * retrieved.
	 * @return The protocol error information, or is the response is valid, the
	 * return value is undefined.
	 */
	public String getError();
	
}
