/*
 * Forwards received SMS messages and delivery reports to an external HTTP endpoint. It fills
 * placeholders in a configured URL template and sends the result as a GET or POST request.
 * messagesReceived ignores its argument and instead loads records from database "db1" with
 * getProcess(0), writing process value 1 or 2 back for each one. pushMessages walks the given
 * collection and writes back only successes. Both paths go through expandUrl and then sendRequest,
 * which picks the HTTP method from the "method" property. markMessage uses "dlr_url" for outbound
 * messages and then drops the message from the cache.
 */
package cn.alvarex.jdsmsserver.interfaces;

import cn.alvarex.InboundMessage;
import cn.alvarex.Message;
import cn.alvarex.OutboundMessage;
import cn.alvarex.helper.ExtStringBuilder;
import cn.alvarex.jdsmsserver.JDSMSServer;
import cn.alvarex.jdsmsserver.web.DbHelper;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.configuration.PropertiesConfiguration;

/**
 * HTTP interface. This interface allows JDSMSServer to notify other HTTP
 * servers of incoming messages.
 *
 */
public class HttpPush extends Interface<Integer>
{
	public HttpPush(String id, PropertiesConfiguration propertiesConfiguration, JDSMSServer service, InterfaceTypes type)
	{
		super(id, propertiesConfiguration, service, type);
		setDescription("Default HTTP interface.");
	}

	@Override
	public void messagesReceived(Collection<InboundMessage> msgList) throws Exception
	{

		String url = getProperty("get_url");
		getService().getLogger().logInfo("SMSServer: Interface HTTP: " + url, null, null);

		DbHelper _db = DbHelper.getDbHelper(JDSMSServer.getInstance().getProperties(), "db1");
		// The messages handled here come from the database rows with process value 0, not from
		// msgList, so the passed collection has no effect on what gets pushed.
		List<InboundMessage> list = _db.getProcess(0);

		for (int i = 0; i < list.size(); i++)
		{
			InboundMessage msg = list.get(i);
			// An exception for one record, such as a malformed expanded URL, is swallowed, so the
			// remaining records are still tried.
			try
			{
				// A missing get_url or any other message type skips the record and leaves its
				// database state untouched.
				if (url != null && (msg.getType() == Message.MessageTypes.INBOUND || msg.getType() == Message.MessageTypes.STATUSREPORT))
				{

					// expand the url
					String expandedUrl = expandUrl(url, msg);

					getService().getLogger().logInfo("SMSServer: Interface HTTP: " + expandedUrl, null, null);
					// Delivery the message to the suitable client

					URL httpURL = new URL(expandedUrl);
					boolean sendOK = this.sendRequest(httpURL);
					int times = 0;
					// The first attempt is followed by up to three retries 10 ms apart, so each
					// message gets at most four requests.
					while (!sendOK && times < 3)
					{
						Thread.sleep(10);
						sendOK = this.sendRequest(httpURL);
						times++;
					}
					if (times >= 3)
					{
						// 设置为待下次回调
						_db.updateProcess(msg.getPushMsgId(), 2);
						getService().getLogger().logError("调用url:" + httpURL + "失败,等待再次回调.", null, null);
					}
					if (sendOK)
					{
						// 设置为已经成功回调
						_db.updateProcess(msg.getPushMsgId(), 1);
					}
				}
			}
			catch (Exception ex)
			{

			}
		}
	}

	@Override
	public void pushMessages(Collection<InboundMessage> msgList) throws Exception
	{
		String url = getProperty("get_url");
		getService().getLogger().logInfo("SMSServer: Interface HTTP: " + url, null, null);
		for (InboundMessage msg : msgList)
		{
			// A failure on one message is swallowed so the loop moves on to the rest of the
			// collection.
			try
			{
				if (url != null && (msg.getType() == Message.MessageTypes.INBOUND || msg.getType() == Message.MessageTypes.STATUSREPORT))
				{

					// expand the url
					String expandedUrl = expandUrl(url, msg);

					getService().getLogger().logInfo("SMSServer: Interface HTTP: " + expandedUrl, null, null);
					URL targetURL = new URL(expandedUrl);
					// Delivery the message to the suitable client
					boolean isRequestOk = sendRequest(targetURL);

					int times = 0;
					while (!isRequestOk && times < 3)
					{
						Thread.sleep(10);
						isRequestOk = sendRequest(targetURL);
						times++;
					}
					// Unlike messagesReceived, no failure state is written here; only a successful
					// push changes the database record.
					if (times >= 3)
					{
						getService().getLogger().logError("调用url:" + targetURL + "失败,等待再次回调.", null, null);
					}
					if (isRequestOk)
					{
						DbHelper _db = DbHelper.getDbHelper(JDSMSServer
								.getInstance().getProperties(), "db1");
						_db.updateProcess(msg.getPushMsgId(), 1);
					}
				}
			}
			catch (Exception ex)
			{

			}
		}
	}

	@Override
	public void markMessage(OutboundMessage msg) throws Exception
	{

		// Without dlr_url no request is made. When a request is made, its boolean result is
		// discarded.
		String url = getProperty("dlr_url");
		if (url != null)
		{
			String expandedUrl = expandUrl(url, msg);
			sendRequest(new URL(expandedUrl));
		}
		// The cache entry is removed whether or not the notification succeeded.
		getMessageCache().remove(msg.getId());
	}

