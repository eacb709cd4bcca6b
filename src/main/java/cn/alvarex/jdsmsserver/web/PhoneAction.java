/*
 * Serves the phone client over HTTP. One servlet reads the action parameter and calls the matching
 * method on the PhoneInfoCache singleton with request parameters. Only getMessages prints a
 * result, as UTF-8 plain text. POST is handled exactly like GET.
 */
package cn.alvarex.jdsmsserver.web;

import java.io.IOException;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 手机客户端的接口 (/phone)。参数 action 是 PhoneInfoCache 的方法名: addPhoneDevice, getMessages,
 * setSentMessages, setSentForwardMessages, addInMessage; 其余参数与该方法的参数同名 (UTF-8),
 * addInMessage 的 date 为毫秒数。回写方法的返回值, 无返回值时回写为空。
 */
public class PhoneAction extends HttpServlet {

	private static final long serialVersionUID = 1L;

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// Must run before any getParameter call, or the container may already have decoded the
		// parameters with its default charset.
		request.setCharacterEncoding("UTF-8");
		response.setContentType("text/plain;charset=UTF-8");
		String action = request.getParameter("action");
		PhoneInfoCache cache = PhoneInfoCache.getInstance();
		try {
			if ("addPhoneDevice".equals(action)) {
				cache.addPhoneDevice(request.getParameter("deviceInfo"), request.getParameter("phoneImei"),
						request.getParameter("phoneNo"), request.getParameter("battery"),
						request.getParameter("chargingStatus"), request.getParameter("powerStatus"),
						request.getParameter("powerLoadStatus"));
			} else if ("getMessages".equals(action)) {
				response.getWriter().print(cache.getMessages(request.getParameter("usingGatewayId")));
			} else if ("setSentMessages".equals(action)) {
				// A missing or non-numeric messageId makes Long.parseLong throw
				// NumberFormatException, which is wrapped in a ServletException below.
				cache.setSentMessages(Long.parseLong(request.getParameter("messageId")), request.getParameter("phone"),
						request.getParameter("message"));
			} else if ("setSentForwardMessages".equals(action)) {
				cache.setSentForwardMessages(request.getParameter("number"), request.getParameter("content"),
						request.getParameter("gatewayId"));
			} else if ("addInMessage".equals(action)) {
				// date is epoch milliseconds; encoding must parse as an int, e.g. "8" becomes 8.
				cache.addInMessage(new Date(Long.parseLong(request.getParameter("date"))),
						request.getParameter("senderPhoneNumber"), request.getParameter("content"),
						request.getParameter("gatewayId"), request.getParameter("otherInfo"),
						Integer.parseInt(request.getParameter("encoding")));
			} else {
				// An absent or unknown action gets 400 and makes no cache call.
				response.sendError(HttpServletResponse.SC_BAD_REQUEST);
			}
		} catch (ServletException e) {
			// Servlet and I/O errors pass through unchanged so the container sees their original
			// type; anything else, such as parse failures, is wrapped.
			throw e;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new ServletException(e);
		}
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doGet(request, response);
	}
}
