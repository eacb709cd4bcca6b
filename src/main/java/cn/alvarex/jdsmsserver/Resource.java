/*
 * Parses a header-style text file into Properties. Each unindented line splits at its first '='
 * into a key and a value, and lines starting with a space or tab extend the current value. A key's
 * value is built up in the pooled buw. It is stored, decoded with SysConts.New_FileCharSet, when
 * the next key or the end of input arrives. A later duplicate key overwrites the earlier one.
 */
package cn.alvarex.jdsmsserver;

import java.io.RandomAccessFile;
import java.util.Properties;

public class Resource
{

	public Properties m_prop = null;

	public String m_FileName = null;

	public String m_DefaultLang = "";

	public String m_ShowName = "";

	public String m_Key = "";

	public Resource()
	{
	}

	public String getString(String s)
	{
		String s1 = m_prop.getProperty(s);
		if (s1 == null)
			s1 = "";
		return s1;
	}

	public void load(String filename) throws Exception
	{
		m_FileName = filename;
		m_prop = new Properties();
		RandomAccessFile raf = new RandomAccessFile(m_FileName, "r");
		ByteBuffer buw = (ByteBuffer) ByteBufferPoolManager.SINGLETON
				.getObject();
		byte[] rtb = null;
		int rjbu = 0x0000;
		rtb = null;
		String key = null;
		HeaderPair item = null;
		LongObj slo = new LongObj();
		ByteBuffer ba = new ByteBuffer();
		byte[] buf = new byte[1024];
		while ((rtb = ReadLineInput.ReadLine(raf, false, slo, ba, buf)) != null)
		{
			if (!"".equals((new String(rtb, SysConts.New_FileCharSet)).trim()))
			{
				if (rtb[0] != (byte) ' ' && rtb[0] != (byte) '\t')
				{
					if (buw.length() > 0)
					{
						item = new HeaderPair(key.trim(), buw.getBuffer());
						m_prop.put(
								key.trim(),
								new String(buw.getBuffer(),
										SysConts.New_FileCharSet));
						item = null;
						buw.clear();
					}
					// '=' is looked up byte for byte, so a multi-byte key does not shift the value
					String temprb = new String(rtb, "ISO-8859-1");
					rjbu = temprb.indexOf("=");
					// A line with no '=' ends the load early. Pairs already stored stay, but the
					// value still in buw is dropped.
					if (rjbu == -1)
					{
						raf.close();
						ByteBufferPoolManager.SINGLETON.returnObject(buw);
						return;
					}
					key = new String(rtb, 0, rjbu, SysConts.New_FileCharSet);
					// Value bytes start after the '='; e.g. "a=b" gives rjbu 1, offset 2 and
					// length 3 - 1 - 1 = 1.
					buw.add(rtb, rjbu + 0x0001, rtb.length - rjbu - 0x0001);
				}
				else
				{
					// continuation line: appended to the value of the current key
					if ("".equals(key.trim()))
					{
						raf.close();
						ByteBufferPoolManager.SINGLETON.returnObject(buw);
						return;
					}
					byte[] _rtb = StringUtil.supertrim(
							new String(rtb, SysConts.New_FileCharSet), " \t")
							.getBytes(SysConts.New_FileCharSet);
					buw.add(_rtb, 0, _rtb.length);
				}
			}
			else
			{
				// A blank line stores the pending value and ends parsing. Setting key to null
				// keeps the final put below from storing that value again.
				if (buw.length() > 0)
				{
					m_prop.put(key.trim(), new String(buw.getBuffer(),
							SysConts.New_FileCharSet));
					buw.clear();
					key = null;
				}
				break;
			}
		}
		if (key != null)
			m_prop.put(key.trim(), new String(buw.getBuffer(),
					SysConts.New_FileCharSet));
		raf.close();
		ByteBufferPoolManager.SINGLETON.returnObject(buw);
	}
}
