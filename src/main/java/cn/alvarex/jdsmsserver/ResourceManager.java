/*
 * Holds the program's language resources in one shared instance. load reads a definition file
 * whose keys name resource files under a directory and whose values give a display name,
 * optionally followed by ";" and a language tag. It fills m_hsResources with one Resource per key
 * and picks a default, kept in the static m_DefResource. getBykey and getDefault then choose a
 * resource by exact key or by a language string, falling back to that default. load must run
 * before getLanguages or getDefaultLanguage, which read m_ResourceConf and m_DefResource.
 */
package cn.alvarex.jdsmsserver;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;

public class ResourceManager
{

	/**
	 * Maps each resource key to its loaded Resource; load adds entries without clearing, so a
	 * second load overwrites matching keys and keeps the rest.
	 */
	public HashMap m_hsResources=new HashMap();
	static public Resource m_DefResource=null;
	public String m_sDefault=null;
	public Resource m_ResourceConf=null;
	public String m_ResPath="";
	public String m_ResConfFile="";

    private static final ResourceManager instance=new ResourceManager();

    public static ResourceManager getInstance()
    {
        return instance;
    }
    
    /**
     * Scans every loaded resource for one whose key equals the argument exactly, case-sensitively,
     * and returns the default when none does; the argument must not be null.
     */
    public Resource getBykey(String sLanFlage)
    {
    	Collection c=m_hsResources.values();
    	if(c==null) return m_DefResource;
    	Object[] o=c.toArray();
    	if(o==null) return m_DefResource;
        String sMatchFlage="";
        Object objThisKey=null;
    	for(int i=0;i<o.length;i++)
    	{
    		Resource resp=(Resource)o[i];
    		if(sLanFlage.equals(resp.m_Key))
    		{
    			return resp;
    		}    		
    	}
		return m_DefResource;
    }
    
    /**
     * The first resource in HashMap value order whose language tag or key occurs
     * case-insensitively inside the argument wins, so with several candidates the pick depends on
     * that order; for "zh-CN,zh;q=0.9" a resource tagged "zh-cn" matches.
     */
    public Resource getDefault(String sLanShort)
    {
    	if(sLanShort==null) return m_DefResource;

    	Resource rcMatch=null;    	
    	Resource rcCurrResource=m_DefResource;
    	Collection c=m_hsResources.values();
    	if(c==null) return rcCurrResource;
    	Object[] o=c.toArray();
    	if(o==null) return rcCurrResource;
    	for(int i=0;i<o.length;i++)
    	{
    		Resource resp=(Resource)o[i];
    		// The length check keeps an empty tag from matching every argument, since indexOf of
    		// an empty string returns 0.
    		if(resp.m_DefaultLang.length()>0 && sLanShort.toLowerCase().indexOf(resp.m_DefaultLang.toLowerCase())>=0)
    		{
    			rcMatch=resp;
    			break;
    		}
    		if(sLanShort.toLowerCase().indexOf(resp.m_Key.toLowerCase())>=0)
    		{
    			rcMatch=resp;
    			break;
    		}
    	}
    	if(rcMatch!=null) return rcMatch;
    	else return m_DefResource;    	
    }
    
    
    