	boolean sendRequest(URL url) throws IOException
	{
		// Anything other than "POST", compared case-insensitively, means GET, including an absent
		// property.
		if ("POST".equalsIgnoreCase(getProperty("method")))
		{
			return sendPost(url);
		}
		else
		{
			// Default is GET
			return sendGet(url);
		}
	}

	/**
	 * Returns true only when the server answers 200; any exception during the exchange is turned
	 * into false.
	 */
	boolean sendPost(URL url) throws IOException
	{
		OutputStreamWriter ows = null;
		try
		{
			// The query string of the URL is sent as the POST body
			URL strippedURL = new URL(url.getProtocol(), url.getHost(), url.getPort(), url.getPath());
			getService().getLogger().logInfo("HTTP POST: " + strippedURL, null, null);
			HttpURLConnection conn = (HttpURLConnection) strippedURL.openConnection();
			conn.setDoOutput(true);
			ows = new OutputStreamWriter(conn.getOutputStream());
			// If the template has no query string, getQuery is null, and the resulting exception
			// is caught and reported as false.
			ows.write(url.getQuery());
			ows.flush();
			if(HttpsURLConnection.HTTP_OK!=conn.getResponseCode()){
				return false;
			}
			
		}
		catch (Exception e)
		{
			return false;
		}
		finally
		{
			// Closing happens in finally, so an IOException from close escapes the method, which
			// is why it declares IOException.
			if (ows != null)
			{
				ows.close();
			}

		}

		return true;
	}

	/**
	 * Sends the given URL as an HTTP(S) GET request.
	 */
	boolean sendGet(URL url) throws IOException
	{
		
		try
		{
			
			// getResponseCode is what actually sends the request; any status other than 200, for
			// example 201 or 204, counts as failure and triggers a retry in the callers.
			if(url.getProtocol().equalsIgnoreCase("https")){
				getService().getLogger().logInfo("HTTPS GET: " + url, null, null);
				HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
				if(HttpsURLConnection.HTTP_OK!=conn.getResponseCode()){
					return false;
				}
			}else{
				
				getService().getLogger().logInfo("HTTP GET: " + url, null, null);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();

				conn.setAllowUserInteraction(false);
				if(HttpsURLConnection.HTTP_OK!=conn.getResponseCode()){
					return false;
				}
			}

		}
		catch (Exception e)
		{
			return false;
		}
		
		
		return true;
	}

	/**
	 * gatewayId, date and text are URL-encoded with the "encoding" property (default UTF-8), while
	 * originator, memIndex and mpMemIndex are inserted as they are. Any encoding that is neither
	 * 7-bit nor 8-bit is reported as UCS2; for example, text "hi there" becomes "hi+there".
	 */
	private String expandUrl(String url, InboundMessage msg) throws UnsupportedEncodingException
	{
		ExtStringBuilder sb = new ExtStringBuilder(url);
		sb.replaceAll("%gatewayId%", URLEncoder.encode(msg.getGatewayId(), this.getProperty("encoding", "UTF-8")));
		sb.replaceAll("%encoding%", msg.getEncoding() == Message.MessageEncodings.ENC7BIT ? "7-bit"
				: (msg.getEncoding() == Message.MessageEncodings.ENC8BIT ? "8-bit" : "UCS2 (Unicode)"));
		// With no date, the %date% placeholder is left in the URL literally.
		if (msg.getDate() != null)
		{
			sb.replaceAll("%date%",
					URLEncoder.encode(msg.getDate().toString(), this.getProperty("encoding", "UTF-8")));
		}
		sb.replaceAll("%text%", URLEncoder.encode(msg.getText(), this.getProperty("encoding", "UTF-8")));
		sb.replaceAll("%originator%", msg.getOriginator());
		sb.replaceAll("%memIndex%", msg.getMemIndex());
		sb.replaceAll("%mpMemIndex%", msg.getMpMemIndex());
		return sb.toString();
	}

	/**
	 * This is the outbound variant used for delivery reports: refNo and failureCause are
	 * URL-encoded as well, while recipient, from and messageStatus are inserted unencoded.
	 */
	private String expandUrl(String url, OutboundMessage msg) throws UnsupportedEncodingException
	{
		ExtStringBuilder sb = new ExtStringBuilder(url);
		sb.replaceAll("%gatewayId%", URLEncoder.encode(msg.getGatewayId(), this.getProperty("encoding", "UTF-8")));
		sb.replaceAll("%encoding%", msg.getEncoding() == Message.MessageEncodings.ENC7BIT ? "7-bit"
				: (msg.getEncoding() == Message.MessageEncodings.ENC8BIT ? "8-bit" : "UCS2 (Unicode)"));
		if (msg.getDate() != null)
		{
			sb.replaceAll("%date%",
					URLEncoder.encode(msg.getDate().toString(), this.getProperty("encoding", "UTF-8")));
		}
		sb.replaceAll("%text%", URLEncoder.encode(msg.getText(), this.getProperty("encoding", "UTF-8")));
		sb.replaceAll("%refNo%", URLEncoder.encode(msg.getRefNo(), this.getProperty("encoding", "UTF-8")));
		sb.replaceAll("%recipient%", msg.getRecipient());
		sb.replaceAll("%from%", msg.getFrom());
		sb.replaceAll("%failureCause%",
				URLEncoder.encode((msg.getFailureCause().toString()), this.getProperty("encoding", "UTF-8")));
		sb.replaceAll("%messageStatus%", msg.getMessageStatus().toString());
		return sb.toString();
	}

}
