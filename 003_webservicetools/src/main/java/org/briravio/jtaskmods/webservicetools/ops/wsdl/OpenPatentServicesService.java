/**
 * OpenPatentServicesService.java
 *
 * In the form that the Axis 1.4 WSDL2Java emitter generates.
 */

package org.briravio.jtaskmods.webservicetools.ops.wsdl;

/**
 * Axis service for the OPS port. The no-argument getter uses the configured address and the URL
 * variant any other endpoint; getOpenPatentServicesPortAddress gives the address in use.
 */
public interface OpenPatentServicesService extends javax.xml.rpc.Service {
    public java.lang.String getOpenPatentServicesPortAddress();

    public org.briravio.jtaskmods.webservicetools.ops.wsdl.OpenPatentServicesPortType getOpenPatentServicesPort() throws javax.xml.rpc.ServiceException;

    public org.briravio.jtaskmods.webservicetools.ops.wsdl.OpenPatentServicesPortType getOpenPatentServicesPort(java.net.URL portAddress) throws javax.xml.rpc.ServiceException;
}
