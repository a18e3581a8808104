package se.pelrabex.mt.tools;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/** Parsers for XML from files, repositories and the network: they load no external entity or DTD and limit entity expansion. */
public class XmlDocuments {

    /**
     * Returns a new builder on every call, because DocumentBuilder instances are not thread-safe.
     */
    public static DocumentBuilder newDocumentBuilder() throws ParserConfigurationException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Secure processing puts limits on entity expansion.
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        // Without this, a DOCTYPE could make the parser fetch an external DTD even though it does
        // not validate.
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        // Keeps XInclude from pulling in other documents.
        factory.setXIncludeAware(false);
        return factory.newDocumentBuilder();
    }
}
