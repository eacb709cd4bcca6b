/*
 * Holds one node of a tree of named values. Each Param has an element name, a param name, a text
 * value, string attributes, an ordered list of child Params and a link back to its parent. Lookups
 * go down to direct children by element name, or up the parent chain by param name. getSubXml
 * writes the node and its whole subtree as nested markup, recursing into each child.
 */
package cn.alvarex.util;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

public class Param {
  public String ElementName = ""; //ParamId: 参数注册标记
  public String ParamName = ""; //ParamId: 参数注册标记
  public String ParamValue = ""; //ParamValue: 参数内容
  public Hashtable Attributes = new Hashtable(); // Array of Attribute
  public ArrayList alSubParam = new ArrayList(); // Array Of SubParam
  public int m_iLevel = 0; //当前层次
  public int m_iCurNum = 0; //当前指针
  public Param m_ParentParam = null; // 父对象

  /**
   * Returns null when the key is absent.
   */
  public String getAttribte(String sKey) {
    Object obj = null;
    obj = this.Attributes.get(sKey);
    return (String) obj;
  }

  /**
   * 根据参数名称取参数值
   * @param sParamName
   * @return
   */
  public Param getParam(String sParamName) {
    // Matches on ParamName, not ElementName, starting at this node and climbing through
    // m_ParentParam; reaching the root without a match gives null.
    if (this.ParamName.equals(sParamName)) {
      return this;
    }
    if (this.m_ParentParam == null)
      return null;
    else {
      return this.m_ParentParam.getParam(sParamName);
    }
  }

  /**
   * 取出现在节点子节点
   */
  public Param getSubParam(String paramName) {
    Object obj = null;
    int cSubParam = alSubParam.size();
    for (int i = 0; i < cSubParam; i++) {
      obj = alSubParam.get(i);
      // Only direct children are searched, by ElementName, and the first match in list order wins.
      if (paramName.equals( ( (Param) obj).ElementName))
        return (Param) obj;
    }
		return null;
	}
  /**
   * 取出子节点，返回节点的值
   */
  public String getSubParamString(String elementName){
    Param param = getSubParam(elementName);
    if(param!=null){
      return param.ParamValue;
    }
    else{
      return "";
    }
	}

  /**
   * 以xml方式返回子节点
   */
	public String getSubXml(){
	  StringBuffer strXml = new StringBuffer();
	  strXml.append("<").append(ElementName);
	  // Attributes come out in Hashtable enumeration order, which need not be the order they were
	  // put in.
	  Enumeration enAttrs = Attributes.keys();
	  String sKey=null,sValue= null;
	  while(enAttrs.hasMoreElements()){
	    sKey = (String)enAttrs.nextElement();
	    sValue = (String)Attributes.get(sKey);
	    strXml.append(" "+sKey+"=\"").append(Util.htmlspecialchars(sValue,false,false)).append("\"");
	  }
	  strXml.append(">").append(Util.htmlspecialchars(ParamValue,false,false));
	  int iSize = alSubParam.size();
	  Param param=null;
	  for(int i=0;i<iSize;i++){
	    param=(Param)alSubParam.get(i);
	    strXml.append(param.getSubXml());
	  }
	  strXml.append("</").append(ElementName).append(">");
	  return strXml.toString();
	}
}
