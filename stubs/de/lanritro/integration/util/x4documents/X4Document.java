// Stand-in for the integration server's API: an XML document passed to and from an adapter.
package de.lanritro.integration.util.x4documents;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;

public class X4Document {
	private final String xml;

	public X4Document(String xml) {
		this.xml = xml;
	}

	// throws DocumentException on malformed XML
	public Document getAsDocument() throws DocumentException {
		return DocumentHelper.parseText(xml);
	}

	public String getAsString() {
		return xml;
	}
}
