/*
 * Parses an XML document through the MinML SAX-style callbacks into a flat list of Param nodes in
 * document order, each named by its dotted element path such as addresslist.address.name. Open and
 * OpenString first scan the XML declaration for an encoding, then call parse, which drives
 * startElement, characters and endElement. These callbacks share currentPath, level and lastParam
 * to name each node, collect its attributes and text, and attach it to its parent. After parsing,
 * the GetParam methods look nodes up by path, and parseAddress copies one node's children into an
 * Address.
 */
package cn.alvarex.util;

import cn.alvarex.addressbook.Address;
import cn.alvarex.xml.MinML;

import java.io.ByteArrayInputStream;
import java.io.CharArrayReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

import org.xml.sax.AttributeList;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class ConfParam extends MinML
{
	private int count = 0 ;
	/**
	 * Dotted path of the element now open, extended in startElement and cut back in endElement; it
	 * is empty before the root opens.
	 */
	private String currentPath = "" ;
	/**
	 * Both counters start at 1 and only startElement increments them, so each node gets the same
	 * number in m_iLevel and m_iCurNum: its 1-based position in document order.
	 */
	private int level = 1 ;
	private int curNum = 1 ;
	
	/**
	 * Holds every parsed node in document order and is never cleared, so a second Open on the same
	 * instance appends to the nodes already there.
	 */
	private Vector paramList = new Vector() ;
	/**
	 * Maps a path plus the already-incremented counter to a node, so characters() can find the
	 * element that text belongs to.
	 */
	private HashMap paramMap = new HashMap() ;
	
	private Param lastParam = null ;
	/**
	 * Charset Open uses to decode the file; any encoding found in a declaration overwrites it, and
	 * the value stays for later calls.
	 */
	private String encoding = "UTF-8";
	
	public ConfParam()
	{
	}
	
	/**
	 * Parses XML held in a String and returns 0 on success, or 1 on null input or any failure.
	 * Because the text is parsed as characters, the declaration's encoding only affects a later
	 * Open on this instance.
	 */
	public int OpenString(String s)
	{
		if( s == null )
			return 1;
		
		try{
			
			int p = s.indexOf("?>");
			if( p != -1 )
			{
				String s1 = s.substring(0, p + 2 );
				try{
					// A malformed declaration is ignored, and parsing goes on with the current
					// encoding.
					parseXmlDeclaration( s1 );
				}catch( Exception ee ){}
				
			}
			CharArrayReader cr = new CharArrayReader(s.toCharArray());
			parse(cr);
			cr.close();
		}catch( IOException e ){
			return 1;
		}catch( SAXException e ){
			return 1;
		}catch( Throwable e ){
			return 1;
		}
		return 0;
	}
	
	/**
	 * Loads and parses a file and returns 0 on success; otherwise 7 for a missing file, 3 when
	 * Util.lockRead returns null, 4 for an I/O error, 5 for a SAX error (including fatalError's
	 * rethrow) and 6 for anything else.
	 */
	public int Open( String fileName )
	{
		File file = new File(fileName);
		if( !file.exists() )
			return 7;
			
		FileInputStream fin = null;
		try{
			fin = new FileInputStream(fileName);
			// Whatever Util.Slow_readNewLine returns is decoded with the platform default charset,
			// only to find the declaration's encoding; failures here are swallowed and the parse
			// below still runs.
			byte content[] = Util.Slow_readNewLine(fin);
			String head = new String(content);
			parseXmlDeclaration(head);
			fin.close();
		}catch( FileNotFoundException e )
		{
			e.printStackTrace();
		}catch( IOException e ){
		}catch( Exception e )
		{
		}
		
		fin = null;
		byte lockBuf[] = null;
		// The file is read again, and this in-memory buffer is what gets parsed.
		lockBuf = Util.lockRead(fileName);
		if( lockBuf == null )
			return 3;
		
		// 获取解析器
		try {
			ByteArrayInputStream bin = new ByteArrayInputStream(lockBuf);
			// Decodes with the encoding just taken from the declaration, or the previous value if
			// none was found.
			InputStreamReader ir = new InputStreamReader( bin, encoding);
			parse(ir);
			ir.close();
			bin.close();
		} catch (IOException e) {
			e.printStackTrace();
			return 4;
		} catch (SAXException e) {
			e.printStackTrace();
			return 5;			
		} catch (Throwable e) {
			e.printStackTrace();
			return 6;			
		}
		
		return 0;
	}
	
	/**
	 * Takes the encoding out of an XML declaration. Example: for <?xml version="1.0"
	 * encoding="GBK"?>, the text between <? and ?> splits on whitespace into xml, version="1.0"
	 * and encoding="GBK". The last token splits on = to "GBK", which is passed with the quote
	 * character to StringUtil.supertrim before it is stored.
	 */
	private void parseXmlDeclaration( String xmlHead ) // < ?xml version="1.0" encoding="UTF-8" ?>
	{
		int p1 = xmlHead.indexOf("<?");
		if( p1 < 0 )
			return;
			
		int p2 = xmlHead.indexOf("?>");
		if( p2 < 0 )
			return;
			
		String decl = xmlHead.substring(p1+2, p2);
		String s[] = decl.split("\\s+");
		// Needs the xml target and at least one more token; otherwise encoding stays unchanged.
		if( s.length < 2 )
			return;
			
		if( !s[0].equals("xml"))
			return;
		
		for( int i = 1; i < s.length; i++)
		{
			String s2[] = s[i].split("=");
			if( s2 == null || s2.length <= 1 )
				continue;
			
			if( s2[0].equals("encoding"))
			{
				encoding = s2[1];
				encoding = StringUtil.supertrim(encoding, "\"");
			}
		}
	}
	
	public void startDocument()
	{
		// Only the path is reset; the counters, paramList and paramMap keep entries from earlier
		// parses.
		currentPath = "";
	}
	
	public void endDocument()
	{
	}
	
	/**
	 * Builds one node for each opening tag: names it by its full dotted path, copies its
	 * attributes, registers it in paramList and paramMap, and links it to its parent.
	 */
	public void startElement(String qname, AttributeList attributes)
	{
		String LastPath = currentPath;
		if( currentPath.equals("") )
			currentPath = qname;
		else
			currentPath = currentPath + "." + qname;
		
		Param param = new Param();
		param.ParamName = currentPath;
		param.ElementName = qname;
		
		byte content[] = null;
		String ls = "", qrybuf = "";
		String attrName = "", attrValue = "";
		for( int i = 0; i < attributes.getLength(); i++)
		{
			try{
				attrName = attributes.getName(i);
			}catch( Exception e )
			{
				attrName = attributes.getName(i);
			}
			try{
				attrValue = attributes.getValue(i);
			}catch( Exception e )
			{
				attrValue = attributes.getValue(i);
			}
			param.Attributes.put(attrName, attrValue);
		}
		
		// The parent is looked up through lastParam.getParam with the enclosing path; for the
		// root, LastPath is empty and no parent is sought.
		Param superParam = null;
		if( !LastPath.equals("") )
		{
			if( lastParam != null)
				superParam = lastParam.getParam(LastPath);
		}
		lastParam = param;
		
		param.m_iLevel = level;
		level++;
		
		param.m_iCurNum = curNum;
		curNum++;

		paramList.add(param);
		
		// keyed by path and counter so characters() finds the element just opened
		String pn = param.ParamName + "." + level;
		// Example: root a gets key a.2 and its child b gets a.b.3, because level is bumped before
		// the key is built; characters() builds the same key from currentPath and the current
		// level.
		paramMap.put(pn, param);
		if( superParam != null )
		{
			param.m_ParentParam = superParam;
			superParam.alSubParam.add(param);
		}
	}
	
	/**
	 * Drops the last path segment, so a.b becomes a; the root name has no dot and stays until
	 * startDocument resets it. level is not decremented here.
	 */
	public void endElement(String qname)
	{
		int p1 = -1;
		p1 = currentPath.lastIndexOf(".");
		if( p1 > -1 )
			currentPath = currentPath.substring(0, p1);
	}
	
	/**
	 * Appends text to the node whose key is currentPath plus the current level. Because level only
	 * grows, text that comes after a child element has closed matches no key and is not stored.
	 */
	public void characters(char[] data, int offset, int len)
	{
		Param param = null;
		String paramName = currentPath + "." + level;
		param = (Param)paramMap.get(paramName);
		if( param != null )
		{
			byte value[] = null;
			try{
				param.ParamValue += new String(data, offset, len);			
			}catch( Exception e )
			{
				param.ParamValue = new String(data, offset, len);
			}
		}
	}
	
	/**
	 * Printing and rethrowing stops parse, which Open reports as 5 and OpenString as 1.
	 */
	public void fatalError(SAXParseException e) throws SAXException
	{
		System.out.println("Parse XML File Error: " + e);
		throw e;
	}
	
	private Param findParam( String paramName, int level )
	{
		Param param = null;
		Enumeration elements = paramList.elements();
		while( elements.hasMoreElements() )
		{
			param = (Param)elements.nextElement();
			if( param.ParamName.equals(paramName) && param.m_iLevel == level )
				return param;
		}
		return param;
	}
	
	/**
	 * Returns the first node in document order whose full path equals paramName, or null if none
	 * does.
	 */
	public Param GetParam( String paramName )
	{
		Param param = null;
		Param rvParam = null;
		Enumeration elements = paramList.elements();
		while( elements.hasMoreElements() )
		{
			param = (Param)elements.nextElement();
			if( param.ParamName.equals(paramName) )
				return param;
		}
		return rvParam;
	}
	
	/**
	 * Collects every node with exactly this path, in document order; returns an empty Vector when
	 * none match.
	 */
	public Vector GetParamVt( String paramName )
	{
		Param param = null;
		Enumeration elements = paramList.elements();
		Vector vt = new Vector();
		while( elements.hasMoreElements() )
		{
			param = (Param)elements.nextElement();
			if( param.ParamName.equals(paramName) )
			{
				vt.add(param);
			}
		}
		return vt;
	}

	/**
	 * Trimmed text of the first matching node, or an empty string when no node has the path;
	 * GetParamString_null differs only by returning null in that case.
	 */
	public String GetParamString( String paramName )
	{
		Param param = null;
		String rvStr = "";
		
		param = GetParam(paramName);
		if( param != null )
			rvStr = param.ParamValue.trim();
		
		return rvStr;
	}
	
	public String GetParamString_null( String paramName )
	{
		Param param = null;
		String rvStr = null;
		
		param = GetParam(paramName);
		if( param != null )
			rvStr = param.ParamValue.trim();
		
		return rvStr;
	}
	
    /**
     * Sample run that parses an address book file and prints each addresslist.address entry; any
     * nonzero code from Open ends it silently.
     */
    public static void main( String args[] )
    {
    	String strFile = "E:\\addressbook\\TestAddressBook\\accounts\\aa\\address.xml";
    	ConfParam confParam = new ConfParam();
    	if( confParam.Open( strFile ) > 0 )
    		return;
    	
    	Vector vt = confParam.GetParamVt("addresslist.address");
    	Param param = null;
    	Enumeration elements = vt.elements();
    	String va = "";
    	while( elements.hasMoreElements())
    	{
			param = (Param)elements.nextElement();
			parseAddress(param);
    	}
    	
    }
    
    /**
     * Fills an Address from the direct children of one node, matched by element name. Unknown
     * names are ignored, a repeated name keeps the last value, and values are copied without
     * trimming.
     */
    public static void parseAddress( Param param )
    {
    	int iSize = param.alSubParam.size();
    	Param sbP = null;
    	Address adbk = new Address();
    	for( int i = 0; i < iSize; i++)
    	{
    		sbP = (Param)param.alSubParam.get(i);
    		if( sbP.ElementName.equals("name"))
    			adbk.Name = sbP.ParamValue;
    		else if( sbP.ElementName.equals("email"))
    			adbk.EmailAddress = sbP.ParamValue;
    		else if( sbP.ElementName.equals("organization"))
    			adbk.Organization = sbP.ParamValue;
    		else if( sbP.ElementName.equals("department"))
    			adbk.Department = sbP.ParamValue;
    		else if( sbP.ElementName.equals("address"))
    			adbk.Address = sbP.ParamValue;
    		else if( sbP.ElementName.equals("postalcode"))
    			adbk.Postalcode = sbP.ParamValue;
    		else if( sbP.ElementName.equals("telephone"))
    			adbk.Telephone = sbP.ParamValue;
    		else if( sbP.ElementName.equals("employment"))
    			adbk.Employment = sbP.ParamValue;
    		else if( sbP.ElementName.equals("id"))
    			adbk.m_id = sbP.ParamValue;

    	}
    	System.out.println( adbk );
    }
}
