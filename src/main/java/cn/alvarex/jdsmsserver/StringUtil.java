/*
 * Strips chosen characters from the ends of a string, taking each character of the given set in
 * turn.
 */
package cn.alvarex.jdsmsserver;

public class StringUtil
{
	/**
	 * For each character of x, removes at most one copy from the end and then one from the start,
	 * so supertrim("  a  ", " ") gives " a ". Any exception, as on empty input, returns the input
	 * unchanged.
	 */
	static public String supertrim(String sFile,String x)
	{
		String s=new String(sFile);
		try
		{
			boolean bHasChange=false;
			int nLength=0;
			for(int n=0;n<x.length();n++)
			{
				if(s.charAt(s.length()-1)==x.charAt(n))
				{
					s=s.substring(0,s.length()-1);
					bHasChange=true;
				}
				nLength=s.length();
				if(nLength==0) return "";
				if(s.charAt(0)==x.charAt(n))
				{
					if(nLength<=1) return "";
			    	s=s.substring(1,s.length());
			    	bHasChange=true;
				}
			}
			return s;
		}
		catch(Exception ex)
		{
			return sFile;
		}	
	}
	static public String supertrim_right(String sFile,String x)
	{
		String s=new String(sFile);
		try
		{
			boolean bHasChange=false;
			for(int n=0;n<x.length();n++)
			{
				if(s.charAt(s.length()-1)==x.charAt(n))
				{
					s=s.substring(0,s.length()-1);
					bHasChange=true;
				}
			}
			return s;
		}
		catch(Exception ex)
		{
			return sFile;
		}	
	}
}
