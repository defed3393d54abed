package de.elvotec.idea.ws;

import de.elvotec.common.revision.RevisionInfo;

import java.util.List;

import javax.wsdl.Service;
import javax.wsdl.extensions.soap.SOAPBinding;
import javax.xml.namespace.QName;

/**
 * This class describes a web service port which can be called later on
 * 
 */
@RevisionInfo(revision = "$Revision: 1.6 $", name = "$Name: 11.0.0.329_201201102318 $")
public class WebServicePortInfo {
	private String wsdlURI = "";
	private String serviceLocalname = "";
	private String serviceNamespace = "";
	private String portName = "";
	private String serviceType = "";
	private String serviceUrl = "";
	private String bindingStyle = "";
	private String bindingTransport = "";
	private List opList = null;

	/**
	 * Get the display name, best choice for UIs. If <code>withNS</code> is true the namespace is
	 * used to scope the service name, else only the pure local name without namespace is returned.
	 * 
	 * @param withNS
	 * @return String the display name
	 */
	public String getDisplayName(boolean withNS) {
		if (withNS) {
			// With a namespace the key looks like "{ns}Svc.Port", without it "Svc.Port".
			return createPortKey(new QName(this.serviceNamespace, this.serviceLocalname).toString(), this.portName);
		} else {
			return createPortKey(this.serviceLocalname, this.portName);
		}
	}

	@Override
	public String toString() {
		return getDisplayName(true) + " url=" + this.serviceUrl;
	}

	/**
	 * Get the unique key for this object. The key consists of service-qname and port-name.
	 * 
	 * @param serviceQName String, most likely the value of WebServicePortInfo.getServiceName().toString()
	 * @param portName String the name of the port
	 * @return String
	 */
	public static String createPortKey(String serviceQName, String portName) {
		// Neither part is escaped, so a dot in a name makes the key ambiguous.
		String result = serviceQName + "." + portName;
		return result;
	}

	/**
	 * @return the style of binding
	 */
	public String getBindingStyle() {
		return bindingStyle;
	}

	/**
	 * @return Returns the bindingTransport.
	 */
	public String getBindingTransport() {
		return bindingTransport;
	}

	/**
	 * @return List of operations for this port
	 */
	public List getOperations() {
		return opList;
	}

	public void setOperations(List opList) {
		this.opList = opList;
	}

	/**
	 * @return the portName
	 */
	public String getPortName() {
		return portName;
	}

	/**
	 * @param portName the portName to set
	 */
	public void setPortName(String portName) {
		this.portName = portName;
	}

	/**
	 * @return the serviceLocalname
	 */
	public String getServiceLocalname() {
		return serviceLocalname;
	}

	/**
	 * @return the serviceNamespace
	 */
	public String getServiceNamespace() {
		return serviceNamespace;
	}

	/**
	 * @return QName
	 */
	public QName getServiceName() {
		return new QName(this.serviceNamespace, this.serviceLocalname);
	}

	/**
	 * @return the serviceType
	 */
	public String getServiceType() {
		return serviceType;
	}

	/**
	 * @param serviceType the serviceType to set
	 */
	public void setServiceType(String serviceType) {
		this.serviceType = serviceType;
	}

	/**
	 * @return the serviceUrl
	 */
	public String getServiceUrl() {
		return serviceUrl;
	}

	/**
	 * @param serviceUrl the service URL to set
	 */
	public void setServiceUrl(String serviceUrl) {
		this.serviceUrl = serviceUrl;
	}

	/**
	 * Fill the object using the given service.
	 * 
	 * @param service the service
	 */
	public void setService(Service service) {
		javax.xml.namespace.QName name = service.getQName();
		setService(name.getLocalPart(), name.getNamespaceURI());
	}

	/**
	 * Fill the object using the given name. the name might be build like this : {namespace}localname
	 * or just the local name without any namespace.
	 * 
	 * @param name the servicename from the WSDL
	 */
	public void setService(String name) {
		String localname = name;
		String namespace = "";
		int idx1 = name.indexOf('{');
		int idx2 = name.indexOf('}');

		// Names without a closing brace, or starting with one, are taken whole as the local name.
		if (idx2 > 0) {
			if (idx1 < idx2) {
				// {namespace}localname
				localname = name.substring(idx2 + 1);
				namespace = name.substring(idx1 + 1, idx2 - idx1);
			}
		}

		setService(localname, namespace);
	}

	public void setService(String localname, String namespace) {
		this.serviceLocalname = localname;
		this.serviceNamespace = namespace;
		// Every setService call resets the service type to "wsdlsoap", overwriting an earlier
		// setServiceType.
		this.serviceType = "wsdlsoap"; // Default...
	}

	public void setBinding(SOAPBinding soapBinding) {
		setBinding(soapBinding.getStyle(), soapBinding.getTransportURI());
	}

	public void setBinding(String style, String transport) {
		this.bindingStyle = style;
		this.bindingTransport = transport;
	}

	/**
	 * @return the WSDL URI (absolute or relative to the webapplication/server)
	 */
	public String getWsdlURI() {
		return wsdlURI;
	}

	/**
	 * @param wsdlURI set the absolute wsdl path
	 */
	public void setWsdlURI(String wsdlURI) {
		this.wsdlURI = wsdlURI;
	}
}
