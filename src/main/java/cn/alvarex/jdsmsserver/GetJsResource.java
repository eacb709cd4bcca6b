/*
 * Holds a static Hashtable shared by all callers and a static entry point that takes a servlet
 * request and response.
 */
package cn.alvarex.jdsmsserver;

import java.io.IOException;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GetJsResource
{

	public static Hashtable m_shsResourc = new Hashtable();

	public static void get(HttpServletRequest httpservletrequest,
			HttpServletResponse httpservletresponse) throws ServletException,
			IOException
	{

	}

}
