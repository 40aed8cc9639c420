// Stand-in for the integration server's API: makes the documents that an adapter returns.
package de.lanritro.integration.util.x4documents;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Objects;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

public final class X4DocumentFactory {
	private X4DocumentFactory() {
	}

	// writes the document in the given encoding; the mime type is not kept, nothing here reads it
	public static X4Document createX4Document(Document document, String encoding, String mimeType) {
		OutputFormat format = OutputFormat.createPrettyPrint();
		format.setEncoding(encoding);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			new XMLWriter(out, format).write(document);
			return new X4Document(out.toString(encoding));
		}
		catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	// a document that names the exception and its message
	public static X4Document createX4Document(Exception exception) {
		Document document = DocumentHelper.createDocument();
		document.addElement("Error")
				.addAttribute("exception", exception.getClass().getName())
				.addText(Objects.toString(exception.getMessage(), ""));
		return createX4Document(document, "UTF-8", "text/xml");
	}
}
