/*
 * Extends the SAX 1 DocumentHandler with forms of startDocument and startElement that take a
 * Writer and return a Writer.
 */
package cn.alvarex.xml.sax;

import java.io.Writer;

import org.xml.sax.AttributeList;
import org.xml.sax.SAXException;

public interface DocumentHandler
	extends org.xml.sax.DocumentHandler
{

	public abstract Writer startDocument(Writer w)
		throws SAXException;


	public abstract Writer startElement(String name, AttributeList atts, Writer w)
		throws SAXException;


}
