/*
 * Sends DES-encrypted authorization requests to a configured HTTP server and decrypts the reply.
 * Inputs, server reachability and parameter format are checked first. Each query value is then
 * encrypted, and the text between result tags in the reply is decrypted. Every failure is logged
 * and returned as an empty string.
 */
package cn.alvarex.otherModem.nbiot.authorize;

import cn.alvarex.jdsmsserver.JDSMSServer;
import cn.alvarex.otherModem.common.DesUtils;
import cn.alvarex.otherModem.common.Utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.log4j.Logger;

public class NbIoTAuthorize {
	/**
	 * DES密钥
	 */
	private static final String DES_KEY = "CHANGE_ME_DES_KEY";
	/**
	 * 密钥
	 */
	private static final String PASSWORD = "CHANGE_ME_PASSWORD";
	/**
	 * 授权请求
	 */
	private static final String ACTION_IS_AUTHORIZED = "isAuthorized";
	/**
	 * 授权成功通知
	 */
	private static final String ACTION_AUTHORIZE_SUCCESS = "authorizeSucess";
	/**
	 * 失效通知
	 */
	private static final String ACTION_CANCEL_SUCCESS    = "cancellSucess";
	/**
	 * 合法的请求操作
	 */
	private static final Set<String> LEGAL_ACTIONS = new HashSet<String>(){
		{
			// Double-brace initialization: an anonymous HashSet subclass adds these three actions,
			// the only ones isActionAndParaLegal accepts.
			add(ACTION_IS_AUTHORIZED);
			add(ACTION_AUTHORIZE_SUCCESS);
			add(ACTION_CANCEL_SUCCESS);
		}
	};
	
