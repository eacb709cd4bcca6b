/*
 * Acts as the HTTP client for the remote SMS gateway service on port 8070 of serviceIp, offering
 * balance lookup, recharge, service application, registration and batch sending. getInstance
 * builds the one shared instance and loads userName, pwd and serviceIp from the JDSMSServer
 * properties, so it must run before any call that relies on those static fields. Every operation
 * puts URL-encoded values into a request and then scans the reply line by line for
 * <error>...</error>. The text of the last match becomes the returned code, and a non-200 status
 * or any exception gives "-1". errorCodeDescs turns those codes into messages for logging.
 */
package cn.alvarex;

import cn.alvarex.helper.Logger;
import cn.alvarex.jdsmsserver.JDSMSServer;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.io.FileUtils;

public class GatewayClientSms {

	private static String sdkCode = "YOUR_SDK_CODE";

	private static String pwd = "YOUR_PASSWORD";
	/**
	 * Cached message balance, shared by all callers. getInstance fills it from getBalance only
	 * when md.register is true, and it stays 0 otherwise.
	 */
	private static int surplusNumber = 0;

	private static String userName = "";

	private static String serviceIp = "203.0.113.10";

	private static GatewayClientSms instance = null;
	/**
	 * Maps the code strings returned by the gateway to readable descriptions. Codes not listed
	 * here give null from getErrorCodeDesc.
	 */
	private static Map<String, String> errorCodeDescs = new HashMap<String, String>();
	private boolean registerFlag = false;

	static {
		errorCodeDescs.put("-200", "远程数据库出错,请联系技术人员");
		errorCodeDescs.put("-9004", "用户代码有误");
		errorCodeDescs.put("-9003", "用户密码有误");
		errorCodeDescs.put("-1", "网络异常,请检查网络连接");
		errorCodeDescs.put("-3", "网关短信剩余条数不足,请及时充值...");
		errorCodeDescs.put("-9001", "http接口参数丢失");
		errorCodeDescs.put("-9005", "网关不存在");
		errorCodeDescs.put("-4", "序列号已存在");
		errorCodeDescs.put("-5", "网关服务申请失败");
		errorCodeDescs.put("-6", "充值失败");
		errorCodeDescs.put("-7", "卡号或密码错误");
	}

	public static int getSurplusNumber() {
		return surplusNumber;
	}

