/*
 * Parses the export file into records: one Repository per repository element, each with its
 * configuration text, its languages and its workspaces with their models and symbols. Both public
 * read methods parse with XmlDocuments and pass the root element to the private read. That method
 * walks only direct children, matched by tag through children, so elements placed elsewhere are
 * ignored. A missing attribute reads as an empty string, except prefix and state, which become
 * null.
 */
package se.pelrabex.mt.store;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.mt.tools.XmlDocuments;

/**
 * The ".bmt" file ("2c8 Modeling Tool Export") that backup, restore, model import and the demo repository share:
 * <pre>
 * &lt;bmt version="1"&gt;
 *   &lt;repository title=".."&gt;
 *     &lt;configuration&gt;..&lt;/configuration&gt;
 *     &lt;language uuid=".." name=".."/&gt;
 *     &lt;workspace title=".." locked="false" active="true"&gt;
 *       &lt;model uuid=".." type=".." prefix=".." state="DRAFT"&gt;
 *         &lt;title language="uuid"&gt;..&lt;/title&gt;
 *         &lt;symbol type=".."&gt;title&lt;/symbol&gt;
 *       &lt;/model&gt;
 *     &lt;/workspace&gt;
 *   &lt;/repository&gt;
 * &lt;/bmt&gt;
 * </pre>
 * BmtWriter writes it; read gives its content.
 */
public class BmtFile {

	/**
	 * configuration is the text of the first configuration child, or an empty string when there is
	 * none.
	 */
	public record Repository(String title, String configuration, List<Language> languages, List<Workspace> workspaces) {
	}

	/**
	 * Implements MTLanguage so that the file's languages can be offered for mapping as they are,
	 * as ImportServiceImpl does.
	 */
	public record Language(String uuid, String name) implements MTLanguage {

		@Override
		public String getUUID() {
			return uuid;
		}
	}

	/**
	 * locked and active go through Boolean.parseBoolean, so any value other than "true", in any
	 * case, is false.
	 */
	public record Workspace(String title, boolean locked, boolean active, List<Model> models) {
	}

	/** titles: language uuid to title; prefix and state (a WorkflowState name) null when the model has none. */
	public record Model(String uuid, String type, String prefix, String state, Map<String, String> titles, List<Symbol> symbols) {
	}

	/**
	 * title is the whole text content of the symbol element.
	 */
	public record Symbol(String type, String title) {
	}

	public static List<Repository> read(File file) throws Exception {
		return read(XmlDocuments.newDocumentBuilder().parse(file).getDocumentElement());
	}

	public static List<Repository> read(InputStream in) throws Exception {
		return read(XmlDocuments.newDocumentBuilder().parse(in).getDocumentElement());
	}

	private static List<Repository> read(Element root) {
		List<Repository> repositories = new ArrayList<>();
		// Only repository children of the root are read; neither the root's tag nor its version
		// attribute is checked.
		for (Element repository : children(root, "repository")) {
			List<Element> configuration = children(repository, "configuration");
			List<Language> languages = new ArrayList<>();
			for (Element language : children(repository, "language")) {
				languages.add(new Language(language.getAttribute("uuid"), language.getAttribute("name")));
			}
			List<Workspace> workspaces = new ArrayList<>();
			for (Element workspace : children(repository, "workspace")) {
				List<Model> models = new ArrayList<>();
				for (Element model : children(workspace, "model")) {
					Map<String, String> titles = new LinkedHashMap<>();
					for (Element title : children(model, "title")) {
						// For a language listed twice, the last title wins but keeps the first
						// one's place, because LinkedHashMap keeps insertion order when a value is
						// replaced.
						titles.put(title.getAttribute("language"), title.getTextContent());
					}
					List<Symbol> symbols = new ArrayList<>();
					for (Element symbol : children(model, "symbol")) {
						symbols.add(new Symbol(symbol.getAttribute("type"), symbol.getTextContent()));
					}
					models.add(new Model(model.getAttribute("uuid"), model.getAttribute("type"), optionalAttribute(model, "prefix"),
							optionalAttribute(model, "state"), titles, symbols));
				}
				workspaces.add(new Workspace(workspace.getAttribute("title"), Boolean.parseBoolean(workspace.getAttribute("locked")),
						Boolean.parseBoolean(workspace.getAttribute("active")), models));
			}
			repositories.add(new Repository(repository.getAttribute("title"),
					configuration.isEmpty() ? "" : configuration.get(0).getTextContent(), languages, workspaces));
		}
		return repositories;
	}

	private static String optionalAttribute(Element element, String name) {
		// Tells absent from empty: prefix="" stays an empty string, while no prefix attribute
		// gives null.
		return element.hasAttribute(name) ? element.getAttribute(name) : null;
	}

	/**
	 * Direct element children with this tag, in document order; unlike getElementsByTagName it
	 * does not descend, so a title nested deeper inside a model is not taken.
	 */
	private static List<Element> children(Element parent, String name) {
		List<Element> children = new ArrayList<>();
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element element && element.getTagName().equals(name)) {
				children.add(element);
			}
		}
		return children;
	}
}
