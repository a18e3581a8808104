/* Stands in for ServiceFilter of the dynamicjava OSGi service binding utils, which can't be had: the services to bind, named by their interface. */
package org.dynamicjava.osgi.service_binding_utils;

public class ServiceFilter {

	private final String interfaceName;

	private ServiceFilter(String interfaceName) {
		this.interfaceName = interfaceName;
	}

	public static ServiceFilter forInterface(String interfaceName) {
		return new ServiceFilter(interfaceName);
	}

	String getInterfaceName() {
		return interfaceName;
	}
}
