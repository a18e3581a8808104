package org.dynamicjava.osgi.service_binding_utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.Map;

import org.apache.felix.framework.Felix;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;

import se.pelrabex.extender.CoreExtension;
import se.pelrabex.extender.ExtensionsHelperImpl;
import se.pelrabex.extensions.type.ModelExtension;

public class OsgiServiceBinderTest {

	public static class Consumer {

		ModelExtension[] extensions;

		public void setModelExtensions(ModelExtension[] extensions) {
			this.extensions = extensions;
		}
	}

	@Test
	void deliversTheServicesAsTheyComeAndGo(@TempDir Path storage) throws Exception {
		Felix felix = new Felix(Map.of(Constants.FRAMEWORK_STORAGE, storage.toString()));
		felix.start();
		try {
			BundleContext context = felix.getBundleContext();
			Consumer consumer = new Consumer();
			new OsgiServiceBinder(context).bind(consumer, "setModelExtensions", ServiceFilter.forInterface(ModelExtension.class.getName()));
			assertEquals(0, consumer.extensions.length);

			ModelExtension extension = new CoreExtension();
			ServiceRegistration<ModelExtension> registration = context.registerService(ModelExtension.class, extension, null);
			assertArrayEquals(new ModelExtension[] {extension}, consumer.extensions);

			ExtensionsHelperImpl helper = new ExtensionsHelperImpl(context);
			assertEquals("CORE", helper.getModelType("SWIMLANE_MODEL").getFamily().getID());
			assertEquals(8, helper.getSymbolTypes().size());

			registration.unregister();
			assertEquals(0, consumer.extensions.length);
			assertEquals("UNKNOWN", helper.getModelType("SWIMLANE_MODEL").getFamily().getID());
		} finally {
			felix.stop();
			felix.waitForStop(10000);
		}
	}
}
