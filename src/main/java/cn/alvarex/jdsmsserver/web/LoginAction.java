/*
 * One servlet answers three paths and chooses the handler by servlet path, so ConsoleHttpServer
 * maps all three to this holder. /captcha stores a new code in the session and streams it as a
 * PNG. /login checks that code once, looks the user up through DbHelper for db1, and compares the
 * password. /logout ends the session. Any path other than /captcha or /logout is treated as login.
 */
package cn.alvarex.jdsmsserver.web;

import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

import cn.alvarex.jdsmsserver.JDSMSServer;

/**
 * 登录 (/login)、注销 (/logout) 与验证码图片 (/captcha)。 <br>
 * 登录成功后会话属性 user 为登录的用户。
 */
public class LoginAction extends HttpServlet {

	private static final long serialVersionUID = 1L;

	/** 会话中保存验证码的属性名 */
	public static final String CODE_KEY = "validateCode";

	protected Logger log = Logger.getRootLogger();

	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		String path = request.getServletPath();
		if ("/captcha".equals(path)) {
			captcha(request, response);
		} else if ("/logout".equals(path)) {
			logout(request, response);
		} else {
			login(request, response);
		}
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		doGet(request, response);
	}

	private void captcha(HttpServletRequest request, HttpServletResponse response) throws IOException {
		ValidateCodeCreater vcc = new ValidateCodeCreater();
		String code = vcc.randomNum(4);
		request.getSession(true).setAttribute(CODE_KEY, code);
		BufferedImage image = vcc.CheckCodes(code, 90, 30, 20, 4, 8, 20, 9);
		response.setContentType("image/png");
		// These headers stop browsers and proxies from caching the image, so each reload shows the
		// code now held in the session.
		response.setHeader("Cache-Control", "no-cache");
		response.setHeader("Pragma", "no-cache");
		response.setDateHeader("Expires", 0);
		ImageIO.write(image, "png", response.getOutputStream());
	}

	private void logout(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// getSession(false) avoids creating a session only to invalidate it.
		HttpSession session = request.getSession(false);
		if (session != null) {
			session.invalidate();
		}
		response.sendRedirect(request.getContextPath() + "/login.jsp");
	}

	private void login(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		request.setCharacterEncoding("UTF-8");
		String userId = request.getParameter("userId");
		String password = request.getParameter("password");
		String code = request.getParameter("code");
		// A missing userId means the page was opened directly. The form is shown without an error,
		// and the stored captcha is left untouched.
		if (userId == null) {
			request.getRequestDispatcher("/login.jsp").forward(request, response);
			return;
		}
		HttpSession session = request.getSession(true);
		String sessionCode = (String) session.getAttribute(CODE_KEY);
		// 验证码只能使用一次
		session.removeAttribute(CODE_KEY);
		String error = null;
		// The code was already removed before this check, so a wrong guess also uses it up and the
		// user needs a new image. Spaces around the typed code are ignored, and the comparison is
		// case-sensitive. The database is reached only after this check passes.
		if (sessionCode == null || code == null || !sessionCode.equals(code.trim())) {
			error = "验证码错误，请重新输入！";
		} else {
			try {
				DbHelper db = DbHelper.getDbHelper(JDSMSServer.getInstance().getProperties(), "db1");
				User user = db.findUserById(userId.trim());
				// The password is compared by plain string equality. An unknown user and a wrong
				// or missing password give the same message.
				if (user == null || password == null || !password.equals(user.getPassword())) {
					error = "用户名或密码错误！";
				} else {
					// Invalidating and recreating the session gives the logged-in user a new
					// session id, so an id issued before login does not carry over.
					session.invalidate();
					session = request.getSession(true);
					session.setAttribute("user", user);
					log.info("用户登录：" + user.getUserId());
					// After login the browser is sent to the Init method of the SMS action.
					response.sendRedirect(request.getContextPath() + "/smsAction?action=Init");
					return;
				}
			} catch (Exception e) {
				log.error("登录出现异常", e);
				error = "系统繁忙，请稍后再试！";
			}
		}
		// Every failure path reaches this point and shows login.jsp again with the error
		// attribute.
		request.setAttribute("error", error);
		request.getRequestDispatcher("/login.jsp").forward(request, response);
	}
}
