package org.briravio.jtaskmods.webservicetools.ops;

import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.Locale;

import javax.xml.rpc.ServiceException;

import org.briravio.jtaskmods.webservicetools.ops.wsdl.OpenPatentServicesPortType;
import org.briravio.jtaskmods.webservicetools.ops.wsdl.OpenPatentServicesService;
import org.briravio.jtaskmods.webservicetools.ops.wsdl.OpenPatentServicesServiceLocator;

/**
 * This class implements a client that connects the open patent services 
 * (OPS) SOAPI webservices and returns received data.
 */
public class OpsClient implements IOpsClient {

	public static final String SEED_FORMAT_DOCDB = "D";  //$NON-NLS-1$
	public static final String SEED_FORMAT_EPODOC = "E"; //$NON-NLS-1$
	 
	public static final String SEED_TYPE_PRIORITY_NUMBER="PR"; //$NON-NLS-1$
	public static final String SEED_TYPE_APPLICATION_NUMBER="AP"; //$NON-NLS-1$
	public static final String SEED_TYPE_PUBLICATION_NUMBER="PN"; //$NON-NLS-1$
	
	// Default XML ops tag - the seed tag (SEED attribute) must be updated with a particular format
	// to do a Biblio request.
	private static final String BIBLIO_REQUEST = "<OpenPatentServices ACTION=\"Biblio\"><WORLDPATENTDATA><BIBLIO SEED=\"{SEED}\" SEED_FORMAT=\"{SEED_FORMAT}\" SEED_TYPE=\"{SEED_TYPE}\"/></WORLDPATENTDATA></OpenPatentServices>"; //$NON-NLS-1$
	private static final String FAMILY_REQUEST = "<OpenPatentServices ACTION=\"Family\"><WORLDPATENTDATA><FAMILY SEED=\"{SEED}\" SEED_FORMAT=\"{SEED_FORMAT}\" SEED_TYPE=\"{SEED_TYPE}\" DESC_LNG=\"ENG\" DATE_MIGR=\"99999999\" LEGAL=\"NO\"/></WORLDPATENTDATA></OpenPatentServices>"; //$NON-NLS-1$
	private static final String LEGAL_REQUEST = "<OpenPatentServices ACTION=\"Legal\"><WORLDPATENTDATA><FAMILY SEED=\"{SEED}\" SEED_FORMAT=\"{SEED_FORMAT}\" SEED_TYPE=\"{SEED_TYPE}\" DESC_LNG=\"ENG\" DATE_MIGR=\"99999999\" LEGAL=\"YES\"/></WORLDPATENTDATA></OpenPatentServices>"; //$NON-NLS-1$

	/**
	 * The locator is kept after construction so a failed call can report the server address.
	 */
	private OpenPatentServicesService service = null;
	private OpenPatentServicesPortType portType = null;
	private String biblioRequest = null; 
	
	private String seedFormat;
	private String seedType;
	private char spaceChar;
	
	/**
	 * This constructor builds a OpsClient object connected to the default OPS server.
	 * @throws OpsException When the client cannot be initialized.
	 */
	public OpsClient() throws OpsException {
		// All three constructors end with initialize, so a new client always starts with EPODOC
		// format, publication-number type and '#' as the kind space character.
		service = new OpenPatentServicesServiceLocator();
		try {
			portType = service.getOpenPatentServicesPort();
		} catch (ServiceException e) {
			throw new OpsException(Messages.getString("OpsClient.CANNOT_INITIALIZE_OPSCLIENT"), e); //$NON-NLS-1$
		}
		initialize();
	}
	
	/**
	 * This constructor creates builds a OpsClient object with a given selcted server. The 
	 * choosen server is designated by the URL in the format "http://<host>:<port>/<service>.asmx".
	 * @param url The URL for the server connexion. Must be properly formated. 
	 * @throws OpsException When the URL is invalid or cannot be used to access properly the server, or
	 * when a technical error occurs.
	 */
	public OpsClient(String url) throws OpsException {
		service = new OpenPatentServicesServiceLocator();
		try {
			URL portaddress = new URL(url);
			portType = service.getOpenPatentServicesPort(portaddress);
		} catch (ServiceException e) {
			throw new OpsException(Messages.getString("OpsClient.CANNOT_INITIALIZE_OPSCLIENT"), e); //$NON-NLS-1$
		} catch (MalformedURLException e) {
			throw new OpsException(Messages.getString("OpsClient.CANNOT_INITIALIZE_OPSCLIENT"), e); //$NON-NLS-1$
		}
		initialize();
	}

	/**
	 * This constructor creates builds a OpsClient object with a given selcted server. The 
	 * choosen server is designated by the URL in the format "http://<host>:<port>/<service>.asmx".
	 * @param host The host to the OPS server as "ops.example".
	 * @param port The port number to the OPS server.
	 * @param service The service name to the OPS server as "ws/OpenPatentServices.asmx".
	 * @throws OpsException When the URL is invalid or cannot be used to access properly the server, or
	 * when a technical error occurs.
	 */
	public OpsClient(String host, int port, String service) throws OpsException {
		this.service = new OpenPatentServicesServiceLocator();
		try {
			URL portaddress = new URL("http", host, port, service);
			portType = this.service.getOpenPatentServicesPort(portaddress);
		} catch (ServiceException e) {
			throw new OpsException(Messages.getString("OpsClient.CANNOT_INITIALIZE_OPSCLIENT"), e); //$NON-NLS-1$
		} catch (MalformedURLException e) {
			throw new OpsException(Messages.getString("OpsClient.CANNOT_INITIALIZE_OPSCLIENT"), e); //$NON-NLS-1$
		}
		initialize();
	}

