/*
 * Stands in for OsgiServiceBinder of the dynamicjava OSGi service binding utils, which can't be had:
 * it calls a consumer's setter with an array of all services that match a filter, now and whenever they change.
 */
package org.dynamicjava.osgi.service_binding_utils;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceReference;

public class OsgiServiceBinder {

	private static final Logger LOG = Logger.getLogger(OsgiServiceBinder.class.getName());

	private final BundleContext context;

	public OsgiServiceBinder(BundleContext context) {
		this.context = context;
	}

	public void bind(Object serviceConsumer, String setterMethodName, ServiceFilter filter) {
		String interfaceName = filter.getInterfaceName();
		try {
			Class<?> serviceClass = Class.forName(interfaceName, false, serviceConsumer.getClass().getClassLoader());
			Method setter = serviceConsumer.getClass().getMethod(setterMethodName, serviceClass.arrayType());
			context.addServiceListener(event -> {
				// an unregistering service is still registered while its listeners hear it
				ServiceReference<?> leaving = event.getType() == ServiceEvent.UNREGISTERING ? event.getServiceReference() : null;
				deliver(serviceConsumer, setter, serviceClass, leaving);
			}, "(" + Constants.OBJECTCLASS + "=" + interfaceName + ")");
			deliver(serviceConsumer, setter, serviceClass, null);
		} catch (ReflectiveOperationException | InvalidSyntaxException ex) {
			throw new IllegalArgumentException("Could not bind " + interfaceName + " services with " + setterMethodName + ".", ex);
		}
	}

	private void deliver(Object serviceConsumer, Method setter, Class<?> serviceClass, ServiceReference<?> leaving) {
		try {
			List<Object> services = new ArrayList<>();
			ServiceReference<?>[] refs = context.getServiceReferences(serviceClass.getName(), null);
			for (ServiceReference<?> ref : refs == null ? new ServiceReference<?>[0] : refs) {
				if (!ref.equals(leaving)) {
					services.add(context.getService(ref));
				}
			}
			setter.invoke(serviceConsumer, (Object) services.toArray((Object[]) Array.newInstance(serviceClass, 0)));
		} catch (ReflectiveOperationException | InvalidSyntaxException ex) {
			LOG.log(Level.WARNING, "Could not deliver the services to " + setter.getName() + ".", ex);
		}
	}
}
