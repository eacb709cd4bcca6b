/*
 * Account bean for the charge form. sn has a getter and a setter; pwd can only be set.
 */
package cn.alvarex.jdsmsserver.web;

/**
 * 短信平台账号 (chargeUp.jsp)
 */
public class Charge {

	private String sn;
	private String pwd;

	public String getSn() {
		return sn;
	}

	public void setSn(String sn) {
		this.sn = sn;
	}

	public void setPwd(String pwd) {
		this.pwd = pwd;
	}
}