	/**
	 * Resets the template to BIBLIO even if a FAMILY or LEGAL request was chosen earlier.
	 */
	public void setSeedFormat(String format) {
		seedFormat = format; 
		updateBiblioRequest();
	}

	/**
	 * Unlike the one-argument form, this also picks the BIBLIO, FAMILY or LEGAL template.
	 */
	public void setSeedFormat(String format, SEED_DATA_REQUEST requestType) throws OpsException {
		seedFormat = format; 
		updateBiblioRequest(requestType);
	}

	public void setSeedType(String type) {
		seedType = type; 
		updateBiblioRequest();
	}

	public void setSeedType(String type, SEED_DATA_REQUEST requestType) throws OpsException {
		seedType = type; 
		updateBiblioRequest(requestType);
	}

	/**
	 * Not applied to the stored template; it is used only when a DOCDB seed is built.
	 */
	public void setKindSpaceChar(char spaceChar){
		this.spaceChar = spaceChar;
	}
	
	public IOpsResponse getBiblioData(String country, String pubNumber, String kind) throws OpsException {
		try {
			String request = formatRequestForBiblioData(country, pubNumber, kind);
			String response = portType.getPatentData(request);
			return new OpsResponse(request, response, country, pubNumber, kind);
		} catch (RemoteException e) {
			String serverURL = service.getOpenPatentServicesPortAddress();
			throw new OpsException(Messages.getString("OpsClient.CANNOT_CONNECT_OPS_SERVER") + serverURL + "\".", e); //$NON-NLS-1$
		}
	}
	
	// Default initialization
	private void initialize() {
		seedFormat = SEED_FORMAT_EPODOC;
		seedType = SEED_TYPE_PUBLICATION_NUMBER;
		spaceChar = '#'; 
		updateBiblioRequest();
	}

	/**
	 * Placeholders are filled from the current seed fields, so later setters must call an update
	 * method to take effect.
	 */
	private void updateBiblioRequest(SEED_DATA_REQUEST requestType) throws OpsException {
		switch(requestType) {
			case BIBLIO: biblioRequest = BIBLIO_REQUEST; break;
			case FAMILY: biblioRequest = FAMILY_REQUEST; break;
			case LEGAL: biblioRequest = LEGAL_REQUEST; break;
			default: throw new OpsException("OpsClient.INCOMPATIBLE_SEED_DATA_REQUEST");
		}
		biblioRequest = biblioRequest.replaceAll("\\{SEED_TYPE\\}", seedType); //$NON-NLS-1$
		biblioRequest = biblioRequest.replaceAll("\\{SEED_FORMAT\\}", seedFormat); //$NON-NLS-1$
	}
	
	private void updateBiblioRequest() {
		biblioRequest = BIBLIO_REQUEST;
		biblioRequest = biblioRequest.replaceAll("\\{SEED_TYPE\\}", seedType); //$NON-NLS-1$
		biblioRequest = biblioRequest.replaceAll("\\{SEED_FORMAT\\}", seedFormat); //$NON-NLS-1$
	}

	// This method creates the OPS request from the patent number parts.
	private String formatRequestForBiblioData(String country, String pubNumber, String kind) throws OpsException {
		String docID = null;
		String maxspace = "           "; //$NON-NLS-1$
		
		// The country is upper-cased before trimming, and must be exactly two characters after
		// trimming.
		String cc = country.toUpperCase(Locale.getDefault());
		cc = cc.trim();
		if(cc.length() != 2) {
			throw new OpsException(Messages.getString("OpsClient.INVALID_COUNTRY_LENGTH_FOR_SEED")+ country); //$NON-NLS-1$
		}
		String pn = "";
		try {
			// Parsing as a long drops leading zeros, so "0001234" becomes "1234"; anything
			// non-numeric is rejected.
			pn = new Long(pubNumber).toString();
		} catch (Exception e) {
			throw new OpsException(Messages.getString("OpsClient.INVALID_PUB_NUMBER_FOR_SEED") + pubNumber, e); //$NON-NLS-1$
		}
		
		// DOCDB seeds are fixed-width: space, country, number right-aligned in 11 characters, then
		// a two-character kind.
		if(seedFormat.equals(SEED_FORMAT_DOCDB)){
			String ki = kind;
			// The length test uses the raw kind, so a null kind fails here with a
			// NullPointerException.
			if(ki.length() > 2) {
				throw new OpsException(Messages.getString("OpsClient.INVALID_KIND_FOR_SEED") + kind); //$NON-NLS-1$
			}
			ki = kind.toUpperCase(Locale.getDefault());
			if(ki.length() == 0) {
				// Short kinds are padded to two characters, so "a" becomes "A#" and "" becomes
				// "##".
				ki = ki + spaceChar + spaceChar;
			}
			else if(ki.length() == 1) {
				ki = ki + spaceChar;
			}
			ki = ki.replace(' ', spaceChar);
			
			// Example: country "EP", number "1000000" gives " EP    1000000A1". A number longer
			// than 11 digits makes substring throw.
			docID =  " " + cc + maxspace.substring(0, 11-pn.length()) + pn + ki; //$NON-NLS-1$
		}
		else {
			// EPODOC seeds are country and number joined, e.g. "EP1000000"; the kind is ignored.
			docID = cc + pn;
		}
		String request = biblioRequest;
		request = request.replaceAll("\\{SEED\\}", docID); //$NON-NLS-1$
		
		return request;
	}
	
}
