/*
 * Holds the program's single embedded Felix framework in a static field. start creates and starts
 * it, then registers the core services. register and getContext need a started framework and throw
 * otherwise, while the service lookups just return nothing. close stops the framework and clears
 * the field, so start can run again.
 */
package se.pelrabex.extender;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.felix.framework.Felix;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

import se.pelrabex.extensions.store.MTStore;

/** The embedded OSGi framework that holds the program's services. */
public class ExtensionFramework {

	private static final Logger LOG = Logger.getLogger(ExtensionFramework.class.getName());

	/**
	 * Null means not started; it is only set and cleared inside the synchronized start and close.
	 */
	private static Felix felix;

	public static synchronized void start() {
		if (felix != null) {
			return;
		}
		try {
			Map<String, Object> config = new HashMap<>();
			// For example, with no galvovan.home property and a user.home of /home/a, the cache
			// lives in /home/a/.galvovan/felix-cache.
			config.put(Constants.FRAMEWORK_STORAGE, System.getProperty("galvovan.home", System.getProperty("user.home") + "/.galvovan") + "/felix-cache");
			// The cache is cleaned when the framework first initializes, so bundle state from an
			// earlier run is not reused.
			config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
			// keep the JVM's URL handlers, the icon: handler among them
			config.put("felix.service.urlhandlers", "false");
			Felix framework = new Felix(config);
			framework.start();
			// Set only after a successful start, so a failed start leaves it null and a later call
			// tries again.
			felix = framework;
		} catch (BundleException ex) {
			throw new IllegalStateException("Could not start the extension framework.", ex);
		}
		CoreServices.register(felix.getBundleContext());
	}

	/** Registers a service that the program creates after the start, such as its Shell. */
	public static <T> void register(Class<T> serviceClass, T service) {
		getContext().registerService(serviceClass, service, null);
	}

	public static BundleContext getContext() {
		if (felix == null) {
			throw new IllegalStateException("The extension framework is not started.");
		}
		return felix.getBundleContext();
	}

	public static MTStore getStore() {
		return getService(MTStore.class);
	}

	public static <T> T getService(Class<T> serviceClass) {
		List<T> services = getServices(serviceClass);
		// Takes the first service in the order the references come back; gives null when there is
		// none.
		return services.isEmpty() ? null : services.get(0);
	}

	/** All registered services of that type; none while the framework is not started. */
	public static <T> List<T> getServices(Class<T> serviceClass) {
		List<T> services = new ArrayList<>();
		if (felix == null) {
			return services;
		}
		try {
			BundleContext context = felix.getBundleContext();
			for (ServiceReference<T> ref : context.getServiceReferences(serviceClass, null)) {
				services.add(context.getService(ref));
			}
		} catch (InvalidSyntaxException ex) {
			LOG.log(Level.WARNING, "Could not look up services.", ex);
		}
		return services;
	}

	public static synchronized void close() {
		if (felix == null) {
			return;
		}
		try {
			felix.stop();
			// Waits at most 10000 ms, or 10 seconds, for the framework to finish stopping.
			felix.waitForStop(10000);
		} catch (BundleException | InterruptedException ex) {
			LOG.log(Level.WARNING, "Could not stop the extension framework.", ex);
		}
		// Cleared even when stopping failed, so the next start builds a new framework.
		felix = null;
	}
}
