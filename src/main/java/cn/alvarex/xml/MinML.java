/*
 * Wraps the JDK SAX parser behind SAX 1 style callbacks. parse reads the whole input into memory,
 * adds a version to a version-less XML declaration, and feeds the text to an XMLReader. The
 * reader's content and error handler is the private Adapter, which forwards each event to the
 * overridable methods of the enclosing instance. MinML has no fields, so one instance keeps
 * nothing from one parse to the next.
 */
package cn.alvarex.xml;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.AttributeList;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributeListImpl;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A SAX 1 style parser that is its own document and error handler: subclasses override the callbacks
 * they need (startElement, characters, ...). The parsing itself is done by the JDK's SAX parser.
 */
@SuppressWarnings("deprecation")
public class MinML {

	public MinML() {
	}

	/**
	 * The program writes its own files with a declaration that has no version
	 * (&lt;?xml encoding="UTF-8"?&gt;), which the JDK parser refuses; such a declaration gets
	 * version="1.0" before parsing.
	 */
	public void parse(Reader in) throws IOException, SAXException {
		StringBuilder sb = new StringBuilder();
		char[] buf = new char[4096];
		int n;
		while ((n = in.read(buf)) != -1) {
			sb.append(buf, 0, n);
		}
		// Example: <?xml encoding="UTF-8"?> becomes <?xml version="1.0" encoding="UTF-8"?>, with
		// the text inserted right after the five characters of <?xml. A declaration that already
		// names a version, or text that does not start with <?xml, is left alone.
		int end = sb.indexOf("?>");
		if (sb.indexOf("<?xml") == 0 && end > 0 && sb.substring(0, end).indexOf("version") < 0)
			sb.insert(5, " version=\"1.0\"");
		XMLReader reader;
		try {
			reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
		} catch (ParserConfigurationException e) {
			throw new SAXException(e);
		}
		Adapter adapter = new Adapter();
		reader.setContentHandler(adapter);
		reader.setErrorHandler(adapter);
		// The text is passed in as characters, so any encoding named in the declaration does not
		// change how it is read.
		reader.parse(new InputSource(new StringReader(sb.toString())));
	}

	// Callbacks: nothing is done unless a subclass overrides; fatal errors stop the parse

	public void startDocument() throws SAXException {
	}

	public void endDocument() throws SAXException {
	}

	public void startElement(String name, AttributeList attributes) throws SAXException {
	}

	public void endElement(String name) throws SAXException {
	}

	public void characters(char[] ch, int start, int length) throws SAXException {
	}

	public void fatalError(SAXParseException e) throws SAXException {
		// Rethrowing makes reader.parse end with this exception.
		throw e;
	}

	/**
	 * Turns the SAX 2 events of the JDK parser into the SAX 1 style calls above; warnings and
	 * errors are let pass.
	 */
	private class Adapter extends DefaultHandler {

		public void startDocument() throws SAXException {
			MinML.this.startDocument();
		}

		public void endDocument() throws SAXException {
			MinML.this.endDocument();
		}

		public void startElement(String uri, String localName, String qName, Attributes attributes)
				throws SAXException {
			// Attributes are copied by qualified name into a new list for each element, so a
			// subclass may keep the list after the call.
			AttributeListImpl list = new AttributeListImpl();
			for (int i = 0; i < attributes.getLength(); i++) {
				list.addAttribute(attributes.getQName(i), attributes.getType(i), attributes.getValue(i));
			}
			// qName is passed because the factory keeps its default, non-namespace-aware setting,
			// in which qName carries the element name.
			MinML.this.startElement(qName, list);
		}

		public void endElement(String uri, String localName, String qName) throws SAXException {
			MinML.this.endElement(qName);
		}

		public void characters(char[] ch, int start, int length) throws SAXException {
			MinML.this.characters(ch, start, length);
		}

		public void fatalError(SAXParseException e) throws SAXException {
			MinML.this.fatalError(e);
		}
	}
}
