/*
 * Holds a key and its value in two forms: a trimmed string decoded with SysConts.New_InCharSet and
 * a separate copy of the raw bytes. The constructor and setValue fill them the same way, using an
 * empty string when decoding throws. clear resets the key, the string and the bytes.
 */
package cn.alvarex.jdsmsserver;

public class HeaderPair
{
	public String m_pKey = "";

	public String m_pValue = "";

	public String strTemp = "";

	public byte[] m_bsValue = null;

	public HeaderPair()
	{
	}
	public void clear()
	{
		this.m_pKey = "";
		this.m_pValue = "";
		this.m_bsValue = null;
	}
	public HeaderPair(String key, byte[] value)
	{
		this.m_pKey = new String(key);
		try
		{
			m_pValue = new String(value, SysConts.New_InCharSet).trim();
		}
		catch (Exception e)
		{
			m_pValue = "";
		}
		m_bsValue = new byte[value.length];
		System.arraycopy(value, 0, m_bsValue, 0, value.length);
	}

	public void setValue(String key, byte[] value)
	{
		this.m_pKey = new String(key);
		try
		{
			m_pValue = new String(value, SysConts.New_InCharSet).trim();
		}
		catch (Exception e)
		{
			m_pValue = "";
		}
		m_bsValue = new byte[value.length];
		System.arraycopy(value, 0, m_bsValue, 0, value.length);
	}

}