	/**
	 * 授权服务器返回参数中<result>xxxxx</result>xxxx是加密信息，xxx是无用信息
	 * DES加密解密工具
	 */
	private static DesUtils desUtils;
	/**
	 * Read once when the class is first loaded, so the server singleton must already hold its
	 * properties by then.
	 */
	private static PropertiesConfiguration properties = JDSMSServer.getInstance().getProperties();
	private static Logger log = Logger.getRootLogger();
	
	
	private static void initDes(){
		try {
			// Creates the cipher lazily; if construction throws, desUtils stays null and the next
			// call tries again.
			if (desUtils==null) {
				desUtils = new DesUtils(DES_KEY); 
			}
		} catch (Exception e) {
			log.error("授权异常！");
		}
	}
	/**
	 * 获取授权信息
	 */
	public static String getAuthorizeInfoFromServer(String token,String action,String para){
		try {
			String result = "";
			String host = properties.getString("settings.mqtt_authorize_server", "192.168.0.80");
			String port = properties.getString("settings.mqtt_authorize_port", "8060");
			// Empty settings or arguments stop here before any network access; a non-numeric port
			// throws from Integer.valueOf and ends in the catch below.
			if (Utils.isEmptyStr(host)||Utils.isEmptyStr(port)||Utils.isEmptyStr(token)||Utils.isEmptyStr(action)||Utils.isEmptyStr(para)) {
				log.error("设备授权服务器连接参数异常！");
				return "";
			}
			if (!Utils.isConnectionOK(host, Integer.valueOf(port))) {
				log.error("授权服务器连接异常！");
				return "";
			}
			if(!isActionAndParaLegal(action, para)){
				log.error("请求"+action+"或者参数"+para+"不合法！");
				return "";
			}
			// The cipher must exist before the URL is assembled, since every query value, the
			// fixed password included, is DES-encrypted.
			initDes();
			//建立url
			String requestStr = "http://"+host+":"+port+"/authorize?token="+desUtils.encrypt(token)
									+"&action="+desUtils.encrypt(action)
										+"&para="+desUtils.encrypt(para)
											+"&password="+desUtils.encrypt(PASSWORD);
			URL url = new URL(requestStr);	
			//建立httpurlconnection
			HttpURLConnection conn = (HttpURLConnection)url.openConnection();
			conn.setRequestMethod("GET");
			conn.setRequestProperty("content-type", "text/html");
			conn.setDoOutput(true);
			//检查连接是否正常
			int responseCode = conn.getResponseCode();
			// Any status other than 200 returns the empty result without reading the body.
			if (responseCode!=200) {
				return result;
			}
			BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "utf-8"));
			StringBuffer receiveBuffer = new StringBuffer();
			String line = "";
			while((line = in.readLine())!=null){
				receiveBuffer.append(line);
			}
			// An empty body becomes "[]", which has no result tags, so decryptResult fails on the
			// substring and returns an empty string.
			if (receiveBuffer.length()==0) {
				receiveBuffer.append("[]");
			}
			result = receiveBuffer.toString();
			in.close();
			conn.disconnect();
			return decryptResult(result);
	    } catch (Exception e) {
	    	log.error("请求异常！",e);
			return "";
		}
	}
	
	/**
	 * Checks format only. For isAuthorized and cancellSucess, the text before the first comma must
	 * be non-empty. For authorizeSucess, the parameter must be bracketed and have three non-empty
	 * leading parts: "[a,b,c]" splits into "[a", "b", "c]" and passes, while "[,,]" splits into
	 * "[", "", "]" and fails.
	 */
	public static boolean isActionAndParaLegal(String action,String para){
		if (!LEGAL_ACTIONS.contains(action)) {
			return false;
		}
		if (action.equals(ACTION_IS_AUTHORIZED)||action.equals(ACTION_CANCEL_SUCCESS)) {
			String[] paras = para.split(",");
			if (paras.length<1) {
				return false;
			}else if (Utils.isEmptyStr(paras[0])) {
				return false;
			}
			return true;
		}else if (action.equals(ACTION_AUTHORIZE_SUCCESS)) {
			if (!(para.startsWith("[")&&para.endsWith("]"))) {
				return false;
			}else {
				String[] paras = para.split(",");
				if (paras.length<3) {
					return false;
				}else if (Utils.isEmptyStr(paras[0])
						||Utils.isEmptyStr(paras[1])||
						Utils.isEmptyStr(paras[2])) {
					return false;
				}
			}
			return true;
		}else {
			return false;
		}
	}
	
	private static String decryptResult(String result) {
		String actualResult = "";
		try {
			int begin = result.indexOf("<result>");
			int end = result.indexOf("</result>");
			// Adding 8 skips the opening tag. A missing tag leaves invalid indexes, the substring
			// throws, and the catch yields an empty string.
			actualResult = desUtils.decrypt(result.substring(begin+8, end));
		} catch (Exception e) {
			log.error("授权服务器返回结果解密失败："+result);
		}
		return actualResult;
	}
	
	public static String HttpDecodeDes(String str){
		initDes();
		String result = "";
		try {
			result = desUtils.decrypt(str);
		} catch (Exception e) {
			log.error("授权服务器返回结果解密失败："+str);
		}
		return result;
	}
	
	/**
	 * Produces "[serial,regCode,company,useId,telephone]". The first part always holds at least
	 * the bracket, so the authorizeSucess check passes whenever regCode and company are non-empty.
	 */
	public static String generatePara(AuthorizeInfo info) {
		StringBuffer parafBuffer = new StringBuffer();
		parafBuffer.append("[");
		parafBuffer.append(info.getSerialNum());
		parafBuffer.append(",");
		parafBuffer.append(info.getRegCode());
		parafBuffer.append(",");
		parafBuffer.append(info.getCompany());
		parafBuffer.append(",");
		parafBuffer.append(info.getUseId());
		parafBuffer.append(",");
		parafBuffer.append(info.getTelephone());
		parafBuffer.append("]");
		return parafBuffer.toString();
	}
	
	public static String generateToken(){
		return "AAAAAA";
	}

}
