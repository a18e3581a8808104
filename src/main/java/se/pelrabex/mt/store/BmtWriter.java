/*
 * Builds the whole DOM tree in memory and writes it, indented, in one transform at the end, so a
 * failure while reading the store happens before the file is opened. The root bmt element, version
 * 1, holds one repository element per input with its configuration text and languages. Each
 * workspace element carries title, locked and active, and each model element carries uuid and
 * type, an optional prefix and state, per-language titles and its symbols.
 */
package se.pelrabex.mt.store;

import java.io.File;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import se.pelrabex.extensions.store.MTIterator;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTWorkspace;

/** Writes repositories with their languages, workspaces, models and symbols into a .bmt file (the format is in BmtFile). */
public class BmtWriter {

	public static void write(File file, List<MTRepository> repositories) throws Exception {
		Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element root = document.createElement("bmt");
		root.setAttribute("version", "1");
		document.appendChild(root);
		for (MTRepository repository : repositories) {
			// The cast means every repository passed must be an MTRepositoryImpl; any other
			// implementation throws ClassCastException.
			MTRepositoryImpl repositoryImpl = (MTRepositoryImpl) repository;
			Element repositoryElement = addChild(root, "repository");
			repositoryElement.setAttribute("title", repository.getTitle());
			addChild(repositoryElement, "configuration").setTextContent(repositoryImpl.getConfigurationContent());
			// Read once and reused for the model titles below, so titles are written only for the
			// repository's own languages.
			List<MTLanguage> languages = repositoryImpl.findLanguages();
			for (MTLanguage language : languages) {
				Element languageElement = addChild(repositoryElement, "language");
				languageElement.setAttribute("uuid", language.getUUID());
				languageElement.setAttribute("name", ((MTLanguageImpl) language).getName());
			}
			for (MTWorkspace workspace : repository.findWorkspaces()) {
				Element workspaceElement = addChild(repositoryElement, "workspace");
				workspaceElement.setAttribute("title", workspace.getTitle());
				workspaceElement.setAttribute("locked", String.valueOf(workspace.isLocked()));
				workspaceElement.setAttribute("active", String.valueOf(workspace.isActive()));
				// Every model of the workspace is returned as an MTModelImpl header.
				MTIterator<MTModelImpl> models = workspace.createQuery().models().execute().getHeaderIterator(MTModelImpl.class);
				while (models.hasNext()) {
					MTModelImpl model = models.next();
					Element modelElement = addChild(workspaceElement, "model");
					modelElement.setAttribute("uuid", model.getUUID());
					modelElement.setAttribute("type", model.getType().getID());
					// prefix and state are written only when set, so an absent attribute stands
					// for null.
					if (model.getPrefix() != null) {
						modelElement.setAttribute("prefix", model.getPrefix());
					}
					if (model.getWorkflowState() != null) {
						modelElement.setAttribute("state", model.getWorkflowState().name());
					}
					for (MTLanguage language : languages) {
						String title = model.getTitle(language);
						// A model with no title in a language gets no title element for that
						// language.
						if (title != null) {
							Element titleElement = addChild(modelElement, "title");
							titleElement.setAttribute("language", language.getUUID());
							titleElement.setTextContent(title);
						}
					}
					for (Symbol symbol : model.findSymbols()) {
						Element symbolElement = addChild(modelElement, "symbol");
						symbolElement.setAttribute("type", symbol.typeID());
						symbolElement.setTextContent(symbol.title());
					}
				}
			}
		}
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		// INDENT yes only asks for line breaks; how far lines are indented depends on the
		// transformer.
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		transformer.transform(new DOMSource(document), new StreamResult(file));
	}

	private static Element addChild(Element parent, String name) {
		// Created by the parent's own document, since DOM refuses to append a node that belongs to
		// a different document.
		Element child = parent.getOwnerDocument().createElement(name);
		parent.appendChild(child);
		return child;
	}
}
