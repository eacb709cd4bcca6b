/*
 * Serves the system-administration pages of the SMS server. Each public method is one handler that
 * takes a servlet request and either forwards to a JSP or writes an XML or script reply directly.
 * Handlers read their input from the instance fields userId, password, userDesc, pageIndex,
 * addNumber and condition, get a DbHelper for the "db1" database from the server properties, and
 * call one DbHelper operation. Failures become a localized database-failure message, an error code
 * in the XML, or a log entry. User data can also be exported to an .xls file and bulk-imported
 * from an uploaded .xls or .xlsx sheet, with rows validated, checked against existing ids and
 * inserted through batched JDBC statements.
 */
package cn.alvarex.jdsmsserver.web;

import cn.alvarex.AGateway;
import cn.alvarex.Service;
import cn.alvarex.jdsmsserver.JDSMSServer;
import cn.alvarex.jdsmsserver.ResourceManager;
import cn.alvarex.otherModem.bigdipper.BDDeviceInfoGetter;
import cn.alvarex.otherModem.driver.loraDriver.LoRaDriver;
import cn.alvarex.otherModem.nbiot.NbIoTDeviceInfoGetter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Handlers keep no state of their own beyond the fields below; showChargeInfo and msgRecord are
 * the only handlers that write to those fields.
 */
public class SystemManagerAction extends JDWebAction {

	private static final long serialVersionUID = 1L;
	/**
	 * Target user id for add, modify, show, top-up and charge-record lookups; the charge-record
	 * handlers rewrite an empty value to null and back.
	 */
	private String userId;
	private String password;
	private String userDesc;
	/**
	 * Page number passed straight to the DbHelper list queries; the handlers that forward to the
	 * user list always go back to page 1 instead.
	 */
	private int pageIndex;
	/**
	 * Amount added to a user's remaining count by userChargeUp; a negative value lowers it, and
	 * the result is clamped at zero.
	 */
	private int addNumber;
	/**
	 * Filter for msgRecord; when it is absent, msgRecord stores a fresh default Condition here, so
	 * later calls on the same instance reuse it.
	 */
	private Condition condition;
	