	public static void setSurplusNumber(int num) {
		surplusNumber = num;
	}

	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}

	/**
	 * Reads md.pwd again only when the cached password is empty, so an empty value set earlier is
	 * replaced from configuration on first use.
	 */
	public String getPwd() {
		if ("".equals(pwd))
			pwd = JDSMSServer.getInstance().getProperties().getString("md.pwd");
		return pwd;
	}
	public void setPwd(String pwd) {
		this.pwd = pwd;
	}

	/**
	 * Loads credentials and serviceIp before calling getBalance, because getBalance builds its URL
	 * from those static fields.
	 */
	public static GatewayClientSms getInstance() {
		if (instance != null) {
			return instance;
		} else {
			userName = JDSMSServer.getInstance().getProperties().getString("md.userName");
			pwd = JDSMSServer.getInstance().getProperties().getString("md.pwd");
			instance = new GatewayClientSms();
			serviceIp = JDSMSServer.getInstance().getProperties().getString("service.ip", "203.0.113.10");
			boolean isRegister = JDSMSServer.getInstance().getProperties().getBoolean("md.register", false);
			if (isRegister) {
				String balance = instance.getBalance();
				// Any reply starting with "-" collapses to -1. For example, "350" stores 350,
				// while "-9003" stores -1 rather than the specific code.
				surplusNumber = Integer.parseInt(balance.startsWith("-") ? "-1" : balance);
			}
			return instance;
		}
	}

	/**
	 * Reads the flag from configuration on every call, and any exception while reading it is
	 * treated as false.
	 */
	public boolean isRegister() {
		try {
			return JDSMSServer.getInstance().getProperties().getBoolean("md.register", false);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 短信服务查询剩余条数
	 * 
	 * @return 查询短信服务的剩余条数,失败返回-1
	 */
	public String getBalance() {
		// The bracketed tokens are placeholders that the replace calls below fill with UTF-8
		// URL-encoded credentials.
		String url = "http://" + serviceIp + ":8070/balance?userId=[userId]&password=[password]";
		String surplusNumber = "-1";
		try {
			String url2 = url.replace("[userId]", URLEncoder.encode(getUserName(), "UTF8"));
			url2 = url2.replace("[password]", URLEncoder.encode(getPwd(), "UTF8"));
			URL urls = new URL(url2);
			HttpURLConnection conn = (HttpURLConnection) urls.openConnection();

			int resposeCode = conn.getResponseCode();
			if (resposeCode == HttpURLConnection.HTTP_OK) {
				InputStream inStream = conn.getInputStream();
				BufferedReader br = new BufferedReader(new InputStreamReader(inStream));
				String temp;
				String xml = "";
				while ((temp = br.readLine()) != null) {
					// The greedy group matches within one line only. If several lines match, the
					// last one wins. A line "<error>350</error>" yields "350", and a reply with no
					// such tag leaves the default "-1".
					Pattern p = Pattern.compile("<error>(.*)</error>");
					Matcher match = p.matcher(temp);
					while (match.find()) {
						surplusNumber = match.group(1);
					}

				}
			} else {
				surplusNumber = "-1";
			}

		} catch (Exception e) {
			// surplusNumber still holds the last parsed code or "-1" here, so the description may
			// be null when that code is not in errorCodeDescs.
			Logger.getInstance().logError("查询网关" + serviceIp + "短信剩余条数失败,错误原因: " + GatewayClientSms.getErrorCodeDesc(surplusNumber), e, null);
			surplusNumber = "-1";
		}
		return surplusNumber;
	}

	/**
	 * 网关短信充值
	 * 
	 * @param cardNum
	 *            卡号
	 * @param cardPassword
	 *            密码
	 * @return -1为失败
	 */
	public String chargeFee(String cardNum, String cardPassword) {
		String resultCode = "-1";
		String url = "http://" + serviceIp + ":8070/charge?cardNum=[cardNum]&cardPassword=[cardPassword]&serialnum=[serialnum]";
		try {
			// The serialnum parameter carries the configured user name, not a separate serial
			// value.
			String url2 = url.replace("[serialnum]", URLEncoder.encode(getUserName(), "UTF8"));
			url2 = url2.replace("[cardNum]", URLEncoder.encode(cardNum, "UTF8"));
			url2 = url2.replace("[cardPassword]", URLEncoder.encode(cardPassword, "UTF8"));
			URL urls = new URL(url2);
			HttpURLConnection conn = (HttpURLConnection) urls.openConnection();
			int resposeCode = conn.getResponseCode();
			if (resposeCode == HttpURLConnection.HTTP_OK) {
				InputStream inStream = conn.getInputStream();
				BufferedReader br = new BufferedReader(new InputStreamReader(inStream));
				String temp;
				String xml = "";
				while ((temp = br.readLine()) != null) {
					Pattern p = Pattern.compile("<error>(.*)</error>");
					Matcher match = p.matcher(temp);
					while (match.find()) {
						resultCode = match.group(1);
					}

				}
			} else {
				resultCode = "-1";
			}

		} catch (Exception e) {
			Logger.getInstance().logError("网关充值失败", e, null);
			resultCode = "-1";
		}
		return resultCode;
	}

	/**
	 * 申请网关服务
	 * 
	 * @param serialNum
	 *            序列号
	 * @param pwd
	 *            用户密码
	 * @param telephone
	 *            电话
	 * @param companyName
	 *            公司名称
	 * @param userDesc
	 *            用户描述
	 * @return errorCode -5申请失败,-4序列号已存在,-1为网络或HTTP错误
	 */
	public String gatewayApply(String serialNum, String pwd, String telephone, String companyName, String userDesc) {
		String resultCode = "-1";
		// Unlike register and getBalance, this request uses the pwd argument given by the caller
		// and ignores the stored password.
		String url = "http://" + serviceIp + ":8070/apply?serialnum=[serialnum]&pwd=[pwd]&telephone=[telephone]&companyName=[companyName]&userDesc=[userDesc]";
		try {
			String url2 = url.replace("[serialnum]", URLEncoder.encode(serialNum, "UTF8"));
			url2 = url2.replace("[pwd]", URLEncoder.encode(pwd, "UTF8"));
			url2 = url2.replace("[telephone]", URLEncoder.encode(telephone, "UTF8"));
			url2 = url2.replace("[companyName]", URLEncoder.encode(companyName, "UTF8"));
			url2 = url2.replace("[userDesc]", URLEncoder.encode(userDesc, "UTF8"));
			URL urls = new URL(url2);
			HttpURLConnection conn = (HttpURLConnection) urls.openConnection();
			int resposeCode = conn.getResponseCode();
			if (resposeCode == HttpURLConnection.HTTP_OK) {
				InputStream inStream = conn.getInputStream();
				BufferedReader br = new BufferedReader(new InputStreamReader(inStream));
				String temp;
				String xml = "";
				while ((temp = br.readLine()) != null) {
					Pattern p = Pattern.compile("<error>(.*)</error>");
					Matcher match = p.matcher(temp);
					while (match.find()) {
						resultCode = match.group(1);
					}

				}
			} else {
				resultCode = "-1";
			}

		} catch (Exception e) {
			Logger.getInstance().logError("网关服务申请失败", e, null);
			resultCode = "-1";
		}
		return resultCode;
	}

	/**
	 * Sends the stored credentials to /register and returns the last <error> value in the reply,
	 * or "-1" on HTTP or network failure.
	 */
	public String register() {
		String url = "http://" + serviceIp + ":8070/register?userId=[userId]&password=[password]";
		String resultCode = "-1";
		try {
			String url2 = url.replace("[userId]", URLEncoder.encode(getUserName(), "UTF8"));
			url2 = url2.replace("[password]", URLEncoder.encode(getPwd(), "UTF8"));
			URL urls = new URL(url2);
			HttpURLConnection conn = (HttpURLConnection) urls.openConnection();
			int resposeCode = conn.getResponseCode();
			if (resposeCode == HttpURLConnection.HTTP_OK) {
				InputStream inStream = conn.getInputStream();
				BufferedReader br = new BufferedReader(new InputStreamReader(inStream));
				String temp;
				String xml = "";
				while ((temp = br.readLine()) != null) {
					Pattern p = Pattern.compile("<error>(.*)</error>");
					Matcher match = p.matcher(temp);
					while (match.find()) {
						resultCode = match.group(1);
					}

				}
			} else {
				resultCode = "-1";
			}

		} catch (Exception e) {
			Logger.getInstance().logError("网关服务注册失败", e, null);
			resultCode = "-1";
		}
		return resultCode;
	}

	/**
	 * 发送短信
	 * 
	 * @return 网关返回的错误码,-1为网络或HTTP错误,-30为处理异常
	 */
	public String SendMessage(List<OutboundMessage> messages) {
		// "-30" survives only when an OK reply contains no <error> tag, or when building the batch
		// fails in the outer try.
		String errorNumber = "-30";
		try {
			StringBuffer sb2 = new StringBuffer();
			StringBuffer sb3 = new StringBuffer();
			for (int i = 0; i < messages.size(); i++) {
				OutboundMessage outboundMessage = messages.get(i);
				// Recipients are joined with commas, and the trailing comma is removed at the
				// recipient substitution further down.
				sb3.append(outboundMessage.getRecipient() + ",");
				String text = outboundMessage.getText();

				// 处理签名
				String signature = JDSMSServer.getInstance().getProperties().getString("settings.signature", "");
				if (signature != null && !signature.isEmpty()) {
					signature = "【" + signature + "】";
				} else {
					signature = "【示例】";
				}
				text += signature;

				// Each message loses any "~" and gets one appended, so "~" marks the end of each
				// message in the joined text. For example, "a~b" with signature X becomes
				// "ab【X】~".
				text = text.replaceAll("%", "％");
				text = text.replaceAll("~", "") + "~";
				// Each text is encoded on its own and then concatenated, so sb2 is already
				// URL-encoded and is inserted below without being encoded again.
				sb2.append(URLEncoder.encode(text, "UTF8"));
			}
			String url = "http://" + serviceIp + ":8070/send";
			String parameter = "userId=[userId]&password=[password]&recipient=[recipient]&text=[text]&gateway=md";
			HttpURLConnection con = null;
			try {
				parameter = parameter.replace("[userId]", URLEncoder.encode(getUserName(), "UTF8"));
				parameter = parameter.replace("[password]", URLEncoder.encode(getPwd(), "UTF8"));
				// An empty message list makes this substring(0, -1), which throws. The inner catch
				// then logs it and returns "-1".
				parameter = parameter.replace("[recipient]", URLEncoder.encode(sb3.substring(0, sb3.length() - 1), "UTF8"));
				parameter = parameter.replace("[text]", sb2);
				URL postUrl = new URL(url);
				con = (HttpURLConnection) postUrl.openConnection();
				con.setRequestMethod("POST");
				con.setConnectTimeout(0);
				con.setInstanceFollowRedirects(true);
				con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

				con.setDefaultUseCaches(false);
				con.setDoOutput(true);
				// Writing and closing the body before getResponseCode is needed, because
				// getResponseCode sends the request and locks the output.
				PrintWriter writer = new PrintWriter(con.getOutputStream());
				writer.print(parameter);
				writer.close();
				int resultCode = con.getResponseCode();
				if (resultCode == HttpURLConnection.HTTP_OK) {
					InputStream inStream = con.getInputStream();
					BufferedReader br = new BufferedReader(new InputStreamReader(inStream));
					String temp;
					while ((temp = br.readLine()) != null) {
						Pattern p = Pattern.compile("<error>(.*)</error>");
						Matcher match = p.matcher(temp);
						while (match.find()) {
							errorNumber = match.group(1);
						}

					}
				} else {
					errorNumber = "-1"; // 返回http状态错误
				}
			} catch (Exception e) {
				Logger.getInstance().logError("GatewayClinetSms->SendMessage occur error", e, null);
				errorNumber = "-1";
			}
			return errorNumber;
		} catch (Exception e) {
			Logger.getInstance().logError("GatewayClientSms: sending messages4Gateway exception!", e, null);
			return "-30";
		}
	}

	public static String getErrorCodeDesc(String errorCode) {
		return errorCodeDescs.get(errorCode);
	}

	/**
	 * Manual test that sends three identical messages to one number through the singleton and
	 * prints the resulting gateway code.
	 */
	public static void main(String[] args) throws UnsupportedEncodingException, ConfigurationException {

		new PropertiesConfiguration(FileUtils.getFile(new String[] { System.getProperty("user.dir"), "conf", "JDSMSServer.conf" }));

		List<OutboundMessage> messages = new ArrayList<OutboundMessage>();
		for (int i = 0; i < 3; i++) {
			OutboundMessage outboundMessage = new OutboundMessage("13800000000", "测试,#");
			messages.add(outboundMessage);
		}
		System.out.println(GatewayClientSms.getInstance().SendMessage(messages));

	}

}
