package org.briravio.jtaskmods.webservicetools;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;

/**
 * This utility class that provides static methods to set/unset the HTTP proxy 
 * accesss.
 * The no-arg constructor is private: so, no instance of this class can be
 * created.
 * 
 * This class uses system properties for proxy settings:
 * - http.proxyHost: the HTTP proxy host address;
 * - http.proxyPort: the HTTP proxy port number;
 * - http.proxySet: whether HTTP proxy access is enabled or not.
 */
public final class Proxy {

	private Proxy() {
	}
	
	/**
	 * This method set the HTTP proxy address and port.
	 * Valid address and port are required to work properly.
	 * Security restrictions can prevent to use some address values. 
	 * @param address The HTTP proxy address and port, with format <address:port>.
	 * @throws WebServiceToolsException When address or port is invalid, or access 
	 * to the proxy server has security restriction.
	 */
	static public void set(String address) throws WebServiceToolsException
	{
		// Parsing splits on the first colon only, so "host:8080" gives host "host" and port text
		// "8080"; an address with no colon is rejected before any lookup.
		String host = null;
		String strport = null;
		int port = -1;
		int pos = address.indexOf(':');
		if(pos < 0){
			throw new WebServiceToolsException(Messages.getString("Proxy.FORMAT_OF_ADDRESS_INVALID") + address); //$NON-NLS-1$
		}
		try
		{
			host = address.substring(0, pos);
			strport = address.substring(pos+1);
			// A non-numeric port such as "host:abc" surfaces as a WebServiceToolsException
			// carrying the port text, not as a NumberFormatException.
			port = Integer.parseInt(strport);
			set(host, port);
			
		} catch(NumberFormatException e) {
			throw new WebServiceToolsException(Messages.getString("Proxy.FORMAT_OF_PORT_INVALID") + strport, e); //$NON-NLS-1$
		}
	}
	
	/**
	 * This method set the HTTP proxy address and port.
	 * Valid address and port are required to work properly.
	 * Security restrictions can prevent to use some address values. 
	 * @param host The HTTP proxy host address.
	 * @param port The HTTP port number.
	 * @throws WebServiceToolsException When address or port is invalid, or access 
	 * to the proxy server has security restriction.
	 */
	static public void set(String host, int port) throws WebServiceToolsException
	{
		InetAddress inetHost = null;
		InetSocketAddress proxyAddress = null;
		try {
			inetHost = InetAddress.getByName(host);
			proxyAddress = new InetSocketAddress(inetHost, port);
		} catch(UnknownHostException e) {
			throw new WebServiceToolsException(Messages.getString("Proxy.ADDRESS_UNKNOWN_OR_INVALID") + " \"" + host + ":" + port + "\"", e); //$NON-NLS-1$
		}
		
		// The checkConnect call only validates permission; no connection is opened, and the proxy
		// properties are set only if this check passes.
		try {
			// Just to check permissions
			SecurityManager sm = new SecurityManager();
			sm.checkConnect(inetHost.getHostAddress(), proxyAddress.getPort());
		}
		catch(SecurityException e) {
			throw new WebServiceToolsException(Messages.getString("Proxy.CANNOT_ACCESS_TO_PROXY_SERVER") + " \"" + host + ":" + port + "\"\n" + Messages.getString("Proxy.CAUSE") + e.getMessage(), e); //$NON-NLS-1$
		}
		catch(NullPointerException e) {
			throw new WebServiceToolsException(Messages.getString("Proxy.ADDRESS_UNKNOWN_OR_INVALID") + " \"" + host + ":" + port + "\"", e); //$NON-NLS-1$
		}
		
			
		// The resolved IP address is stored rather than the given host name, so getHost returns
		// the numeric form.
		System.setProperty("http.proxyHost", inetHost.getHostAddress() ); //$NON-NLS-1$
		System.setProperty("http.proxyPort", String.valueOf(proxyAddress.getPort()) ); //$NON-NLS-1$

	}

	/**
	 * Returns null when no proxy host has been set.
	 */
	static public String getHost() {
		return System.getProperty("http.proxyHost");   //$NON-NLS-1$
	}
	
	/**
	 * Throws NumberFormatException if no proxy port has been set, because the property is then
	 * null.
	 */
	static public int getPort() {
		return Integer.parseInt(System.getProperty("http.proxyPort"));   //$NON-NLS-1$
	}
	
	/**
	 * This method sets the HTTP proxy access enabled or not. Proxy access has be
	 * configured to be enabled to work properly.
	 * @param enabled The HTTP proxy accees enabled state.
	 */
	static public void setEnabled(boolean enabled) {
		if(enabled)
			System.setProperty("http.proxySet", "true");  //$NON-NLS-1$
		else
			System.setProperty("http.proxySet", "false");  //$NON-NLS-1$
	}	
	/**
	 * This method returns whether the HTTP proxy access is enabled or not. Proxy 
	 * accees has be configured to be enabled.
	 * @return The HTTP proxy accees enabled state. 
	 */
	static public boolean isEnabled() {
		// Any value other than exactly "true", including an unset property, counts as disabled.
		String p = System.getProperty("http.proxySet");  //$NON-NLS-1$
		return "true".equals(p);   //$NON-NLS-1$
	}

	
}
