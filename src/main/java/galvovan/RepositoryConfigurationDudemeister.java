/*
 * Keeps one parsed XML configuration for the current repository and answers queries about it. init
 * replaces it with the configuration of the store's current repository. It falls back to the
 * default configuration when there is no repository or it returns no content. instance() builds
 * the default configuration lazily if init has not run. The query methods resolve model, symbol
 * and edge type ids through the extension framework on each call, and find elements anywhere below
 * the root by tag name.
 */
package galvovan;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extender.ExtensionsHelperImpl;
import se.pelrabex.extensions.store.EdgeTypeWithDirection;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.SwimlaneRelationDirection;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.mt.store.MTRepositoryImpl;
import se.pelrabex.mt.tools.XmlDocuments;

/**
 * The configuration of the current repository: its allowed model types and default swimlane settings. Before init, or
 * while no repository is open, the default configuration.
 */
public class RepositoryConfigurationDudemeister {

	/**
	 * Replaced on each init; both static accessors are synchronized on the class, so readers never
	 * see a half-set value.
	 */
	private static RepositoryConfigurationDudemeister instance;

	private final Element configuration;

	private RepositoryConfigurationDudemeister(String content) {
		try {
			configuration = XmlDocuments.newDocumentBuilder()
					.parse(new InputSource(new StringReader(content))).getDocumentElement();
		} catch (ParserConfigurationException | SAXException | IOException ex) {
			// A configuration that cannot be parsed makes init or instance() throw an unchecked
			// exception; init then leaves the previous instance in place.
			throw new IllegalStateException("Could not read the repository configuration.", ex);
		}
	}

	/** Reads the configuration of the store's current repository. */
	public static synchronized void init(MTStore store) {
		MTRepositoryImpl repository = (MTRepositoryImpl) store.getCurrentRepository();
		String content = repository == null ? null : repository.getConfigurationContent();
		instance = new RepositoryConfigurationDudemeister(content != null ? content : MTRepositoryImpl.loadConfigurationContent(MTRepositoryImpl.DEFAULT_CONFIGURATION));
	}

	public static synchronized RepositoryConfigurationDudemeister instance() {
		if (instance == null) {
			instance = new RepositoryConfigurationDudemeister(MTRepositoryImpl.loadConfigurationContent(MTRepositoryImpl.DEFAULT_CONFIGURATION));
		}
		return instance;
	}

	public List<ModelType> getAllowedModels() {
		ExtensionsHelperImpl helper = new ExtensionsHelperImpl(ExtensionFramework.getContext());
		List<ModelType> models = new ArrayList<>();
		// getElementsByTagName searches all descendants, so model elements at any depth count, in
		// document order.
		for (Element model : elements(configuration, "model")) {
			models.add(helper.getModelType(model.getAttribute("type")));
		}
		return models;
	}

	/** Swimlane symbol type → (related symbol type → edge type and direction), in the configuration's order. */
	public Map<SymbolType, Map<SymbolType, EdgeTypeWithDirection>> getDefaultSwimlaneSettings() {
		ExtensionsHelperImpl helper = new ExtensionsHelperImpl(ExtensionFramework.getContext());
		// Ids are mapped to types so each relation resolves by a hash lookup; an id that no type
		// has gives a null key or value in the result.
		Map<String, SymbolType> symbolTypes = new HashMap<>();
		for (SymbolType type : helper.getSymbolTypes()) {
			symbolTypes.put(type.getID(), type);
		}
		Map<String, EdgeType> edgeTypes = new HashMap<>();
		for (EdgeType type : helper.getEdgeTypes()) {
			edgeTypes.put(type.getID(), type);
		}
		// LinkedHashMap keeps the configuration's order; a repeated swimlane or relation symbol
		// replaces the earlier value but keeps its first position.
		Map<SymbolType, Map<SymbolType, EdgeTypeWithDirection>> settings = new LinkedHashMap<>();
		for (Element swimlane : elements(configuration, "swimlane")) {
			Map<SymbolType, EdgeTypeWithDirection> relations = new LinkedHashMap<>();
			for (Element relation : elements(swimlane, "relation")) {
				relations.put(symbolTypes.get(relation.getAttribute("symbol")), new EdgeTypeWithDirection(
						edgeTypes.get(relation.getAttribute("edge")), SwimlaneRelationDirection.valueOf(relation.getAttribute("direction"))));
			}
			settings.put(symbolTypes.get(swimlane.getAttribute("symbol")), relations);
		}
		return settings;
	}

	public boolean isSwimlaneSettingsEditable() {
		// True when any swimlanes element has editable="true", ignoring case; with no such element
		// the result is false.
		return elements(configuration, "swimlanes").stream().anyMatch(swimlanes -> Boolean.parseBoolean(swimlanes.getAttribute("editable")));
	}

	/**
	 * Copies the live NodeList into a list so callers can loop or stream over it.
	 */
	private static List<Element> elements(Element parent, String tagName) {
		NodeList nodes = parent.getElementsByTagName(tagName);
		List<Element> elements = new ArrayList<>();
		for (int i = 0; i < nodes.getLength(); i++) {
			elements.add((Element) nodes.item(i));
		}
		return elements;
	}
}