    public void load(String sResPath,String sResourceDefine)
    {
    	m_ResConfFile=sResourceDefine;
    	m_ResPath=sResPath;
    	try
    	{
    		String sFile=sResourceDefine;
    		m_ResourceConf=new Resource();
    		m_ResourceConf.load(sFile);
    		Enumeration en=m_ResourceConf.m_prop.keys();
    		Resource res=null;
    		String sKey=null;
    		String sFlage=null; 
    		String sDefault=null;
    		while(en.hasMoreElements())
    		{
    			sKey=(String)en.nextElement();
    			sFlage=m_ResourceConf.getString(sKey);
    			if(sKey.equals("default"))
    			{
    				sDefault=sFlage;
    			}
    			else
    			{
    				res=new Resource();
    				res.load(m_ResPath+System.getProperty("file.separator")+sKey+".res");
    				// The value is split at its first ";": "English;en" gives show name "English"
    				// and tag "en", while a value without ";" leaves m_DefaultLang as Resource set
    				// it.
    				int n=sFlage.indexOf(";");
    				if(n<0) res.m_ShowName=sFlage;    			
    				else
    				{
    					res.m_ShowName=sFlage.substring(0,n);
    					res.m_DefaultLang=sFlage.substring(n+1);  					
    				}
    				res.m_Key=sKey;
    				m_hsResources.put(sKey,res); 			
    			}
    		}
    		// With no "default" entry, sKey is the last key enumerated; for an empty file it stays
    		// null and the default resource becomes null.
    		if(sDefault==null) sDefault=sKey;
    		m_sDefault=sDefault;
    		m_DefResource=(Resource)m_hsResources.get(sDefault);
    	}
    	catch(Exception ex)
    	{
    		ex.printStackTrace();
    	}
    }
    /**
     * Returns the raw values rather than the show names, so an entry like "English;en" keeps its
     * suffix; order follows the key enumeration.
     */
    public ArrayList<String> getLanguages()
    {
    	ArrayList array=new ArrayList();
		Enumeration en=m_ResourceConf.m_prop.keys();
		String sKey=null;
		String sFlage=null;
		while(en.hasMoreElements())
		{
			sKey=(String)en.nextElement();
			if(sKey.equals("default")) continue;
			sFlage=m_ResourceConf.getString(sKey);
			array.add(sFlage);
		}
		return array;
    }
    public String getDefaultLanguage()
    {
    	return m_DefResource.m_ShowName;
    }
    
    
    public void load(String sResPath,String sResourceDefine,
    String sDefaultLanguage)
    {
    	m_ResConfFile=sResourceDefine;
    	m_ResPath=sResPath;
    	try
    	{
    		String sFile=sResourceDefine;
    		m_ResourceConf=new Resource();
    		m_ResourceConf.load(sFile);
    		Enumeration en=m_ResourceConf.m_prop.keys();
    		Resource res=null;
    		String sKey=null;
    		String sFlage=null; 
    		
    		String sDefault=null;
    		
    		
    		while(en.hasMoreElements())
    		{
    			sKey=(String)en.nextElement();
    			sFlage=m_ResourceConf.getString(sKey);
    			// The value must equal the whole configured string, suffix included, and any key,
    			// "default" among them, can match.
    			if(sFlage.equals(sDefaultLanguage))
    			{
    				sDefault=sKey;
    				break;
    			}
    		}
    		
    		// Restarts the enumeration, since the first pass may have consumed it.
    		en=m_ResourceConf.m_prop.keys();
    		res=null;
    		sKey=null;
    		sFlage=null; 
    		String sResouceDefault=null;
    		while(en.hasMoreElements())
    		{
    			sKey=(String)en.nextElement();
    			sFlage=m_ResourceConf.getString(sKey);
    			// The match from the first pass is used only when the file has a "default" entry.
    			// Otherwise, or when nothing matched, the last enumerated resource key becomes the default.
    			if(sKey.equals("default"))
    			{
    				sResouceDefault=sDefault;
    			}
    			else
    			{
    				res=new Resource();
    				res.load(m_ResPath+System.getProperty("file.separator")+sKey+".res");
    				int n=sFlage.indexOf(";");
    				if(n<0) res.m_ShowName=sFlage;    			
    				else
    				{
    					res.m_ShowName=sFlage.substring(0,n);
    					res.m_DefaultLang=sFlage.substring(n+1);
    				}
    				res.m_Key=sKey;
    				m_hsResources.put(sKey,res); 			
    			} 				
    		}
    		
    		if(sResouceDefault==null && res!=null) sResouceDefault=res.m_Key;
    		m_sDefault=sResouceDefault;
    		m_DefResource=(Resource)m_hsResources.get(sResouceDefault);    		
    	}
    	catch(Exception ex)
    	{
    		ex.printStackTrace();
    	}
    }
}
