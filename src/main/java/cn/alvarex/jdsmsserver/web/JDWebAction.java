/*
 * Base servlet for the console actions. Every GET or POST runs under a lock on the servlet
 * instance. It copies request parameters into this object's fields by reflection, then calls the
 * subclass method named by the action parameter with (request, response). findForward copies the
 * subclass's declared fields back into request attributes before forwarding or redirecting. Any
 * exception from the action method ends on error.jsp with a generic message. Fields carry
 * per-request data on a shared instance, so the lock serializes all requests to one action
 * servlet.
 */
package cn.alvarex.jdsmsserver.web;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

/**
 * 函数说明:处理接受用户的参数，并根据传递参数跳转到相应的处理控制
 */
public class JDWebAction
  extends HttpServlet
{
  private static final long serialVersionUID = -7268810629164578291L;

  // 请求类型
  protected String action = null;

  // 日志
  protected Logger log = Logger.getRootLogger();

  // 上传路径
  protected File uploadPath;

  // 临时路径
  protected File tempPath;

  public String getLogLevel() {
    return this.log.getLevel().toString();
  }

  /**
   * Returns true for every request, so doGet never stops here.
   */
  private boolean validate(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException
  {
    return true;
  }

  protected void doGet(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException
  {
    synchronized (this) {
    // Only action is reset per request; the other fields keep their previous values unless this
    // request supplies them. Without an action parameter, invoke looks up a null name, throws, and
    // the error page is shown.
    this.action = null;
    try {
      // This must run before any parameter is read, which paramToField does next. It sets the
      // charset used to decode the request body, so POST text is read as GB2312.
      request.setCharacterEncoding("gb2312");
      if (!validate(request, response)) {
        return;
      }
      paramToField(request, response);

      invoke(request, response);
    } catch (Exception e) {
      this.log.error("请求出现异常", e);
      request.setAttribute("error", "系统繁忙，请稍后再试！");
      request.setAttribute("errCode", new Integer(10000));
      // findForward also copies the fields into attributes, so the error page sees the same values
      // as a normal page.
      findForward("error.jsp", true, request, response);
    }
    }
  }

  protected void doPost(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException
  {
    doGet(request, response);
  }

  /**
   * Maps primitive field types to their wrapper classes so paramToValue can call the wrapper's
   * static valueOf(String). char maps to String, so it takes the plain-string branch.
   */
  private Class<?> checkClass(Field field)
  {
    Class clazz = field.getType();

    if (clazz.equals(Integer.TYPE)) {
      return Integer.class;
    }
    if (clazz.equals(Float.TYPE)) {
      return Float.class;
    }
    if (clazz.equals(Long.TYPE)) {
      return Long.class;
    }
    if (clazz.equals(Double.TYPE)) {
      return Double.class;
    }
    if (clazz.equals(Byte.TYPE)) {
      return Byte.class;
    }
    if (clazz.equals(Character.TYPE)) {
      return String.class;
    }
    if (clazz.equals(Short.TYPE)) {
      return Short.class;
    }
    if (clazz.equals(Boolean.TYPE)) {
      return Boolean.class;
    }
    return clazz;
  }

  /**
   * Static fields are never written. Of the fields declared on JDWebAction itself, only action is
   * bindable, so a request cannot set log, uploadPath or tempPath. Every field declared elsewhere
   * is bindable.
   */
  private boolean isBindable(Field field)
  {
    if (Modifier.isStatic(field.getModifiers())) {
      return false;
    }
    return !field.getDeclaringClass().equals(JDWebAction.class) || 
      field.getName().equals("action");
  }

  protected void paramToField(HttpServletRequest request, HttpServletResponse response)
  {
    Map params = request.getParameterMap();
    Set entrys = params.entrySet();
    // Each parameter is bound on its own. A failure, such as "abc" for an int field, is swallowed:
    // that field keeps its old value and the remaining parameters are still bound.
    for (Iterator i$ = entrys.iterator(); i$.hasNext(); ) { Map.Entry entry = (Map.Entry)i$.next();
      try {
        paramToValue(this, (String)entry.getKey(), (Object[])entry
          .getValue());
      }
      catch (Exception e)
      {
      }
    }
  }

  protected void fieldToAttr(HttpServletRequest request, HttpServletResponse response)
  {
    // Only fields declared on the concrete subclass are exported, each under its own name; action
    // and the other inherited fields are not.
    Field[] fields = getClass().getDeclaredFields();
    for (int i = 0; i < fields.length; i++) {
      String name = null;
      Field field = fields[i];
      try {
        field.setAccessible(true);
        name = field.getName();
        request.setAttribute(name, field.get(this));
      } catch (Exception e) {
        this.log.error("Action绑定属性失败：" + name, e);
      }
    }
  }

  protected void invoke(HttpServletRequest request, HttpServletResponse response) throws Exception
  {
    try {
      // Only methods declared on the concrete class are found, whether public or private, with
      // exactly the (HttpServletRequest, HttpServletResponse) parameters. Example: action=Init
      // calls Init(request, response).
      Method method = getClass().getDeclaredMethod(this.action, new Class[] { HttpServletRequest.class, 
        HttpServletResponse.class });
      method.setAccessible(true);
      method.invoke(this, new Object[] { request, response });
    } catch (Exception e) {
      this.log.error("Action调用方法失败：" + this.action, e);
      // The exception is rethrown after logging so doGet shows the error page. An exception thrown
      // inside the action arrives wrapped in InvocationTargetException.
      throw e;
    }
  }

  /**
   * With isForward true the same request continues, so the attributes set by fieldToAttr reach the
   * page. A redirect makes the browser send a new request, so those attributes are lost and path
   * is sent as given.
   */
  protected void findForward(String path, boolean isForward, HttpServletRequest request, HttpServletResponse response)
  {
    fieldToAttr(request, response);
    try
    {
      if (isForward)
        request.getRequestDispatcher(path).forward(request, response);
      else
        response.sendRedirect(path);
    }
    catch (Exception e) {
      // Failures are only logged; the caller cannot tell that the page was not shown.
      this.log.error("转发出现异常", e);
    }
  }

  /**
   * Binds one parameter path to obj. A plain name sets a field. A dotted name such as
   * "condition.type" steps into the field condition, creating it if it is null, and binds "type"
   * there recursively. Fields are looked up on obj's class and then on its direct superclass only;
   * an unknown name is ignored.
   */
  protected void paramToValue(Object obj, String path, Object[] value)
    throws SecurityException, IllegalArgumentException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException
  {
    int index = path.indexOf('.');
    String name;
    Field field;
    String subPath;
    Class clazz;
    Method method;
    if (index < 0) {
      name = path;
      try {
        field = obj.getClass().getDeclaredField(name);
      } catch (NoSuchFieldException e) {
        try {
          field = obj.getClass().getSuperclass().getDeclaredField(name);
        } catch (NoSuchFieldException ex) {
          return;
        }
      }
      if (!isBindable(field)) {
        return;
      }
      field.setAccessible(true);
      clazz = checkClass(field);
      if (clazz.isArray()) {
        // The container's String[] is stored as is, with every value of a repeated parameter.
        // Example: ids=1&ids=2 stores {"1","2"}.
        field.set(obj, value);
      } else if (clazz.equals(String.class)) {
        // When the parameter repeats, only its first value is used.
        field.set(obj, value[0]);
      } else {
        // The wrapper's valueOf parses the text, for example "3" into Integer 3, which field.set
        // unboxes into an int field. For a boolean field, any text other than "true" (in any case)
        // gives false.
        method = clazz.getDeclaredMethod("valueOf", new Class[] { String.class });

        field.set(obj, method.invoke(clazz, new Object[] { 
          value[0] }));
      }
    }
    else {
      name = path.substring(0, index);
      subPath = path.substring(index + 1);
      try {
        field = obj.getClass().getDeclaredField(name);
      } catch (NoSuchFieldException e) {
        try {
          field = obj.getClass().getSuperclass().getDeclaredField(name);
        } catch (NoSuchFieldException ex) {
          return;
        }
      }
      if (!isBindable(field)) {
        return;
      }
      field.setAccessible(true);
      Object subObj = field.get(obj);
      if (subObj == null) {
        // A null nested object is created with its no-argument constructor before binding into it.
        // For example, Condition is created on the first condition.* parameter and then kept on
        // the servlet for later requests.
        subObj = field.getType().newInstance();
        field.set(obj, subObj);
      }
      paramToValue(subObj, subPath, value);
    }
  }

  public void init()
    throws ServletException
  {
    this.uploadPath = FileUtils.getFile(new String[] { System.getProperty("user.dir"), "infos" });
    if (!this.uploadPath.exists()) {
      this.uploadPath.mkdir();
    }
    // getRealPath resolves temp inside the context's resource base, the web folder that
    // ConsoleHttpServer sets.
    this.tempPath = new File(getServletContext().getRealPath("temp"));
    if (!this.tempPath.exists()) {
      this.tempPath.mkdir();
    }
    super.init();
  }
}
