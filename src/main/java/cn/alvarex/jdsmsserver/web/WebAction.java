/*
 * Base servlet that runs an action method chosen by request parameter. Each request first checks
 * the session for a logged-in user. It then copies request parameters onto the servlet's own
 * fields by reflection and calls the declared method named in action, passing the request and
 * response. findForward copies the concrete class's fields back to request attributes before
 * forwarding or redirecting, so pages read the values the action worked with. The bound values
 * live in instance fields shared by all requests, so doGet handles one request at a time per
 * instance.
 */
package cn.alvarex.jdsmsserver.web;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

public class WebAction extends HttpServlet {

	private static final long serialVersionUID = -7268810629164578291L;

	/**
	 * Name of the method to run. It is the only WebAction field isBindable lets a parameter set,
	 * and it is reset to null at the start of each request.
	 */
	protected String action = null;
	
	protected Logger log = Logger.getRootLogger();

	private boolean validate(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		// Creates a session when none exists, so the check comes down to whether a user attribute
		// is present.
		HttpSession session = request.getSession(true);
		User o = (User) session.getAttribute("user");
		try {
			if (o != null)
				return true;
		} catch (Exception e) {
		}
		// Not logged in: forwards to error.jsp with errCode 1 and tells doGet to stop.
		request.setAttribute("error","登录已失效或者没有登录，系统即将返回到登录页面");
		request.setAttribute("errCode",new Integer(1));
		this.findForward("error.jsp",true, request, response);
		return false;

	}

