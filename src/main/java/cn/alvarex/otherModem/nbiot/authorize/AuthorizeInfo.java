/*
 * Plain holder for one device's authorization details, which generatePara turns into the bracketed
 * request parameter.
 */
package cn.alvarex.otherModem.nbiot.authorize;

public class AuthorizeInfo {
	/**
	 * Empty-string defaults make an unset field show as an empty slot in generatePara's output
	 * rather than the text null; gatewayId is not part of that output.
	 */
	private String gatewayId = "",
			serialNum = "",
			regCode = "",
			telephone = "",
			company = "",
			useId = "";

	public String getGatewayId() {
		return gatewayId;
	}

	public void setGatewayId(String gatewayId) {
		this.gatewayId = gatewayId;
	}

	public String getSerialNum() {
		return serialNum;
	}

	public String getRegCode() {
		return regCode;
	}

	public void setRegCode(String regCode) {
		this.regCode = regCode;
	}
	
	public void setSerialNum(String serialNum) {
		this.serialNum = serialNum;
	}

	public String getTelephone() {
		return telephone;
	}

	public void setTelephone(String telephone) {
		this.telephone = telephone;
	}
	
	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public String getUseId() {
		return useId;
	}

	public void setUseId(String useId) {
		this.useId = useId;
	}
}
