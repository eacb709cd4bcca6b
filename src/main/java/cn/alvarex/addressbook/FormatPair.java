/*
 * Holds one export column: a field key matched by Address.outputFormatAddress and an output name.
 */
package cn.alvarex.addressbook;

public class FormatPair {
	public String m_FieldName = "" ;
	public String m_OutputName = "" ;	
	
}
