/*
 * Registers the program's own services on the framework's bundle context, each without service
 * properties. A single MTStoreImpl is shared by the store service and the import service.
 */
package se.pelrabex.extender;

import org.osgi.framework.BundleContext;

import se.pelrabex.extensions.auth.ProductTicket;
import se.pelrabex.extensions.importservice.MTImportService;
import se.pelrabex.extensions.repoconfig.ConfigurationHandler;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.rule.ModelingRules;
import se.pelrabex.mt.auth.MTAuth;
import se.pelrabex.mt.store.ConfigurationHandlerImpl;
import se.pelrabex.mt.store.ImportServiceImpl;
import se.pelrabex.mt.store.MTStoreImpl;

/** Registers the services the program brings itself. */
class CoreServices {

	/**
	 * Called by ExtensionFramework.start after the framework has started.
	 */
	static void register(BundleContext context) {
		MTStoreImpl store = new MTStoreImpl();
		context.registerService(MTStore.class, store, null);
		context.registerService(ProductTicket.class, MTAuth.getProductTicket(), null);
		context.registerService(MTImportService.class, new ImportServiceImpl(store), null);
		context.registerService(ConfigurationHandler.class, new ConfigurationHandlerImpl(), null);
		context.registerService(ModelExtension.class, new CoreExtension(), null);
		context.registerService(ModelingRules.class, new CoreModelingRules(), null);
	}
}
