/*
 * SAX 1 parser that also accepts this package's Writer-based DocumentHandler.
 */
package cn.alvarex.xml.sax;

public interface Parser
	extends org.xml.sax.Parser
{
	public abstract void setDocumentHandler(DocumentHandler handler);

}
