/**
 * OpenPatentServicesPortType.java
 *
 * In the form that the Axis 1.4 WSDL2Java emitter generates.
 */

package org.briravio.jtaskmods.webservicetools.ops.wsdl;

public interface OpenPatentServicesPortType extends java.rmi.Remote {
    /**
     * One call: request text in, answer text out. Transport and SOAP failures arrive as
     * RemoteException.
     */
    public java.lang.String getPatentData(java.lang.String request) throws java.rmi.RemoteException;
}