	/**
	 * Gathers the ids of every non-null gateway registered with Service, plus the in-use LoRa,
	 * NB-IoT and BD device lists. It exposes them as the request attributes "gateways",
	 * "loralist", "nbiotlist" and "bdlist", then forwards to the send page. Each device list is
	 * copied element by element into a new ArrayList before the JSP gets it.
	 */
	public void Init(HttpServletRequest request, HttpServletResponse response) {
		ArrayList<String> os = new ArrayList<String>();
		for(AGateway m : Service.getInstance().getGateways()) {
			// Null entries in the gateway collection are skipped so that getGatewayId is never
			// called on them.
			if(m == null) {
				continue;
			}else {
			os.add(m.getGatewayId());
			}
		}
		ArrayList str = null;
		request.setAttribute("gateways", os);
		
		ArrayList<String> os1 = new ArrayList<String>();
		for(int i = 0; i < LoRaDriver.getInstance().getUsingLoraList().size(); i++) {
			os1.add(LoRaDriver.getInstance().getUsingLoraList().get(i));
		}
		request.setAttribute("loralist", os1);
		
		ArrayList<String> os2 = new ArrayList<String>();
		for(int i = 0; i < NbIoTDeviceInfoGetter.getInstance().getUsingNbIoTList().size(); i++) {
			os2.add(NbIoTDeviceInfoGetter.getInstance().getUsingNbIoTList().get(i));	
		}
		request.setAttribute("nbiotlist", os2);
		
		ArrayList<String> os3 = new ArrayList<String>();
		for(int i = 0; i < BDDeviceInfoGetter.getInstance().getUsingBDList().size(); i++) {
			os3.add(BDDeviceInfoGetter.getInstance().getUsingBDList().get(i));	
		}
		request.setAttribute("bdlist", os3);
		
		findForward("/sendMessage.jsp", true, request, response);
	}
	/**
	 * Shows one page of users on user-maintain.jsp. On any failure the page still renders, with an
	 * empty Page so the JSP has a non-null "page" attribute, plus the localized database-failure
	 * message.
	 */
	public void userList(HttpServletRequest request, HttpServletResponse response) {
		DbHelper helper = null;
        Page page = null;
        try {
        	helper = DbHelper.getDbHelper(JDSMSServer.getInstance().getProperties(),"db1");
        	page = helper.getUserList(pageIndex);
        	request.setAttribute("page", page);
            findForward("/user-maintain.jsp", true, request, response);
        } catch (Exception e) {
        	e.printStackTrace();
        	page = new Page();
        	request.setAttribute("page", page);
			request.setAttribute("message", ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault)
					.getString("settings.sending_failed_to_access_the_database"));
        	findForward("/user-maintain.jsp", true, request, response);
        }
	}
	
	//用户列表  以xml方式返回
	public void userList4XML(HttpServletRequest request, HttpServletResponse response){
		// The XML reply is result/error, then on success result/users holding one user element per
		// row plus totalNumbers, pageNum, pageSize and pageIndex. Error is "0" on success and "1"
		// when the database call failed; in that case only the error element is sent, e.g.
		// <result><error>1</error></result>.
		response.setContentType("text/xml;charset=UTF-8");
		DbHelper helper = null;
        String error = "0";
        //根据条件取出用户列表
        Document doc = DocumentHelper.createDocument();
        Element result = doc.addElement("result");
        try {
        	// Starts as an empty Page so the variable is never null; the users block is still
        	// built only when the query succeeded.
        	Page page = new Page();
            try {
            	helper = DbHelper.getDbHelper(JDSMSServer.getInstance().getProperties(),"db1");
            	page = helper.getUserList(pageIndex);
			} catch (Exception e) {
				e.printStackTrace();
				error = "1";
			}
        	result.addElement("error").addText(error);
        	//找到用户,构造用户Xml
        	if("0".equals(error)){
        		Element users = result.addElement("users");
		        	// Page data is cast to a list of User, and each user's id, password,
		        	// description and remaining count become child elements.
		        	ArrayList<User> userlist = (ArrayList<User>) page.getData();
		        	for(User user :userlist){
		        		 Element u =users.addElement("user");
			        	 u.addElement("userId").addText(user.getUserId());
			        	 u.addElement("password").addText(user.getPassword());
			        	 u.addElement("userDesc").addText(user.getUserDesc());
			        	 u.addElement("surplusNumber").addText(String.valueOf(user.getSurplusNumber()));
		        	}
		        	users.addElement("totalNumbers").addText(String.valueOf(page.getTotalNum()));
					users.addElement("pageNum").addText(String.valueOf(page.getPageNum()));
					users.addElement("pageSize").addText(String.valueOf(page.getPageSize4User()));
					users.addElement("pageIndex").addText(String.valueOf(page.getPageIndex()));
        	}
        	//输出XML到浏览器
        	String xmlStr = doc.asXML();
        	response.getWriter().print(xmlStr);
        } catch (Exception e) {
        	e.printStackTrace();
        }
	}
    //添加用户
	public void addUser(HttpServletRequest request, HttpServletResponse response){
		// Adds a user and replies with XML. Error is "-1" when the id already exists, "1" when any
		// database call throws, and "0" after a successful insert. Only on "0" is the refreshed
		// user list for the current pageIndex appended, in the same shape as userList4XML plus an
		// isAssginPermission element.
		response.setContentType("text/xml;charset=UTF-8");
		DbHelper helper = null;
        String error = "0";
        try {
        	helper = DbHelper.getDbHelper(JDSMSServer.getInstance().getProperties(),"db1");
        	// The duplicate check runs first; the insert below runs only while error is still "0".
        	if(helper.findUserById(userId) != null){
        		error = "-1"; //用户已经存在
        	}
        	if("0".equals(error)){
        		User user = new User();
        		user.setUserId(userId);
        		user.setPassword(password);
        		user.setUserDesc(userDesc);
        		// New users start with zero remaining messages; userChargeUp raises the count
        		// later.
        		user.setSurplusNumber(0);
        		helper.addUser(user);
        	}
        } catch (Exception e) {
        	e.printStackTrace();
        	error = "1";
        }
      //以xml方式返回   注意返回的编码格式
        Document doc = DocumentHelper.createDocument();
        Element result = doc.addElement("result");
        result.addElement("error").addText(error);
        try {
        	// The list is rebuilt only on "0", which also guarantees that helper is non-null here,
        	// because a failed getDbHelper would have set error to "1".
        	if("0".equals(error)){
        		Element users = result.addElement("users");
		        	Page page= helper.getUserList(pageIndex);
		        	ArrayList<User> userlist = (ArrayList<User>) page.getData();
		        	for(User user :userlist){
		        		 Element u =users.addElement("user");
			        	 u.addElement("userId").addText(user.getUserId());
			        	 u.addElement("password").addText(user.getPassword());
			        	 u.addElement("userDesc").addText(user.getUserDesc());
			        	 u.addElement("surplusNumber").addText(String.valueOf(user.getSurplusNumber()));
			        	 // Flag 0 maps to the localized "settings.user_no" text and any other
			        	 // value maps to "settings.user_yes".
			        	 u.addElement("isAssginPermission").addText(String.valueOf(user.getFlag()==0? ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.user_no"):ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.user_yes")));
		        	}
		        	users.addElement("totalNumbers").addText(String.valueOf(page.getTotalNum()));
					users.addElement("pageNum").addText(String.valueOf(page.getPageNum()));
					users.addElement("pageSize").addText(String.valueOf(page.getPageSize4User()));
					users.addElement("pageIndex").addText(String.valueOf(page.getPageIndex()));
        	}
        	String xmlStr = doc.asXML();
        	response.getWriter().print(xmlStr);
        } catch (Exception e) {
        }
	}
	//为指定用户分配权限
	public void assignPermission(HttpServletRequest request, HttpServletResponse response) {
		// The selected ids arrive as the multi-valued "selectFlag" parameter. When no box is
		// ticked, getParameterValues returns null and the database call is skipped. Either way
		// control forwards to the first page of the user list, with the failure message attached
		// when the database threw.
		DbHelper helper = null;
        Page page = null;
        try {
        	helper = DbHelper.getDbHelper(JDSMSServer.getInstance().getProperties(),"db1");
            String ids[] = request.getParameterValues("selectFlag");
            if(ids!=null){
            	helper.assignUserPermission(ids);
            }
            findForward("/systemManager?action=userList&pageIndex=1",true, request,response);
        } catch (Exception e) {
        	e.printStackTrace();
        	User user = new User();
        	request.setAttribute("user", user);
			request.setAttribute("message", ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault)
					.getString("settings.sending_failed_to_access_the_database"));
        	findForward("/systemManager?action=userList&pageIndex=1", true, request, response);
        }
	}
	/**
	 * Same flow as assignPermission, but calls revokePermission for the ticked "selectFlag" ids.
	 */
	public void revokePermission(HttpServletRequest request, HttpServletResponse response) {
		DbHelper helper = null;
        Page page = null;
        try {
        	helper = DbHelper.getDbHelper(JDSMSServer.getInstance().getProperties(),"db1");
            String ids[] = request.getParameterValues("selectFlag");
            if(ids!=null){
            	helper.revokePermission(ids);
            }
            findForward("/systemManager?action=userList&pageIndex=1",true, request,response);
        } catch (Exception e) {
        	e.printStackTrace();
        	User user = new User();
        	request.setAttribute("user", user);
			request.setAttribute("message", ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault)
					.getString("settings.sending_failed_to_access_the_database"));
        	findForward("/systemManager?action=userList&pageIndex=1", true, request, response);
        }
	}
	//为指定代码分配不限量权限
		public void nolimitsend(HttpServletRequest request, HttpServletResponse response) {
			// Calls setnolimit for the ticked ids, then marks each id in the servlet context with
			// the value "true", the same marker userChargeUp sets after a top-up. The marker is
			// written only after setnolimit returns, so a database failure leaves the context
			// untouched.
			DbHelper helper = null;
	        Page page = null;
	        try {
	        	helper = DbHelper.getDbHelper(JDSMSServer.getInstance().getProperties(),"db1");
	            String ids[] = request.getParameterValues("selectFlag");
	            if(ids!=null){
	            	helper.setnolimit(ids);
	                for(int i=0;i<ids.length;i++) {
	            	    String id = ids[i];
	            	    // getSession(true) creates a session if none exists, only to reach the
	            	    // application-wide ServletContext; the attribute name is the bare user id.
	            	    request.getSession(true).getServletContext().setAttribute(id, "true");
	            	}
	            }
	            findForward("/systemManager?action=userList&pageIndex=1",true, request,response);
	            
	        } catch (Exception e) {
	        	e.printStackTrace();
	        	User user = new User();
	        	request.setAttribute("user", user);
				request.setAttribute("message", ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault)
						.getString("settings.sending_failed_to_access_the_database"));
	        	findForward("/systemManager?action=userList&pageIndex=1", true, request, response);
	        }
		}
 
	//为指定代码设置限量权限
			public void usersetlimit(HttpServletRequest request, HttpServletResponse response) {
				// Mirror of nolimitsend using setlimit; the ids are marked "true" in the servlet
				// context in the same way.
				DbHelper helper = null;
		        Page page = null;
		        try {
		        	helper = DbHelper.getDbHelper(JDSMSServer.getInstance().getProperties(),"db1");
		            String ids[] = request.getParameterValues("selectFlag");
		            if(ids!=null){
		            	helper.setlimit(ids);
		                for(int i=0;i<ids.length;i++) {
		            	    String id = ids[i];
		            	    request.getSession(true).getServletContext().setAttribute(id, "true");
		            	}
		            }
		            findForward("/systemManager?action=userList&pageIndex=1",true, request,response);
		           
		        } catch (Exception e) {
		        	e.printStackTrace();
		        	User user = new User();
		        	request.setAttribute("user", user);
					request.setAttribute("message", ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault)
							.getString("settings.sending_failed_to_access_the_database"));
		        	findForward("/systemManager?action=userList&pageIndex=1", true, request, response);
		        }
			}
	
	//显示要修改的用户信息
	public void showModifyUser(HttpServletRequest request, HttpServletResponse response) {
		// Loads one user by the userId field and forwards to modifyUser.jsp. On failure an empty
		// User stands in so the JSP still gets a "user" attribute. findUserById can return null
		// for an unknown id, and that null is passed to the JSP as is.
		DbHelper helper = null;
        User user = null;
        try {
        	helper = DbHelper.getDbHelper(JDSMSServer.getInstance().getProperties(),"db1");
        	user = helper.findUserById(userId);
    		request.setAttribute("user", user);
			findForward("/modifyUser.jsp", true, request, response);
        } catch (Exception e) {
        	e.printStackTrace();
        	user = new User();
        	request.setAttribute("user", user);
			request.setAttribute("message", ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault)
					.getString("settings.sending_failed_to_access_the_database"));
			findForward("/modifyUser.jsp", true, request, response);
        }
	}
	//修改用户的密码和描述
	public void modifyUser(HttpServletRequest request, HttpServletResponse response) {
		// Updates the password and description of userId; the remaining count is not set on the
		// User passed in. The XML reply carries error "0" on success and "-1" when anything in the
		// update threw.
		response.setContentType("text/xml;charset=UTF-8");
		DbHelper helper = null;
        String error = "0";
        try {
        	helper = DbHelper.getDbHelper(JDSMSServer.getInstance().getProperties(),"db1");
          
        		User user = new User();
        		user.setUserId(userId);
        		user.setPassword(password);
        		user.setUserDesc(userDesc);
        		helper.modifyUser(user);
        	
        } catch (Exception e) {
        	e.printStackTrace();
        	error = "-1";
        }
      	//构造xml
        Document doc = DocumentHelper.createDocument();
        Element result = doc.addElement("result");
        result.addElement("error").addText(error);
    	String xmlStr = doc.asXML();
    	try {
			response.getWriter().print(xmlStr);
		} catch (IOException e) {
			e.printStackTrace();
		}
        
	}
	//删除指定的用户
	public void delUser(HttpServletRequest request, HttpServletResponse response) {
		// Deletes every user whose id is ticked in "selectFlag", then forwards to the first page
		// of the user list; a null parameter skips the delete.
		DbHelper helper = null;
        Page page = null;
        try {
        	helper = DbHelper.getDbHelper(JDSMSServer.getInstance().getProperties(),"db1");
            String ids[] = request.getParameterValues("selectFlag");
            if(ids!=null){
            	helper.delUser(ids);
            }
            findForward("/systemManager?action=userList&pageIndex=1",true, request,response);
        } catch (Exception e) {
        	e.printStackTrace();
        	User user = new User();
        	request.setAttribute("user", user);
			request.setAttribute("message", ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault)
					.getString("settings.sending_failed_to_access_the_database"));
        	findForward("/systemManager?action=userList&pageIndex=1", true, request, response);
        }
	}
	/**
	 * Adds addNumber to the user's remaining count and replies with XML holding the error code
	 * and, whenever the user was found, the resulting surplusNumber. Error is "-1" for an unknown
	 * id and "1" when a database call throws.
	 */
	public void userChargeUp(HttpServletRequest request, HttpServletResponse response) {
		response.setContentType("text/xml;charset=UTF-8");
		DbHelper helper = null;
        String error = "0";
        User user = null;
        //给指定用户充值,xml方式返回
        try {
        	helper = DbHelper.getDbHelper(JDSMSServer.getInstance().getProperties(),"db1");
              user = helper.findUserById(userId);
            if(user != null){
            	int number =user.getSurplusNumber();
            	// The sum is clamped at zero. With 10 remaining, an addNumber of -15 stores 0,
            	// while an addNumber of 5 stores 15. The charge record below still logs the
            	// requested addNumber, which is -15 in the first case.
            	if(number+addNumber<0) {	
            		user.setSurplusNumber(0);
            	}else {
            		user.setSurplusNumber(number+addNumber);
            	}
            	// The user row is written before the charge record. If either call throws, error
            	// becomes "1", while the clamped count is still reported in surplusNumber because
            	// user is non-null.
            	helper.updateSendRecord(user);
            	helper.updateAddRecord(userId, addNumber);
            }else{
            	error = "-1";
            }
        } catch (Exception e) {
        	e.printStackTrace();
        	error = "1";
        }
        // On success user is guaranteed non-null, so the servlet-context marker keyed by the user
        // id can be set without a check.
        if("0".equals(error)) {
        	request.getSession(true).getServletContext().setAttribute(user.getUserId(), "true");
		}
      	//构造xml
        Document doc = DocumentHelper.createDocument();
        Element result = doc.addElement("result");
        result.addElement("error").addText(error);
        if(user!=null){
        	result.addElement("surplusNumber").addText(String.valueOf(user.getSurplusNumber()));
        }
    	String xmlStr = doc.asXML();
    	try {
			response.getWriter().print(xmlStr);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	//显示充值记录
	public void showChargeInfo(HttpServletRequest request, HttpServletResponse response) {
		// An empty userId is turned into null before the query and back into "" afterwards. The
		// query therefore receives null instead of an empty string, while the JSP always gets a
		// non-null "userId" attribute. The field itself is rewritten in the process.
		DbHelper helper = null;
        Page page = null;
        try {
        	helper = DbHelper.getDbHelper(JDSMSServer.getInstance().getProperties(),"db1");
        	if("".equals(userId)){userId=null;}
        	page = helper.getAddRecordList(userId, pageIndex);
        	if(userId == null) {userId="";}
        	request.setAttribute("userId", userId);
    		request.setAttribute("page", page);
			findForward("/checkChargeInfo.jsp", true, request, response);
        } catch (Exception e) {
        	e.printStackTrace();
        	page = new Page();
        	request.setAttribute("page", page);
			request.setAttribute("message", ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault)
					.getString("settings.sending_failed_to_access_the_database"));
			findForward("/checkChargeInfo.jsp", true, request, response);
        }
	}
	//以xml方式查询充值记录
	public void showChargeInfo4XML(HttpServletRequest request, HttpServletResponse response){
		// Returns charge records as XML: result/records with one record per row (addTime, userId,
		// addNumber) and the paging elements, plus result/error set to "0" or "1".
		response.setContentType("text/xml;charset=UTF-8");
		DbHelper helper = null;
        String error = "0";
        //根据条件取出充值记录
        Document doc = DocumentHelper.createDocument();
        Element result = doc.addElement("result");
        try {
        	if("".equals(userId)){userId=null;}
        	// The records element is added before error, so it precedes error in the output, and
        	// it stays empty when the query failed.
        	Element records = result.addElement("records");
        	Page page = new Page();
        	try {
        		helper = DbHelper.getDbHelper(JDSMSServer.getInstance().getProperties(),"db1");
            	page = helper.getAddRecordList(userId, pageIndex);
			} catch (Exception e) {
				e.printStackTrace();
				error = "1";
			}
			result.addElement("error").addText(error);
        	//构造充值记录Xml
			if("0".equals(error)){
				ArrayList<Record> records4List = (ArrayList<Record>) page.getData();
	        	for(Record rd :records4List){
	        		 Element r =records.addElement("record");
		        	 r.addElement("addTime").addText(rd.getAddTime());
		        	 r.addElement("userId").addText(rd.getUserId());
		        	 r.addElement("addNumber").addText(String.valueOf(rd.getAddNumber()));
	        	}
	        	records.addElement("totalNumbers").addText(String.valueOf(page.getTotalNum()));
	        	records.addElement("pageNum").addText(String.valueOf(page.getPageNum()));
	        	records.addElement("pageSize").addText(String.valueOf(page.getPageSize4User()));
	        	records.addElement("pageIndex").addText(String.valueOf(page.getPageIndex()));
			}
        	//输出XML到浏览器
        	String xmlStr = doc.asXML();
        	response.getWriter().print(xmlStr);
        } catch (Exception e) {
        }
	}
	
	/**
	 * Exports every user to a single-sheet .xls file in uploadPath and replies with XML giving the
	 * error code and the file's absolute path. The header and every data cell share one bordered,
	 * centred, bold style. If loading users fails, error is "1" but the file is still written,
	 * containing only the header row.
	 */
	public void storeUserInfo(HttpServletRequest request, HttpServletResponse response) { 
		response.setContentType("text/xml;charset=UTF-8"); 
		HSSFWorkbook wb = new HSSFWorkbook(); 
        HSSFSheet sheet = wb.createSheet("address book");
		HSSFRow row = null;
		HSSFCell cell = null;
		HSSFCellStyle style = wb.createCellStyle(); 
		style.setFillForegroundColor((short) 40);
		style.setFillPattern(HSSFCellStyle.SOLID_FOREGROUND);
		
		style.setBorderBottom(HSSFCellStyle.BORDER_THIN);
		style.setBorderLeft(HSSFCellStyle.BORDER_THIN);
		style.setBorderRight(HSSFCellStyle.BORDER_THIN);
		style.setBorderTop(HSSFCellStyle.BORDER_THIN);
		style.setAlignment(HSSFCellStyle.ALIGN_CENTER);
		
		HSSFFont f = wb.createFont();
		f.setColor((short) 20);
		f.setFontHeightInPoints((short) 12);
		f.setBoldweight(HSSFFont.BOLDWEIGHT_BOLD);
		style.setFont(f);
		DbHelper helper = null;
		String error = "0";
		List<User> f1 = new ArrayList<User>(); 
        try {
        	try {
        		helper = DbHelper.getDbHelper(JDSMSServer.getInstance().getProperties(),"db1");
                f1 = helper.getAllUser();
			} catch (Exception e) { 
				error ="1"; 
			}
			// rowIndex advances after each createRow, so the header lands on row 0 and the users
			// fill rows 1 to n.
			int rowIndex = 0;
			row = sheet.createRow(rowIndex++);
			cell = row.createCell(0);
			cell.setCellStyle(style);
			cell.setCellValue(ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault)	.getString("settings.user_user_name"));
			cell = row.createCell(1);
			cell.setCellStyle(style);
			cell.setCellValue(ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault)	.getString("settings.user_user_password")); 
			cell = row.createCell(2);
			cell.setCellStyle(style);
			cell.setCellValue(ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault)	.getString("settings.user_the_available_number"));
			cell = row.createCell(3); 
			cell.setCellStyle(style); 
			cell.setCellValue(ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.user_user_description"));
			
			
			for (User user : f1) { 
				row = sheet.createRow(rowIndex++);
	    		cell = row.createCell(0);
				cell.setCellStyle(style);
	    		cell.setCellValue(user.getUserId());
				cell = row.createCell(1);
				cell.setCellStyle(style);
				cell.setCellValue(user.getPassword());
				cell = row.createCell(2);
				cell.setCellStyle(style);
				// The remaining count is written as a numeric cell and the other three columns as
				// text. The column order is id, password, count, description, which is the order
				// the import reads.
				cell.setCellValue(user.getSurplusNumber());
				cell = row.createCell(3);
				cell.setCellStyle(style);
	    		cell.setCellValue(user.getUserDesc());
	            //处理一条数据.... 
	        } 
			// A random UUID prefix keeps repeated exports from overwriting each other, giving
			// names of the form "<uuid>UserInfo.xls".
			UUID uuid = UUID.randomUUID();
			File excel = new File(uploadPath, uuid.toString() + "UserInfo.xls");
			wb.write(new FileOutputStream(excel));

			Document doc = DocumentHelper.createDocument();
			Element result = doc.addElement("result");
			result.addElement("error").addText(error);
			result.addElement("path").addText(excel.getAbsolutePath());
			String xmlStr = doc.asXML();
			response.getWriter().print(xmlStr);
        }catch (Exception e) { 
            // Any failure while building or writing the file is only logged; when this happens
            // before the print, the reply body stays empty.
            log.error("备份用户信息失败", e);
        } 
        response.setContentType("text/xml;charset=UTF-8"); 
	}
    
	public void importUserInfo(HttpServletRequest request, HttpServletResponse response) {
		// Receives a multipart upload and stores each non-empty file part in uploadPath under a
		// UUID-prefixed name, then imports the last one stored, choosing the parser by extension.
		// Names ending in .xls or .XLS go to importUserInfo4XLS, and .xlsx or .XLSX go to
		// importUserInfo4XLSX. Any other extension, or no file at all, ends the request without
		// writing a reply.
		DiskFileItemFactory factory = new DiskFileItemFactory();
		// Items larger than this many bytes are kept on disk in the repository set below rather
		// than in memory.
		factory.setSizeThreshold(4096);// 设置缓冲区大小，这里是4kb
		// 设置缓冲区目录
		factory.setRepository(tempPath);
		ServletFileUpload servlet = new ServletFileUpload(factory);
		// The whole request is capped at 100000000 bytes. parseRequest throws above that, which is
		// logged and leaves batchFile null.
		servlet.setSizeMax(100000000L);
		// Part headers, including file names, are decoded as GB2312.
		servlet.setHeaderEncoding("GB2312");
		List<FileItem> items;
		String fName = "";
		File batchFile = null;
		try {
			items = servlet.parseRequest(request);
			Iterator<FileItem> iter = items.iterator();
			while (iter.hasNext()) {
				FileItem item = (FileItem) iter.next();
				if (!item.isFormField()) {
					String fileName = item.getName();
					long fileSize = item.getSize();
					// A part with no name and no content is an unused file input and is skipped.
					if ((fileName == null || fileName.equals(""))
							&& fileSize == 0) {
					} else {
						String filename = fileName.substring(fileName .lastIndexOf("\\") + 1, fileName.length());
						UUID uuid = UUID.randomUUID();
						item.write(new File(uploadPath, uuid.toString() + filename));
						// The assignment to batchFile happens inside this print, so the print
						// cannot be removed without moving the assignment. It rebuilds the same
						// path that item.write used.
						System.out.println("batchFileName: " + (batchFile = new File(uploadPath, uuid.toString() + filename)).getName());
					}
				}
			}
		} catch (Exception e) {
			log.error("文件上传失败!", e);
		}
		// batchFile is null here when no file part was present or when parsing failed.
		if (batchFile == null) {
			return;
		}
		String name = batchFile.getName();
		if (StringUtils.endsWithAny(name, new String[]{".xls", ".XLS"})) {
			importUserInfo4XLS(batchFile, request, response);
		} else if (StringUtils.endsWithAny(name, new String[]{".xlsx", ".XLSX"})) {
			importUserInfo4XLSX(batchFile, request, response);
		}
	}

	/*
	读取xls文件内容
	 */
	public void importUserInfo4XLS(File xlsFile, HttpServletRequest request, HttpServletResponse response) {
		// Reads the first sheet of an .xls file, inserts new users in JDBC batches on one
		// connection, then reports counts to the page through a script. Columns are taken in order
		// as id, password, remaining count and an optional description. A row counts as valid once
		// it reaches the insert step; ids that already exist are counted separately and skipped.
		String namePattern = "[a-zA-Z0-9]+";
		String numberPattern = "\\d+";
		Object[][] result = null;
		String userId = "";
		String password = "";
		String userDesc = "";
		String surplusNumber = "";
		int surplus_Number = 0;
		long count = 0;
		int dreplicatenums = 0;
		int effectusernums = 0;
		long affectnums = 0;
		Connection conn = null;
		PreparedStatement pstmt = null;
		String content = "";

		// The reply is an HTML script fragment, so its content type differs from the one the XML
		// handlers set.
		response.setContentType("text/html;charset=GB18030");

		try {
			DbHelper helper = DbHelper.getDbHelper(JDSMSServer.getInstance().getProperties(), "db1");
			// This second helper is used only for the per-row existence lookups, leaving the
			// connection taken from helper to the batched insert.
			DbHelper helper1 = DbHelper.getDbHelper(JDSMSServer.getInstance().getProperties(), "db1");

			conn = helper.getConnection();
			// The table name comes from the "tables.sms_user" property and is formatted into the
			// SQL; preCompile binds the four values for each row.
			pstmt = conn.prepareStatement(String.format("insert into %s (user_id,password,user_desc,surplus_number)" +
							" values(?,?,?,?)", helper.getProperty("tables.sms_user")));
			try {
				FileInputStream in = FileUtils.openInputStream(xlsFile);
				HSSFWorkbook xwb = new HSSFWorkbook(in);
				// 读取第一张表格内容
				Sheet sheet = xwb.getSheetAt(0);
				// Only the first sheet is read, and its first row is dropped as a header just
				// below.
				Iterator rowIterator = sheet.rowIterator();

				long startTime = System.currentTimeMillis();
				//去除第一行表头
				if(rowIterator.hasNext())rowIterator.next();

				while (rowIterator.hasNext()) {
					Row row = (Row) rowIterator.next();
					// Cells come from the row's cell iterator, which yields only cells that exist.
					// An empty cell between others therefore shifts the later values one column
					// left. A row with fewer than three cells is skipped.
					Iterator cellIterator = row.cellIterator();
					if (!cellIterator.hasNext())
						continue;
					Cell cell = (Cell) cellIterator.next();
					userId = this.getCellValue(cell);

					if (!cellIterator.hasNext())
						continue;
					cell = (Cell) cellIterator.next();
					password = this.getCellValue(cell);

					if (!cellIterator.hasNext())
						continue;
					cell = (Cell) cellIterator.next();
					surplusNumber = this.getCellValue(cell);

					// The description cell is optional.
					if (cellIterator.hasNext()){
						cell = (Cell) cellIterator.next();
						userDesc = this.getCellValue(cell);
					}


					// A row needs a non-empty id and a password made only of ASCII letters and
					// digits. For example, "abc123" passes, while "abc-123" is skipped without
					// being counted.
					if ("".equals(userId) || "".equals(password) || !password.matches(namePattern)){
						continue;
					}

					/*判断用户是否存在*/
					try {
						// An existing id increments the duplicate count; a failed lookup drops the
						// row without counting it anywhere.
						if (helper1.findUserById(userId) != null) {
							dreplicatenums++;
							continue;
						}
					} catch (Exception e) {
						continue;
					}

					/*判断可用条数是否填写*/
					if (!"".equals(surplusNumber)) {
						// An empty count means 0, and a count made only of digits is parsed. A
						// digit string too large for an int, e.g. "3000000000", throws and skips
						// the row.
						if (surplusNumber.matches(numberPattern)) {
							try {
								surplus_Number = Integer.parseInt(surplusNumber);
							} catch (Exception e) {
								continue;
							}
						}
					} else {
						surplus_Number = 0;
					}
					// The row is counted as valid before its insert is queued, so the valid count
					// can exceed the imported count when binding a row fails.
					effectusernums++;

					try {
						preCompile(pstmt, userId, password, userDesc, surplus_Number);
						count++;
					} catch (Exception e) {
						log.error("用户代号：" + userId + "插入数据库失败，请检查数据库连接或用户代码格式是否有误", e);
						continue;
					}
					// Batches are flushed every 5000 queued rows and once more after the loop. For
					// example, 12000 queued rows run as 5000, 5000 and 2000, giving affectnums
					// 12000, since it adds the length of each update-count array.
					if (count == 5000) {
						int[] executes = pstmt.executeBatch();
						pstmt.clearBatch();
						affectnums += executes.length;
						count = 0;
					}

				}
				// This final executeBatch sends whatever is still queued after the last full batch
				// of 5000.
				int[] executes = pstmt.executeBatch();
				affectnums += executes.length;
				long totalTime = System.currentTimeMillis();
				// The elapsed time is in whole seconds because of integer division, so 2500 ms
				// prints as 2.
				System.out.println("共更新了" + affectnums + "条记录,共耗时" + (totalTime - startTime)/1000 + "秒");
			} catch (IOException e) {
				// An unreadable file is logged, and the method returns without writing any reply.
				log.error("解析文件出错，请检查文件..", e);
				return;
			}
		} catch (Exception e) {
			// Any other failure, including a failing executeBatch, is logged and leaves the
			// response empty.
			log.error("导入用户失败", e);
			return;
		}
		try {
			// The summary gives the valid rows, the skipped duplicates and the rows actually
			// inserted. It is passed, together with the inserted count, to callback on the parent
			// window.
			content = "导入文件中共计有" + effectusernums + "个有效用户名," + " 存在" + dreplicatenums + "个用户同名, 实际导入" + affectnums + "个新用户";
			response.getWriter().println("<script> parent.callback('" + content + "','" + affectnums + "')</script>");
		} catch (IOException e1) {
		}
	}
	/*
	 *  读取 xlsx 文件内容
	 */
	public void importUserInfo4XLSX(File xlsxFile, HttpServletRequest request, HttpServletResponse response) {
		// Same procedure as importUserInfo4XLS, reading the workbook through XSSFWorkbook instead.
		// The validation, duplicate counting, batch size of 5000 and reply format are identical,
		// so a change to one should be made in the other as well.
		Object[][] result = null;
		String userId = "";
		String password = "";
		String userDesc = "";
		String surplusNumber = "";
		int surplus_Number = 0;
		long count = 0;
		int dreplicatenums = 0;
		int effectusernums = 0;
		long affectnums = 0;
		Connection conn = null;
		PreparedStatement pstmt = null;
		String content = "";
		String namePattern = "[a-zA-Z0-9]+";
		String numberPattern = "\\d+";
		response.setContentType("text/html;charset=GB18030");

		try {
			DbHelper helper = DbHelper.getDbHelper(JDSMSServer.getInstance().getProperties(), "db1");
			DbHelper helper1 = DbHelper.getDbHelper(JDSMSServer.getInstance().getProperties(), "db1");

			conn = helper.getConnection();
			pstmt = conn.prepareStatement(String.format("insert into %s (user_id,password,user_desc,surplus_number)" +
							" values(?,?,?,?)", helper.getProperty("tables.sms_user")));
			try {
				FileInputStream in = FileUtils.openInputStream(xlsxFile);
				// 构造 XSSFWorkbook 对象
				XSSFWorkbook xwb = new XSSFWorkbook(in);
				// 读取第一张表格内容
				Sheet sheet = xwb.getSheetAt(0);
				Iterator rowIterator = sheet.rowIterator();
				long timeBeforeInput = System.currentTimeMillis();
				//去除第一行表头
				if(rowIterator.hasNext())rowIterator.next();
				while (rowIterator.hasNext()) {
					Row row = (Row) rowIterator.next();
					Iterator cellIterator = row.cellIterator();
					if (!cellIterator.hasNext())
						continue;
					Cell cell = (Cell) cellIterator.next();
					userId = this.getCellValue(cell);

					if (!cellIterator.hasNext())
						continue;
					cell = (Cell) cellIterator.next();
					password = this.getCellValue(cell);

					if (!cellIterator.hasNext())
						continue;
					cell = (Cell) cellIterator.next();
					surplusNumber = this.getCellValue(cell);

					if (cellIterator.hasNext()){
						cell = (Cell) cellIterator.next();
						userDesc = this.getCellValue(cell);
					}

					// Same id and password rules as the .xls import: a non-empty id and a password
					// of letters and digits only.
					if ("".equals(userId) || "".equals(password) || !password.matches(namePattern)){
						continue;
					}

					/*判断用户是否存在*/
					try {
						if (helper1.findUserById(userId) != null) {
							dreplicatenums++;
							continue;
						}
					} catch (Exception e) {
						continue;
					}

					/*判断可用条数是否填写*/
					if (!"".equals(surplusNumber)) {
						if (surplusNumber.matches(numberPattern)) {
							try {
								surplus_Number = Integer.parseInt(surplusNumber);
							} catch (Exception e) {
								continue;
							}
						}
					} else {
						surplus_Number = 0;
					}
					effectusernums++;

					try {
						preCompile(pstmt, userId, password, userDesc, surplus_Number);
						count++;
					} catch (Exception e) {
						log.error("用户代号：" + userId + "插入数据库失败，请检查数据库连接或用户代码格式是否有误", e);
						continue;
					}
					// Flushes every 5000 queued inserts; the remainder goes out after the loop.
					if (count == 5000) {
						int[] executes = pstmt.executeBatch();
						pstmt.clearBatch();
						affectnums += executes.length;
						count = 0;
					}

				}
				int[] executes = pstmt.executeBatch();
				affectnums += executes.length;
				long timeAfterInput = System.currentTimeMillis();
				System.out.println("共更新了" + affectnums + "条记录,共耗时" + (timeAfterInput - timeBeforeInput)/1000 + "秒");
			} catch (IOException e) {
				log.error("解析文件出错，请检查文件..", e);
				return;
			}
		} catch (Exception e) {
			log.error("导入用户失败", e);
			return;
		}
		try {
			content = "导入文件中共计有" + effectusernums + "个有效用户名," + " 存在" + dreplicatenums + "个用户同名, 实际导入" + affectnums + "个新用户";
			// The reply is sent only when the whole import finished; both early returns above
			// leave the response empty.
			response.getWriter().println("<script> parent.callback('" + content + "','" + affectnums + "')</script>");
		} catch (IOException e1) {
		}
	}

	/**
	 * Binds id, password, description and count to the four placeholders in the column order of
	 * the insert and queues the row. Nothing reaches the database until executeBatch is called.
	 */
	private void preCompile(PreparedStatement pstmt, String userId, String password,
	                        String userDesc, int surplusNumber) throws SQLException {
		pstmt.setString(1, userId);
		pstmt.setString(2, password);
		pstmt.setString(3, userDesc);
		pstmt.setInt(4, surplusNumber);
		pstmt.addBatch();
	}

	/**
	 * Turns a cell into text for the import. Numeric cells are cast to long, so 13800138000.0
	 * becomes "13800138000" and 12.7 becomes "12". Formula cells yield the formula text rather
	 * than its result, and booleans become "true" or "false". Blank and error cells, and any other
	 * type, give null.
	 */
	private String getCellValue(Cell cell) {
		switch (cell.getCellType()) {
			case Cell.CELL_TYPE_NUMERIC:
				return "" + (long) cell.getNumericCellValue();
			case Cell.CELL_TYPE_STRING:
				return cell.getStringCellValue();
			case Cell.CELL_TYPE_FORMULA:
				return cell.getCellFormula();
			case Cell.CELL_TYPE_BLANK:
				return null;
			case Cell.CELL_TYPE_BOOLEAN:
				return "" + cell.getBooleanCellValue();
			case Cell.CELL_TYPE_ERROR:
				return null;
		}
		return null;
	}

	/**
	 * Cancels the session user's waiting messages and, on success, forwards to the unsent-record
	 * list at page 1. On failure it forwards to unsentrecord.jsp with an empty Page and the
	 * database message, and the return stops the second forward below from running.
	 */
	public void cancelWaitMsg(HttpServletRequest request, HttpServletResponse response) {
		DbHelper helper = null;
        try {
        	User user = (User)request.getSession(true).getAttribute("user");
        	helper = DbHelper.getDbHelper(JDSMSServer.getInstance().getProperties(),"db1");
           helper.cancelWaitMsg(user);
        } catch (Exception e) {
        	Page page = new Page();
        	request.setAttribute("page", page);
			request.setAttribute("message", ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault)
					.getString("settings.sending_failed_to_access_the_database"));
			findForward("/unsentrecord.jsp", true, request, response);
			return;
        }
        findForward("/smsAction?action=unsentRecord&pageIndex=1",true, request,response);
       
	}
	
	//彻底删除已经取消的短信
		public void deleteCanceledMsg(HttpServletRequest request, HttpServletResponse response) {
			// Same flow as cancelWaitMsg, but deletes the session user's cancelled messages.
			DbHelper helper = null;
	        try {
	        	User user = (User)request.getSession(true).getAttribute("user");
	        	helper = DbHelper.getDbHelper(JDSMSServer.getInstance().getProperties(),"db1");
	           helper.deleteCanceledMsg(user);
	        } catch (Exception e) {
	        	Page page = new Page();
	        	request.setAttribute("page", page);
				request.setAttribute("message", ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault)
						.getString("settings.sending_failed_to_access_the_database"));
				findForward("/unsentrecord.jsp", true, request, response);
				return;
	        }
	        findForward("/smsAction?action=unsentRecord&pageIndex=1",true, request,response);
	       
		}
		//短信记录
		public void msgRecord(HttpServletRequest request, HttpServletResponse response) {
			// Lists the messages matching condition for the session user on msgrecord.jsp. A
			// missing condition is first replaced by a default one, and on failure an empty Page
			// and the database message are shown instead.
			DbHelper helper = null;
	        Page page = null;
	        try {
	        	User user = (User)request.getSession(true).getAttribute("user");
	        	helper = DbHelper.getDbHelper(JDSMSServer.getInstance().getProperties(), "db1");
	        	if (condition == null) {
	        		condition = new Condition();
	        	}
	        	// The session user is passed exactly as read from the "user" session attribute, so
	        	// it is null when no such attribute was set.
	        	page = helper.findMsgByCondition(condition, user);
	        	request.setAttribute("page", page);
				findForward("/msgrecord.jsp", true, request, response);
	        } catch (Exception e) {
	        	e.printStackTrace();
	        	if (condition == null) {
	        		condition = new Condition();
	        	}
	        	page = new Page();
	        	request.setAttribute("page", page);
				request.setAttribute("message", ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault)
						.getString("settings.sending_failed_to_access_the_database"));
				findForward("/msgrecord.jsp", true, request, response);
	      
	        }
		}

}
