/**
 * OpenPatentServicesServiceLocator.java
 *
 * In the form that the Axis 1.4 WSDL2Java emitter generates.
 */

package org.briravio.jtaskmods.webservicetools.ops.wsdl;

public class OpenPatentServicesServiceLocator extends org.apache.axis.client.Service implements org.briravio.jtaskmods.webservicetools.ops.wsdl.OpenPatentServicesService {

    private static final long serialVersionUID = 1L;

    public OpenPatentServicesServiceLocator() {
    }

    // Use to get a proxy class for OpenPatentServicesPort
    private java.lang.String OpenPatentServicesPort_address = "http://ops.example/ws/OpenPatentServices.asmx";

    /**
     * The address of the last port handed out, so that a failed call can name the server it used.
     */
    public java.lang.String getOpenPatentServicesPortAddress() {
        // Before any port is created, this is the built-in default address, which is what error
        // messages then name.
        return OpenPatentServicesPort_address;
    }

    // The WSDD service name defaults to the port name.
    private java.lang.String OpenPatentServicesPortWSDDServiceName = "OpenPatentServicesPort";

    public java.lang.String getOpenPatentServicesPortWSDDServiceName() {
        return OpenPatentServicesPortWSDDServiceName;
    }

    public org.briravio.jtaskmods.webservicetools.ops.wsdl.OpenPatentServicesPortType getOpenPatentServicesPort() throws javax.xml.rpc.ServiceException {
       java.net.URL endpoint;
        try {
            // A malformed default address fails as a ServiceException, not MalformedURLException.
            endpoint = new java.net.URL(OpenPatentServicesPort_address);
        }
        catch (java.net.MalformedURLException e) {
            throw new javax.xml.rpc.ServiceException(e);
        }
        return getOpenPatentServicesPort(endpoint);
    }

    public org.briravio.jtaskmods.webservicetools.ops.wsdl.OpenPatentServicesPortType getOpenPatentServicesPort(java.net.URL portAddress) throws javax.xml.rpc.ServiceException {
        try {
            // The stub is bound to this locator as its service, so all ports from one locator
            // share one Axis service.
            org.briravio.jtaskmods.webservicetools.ops.wsdl.OpenPatentServicesBindingStub _stub = new org.briravio.jtaskmods.webservicetools.ops.wsdl.OpenPatentServicesBindingStub(portAddress, this);
            _stub.setPortName(getOpenPatentServicesPortWSDDServiceName());
            // Updated only after the stub was created, so a failure keeps the previous address.
            // Every call overwrites it.
            OpenPatentServicesPort_address = portAddress.toString();
            return _stub;
        }
        catch (org.apache.axis.AxisFault e) {
            throw new javax.xml.rpc.ServiceException(e);
        }
    }
}
