/*
 * Turns the folder tree of an AddressList into a script of d.add(...) calls, one per folder. Each
 * call carries a numeric id, the parent's id, the escaped folder name, a javascript: link to
 * showlistaddr and the folder's full id. Ids come from the shared counter iIndex and are handed
 * out in pre-order as getFolderXML recurses, so a folder always gets a smaller id than its
 * descendants.
 */
package cn.alvarex.util;

import cn.alvarex.addressbook.AddressFolder;
import cn.alvarex.addressbook.AddressList;

public class ShowLeaf {
  public int iIndex = 2;

  public ShowLeaf() {
  }

  public String getXML(AddressList addressList, int i, String s,
                       String s1, String s2, int ii) {
    // A positive ii resets the counter; otherwise numbering goes on from the previous call. With
    // ii = 0 on a fresh object, top folder A gets 3, its child B gets 4 with parent 3, and the
    // next top folder gets 5 with parent i.
    if(ii > 0) {
      iIndex = ii;
    }
    StringBuffer xml = new StringBuffer();
    AddressFolder addressFolder = null;
    int cou = addressList.alAddressFolder.size();
    for (int j = 0; j < cou; j++) {
      addressFolder = (AddressFolder) addressList.alAddressFolder.get(j);
      xml.append(this.getFolderXML(addressFolder, i, s, s1, s2));
    }

    return xml.toString();
  }

  public StringBuffer getFolderXML(AddressFolder addressFolder, int i, String s,
                                   String s1, String s2) {
    iIndex++;
    int iFolderIndex = iIndex;
    AddressFolder _addressFolder = null;
    int cou = addressFolder.alAddressFolder.size();
    String fullId = addressFolder.getFullId();
    String fullName = addressFolder.getFullName();
    StringBuffer xml = new StringBuffer();

    StringBuffer url = new StringBuffer();
    url.append("javascript:showlistaddr('");
    url.append(jsString(s));
    url.append("','");
    url.append(jsString(fullId));
    url.append("','");
    url.append(jsString(s1));
    url.append("','");
    url.append(jsString(s2));
    url.append("','");
    url.append(jsString(fullName));
    url.append("');");

    xml.append("d.add(" + iFolderIndex);
    xml.append("," + i);
    xml.append(",\"");
    xml.append(jsString(addressFolder.m_FolderName == null ? null
        : Util.htmlspecialchars(addressFolder.m_FolderName, false, false)));
    xml.append("\",\"");
    // The link is escaped twice: its fields for the single-quoted inner string, then the whole
    // link for the double-quoted d.add argument.
    xml.append(jsString(url.toString()));
    xml.append("\",\"\",null,\"");
    xml.append(jsString(s));
    xml.append("\",\"");
    xml.append(jsString(fullId));
    xml.append("\");");
    for (int j = 0; j < cou; j++) {
      _addressFolder = (AddressFolder) addressFolder.alAddressFolder.get(j);
      xml.append(this.getFolderXML(_addressFolder, iFolderIndex, s, s1, s2));
    }

    return xml;
  }

  private static String jsString(String value) {
    if (value == null) {
      return String.valueOf(value);
    }
    StringBuffer sb = new StringBuffer(value.length());
    for (int k = 0; k < value.length(); k++) {
      char c = value.charAt(k);
      if (c == '\\') {
        sb.append("\\\\");
      } else if (c == '\'' || c == '"' || c == '<' || c == '>' || c == '&'
          || c < 0x20 || c == '\u2028' || c == '\u2029') {
        sb.append(String.format("\\u%04x", new Object[] {new Integer(c)}));
      } else {
        sb.append(c);
      }
    }
    return sb.toString();
  }
}
