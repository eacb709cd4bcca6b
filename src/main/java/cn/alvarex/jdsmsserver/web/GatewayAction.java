/*
 * Serves the SMS gateway account pages. Each action reads the shared GatewayClientSms singleton,
 * calls the gateway and writes a small XML reply. The reply's root is result, with error and
 * errorDesc children, plus surplusNumber for balance and chargefee. Init instead puts the stored
 * credentials and the cached remaining count into the request and forwards to the charge page. A
 * gateway reply starting with "-" counts as an error and is turned into text by getErrorCodeDesc,
 * while other messages come from the default ResourceManager bundle.
 */
package cn.alvarex.jdsmsserver.web;

import cn.alvarex.GatewayClient;
import cn.alvarex.GatewayClientSms;
import cn.alvarex.jdsmsserver.JDSMSServer;
import cn.alvarex.jdsmsserver.ResourceManager;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.configuration.ConfigurationException;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class GatewayAction extends JDWebAction {

	/**
	 * Request values read by apply, register and chargefee; serialnum and pwd together identify
	 * the gateway account.
	 */
	private String serialnum;
	private String pwd;
	private String cardNum;
	private String cardPassword;
	private String telephone;
	private String companyname;
	private String userDesc;

	public void Init(HttpServletRequest request, HttpServletResponse response){
		Charge charge =new Charge();
		charge.setSn(GatewayClientSms.getInstance().getUserName());
		charge.setPwd(GatewayClientSms.getInstance().getPwd());
		// A cached count of -1 is shown as 0; any other value is passed through unchanged.
		request.setAttribute("surplusNumber", GatewayClientSms.getSurplusNumber() ==-1? 0:GatewayClientSms.getSurplusNumber());
		request.setAttribute("charge", charge);
		findForward("/chargeUp.jsp", true, request, response);
	}

	public void balance(HttpServletRequest request, HttpServletResponse response){
		response.setContentType("text/xml;charset=UTF-8");
		String errorCode="0";
		String ererDesc="";
		String res="";
		// When not registered, res stays empty, so the check below takes the else branch, parseInt
		// fails on the empty string and the cached count is restored; the reply then has error -1
		// and an empty surplusNumber.
		if(!GatewayClientSms.getInstance().isRegister()){
			// 未成功注册
			errorCode="-1";
			ererDesc=ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.other_not_registered");
		}else{
			res=GatewayClientSms.getInstance().getBalance();
		}
		// A leading minus marks a gateway error code: for example, res "-2" sets error to -1 and
		// leaves the cached count untouched.
		if(res.startsWith("-")){
			errorCode="-1";
			ererDesc=GatewayClientSms.getErrorCodeDesc(res);
		}else{
			// The old count is saved first so a non-numeric reply leaves the cache unchanged
			// instead of losing it.
			int surplusNumber=GatewayClientSms.getSurplusNumber();
			try{
				GatewayClientSms.setSurplusNumber(Integer.parseInt(res));
			}catch(Exception e){
				GatewayClientSms.setSurplusNumber(surplusNumber);

			}
		}

		Document document = DocumentHelper.createDocument();
		Element rootElement = document.addElement("result");
		rootElement.addElement("error").addText(errorCode);
		rootElement.addElement("errorDesc").addText(ererDesc);
		// surplusNumber echoes the raw gateway reply, which on error is the negative code itself.
		rootElement.addElement("surplusNumber").addText(res);
		String errorXml=document.asXML();
		try {
			response.getWriter().print(errorXml);
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	public void apply(HttpServletRequest request, HttpServletResponse response){
		response.setContentType("text/xml;charset=UTF-8");
		String errorCode="0";
		// The success text is preset and only replaced when a failure is detected.
		String ererDesc=ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.gateway_successful");
		String applyDesc="";
		String userName=GatewayClientSms.getInstance().getUserName();
		// A repeat apply is refused only when already registered with the same serial number; a
		// different serial number goes on to gatewayApply.
		if(GatewayClientSms.getInstance().isRegister() && userName.equals(this.serialnum)){
			errorCode="-1";
			ererDesc=ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.gateway_registered_please_do_not_repeat_the_operation");
		}else{
			String res=GatewayClientSms.getInstance().gatewayApply(this.serialnum, this.pwd, this.telephone, this.companyname, this.userDesc);
			if(res.startsWith("-")){
				errorCode="-1";
				ererDesc=GatewayClientSms.getErrorCodeDesc(res);
			}

		}

		Document document = DocumentHelper.createDocument();
		Element rootElement = document.addElement("result");
		rootElement.addElement("error").addText(errorCode);
		rootElement.addElement("errorDesc").addText(ererDesc);
		String errorXml=document.asXML();
		try {
			response.getWriter().print(errorXml);
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	public void register(HttpServletRequest request, HttpServletResponse response){
		response.setContentType("text/xml;charset=UTF-8");
		String errorCode="0";
		String ererDesc=ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.gateway_successful");;
		String registerDesc="";

		String userName=GatewayClientSms.getInstance().getUserName();
		String oldPwd=GatewayClientSms.getInstance().getPwd();
		// Registration runs when nothing is registered yet or when the serial number differs from
		// the stored one, so switching to another serial number registers it anew.
		if(!GatewayClientSms.getInstance().isRegister() || !userName.equals(this.serialnum)){
			// 未注册或序列号不同
			GatewayClientSms.getInstance().setUserName(this.serialnum);
			String md5Pwd="";
			try {
				// The stored password is the MD5 of the serial number followed by the plain
				// password. If hashing throws, the singleton keeps its previous password and
				// register() still runs.
				md5Pwd=GatewayClient.getMD5(this.serialnum+this.pwd);
				GatewayClientSms.getInstance().setPwd(md5Pwd);

			} catch (UnsupportedEncodingException e) {
				errorCode="-1";
				ererDesc=ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.gateway_abnormal_code_please_check_your_registration");
			}
			String res=GatewayClientSms.getInstance().register();

			if(res.startsWith("-")){
				errorCode="-1";
				ererDesc=GatewayClientSms.getErrorCodeDesc(res);
				// On failure the previous name and password are put back, so a failed attempt
				// leaves the earlier account in place.
				GatewayClientSms.getInstance().setUserName(userName);
				GatewayClientSms.getInstance().setPwd(oldPwd);
			}else{
				// On success the name, hashed password and registered flag are written to the
				// server properties and saved, so they persist beyond the in-memory singleton.
				JDSMSServer.getInstance().getProperties().setProperty("md.userName", this.serialnum);
				JDSMSServer.getInstance().getProperties().setProperty("md.pwd", md5Pwd);
				JDSMSServer.getInstance().getProperties().setProperty("md.register", "true");
				try {
					JDSMSServer.getInstance().getProperties().save();
				} catch (ConfigurationException e) {
					errorCode="-1";
					ererDesc=ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.gateway_failed_registration_failed_to_save_the_configurations");;
					e.printStackTrace();
				}
			}
		}else{
			errorCode="-1";
			ererDesc="已注册,请不要重复注册";
		}


		Document document = DocumentHelper.createDocument();
		Element rootElement = document.addElement("result");
		rootElement.addElement("error").addText(errorCode);
		rootElement.addElement("errorDesc").addText(ererDesc);
		String errorXml=document.asXML();
		try {
			response.getWriter().print(errorXml);
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	public void chargefee(HttpServletRequest request, HttpServletResponse response){
		response.setContentType("text/xml;charset=UTF-8");
		String errorCode="0";
		String ererDesc="";
		String res="";
		// Defaults to -1, which the reply carries when the recharge itself returns an error code.
		String surplusNumber="-1";
		if(!GatewayClientSms.getInstance().isRegister()){
			// 未成功注册
			errorCode="-1";
			ererDesc=ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.gateway_no_registration_please_register_first");
		}else{
			res=GatewayClientSms.getInstance().chargeFee(this.cardNum, this.cardPassword);
		}
		// When not registered, res is empty, so this check fails and the else branch still queries
		// the balance; error stays -1 from above.
		if(res.startsWith("-")){
			errorCode="-1";
			ererDesc=GatewayClientSms.getErrorCodeDesc(res);
		}else{
			surplusNumber=GatewayClientSms.getInstance().getBalance();
			// Only a balance reply not starting with minus updates the cache, and a parse failure
			// restores the previous count.
			if(!surplusNumber.startsWith("-")){
				int surplusNumber1=GatewayClientSms.getSurplusNumber();
				try{
					GatewayClientSms.setSurplusNumber(Integer.parseInt(surplusNumber));
				}catch(Exception e){
					GatewayClientSms.setSurplusNumber(surplusNumber1);

				}
			}

		}

		Document document = DocumentHelper.createDocument();
		Element rootElement = document.addElement("result");
		rootElement.addElement("error").addText(errorCode);
		rootElement.addElement("errorDesc").addText(ererDesc);
		rootElement.addElement("surplusNumber").addText(surplusNumber);
		String errorXml=document.asXML();
		try {
			response.getWriter().print(errorXml);
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	public static void main(String[] args) {
	}

}
