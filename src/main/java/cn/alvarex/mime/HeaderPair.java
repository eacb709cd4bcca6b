/*
 * Holds one key together with its raw value bytes and that value decoded to a trimmed string in
 * the SysConts.New_InCharSet charset. The two-argument constructor and setValue fill the key,
 * string and byte fields in the same way, and clear empties them so the instance can be reused.
 */
package cn.alvarex.mime;

import cn.alvarex.util.SysConts;

/**
 * 提取关键字信息
 */
public class HeaderPair {
    public String m_pKey;
    public String m_pValue;

    /**
     * Only ever set to an empty string here, and clear does not reset it.
     */
    public String strTemp;
    //存储byte信息
    public byte[] m_bsValue;

    public HeaderPair() {
        m_pKey = "";
        m_pValue = "";
        strTemp = "";
        m_bsValue = null;
    }

    public void clear() {
        m_pKey = "";
        m_pValue = "";
        m_bsValue = null;
    }

    //初始化待查找的关键字， 待查找的字段名，待填充的字段值字节
    public HeaderPair(String strKey, byte vData[]) {

        m_pKey = "";
        m_pValue = "";
        strTemp = "";
        m_bsValue = null;

        m_pKey = new String(strKey);
        //中文乱码问题，字节码编码转换
        try {
            // If decoding throws, the string value stays empty but the bytes below are still
            // copied.
            m_pValue = new String(vData, SysConts.New_InCharSet).trim();
        } catch (Exception ex) {
            m_pValue = "";
        }

        int nSize = vData.length;
        // A private copy, so later changes to the caller's array do not reach m_bsValue.
        m_bsValue = new byte[nSize];
        System.arraycopy(vData, 0, m_bsValue, 0, nSize);
        return;
    }

    public void setValue(String strKey, byte vData[]) {

        m_pKey = new String(strKey);
        try {
            m_pValue = new String(vData, SysConts.New_InCharSet).trim();
        } catch (Exception ex) {
            m_pValue = "";
        }

        int nSize = vData.length;
        m_bsValue = new byte[nSize];
        System.arraycopy(vData, 0, m_bsValue, 0, nSize);
        return;
    }
}
