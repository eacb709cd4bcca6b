package cn.alvarex.xml;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.AttributeList;
import org.xml.sax.Attributes;
import org.xml.sax.DTDHandler;
import org.xml.sax.DocumentHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributeListImpl;
import org.xml.sax.helpers.DefaultHandler;

import cn.alvarex.xml.sax.Parser;

/**
 * A SAX 1 parser that is its own document and error handler: subclasses override the callbacks
 * they need (startElement, characters, ...). The parsing itself is done by the JDK's SAX parser.
 */
@SuppressWarnings("deprecation")
public class MinML implements Parser, DocumentHandler, ErrorHandler {

	private DocumentHandler documentHandler = this;

	private ErrorHandler errorHandler = this;

	private EntityResolver entityResolver = null;

	private DTDHandler dtdHandler = null;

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
		int end = sb.indexOf("?>");
		if (sb.indexOf("<?xml") == 0 && end > 0 && sb.substring(0, end).indexOf("version") < 0)
			sb.insert(5, " version=\"1.0\"");
		parse(new InputSource(new StringReader(sb.toString())));
	}

	public void parse(InputSource source) throws IOException, SAXException {
		XMLReader reader;
		try {
			reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
		} catch (ParserConfigurationException e) {
			throw new SAXException(e);
		}
		Adapter adapter = new Adapter();
		reader.setContentHandler(adapter);
		reader.setErrorHandler(adapter);
		reader.setDTDHandler(adapter);
		if (entityResolver != null)
			reader.setEntityResolver(entityResolver);
		reader.parse(source);
	}

	public void parse(String systemId) throws IOException, SAXException {
		parse(new InputSource(systemId));
	}

	/**
	 * Only the default locale is supported (the messages come from the JDK parser).
	 */
	public void setLocale(Locale locale) throws SAXException {
		if (!Locale.getDefault().equals(locale))
			throw new SAXException("Locale not supported: " + locale);
	}

	public void setEntityResolver(EntityResolver resolver) {
		entityResolver = resolver;
	}

	public void setDTDHandler(DTDHandler handler) {
		dtdHandler = handler;
	}

	public void setDocumentHandler(DocumentHandler handler) {
		documentHandler = (handler == null ? this : handler);
	}

	public void setDocumentHandler(cn.alvarex.xml.sax.DocumentHandler handler) {
		setDocumentHandler((DocumentHandler) handler);
	}

	public void setErrorHandler(ErrorHandler handler) {
		errorHandler = (handler == null ? this : handler);
	}

	// DocumentHandler: nothing is done unless a subclass overrides

	public void setDocumentLocator(Locator locator) {
	}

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

	public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
	}

	public void processingInstruction(String target, String data) throws SAXException {
	}

	// ErrorHandler: warnings and errors are let pass, fatal errors stop the parse

	public void warning(SAXParseException e) throws SAXException {
	}

	public void error(SAXParseException e) throws SAXException {
	}

	public void fatalError(SAXParseException e) throws SAXException {
		throw e;
	}

	/**
	 * Turns the SAX 2 events of the JDK parser into the SAX 1 calls of the handlers.
	 */
	private class Adapter extends DefaultHandler {

		public void setDocumentLocator(Locator locator) {
			documentHandler.setDocumentLocator(locator);
		}

		public void startDocument() throws SAXException {
			documentHandler.startDocument();
		}

		public void endDocument() throws SAXException {
			documentHandler.endDocument();
		}

		public void startElement(String uri, String localName, String qName, Attributes attributes)
				throws SAXException {
			AttributeListImpl list = new AttributeListImpl();
			for (int i = 0; i < attributes.getLength(); i++) {
				list.addAttribute(attributes.getQName(i), attributes.getType(i), attributes.getValue(i));
			}
			documentHandler.startElement(qName, list);
		}

		public void endElement(String uri, String localName, String qName) throws SAXException {
			documentHandler.endElement(qName);
		}

		public void characters(char[] ch, int start, int length) throws SAXException {
			documentHandler.characters(ch, start, length);
		}

		public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
			documentHandler.ignorableWhitespace(ch, start, length);
		}

		public void processingInstruction(String target, String data) throws SAXException {
			documentHandler.processingInstruction(target, data);
		}

		public void notationDecl(String name, String publicId, String systemId) throws SAXException {
			if (dtdHandler != null)
				dtdHandler.notationDecl(name, publicId, systemId);
		}

		public void unparsedEntityDecl(String name, String publicId, String systemId, String notationName)
				throws SAXException {
			if (dtdHandler != null)
				dtdHandler.unparsedEntityDecl(name, publicId, systemId, notationName);
		}

		public void warning(SAXParseException e) throws SAXException {
			errorHandler.warning(e);
		}

		public void error(SAXParseException e) throws SAXException {
			errorHandler.error(e);
		}

		public void fatalError(SAXParseException e) throws SAXException {
			errorHandler.fatalError(e);
		}
	}
}