	protected void doGet(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		// Requests are serialized on this instance because action and the bound fields are
		// per-instance state. Only action is reset, so a parameter missing from a request leaves
		// the earlier request's value in place.
		synchronized (this) {
		action = null;
		try{
		request.setCharacterEncoding("UTF8");
		if (!this.validate(request, response))
			return;
		// 页面参数绑定
		paramToField(request, response);
		// 执行行为
		invoke(request, response);
		return;
		}catch(Exception e){
			// Any failure in binding or in the action itself, including a missing or unknown
			// action, ends at error.jsp with errCode 10000.
			request.setAttribute("error", "系统繁忙，请稍后再试！");
			request.setAttribute("errCode", new Integer(10000));
			this.findForward("error.jsp",true, request, response);
			return;
		}
		}
	}

	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		doGet(request, response);
	}

	/**
	 * Maps primitive field types to their wrapper classes so paramToValue can find a static
	 * valueOf(String). char maps to String so the raw text is assigned, and all other types are
	 * returned unchanged.
	 */
	private Class<?> checkClass(Field f) {
		Class<?> cls = f.getType();
		if (cls.equals(int.class)) {
			return Integer.class;
		} else if (cls.equals(float.class)) {
			return Float.class;
		} else if (cls.equals(long.class)) {
			return Long.class;
		} else if (cls.equals(double.class)) {
			return Double.class;
		} else if (cls.equals(byte.class)) {
			return Byte.class;
		} else if (cls.equals(char.class)) {
			return String.class;
		} else if (cls.equals(short.class)) {
			return Short.class;
		} else if (cls.equals(boolean.class)) {
			return Boolean.class;
		}
		return cls;
	}

	// 参数绑定值属性
	@SuppressWarnings("unchecked")
	protected void paramToField(HttpServletRequest request,
			HttpServletResponse response) {
		Set<Map.Entry<String, Object[]>> rs = (Set) request.getParameterMap()
				.entrySet();
		Object o = null;
		// Each parameter is bound separately and its exceptions are ignored, so one bad value,
		// e.g. pageIndex1=abc, leaves that field as it was without stopping the rest.
		for (Map.Entry<String, Object[]> entry : rs) {
			try {
				paramToValue(this, entry.getKey(), entry.getValue());
			} catch (Exception e) {
			}
		}
		o = null;
	}

	protected void fieldToAttr(HttpServletRequest request,
			HttpServletResponse response) {
		Class<?> cls = this.getClass();
		// Only fields declared by the concrete class are exposed, each under its own name;
		// setAccessible lets private ones be read too.
		Field[] field = cls.getDeclaredFields();
		for (int i = 0; i < field.length; i++) {
			String key = null;
			Field f = field[i];
			try {
				f.setAccessible(true);
				key = f.getName();
				request.setAttribute(key, f.get(this));
			} catch (Exception e) {
				log.error("Action绑定属性失败："+key,e);
			}
		}
	}

	// 方法调用
	protected void invoke(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		Class<?> cls = this.getClass();
		try {
			// Looks only at methods declared by the concrete class that take (request, response);
			// a null action makes the lookup throw. Errors thrown by the target arrive wrapped in
			// InvocationTargetException, are logged, and are rethrown to doGet.
			Method method = cls.getDeclaredMethod(action,
					HttpServletRequest.class, HttpServletResponse.class);
			method.setAccessible(true);
			method.invoke(this, request, response);
		} catch (Exception e) {
			log.error("Action调用方法失败："+action,e);
			throw e;
		}

	}

	protected void findForward(String path,boolean isForward,
			HttpServletRequest request, HttpServletResponse response) {
		// 绑定属性
		fieldToAttr(request, response);
		try {
			// A forward keeps the request attributes; a redirect sends the client to path, and the
			// attributes set here are lost. Any failure is ignored.
			if(isForward)
					request.getRequestDispatcher(path).forward(request, response);
				else
					response.sendRedirect(path);
		} catch (Exception e) {
		}
	}

	// 按参数名为对象属性赋值，支持 a.b 形式的嵌套属性
	@SuppressWarnings("unchecked")
	protected void paramToValue(Object object, String k, Object[] value)
			throws SecurityException, IllegalArgumentException,
			IllegalAccessException, InstantiationException,
			NoSuchMethodException, InvocationTargetException {
		Class<?> cls = null;
		Object o = null;
		Field f = null;
		int count = 0;
		count = k.indexOf('.');
		// Plain name: the field is looked up in the object's class and then only its direct
		// superclass; unknown names are skipped.
		if (count < 0) {
			try {
				f = object.getClass().getDeclaredField(k);
			} catch (NoSuchFieldException e) {
				try {
					f = object.getClass().getSuperclass().getDeclaredField(k);
				} catch (NoSuchFieldException e1) {
					return;
				}
			}
			if (!isBindable(f)) {
				return;
			}
			f.setAccessible(true);
			cls = this.checkClass(f);
			// Arrays get every value and String fields get the first. Other types go through
			// valueOf, e.g. pageIndex1=3 becomes Integer.valueOf("3").
			if (cls.isArray()) {
				f.set(object, value);
			} else {
				if (cls.equals(String.class)) {
					f.set(object, value[0]);
				} else {
					Method method = cls.getDeclaredMethod("valueOf",
							String.class);
					o = method.invoke(cls, value[0]);
					f.set(object, o);
				}
			}
			return;
		} else {
			String key = null;
			String tmpName = null;
			// Dotted name: splits at the first dot, so a.b.c binds field a and then recurses with
			// b.c on that object. Field a is created with its no-argument constructor when it is
			// null.
			key = k.substring(0, count);
			tmpName = k.substring(count + 1);
			try {
				f = object.getClass().getDeclaredField(key);
			} catch (NoSuchFieldException e) {
				try {
					f = object.getClass().getSuperclass().getDeclaredField(key);
				} catch (NoSuchFieldException e1) {
					return;
				}
			}
			if (!isBindable(f)) {
				return;
			}
			f.setAccessible(true);
			o = f.get(object);
			if (o == null) {
				o = f.getType().newInstance();
				f.set(object, o);
			}
			this.paramToValue(o, tmpName, value);
		}

	}

	// 仅 action 及子类的实例属性可由请求参数赋值
	private boolean isBindable(Field f) {
		// Static fields are never bound. Of WebAction's own fields only action is, and every field
		// declared elsewhere, including in nested objects, is bindable.
		if (Modifier.isStatic(f.getModifiers())) {
			return false;
		}
		if (f.getDeclaringClass() == WebAction.class) {
			return "action".equals(f.getName());
		}
		return true;
	}

	@Override
	public void init() throws ServletException {
		super.init();
	}

}
