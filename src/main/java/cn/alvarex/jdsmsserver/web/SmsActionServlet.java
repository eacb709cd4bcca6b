/*
 * Handles the SMS send form. It first checks that the session user still exists, then reads the
 * multipart form and queues one row per recipient in the outgoing-message table through a batched
 * insert on one pooled connection. Recipients come either from a typed list of numbers or from an
 * uploaded .txt, .xls or .xlsx file, and each file type has its own parser; every path builds rows
 * with addToBatch and sends them with executeBatch. Non-admin users are checked against their
 * remaining balance before anything is queued, and that balance is reduced by the executed
 * statement count only when their send limit flag is 1. Results are left as request attributes,
 * Init fills the port lists, and the request is forwarded to the send page.
 */
package cn.alvarex.jdsmsserver.web;

import cn.alvarex.AGateway;
import cn.alvarex.GatewayClientSms;
import cn.alvarex.Service;
import cn.alvarex.jdsmsserver.JDSMSServer;
import cn.alvarex.jdsmsserver.ResourceManager;
import cn.alvarex.jdsmsserver.interfaces.ConnectionPool;
import cn.alvarex.otherModem.bigdipper.BDDeviceInfoGetter;
import cn.alvarex.otherModem.driver.loraDriver.LoRaDriver;
import cn.alvarex.otherModem.nbiot.NbIoTDeviceInfoGetter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Scanner;
import java.util.UUID;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.LineIterator;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class SmsActionServlet extends HttpServlet {
	/**
	 * Directory where uploaded batch files are written; init sets it once to the web app's data
	 * directory.
	 */
	private File uploadPath;
	/**
	 * Spill directory for upload items larger than the in-memory threshold set in service.
	 */
	private File tempDir;
	protected Logger log = Logger.getRootLogger();

	/**
	 * 检查用户是否登录
	 */
	private boolean checkLogin(HttpServletRequest req,
			HttpServletResponse response) throws ServletException, IOException {
		HttpSession session = req.getSession(true);
		User u = (User) session.getAttribute("user");
		// A missing user attribute leaves u null, so u.getUserId() throws. The empty catch
		// swallows that, and the method falls through to the error page, just as it does when the
		// user id is no longer in the database.
		try {
			DbHelper db = DbHelper.getDbHelper(JDSMSServer.getInstance().getProperties(), "db1");
			User u2 = db.findUserById(u.getUserId());
			if (u2 != null) {
				// The session copy is replaced only when the balance or send limit differs from
				// the stored row, so the balance checks later in this request see current values.
				if (u.getSurplusNumber() != u2.getSurplusNumber()
						|| u.getSendlimit() != u2.getSendlimit()) {
					session.setAttribute("user", u2);
				}
				return true;
			}
		} catch (Exception e) {
		}
		req.setAttribute("error",
				"登录已失效或者没有登录，系统即将返回到登录页面");
		req.setAttribute("errCode", new Integer(1));
		// Forwarding here already writes the response, so callers must stop when false is
		// returned, as service does.
		req.getRequestDispatcher("/error.jsp").forward(req, response);
		return false;
	}

	/**
	 * Accepts only exactly 14 digits in yyyyMMddHHmmss order. Null, empty or any other shape
	 * returns null, which the insert stores as sent_date to mean no scheduled time.
	 * SimpleDateFormat is lenient by default, so a digit string with a month of 13 is rolled
	 * forward instead of rejected.
	 */
	protected Timestamp DateFromString(String sdate) throws ParseException {
		SimpleDateFormat sf = new SimpleDateFormat("yyyyMMddHHmmss");

		if (sdate != null && !"".equals(sdate) && sdate.matches("\\d{14}")) {
			Timestamp date = new Timestamp(sf.parse(sdate).getTime());
			return date;
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		// Stops before parsing anything when checkLogin has already forwarded to the error page.
		if (!checkLogin(req, resp))
			return;

		req.setCharacterEncoding("UTF-8");
		DiskFileItemFactory factory = new DiskFileItemFactory();
		// Form items above 4096 bytes are written to tempDir instead of being held in memory.
		factory.setSizeThreshold(4096);
		factory.setRepository(tempDir);
		ServletFileUpload upload = new ServletFileUpload(factory);
		// The whole request is capped at 100,000,000 bytes. A larger one makes parseRequest throw,
		// which is only logged below, so the send then runs with empty fields.
		upload.setSizeMax(100 * 1000 * 1000);
		upload.setHeaderEncoding("UTF-8");
		String mobiles = "", content = "", sendport = "", fileName = "";
		String sendDate = "";
		boolean suffix = false;
		Timestamp tmsendtime = null;
		File batchFileName = null;
		int batchFile = 0;
		// The default port symbol is worked out before parsing so it can replace an empty or
		// "null" sendport field; see getSendPortSymbol.
		String strSortDefaultValue = getSendPortSymbol();
		try {
			List<FileItem> items = upload.parseRequest(req);
			for (FileItem item : items) {
				if (item.isFormField()) {// 普通文本域
					if ("mobiles".equals(item.getFieldName())) {
						mobiles = item.getString();
					}
					if ("content".equals(item.getFieldName())) {
						// Only content and sendDate are decoded as UTF-8 explicitly; the other
						// fields use the item's default decoding.
						content = item.getString("UTF-8");
					}
					if ("sendport".equals(item.getFieldName())) {
						sendport = item.getString();

						// 未选择发送端口时使用默认端口标识
						if (sendport == null || "".equals(sendport.trim())
								|| "null".equalsIgnoreCase(sendport))
							sendport = strSortDefaultValue;
					}
					if ("sendDate".equals(item.getFieldName())) {
						sendDate = item.getString("UTF-8");
						if (sendDate == null)
							sendDate = "";
					}
					if ("sms_suffix".equals(item.getFieldName())) {

						String sms_suffix = item.getString();
						// Any value other than "1" or "0" leaves suffix at its previous value.
						if (sms_suffix.equals("1"))
							suffix = true;
						else if (sms_suffix.equals("0"))
							suffix = false;
					}
				}

				if (!item.isFormField()) { // 文件内容域

					String itemName = item.getName();
					long itemSize = item.getSize();
					// A file input left empty arrives as an item with no name and zero size and is
					// skipped, so batchFile stays 0 and the typed numbers are used.
					if ((itemName == null || itemName.equals(""))
							&& itemSize == 0)
						continue;

					// FilenameUtils.getName strips any client-side directory part. The random UUID
					// prefix keeps repeated uploads of the same name apart while keeping the
					// extension that SendMessage(File, ...) chooses its parser by.
					itemName = FilenameUtils.getName(itemName);
					UUID _uuid = UUID.randomUUID();
					item.write(new File(uploadPath, _uuid.toString()
							+ itemName));
					// If several files are uploaded, each is written to disk but only the last one
					// is sent.
					batchFile = 1;
					batchFileName = new File(uploadPath, _uuid.toString()
							+ itemName);

					System.out.println("batchFileName: "
							+ batchFileName.getName());
				}
			}
		} catch (Exception e) {
			log.error("文件上传失败!", e);
		}
		// Normalises the schedule field to the 14 digits DateFromString needs. Twelve digits get
		// "00" seconds appended, and the yyyy/MM/dd HH:mm form loses its slashes, colon and
		// whitespace (leaving 12 digits) before the same padding. Any other non-empty text is
		// passed on unchanged and then yields null, meaning immediate sending.
		if ("".equals(sendDate)) {
			sendDate = null;
		} else if (sendDate.matches("\\d{12}")) {
			sendDate += "00";
		} else if (sendDate.matches("\\d{4}\\/\\d{2}\\/\\d{2}\\s+\\d{2}\\:\\d{2}")) {
			sendDate = sendDate.replaceAll("/|:|\\s+", "");
			sendDate = sendDate + "00";
		}
		try {
			tmsendtime = DateFromString(sendDate);
		} catch (Exception e) {
			tmsendtime = null;
		}
		// Typed numbers are split on runs of whitespace, ';', ',', '.' or '|', so "123; 456,789"
		// gives three numbers. An empty field yields one empty string, which counts toward the
		// balance check but later fails the number pattern.
		if (batchFile == 0) {
			SendMessage(mobiles.split("[\\s;,.|]+"), content, sendport,
					tmsendtime, req, suffix);
		} else {

			SendMessage(batchFileName, content, sendport, tmsendtime, req);
		}
		// Init repopulates the port lists for the page; a failure there is only printed and the
		// page is still shown.
		try {
			Init(req, resp);
		} catch (Exception e) {
			e.printStackTrace();
		}
		req.getRequestDispatcher("/sendMessage.jsp").forward(req, resp);

	}

	/**
	 * 获取时间戳，参照系统设置中设置格式返回
	 */
	private String getSuffixTimestamp() {
		String timeStamp = "";
		Date date = new Date();

		String timeDefault = "yyyy-MM-dd HH:MM:SS";
		// Formats the current time with the pattern in settings.system_suffix, falling back to
		// yyyy-MM-dd HH:mm:ss when that setting is empty; an invalid pattern makes the
		// SimpleDateFormat constructor throw IllegalArgumentException.
		String timeFormat = "".equals(JDSMSServer.getInstance().getProperties()
				.getString("settings.system_suffix", "")) ? "yyyy-MM-dd HH:mm:ss"
				: JDSMSServer.getInstance().getProperties()
						.getString("settings.system_suffix", "");
		SimpleDateFormat sdf = new SimpleDateFormat(timeFormat);
		timeStamp = sdf.format(new Date());

		return timeStamp;
	}

	/**
	 * Queues the same content for every typed number, appending the formatted timestamp when
	 * suffix is set. It leaves a status message, the list of failed numbers and the gateway
	 * balance as request attributes.
	 */
	public void SendMessage(String[] mobiles, String content, String sendport,
			Timestamp tmsendtime, HttpServletRequest request, boolean suffix) {

		// 号码格式：可带+号前缀的字母或数字
		String phoneRX = "", matchString = "\\+?[a-zA-Z0-9]+";
		int passRX = 0;

		Connection conn = null;
		PreparedStatement pst = null;
		HttpSession session = request.getSession(true);
		User u = (User) session.getAttribute("user");
		int pushseed = 0;

		if (suffix)
			content += getSuffixTimestamp();

		// The admin account skips the balance check. Others are refused only when the balance is
		// below the number of split entries and the limit flag is non-zero. Entries that later
		// fail the pattern still count here, so a balance of 2 with entries "a;b;!" is refused.
		if ("admin".equals(u.getUserId())) {
			pushseed = 1;
		} else {
			if (u.getSurplusNumber() < mobiles.length && u.getSendlimit() != 0)
				pushseed = 0;
			else
				pushseed = 1;
		}

		if (pushseed != 0) {
			List<String> errlist = new ArrayList<String>();

			try {
				DbHelper db = DbHelper.getDbHelper(JDSMSServer.getInstance()
						.getProperties(), "db1");
				// The table name comes from tables.sms_out, and the twenty placeholders match
				// addToBatch's parameter order one to one.
				final String SQL_INSERT = String
						.format(
								"insert into %s (type,recipient,text,wap_url,wap_expiry_date,wap_signal,create_date,originator,encoding,status_report,flash_sms,dst_port,src_port,sent_date,ref_no,priority,status,errors,gateway_id,user_id) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
								db.getProperty("tables.sms_out"));
				// The connection is borrowed from the pool and must go back through
				// returnConnection in the finally block; releaseResource only closes the
				// statement.
				conn = ConnectionPool.getInstance().getConnection();

				pst = conn.prepareStatement(SQL_INSERT);
				int rows = 0;
				for (int i = 0; i < mobiles.length; i++) {

					// Only a leading double plus is removed; a single '+' is kept and the pattern
					// accepts it.
					String temp = mobiles[i];
					// 统一处理带有"++"号的手机号
					if (temp.startsWith("++"))
						temp = temp.substring(2);

					if (temp.matches(matchString)) {
						phoneRX = temp;
						passRX = 1;
					} else {
						passRX = 0;
					}

					// Numbers that fail the pattern are dropped without a record; only addToBatch
					// failures go into errlist.
					if (passRX == 1) {
						try {
							addToBatch(pst, phoneRX, content, sendport,
									tmsendtime, u.getUserId());
							rows++;
						} catch (Exception e) {
							log.error("手机号：" + phoneRX
									+ "插入数据库失败，请检查数据库连接，手机号码格式是否有误", e);
							errlist.add(phoneRX);
						}
					}
				}
				// All rows go in a single batch here, whereas the file paths flush every 100,000.
				// The amount deducted is the count of executed statements, not the entry count
				// used in the balance check.
				int batchRows = pst.executeBatch().length;
				/* 只有当数据库连接正常，数据插入正常，发送才正常 */
				try {
					if (!"admin".equals(u.getUserId())) {
						// The balance is reduced only when the send limit flag is exactly 1. A
						// failure while saving the new balance is logged, and the send is still
						// reported as queued.
						if (u.getSendlimit() == 1) {
							DbHelper db2 = DbHelper
									.getDbHelper(
											JDSMSServer.getInstance()
													.getProperties(),
											"db1");
							u.setSurplusNumber(u.getSurplusNumber() - batchRows);
							db2.modifyUserSurplusNumber(u);
							request.getSession(true).setAttribute("user", u);
						}
					}
				} catch (Exception ex) {
					log.error("更新用户余额失败", ex);
				}
			} catch (Exception e) {
				// Any failure before or during executeBatch reports the queue error and returns
				// early, so errlist and gatewaynum are not set.
				log.error("send message failed", e);
				request
						.setAttribute(
								"error",
								ResourceManager
										.getInstance()
										.getBykey(
												ResourceManager.getInstance().m_sDefault)
										.getString(
												"settings.sending_failed_to_add_messages_to_the_queue_ready_to_send"));
				return;
			} finally {
				// Runs on the early return too, so the statement is closed and the connection
				// returned in every case.
				releaseResource(null, conn, pst);
				ConnectionPool.getInstance().returnConnection(conn);
			}
			request
					.setAttribute(
							"error",
							ResourceManager
									.getInstance()
									.getBykey(
											ResourceManager.getInstance().m_sDefault)
									.getString(
											"settings.sending_add_messages_successfully_to_the_queue_ready_to_send"));
			request.setAttribute("errlist", errlist);
		} else {
			request.setAttribute("error", "你的余额不足，还剩余 "
					+ u.getSurplusNumber() + "条 ,请及时充值！");
		}

		// A gateway balance of -1 is shown as 0.
		int gatewaynum = GatewayClientSms.getSurplusNumber();
		request.setAttribute("gatewaynum",
				gatewaynum == -1 ? 0 : gatewaynum);
	}

	/**
	 * Chooses the parser by the stored file's extension, in all-lowercase or all-uppercase only. A
	 * mixed-case or other extension matches nothing, so no message is queued and no status
	 * attribute is set.
	 */
	public void SendMessage(File batchFileName, String content,
			String sendport, Timestamp tmsendtime, HttpServletRequest request) {

		if (StringUtils.endsWithAny(batchFileName.getName(), new String[] {
				".txt", ".TXT" })) {
			sendMessageText(batchFileName, content, sendport, tmsendtime,
					request);
		} else if (StringUtils.endsWithAny(batchFileName.getName(), new String[] {
				".xls", ".XLS" })) {
			sendMessageXLS(batchFileName, content, sendport, tmsendtime,
					request);
		} else if (StringUtils.endsWithAny(batchFileName.getName(), new String[] {
				".xlsx", ".XLSX" })) {
			sendMessageXLSX(batchFileName, content, sendport, tmsendtime,
					request);
		}
	}

	/**
	 * Reads the first sheet of an .xlsx workbook. Column A holds the number, the message is built
	 * from the other columns, and each valid row is queued the same way as on the text path.
	 */
	public void sendMessageXLSX(File batchFileName, String content,
			String sendport, Timestamp tmsendtime, HttpServletRequest request) {
		HttpSession session = request.getSession(true);
		User u = (User) session.getAttribute("user");
		// Spreadsheet numbers must be 1 to 25 digits with an optional leading '+'; unlike the
		// typed and text paths, letters are rejected.
		String phoneRX = "", matchString = "\\+?\\d{1,25}";
		int passRX = 0;
		List<String> errlist = new ArrayList<String>();

		List<String> title = new ArrayList<String>();
		new HashMap<List<String>, String>();

		String phone = "";
		String text = "";
		FileInputStream dataXlsFis = null;
		Connection conn = null;
		PreparedStatement pst = null;
		int msgtype = 0;
		int colnum = 0;
		// The device signature from settings is appended to each message when it is not blank.
		String defaultText = JDSMSServer.getInstance().getProperties()
				.getString("settings.device_signature", "");
		long count = 0;
		int rows = 0;

		int pushseed = 0;

		try {

			DbHelper db = DbHelper.getDbHelper(JDSMSServer.getInstance()
					.getProperties(), "db1");
			final String SQL_INSERT = String
					.format(
							"insert into %s (type,recipient,text,wap_url,wap_expiry_date,wap_signal,create_date,originator,encoding,status_report,flash_sms,dst_port,src_port,sent_date,ref_no,priority,status,errors,gateway_id,user_id) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
							db.getProperty("tables.sms_out"));
			conn = ConnectionPool.getInstance().getConnection();

			pst = conn.prepareStatement(SQL_INSERT);
			XSSFWorkbook wb;
			try {
				dataXlsFis = FileUtils.openInputStream(batchFileName);
				wb = new XSSFWorkbook(dataXlsFis);

				XSSFSheet sheet = wb.getSheetAt(0);

				XSSFRow cellTitleRow = sheet.getRow(0);

				// 检查是否只有两列:手机号和短信内容
				if (cellTitleRow != null) {
					// colnum becomes 1 only when the first row has cells in A and B and none in C.
					// Column B is then used as the message unchanged, and the first row is not
					// consumed as titles but sent like any other row.
					XSSFCell Cell0 = cellTitleRow.getCell(0);
					XSSFCell Cell1 = cellTitleRow.getCell(1);
					XSSFCell Cell2 = cellTitleRow.getCell(2);
					if (Cell0 != null && Cell1 != null && Cell2 == null)
						colnum = 1;
				}

				// msgtype is 1 when A1 exists and is not blank; the title row's first cell is then
				// skipped so the titles line up with columns B onwards.
				if (cellTitleRow != null) {
					XSSFCell checkCell = cellTitleRow.getCell(0);
					if (checkCell != null) {
						if (checkCell.getCellType() == Cell.CELL_TYPE_BLANK) {
							msgtype = 0;
						} else {
							msgtype = 1;
						}
					}
				}
				Iterator<Row> rowIterator = sheet.rowIterator();
				// getLastRowNum is zero-based, so adding one gives a count that includes the title
				// row and any empty gap rows. Three data rows under a title row therefore need a
				// balance of 4.
				int sourceRowCount = sheet.getLastRowNum();

				sourceRowCount++;

				if (!"admin".equals(u.getUserId())) {
					if (u.getSurplusNumber() >= sourceRowCount
							|| u.getSendlimit() == 0) // 用户余额充足或不限量
						pushseed = 1;
					else
						pushseed = 0;
				} else {
					pushseed = 1;
				}

				if (pushseed != 0) {
					long st = System.currentTimeMillis();

					// first row as titles
					if (colnum == 0) {
						// Titles are kept in cell order. A header row with gaps produces fewer
						// titles than columns, because cellIterator visits only cells that exist.
						if (rowIterator.hasNext()) {
							Row row = rowIterator.next();
							Iterator<Cell> cellIterator = row.cellIterator();
							if (msgtype != 0) {
								Cell celltem = cellIterator.next();
							}
							while (cellIterator.hasNext()) {
								Cell cell = cellIterator.next();
								title.add(cellToString(cell));
							}
						}
					}
					while (rowIterator.hasNext()) {
						Row row = rowIterator.next();
						// Rows with no cell in column A are skipped; each row starts with a fresh
						// text buffer.
						Cell phoneCell = row.getCell(0);
						if (phoneCell == null)
							continue;
						phone = cellToString(phoneCell);
						text = "";
						StringBuffer content2 = new StringBuffer();
						List<String> rtnDataXls = new ArrayList<String>();
						if (colnum != 0) {
							Cell checkCell = null;
							checkCell = row.getCell(1);
							if (checkCell != null)
								content2.append(cellToString(checkCell));
							else
								continue;
						} else {
							// Missing cells become empty strings, so each value keeps its column
							// position when paired with the titles.
							for (int j = 1; j < row.getLastCellNum(); j++) {
								Cell cell = row.getCell(j);
								if (cell != null)
									rtnDataXls.add(cellToString(cell));
								else
									rtnDataXls.add("");
							}
							Iterator<String> itRow = rtnDataXls.iterator();
							Iterator<String> itTitle = title.iterator();
							// Each non-blank value is prefixed with its column title and appended
							// with no separator. Blank values still advance the title iterator,
							// which keeps the pairing aligned. With titles "Name:" and "Sum:" and
							// values "x" and "", the message is "Name:x".
							while (itRow.hasNext() && itTitle.hasNext()) {
								String rowName = null;
								String rowValue = itRow.next().trim();
								if (!"".equals(rowValue)) {
									rowName = itTitle.next();
									content2.append(rowName).append(rowValue);
								} else {
									itTitle.next();
								}
							}
						}

						String temp = phone;
						if (temp.matches(matchString)) {
							phoneRX = temp;
							passRX = 1;
						} else {
							passRX = 0;
						}

						if (passRX == 1) {
							text = content2.toString();
							// A row whose built text is blank falls back to the form content. If
							// that is blank too, the row is skipped without being recorded in
							// errlist.
							if (!StringUtils.isNotEmpty(text)
									|| !StringUtils.isNotBlank(text)) {
								if (!StringUtils.isNotEmpty(content)
										|| !StringUtils.isNotBlank(content)) {
									continue;
								}
								text = content;
							}

							try {
								if (!defaultText.trim().isEmpty()) {
									text += defaultText;
								}
								addToBatch(pst, phoneRX, text, sendport,
										tmsendtime, u.getUserId());
								count++;
							} catch (Exception e) {
								log.error("手机号：" + phoneRX
										+ "插入数据库失败，请检查数据库连接或手机号码格式是否有误", e);
								errlist.add(phoneRX);
								continue;
							}

							// Every 100,000 queued rows the batch is executed and cleared, so the
							// pending batch never exceeds that size. rows accumulates the executed
							// statements and count restarts, so the final executeBatch sends only
							// the remainder.
							if (count == (long) 100000) {
								int[] i = pst.executeBatch();
								pst.clearBatch();
								rows += i.length;
								count = 0;
							}
						}
					}
					int[] j = pst.executeBatch();
					rows += j.length;
					long ed = System.currentTimeMillis();
					System.out.println("共更新了" + rows + "条记录,共耗时"
							+ (ed - st) / 1000 + "秒");
				}

				/* 只有当数据库连接正常，数据插入正常，发送才正常 */
				try {
					// This deduction sits outside the pushseed check, so it also runs when the
					// balance was too low. rows is then 0, so the stored balance is written back
					// unchanged.
					if (!"admin".equals(u.getUserId())) {
						if (u.getSendlimit() == 1) {
							DbHelper db2 = DbHelper
									.getDbHelper(
											JDSMSServer.getInstance()
													.getProperties(),
											"db1");
							u.setSurplusNumber(u.getSurplusNumber() - rows);
							db2.modifyUserSurplusNumber(u);
							request.getSession(true).setAttribute("user", u);
						}
					}
				} catch (Exception e) {
					log.error("更新用户余额失败", e);
				}
			} catch (IOException e1) {
				// An IOException while opening or parsing the workbook sets a parse error message;
				// any other exception reaches the outer catch and reports the queue error.
				request.setAttribute("error", "解析文件出错，请检查文件..");
				log.error("解析文件出错，请检查文件..", e1);
				return;
			}

		} catch (Exception e) {
			log.error("send message failed", e);
			request
					.setAttribute(
							"error",
							ResourceManager
									.getInstance()
									.getBykey(
											ResourceManager.getInstance().m_sDefault)
									.getString(
											"settings.sending_failed_to_add_messages_to_the_queue_ready_to_send"));
			return;
		} finally {
			// Closes the file stream and the statement, and the next line returns the connection
			// to the pool; both also run on the early returns above.
			releaseResource(dataXlsFis, conn, pst);
			ConnectionPool.getInstance().returnConnection(conn);
		}

		// When the balance check failed, the remaining balance is reported instead of the success
		// message.
		if (pushseed != 0) {
			request
					.setAttribute(
							"error",
							ResourceManager
									.getInstance()
									.getBykey(
											ResourceManager.getInstance().m_sDefault)
									.getString(
											"settings.sending_add_messages_successfully_to_the_queue_ready_to_send"));
			request.setAttribute("errlist", errlist);
		} else {
			request.setAttribute("error", "你的余额不足，还剩余 "
					+ u.getSurplusNumber() + "条 ,请及时充值！");
		}

	}

	/**
	 * Closes the input stream first and then the statement, and only logs an exception. The
	 * connection parameter is not closed here, because the callers return it to the pool
	 * themselves. Setting the parameters to null has no effect outside this method.
	 */
	public void releaseResource(InputStream is, Connection conn,
			PreparedStatement pst) {
		try {
			if (is != null) {
				is.close();
				is = null;
			}
			if (pst != null) {
				pst.close();
				pst = null;
			}
		} catch (Exception e) {
			log.error("释放资源出现异常", e);
		}
	}

	/**
	 * Reads the first sheet of a legacy .xls workbook with the same title and two-column rules as
	 * sendMessageXLSX; the differences are in how a row's number is found and checked.
	 */
	public void sendMessageXLS(File batchFileName, String content,
			String sendport, Timestamp tmsendtime, HttpServletRequest request) {
		String phoneRX = "", matchString = "\\+?\\d{1,25}";
		int passRX = 0;
		List<String> errlist = new ArrayList<String>();

		List<String> title = new ArrayList<String>();
		new HashMap<List<String>, String>();

		String phone = "";
		FileInputStream dataXlsFis = null;
		Connection conn = null;
		PreparedStatement pst = null;
		int msgtype = 0;
		int colnum = 0;
		String defaultText = JDSMSServer.getInstance().getProperties()
				.getString("settings.device_signature", "");
		long count = 0;
		int rows = 0, pushseed = 0;
		HttpSession session = request.getSession(true);
		User u = (User) session.getAttribute("user");

		try {

			DbHelper db = DbHelper.getDbHelper(JDSMSServer.getInstance()
					.getProperties(), "db1");
			final String SQL_INSERT = String
					.format(
							"insert into %s (type,recipient,text,wap_url,wap_expiry_date,wap_signal,create_date,originator,encoding,status_report,flash_sms,dst_port,src_port,sent_date,ref_no,priority,status,errors,gateway_id,user_id) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
							db.getProperty("tables.sms_out"));
			conn = ConnectionPool.getInstance().getConnection();

			pst = conn.prepareStatement(SQL_INSERT);
			HSSFWorkbook wb;
			try {
				dataXlsFis = FileUtils.openInputStream(batchFileName);
				wb = new HSSFWorkbook(dataXlsFis);

				HSSFSheet sheet = wb.getSheetAt(0);

				HSSFRow cellTitleRow = sheet.getRow(0);

				// 检查是否只有两列:手机号和短信内容
				if (cellTitleRow != null) {
					HSSFCell Cell0 = cellTitleRow.getCell(0);
					HSSFCell Cell1 = cellTitleRow.getCell(1);
					HSSFCell Cell2 = cellTitleRow.getCell(2);
					if (Cell0 != null && Cell1 != null && Cell2 == null)
						colnum = 1;
				}

				if (cellTitleRow != null) {
					HSSFCell checkCell = cellTitleRow.getCell(0);
					if (checkCell != null) {
						if (checkCell.getCellType() == Cell.CELL_TYPE_BLANK) {
							msgtype = 0;
						} else {
							msgtype = 1;
						}
					}
				}
				Iterator<Row> rowIterator = sheet.rowIterator();

				int sourceRowCount = sheet.getLastRowNum();

				sourceRowCount++;

				if (!"admin".equals(u.getUserId())) {
					if (u.getSurplusNumber() >= sourceRowCount
							|| u.getSendlimit() == 0) // 用户余额充足或不限量
						pushseed = 1;
					else
						pushseed = 0;
				} else {
					pushseed = 1;
				}

				if (pushseed != 0) {
					long st = System.currentTimeMillis();

					// first row as titles
					if (colnum == 0) {
						if (rowIterator.hasNext()) {
							Row row = rowIterator.next();
							Iterator<Cell> cellIterator = row.cellIterator();
							if (msgtype != 0) {
								Cell celltem = cellIterator.next();
							}
							while (cellIterator.hasNext()) {
								Cell cell = cellIterator.next();
								title.add(cellToString(cell));
							}
						}
					}
					while (rowIterator.hasNext()) {
						Row row = rowIterator.next();
						Iterator<Cell> cellIterator = row.cellIterator();
						if (!cellIterator.hasNext())
							continue;
						// The number is taken from the first cell that exists in the row, which is
						// column A only when A is present. Rows with no cells at all are skipped.
						phone = cellToString(cellIterator.next());
						String text = "";
						StringBuffer content2 = new StringBuffer();
						List<String> rtnDataXls = new ArrayList<String>();

						// Here the number is validated before the message is built, and an invalid
						// row is skipped at once.
						String temp = phone;
						if (temp.matches(matchString))
							phoneRX = temp;
						else
							continue;
						if (colnum != 0) {
							Cell checkCell = null;
							if ((checkCell = row.getCell(1)) != null)
								content2.append(cellToString(checkCell));
							else
								continue;
						} else {
							for (int j = 1; j < row.getLastCellNum(); j++) {
								Cell cell = row.getCell(j);
								if (cell != null)
									rtnDataXls.add(cellToString(cell));
								else
									rtnDataXls.add("");
							}
							Iterator<String> itRow = rtnDataXls.iterator();
							Iterator<String> itTitle = title.iterator();
							while (itRow.hasNext() && itTitle.hasNext()) {
								String rowName = null;
								String rowValue = itRow.next().trim();
								if (!"".equals(rowValue)) {
									rowName = itTitle.next();
									content2.append(rowName).append(rowValue);
								} else {
									itTitle.next();
								}
							}
						}

						text = content2.toString();

						if (!StringUtils.isNotEmpty(text)
								|| !StringUtils.isNotBlank(text)) {
							if (!StringUtils.isNotEmpty(content)
									|| !StringUtils.isNotBlank(content)) {
								continue;
							}
							text = content;
						}

						try {
							if (!defaultText.trim().isEmpty()) {
								text += defaultText;
							}
							addToBatch(pst, phoneRX, text, sendport,
									tmsendtime, u.getUserId());
							count++;
						} catch (Exception e) {
							log.error("手机号：" + phoneRX
									+ "插入数据库失败，请检查数据库连接或手机号码格式是否有误", e);
							errlist.add(phoneRX);
							continue;
						}

						if (count == (long) 100000) {
							int[] i = pst.executeBatch();
							pst.clearBatch();
							rows += i.length;
							count = 0;
						}
					}
					int[] j = pst.executeBatch();
					rows += j.length;
					long ed = System.currentTimeMillis();
					System.out.println("共更新了" + rows + "条记录,共耗时"
							+ (ed - st) / 1000 + "秒");
					/* 只有当数据库连接正常，数据插入正常，发送才正常 */
					try {
						// Unlike the .xlsx path, this deduction runs only inside the pushseed
						// branch, after the final batch has been executed.
						if (!"admin".equals(u.getUserId())) {
							if (u.getSendlimit() == 1) {
								DbHelper db2 = DbHelper
										.getDbHelper(
												JDSMSServer.getInstance()
														.getProperties(),
												"db1");
								u.setSurplusNumber(u.getSurplusNumber() - rows);
								db2.modifyUserSurplusNumber(u);
								request.getSession(true)
										.setAttribute("user", u);
							}
						}
					} catch (Exception e) {
						log.error("更新用户余额失败", e);
					}
				}
			} catch (IOException e1) {
				request.setAttribute("error", "解析文件出错，请检查文件..");
				log.error("解析文件出错，请检查文件..", e1);
				return;
			}

		} catch (Exception e) {
			log.error("send message failed", e);
			request
					.setAttribute(
							"error",
							ResourceManager
									.getInstance()
									.getBykey(
											ResourceManager.getInstance().m_sDefault)
									.getString(
											"settings.sending_failed_to_add_messages_to_the_queue_ready_to_send"));
			return;
		} finally {
			releaseResource(dataXlsFis, conn, pst);
			ConnectionPool.getInstance().returnConnection(conn);
		}

		if (pushseed != 0) {
			request
					.setAttribute(
							"error",
							ResourceManager
									.getInstance()
									.getBykey(
											ResourceManager.getInstance().m_sDefault)
									.getString(
											"settings.sending_add_messages_successfully_to_the_queue_ready_to_send"));
			request.setAttribute("errlist", errlist);
		} else {
			request.setAttribute("error", "你的余额不足，还剩余 "
					+ u.getSurplusNumber() + "条 ,请及时充值！");
		}

	}

	/**
	 * Sends from a text file in which each non-blank line is "number#message" or just "number".
	 * The file is read twice: first to count lines for the balance check, then with a LineIterator
	 * to queue the rows.
	 */
	public void sendMessageText(File batchFileName, String content,
			String sendport, Timestamp tmsendtime, HttpServletRequest request) {
		// Text-file numbers may contain letters and an optional leading '+', like the typed list.
		String phoneRX = "", matchString = "\\+?[a-zA-Z0-9]+";
		int passRX = 0;
		List<String> errlist = new ArrayList<String>();

		String phone = "", text = "";

		long count = 0, smscount = 0;
		int rows = 0, pushseed = 0;
		HttpSession session = request.getSession(true);
		User u = (User) session.getAttribute("user");
		Scanner in = null;

		Connection conn = null;
		PreparedStatement pst = null;
		String defaultText = JDSMSServer.getInstance().getProperties()
				.getString("settings.device_signature", "");
		try {
			DbHelper db = DbHelper.getDbHelper(JDSMSServer.getInstance()
					.getProperties(), "db1");

			final String SQL_INSERT = String
					.format(
							"insert into %s (type,recipient,text,wap_url,wap_expiry_date,wap_signal,create_date,originator,encoding,status_report,flash_sms,dst_port,src_port,sent_date,ref_no,priority,status,errors,gateway_id,user_id) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
							db.getProperty("tables.sms_out"));
			conn = ConnectionPool.getInstance().getConnection();

			pst = conn.prepareStatement(SQL_INSERT);
			int rc = 0;
			String sp = "#";
			long st = System.currentTimeMillis();
			try {
				in = new Scanner(batchFileName);
				// hasNext looks for a further token, so lines are counted up to the last one
				// holding non-whitespace text. Blank lines in between are counted too, so 5
				// entries with 2 blank lines between them need a balance of 7.
				while (in.hasNext()) {
					in.nextLine();
					rc++;
				}
				in.close();
				if (!"admin".equals(u.getUserId())) {
					if (u.getSurplusNumber() >= rc || u.getSendlimit() == 0) // 用户余额充足或不限量
						pushseed = 1;
					else
						pushseed = 0;
				} else {
					pushseed = 1;
				}

				if (pushseed != 0) {

					LineIterator iterator = FileUtils.lineIterator(
							batchFileName);
					while (iterator.hasNext()) {
						text = iterator.nextLine();
						if (!StringUtils.isNotEmpty(text)
								|| !StringUtils.isNotBlank(text))
							continue;

						// Splits at the first '#' only, so "12345#a#b" gives number "12345" and
						// message "a#b"; a line with no '#' uses the form content as its message.
						String[] phone_text = text.split(sp, 2);

						// split always returns at least one element, so phone is always taken from
						// the current line.
						switch (ArrayUtils.getLength(phone_text)) {
						case 1:
							phone = phone_text[0];
							text = content;
							break;
						case 2:
							phone = phone_text[0];
							text = phone_text[1];
							break;
						default:
							break;

						}

						String temp = phone;
						if (temp.matches(matchString)) {
							phoneRX = temp;
							passRX = 1;
						} else {
							passRX = 0;
						}

						// A line such as "12345#" yields an empty message and is skipped even when
						// the form content is set, because the fallback applies only to lines
						// without '#'.
						if (passRX == 1 && StringUtils.isNotEmpty(text)
								&& StringUtils.isNotBlank(text)) {
							try {
								if (!defaultText.trim().isEmpty()) {
									text += defaultText;
								}
								addToBatch(pst, phoneRX, text, sendport,
										tmsendtime, u.getUserId());
								count++;
								smscount++;
							} catch (Exception e) {
								log.error("手机号：" + phoneRX
										+ "插入数据库失败，请检查数据库连接或手机号码格式是否有误", e);
								errlist.add(phoneRX);
								continue;
							}

							if (count == (long) 100000) {
								int[] i = pst.executeBatch();
								pst.clearBatch();
								rows += i.length;
								count = 0;
							}
						}
					}
					int[] j = pst.executeBatch();
					rows += j.length;
					long ed = System.currentTimeMillis();
					System.out.println("共更新了" + rows + "条记录,共耗时"
							+ (ed - st) / 1000 + "秒");
					/* 只有当数据库连接正常，数据插入正常，发送才正常 */
					try {
						if (!"admin".equals(u.getUserId())) {
							if (u.getSendlimit() == 1) {
								DbHelper db2 = DbHelper
										.getDbHelper(
												JDSMSServer.getInstance()
														.getProperties(),
												"db1");
								u.setSurplusNumber(u.getSurplusNumber() - rows);
								db2.modifyUserSurplusNumber(u);
								request.getSession(true)
										.setAttribute("user", u);
							}
						}
					} catch (Exception e) {
						log.error("更新用户余额失败", e);
					}
				}
			} catch (IOException e1) {
				request.setAttribute("error", "解析文件出错，请检查文件..");
				log.error("解析文件出错，请检查文件..", e1);
				return;
			}
		} catch (Exception e) {
			log.error("send message failed", e);
			request
					.setAttribute(
							"error",
							ResourceManager
									.getInstance()
									.getBykey(
											ResourceManager.getInstance().m_sDefault)
									.getString(
											"settings.sending_failed_to_add_messages_to_the_queue_ready_to_send"));
			return;
		} finally {
			// The Scanner is normally closed after counting; this closes it when an exception left
			// it open.
			try {
				if (in != null) {
					in.close();
					in = null;
				}
			} catch (Exception ex) {
			}

			releaseResource(null, conn, pst);
			ConnectionPool.getInstance().returnConnection(conn);
		}

		if (pushseed != 0) {
			request
					.setAttribute(
							"error",
							ResourceManager
									.getInstance()
									.getBykey(
											ResourceManager.getInstance().m_sDefault)
									.getString(
											"settings.sending_add_messages_successfully_to_the_queue_ready_to_send"));
			request.setAttribute("errlist", errlist);
		} else {
			request.setAttribute("error", "你的余额不足，还剩余 "
					+ u.getSurplusNumber() + "条 ,请及时充值！");
		}
	}

	/**
	 * Binds one outgoing row in the column order of the insert and adds it to the statement's
	 * batch; nothing reaches the database until the caller runs executeBatch. Each row is created
	 * as type "O" with status "U", and sent_date carries the schedule, which is null for immediate
	 * sending.
	 */
	private void addToBatch(PreparedStatement pst, String phone, String text,
			String sendport, Timestamp tmsendtime, String username)
			throws SQLException {
		pst.setString(1, "O");// 发送类型
		pst.setString(2, phone);// 手机号码
		pst.setString(3, text);// 短信内容
		pst.setString(4, null);
		pst.setTimestamp(5, null);
		pst.setString(6, null);
		// Each row gets its own creation time at the moment it is bound, not the time the batch is
		// executed.
		pst.setTimestamp(7, new Timestamp(System.currentTimeMillis()));// 创建时间
		pst.setString(8, "");// 发送设备识别码
		pst.setString(9, "U");// 短信内容编码
		pst.setInt(10, 0);// 是否需要状态报告
		pst.setInt(11, 0);// 手机是否将短信内容回显在界面上
		pst.setInt(12, -1);// 目标端口 不用管
		pst.setInt(13, -1);// 源端口 不用管
		pst.setTimestamp(14, tmsendtime);// 设置定时发送时间
		pst.setString(15, null);
		pst.setInt(16, 0);
		pst.setString(17, "U");// 短信状态,未发送为U
		pst.setInt(18, 0);// 错误码,暂时为0
		pst.setString(19, sendport);// 发送端口
		pst.setString(20, username);// 发送人
		pst.addBatch();
	}

	/**
	 * Numeric cells are cast to long, so 12345.0 becomes "12345" and 3.7 becomes "3". Formula
	 * cells return the formula text, not its result. Error and blank cells give "", and any other
	 * type keeps the initial empty string.
	 */
	private String cellToString(Cell cell) {
		String rts = "";
		switch (cell.getCellType()) {
		case Cell.CELL_TYPE_BOOLEAN:
			rts = "" + cell.getBooleanCellValue();
			break;
		case Cell.CELL_TYPE_FORMULA:
			rts = cell.getCellFormula();
			break;
		case Cell.CELL_TYPE_NUMERIC:
			rts = "" + (long) cell.getNumericCellValue();
			break;
		case Cell.CELL_TYPE_STRING:
			rts = cell.getStringCellValue();
			break;
		case Cell.CELL_TYPE_BLANK:
			rts = "";
			break;
		case Cell.CELL_TYPE_ERROR:
			rts = "";
			break;
		}
		return rts;
	}

	/**
	 * Publishes the ids of all non-null gateways of the running Service as the "gateways"
	 * attribute; Init builds a wider list under the same attribute name.
	 */
	public void initGateways(HttpServletRequest req, HttpServletResponse resp) {
		ArrayList<String> list = new ArrayList<String>();
		for (AGateway gw : Service.getInstance().getGateways()) {
			if (gw != null) {
				list.add(gw.getGatewayId());
			}
		}
		req.setAttribute("gateways", list);
	}

	/**
	 * Fills the port choices for the send page from settings flags, each of which counts as
	 * enabled only when it is exactly "yes". lora, nbiot and bd default to off, and device, phone
	 * and gateway default to on.
	 */
	public void Init(HttpServletRequest req, HttpServletResponse resp)
			throws Exception {
		String device_using = JDSMSServer.getInstance().getProperties()
				.getString("settings.device_using", "yes");
		String phone_using = JDSMSServer.getInstance().getProperties()
				.getString("settings.phone_using", "yes");
		String gateway_using = JDSMSServer.getInstance().getProperties()
				.getString("settings.gateway_using", "yes");
		String lora_using = JDSMSServer.getInstance().getProperties()
				.getString("settings.lora_using", "no");
		String nbiot_using = JDSMSServer.getInstance().getProperties()
				.getString("settings.nbiot_using", "no");
		String bd_using = JDSMSServer.getInstance().getProperties()
				.getString("settings.bd_using", "no");

		ArrayList<String> list = new ArrayList<String>();
		int smsNum = GatewayClientSms.getSurplusNumber();
		// The "md" entry appears only when the gateway balance is positive, so a balance of -1 or
		// 0 hides it.
		if (smsNum > 0 && "yes".equals(gateway_using)) {
			list.add("md");
		}

		if ("yes".equals(device_using)) {
			for (AGateway gw : Service.getInstance().getGateways()) {
				if (gw != null) {
					list.add(gw.getGatewayId());
				}
			}
		}

		ArrayList<String> phones = new ArrayList<String>();
		if ("yes".equals(phone_using)) {
			for (int i = 0; i < PhoneInfoCache.getInstance().getUsingPhoneNos()
					.size(); i++) {
				phones.add(PhoneInfoCache.getInstance().getUsingPhoneNos()
						.get(i));
			}
		}

		ArrayList<String> loras = new ArrayList<String>();
		if ("yes".equals(lora_using)) {
			for (int i = 0; i < LoRaDriver.getInstance().getUsingLoraList()
					.size(); i++) {
				loras.add(LoRaDriver.getInstance().getUsingLoraList().get(i));
			}
		}

		ArrayList<String> nbiots = new ArrayList<String>();
		if ("yes".equals(nbiot_using)) {
			for (int i = 0; i < NbIoTDeviceInfoGetter.getInstance()
					.getUsingNbIoTList().size(); i++) {
				nbiots.add(NbIoTDeviceInfoGetter.getInstance()
						.getUsingNbIoTList().get(i));
			}
		}

		ArrayList<String> bds = new ArrayList<String>();
		if ("yes".equals(bd_using)) {
			for (int i = 0; i < BDDeviceInfoGetter.getInstance()
					.getUsingBDList().size(); i++) {
				bds.add(BDDeviceInfoGetter.getInstance().getUsingBDList().get(
						i));
			}
		}

		req.setAttribute("bdlist", bds);
		req.setAttribute("nbiotlist", nbiots);
		req.setAttribute("loralist", loras);
		req.setAttribute("phones", phones);
		req.setAttribute("gateways", list);
	}

	@Override
	public void init() throws ServletException {
		// Creates the data and temp directories under the web app's real path before any request;
		// mkdir creates only the last level of each path.
		uploadPath = new File(getServletContext().getRealPath("data"));
		if (!uploadPath.exists()) {
			uploadPath.mkdir();
		}
		tempDir = new File(getServletContext().getRealPath("temp"));
		if (!tempDir.exists()) {
			tempDir.mkdir();
		}
		super.init();
	}

	/**
	 * Picks the default port symbol: "*" for devices, "#" for the gateway and "$" for phones,
	 * tried in the order set by settings.using_sorted from 0 to 5. For example, 3 tries gateway,
	 * then phone, then device, so with the gateway off and phones on the result is "$". Values
	 * outside 0 to 5 keep "*".
	 */
	private String getSendPortSymbol() {
		String strSortDefaultValue = "*";

		// A non-numeric using_sorted makes parseInt throw NumberFormatException, and this happens
		// in service before any form field is read.
		int using_sorted = Integer.parseInt(JDSMSServer.getInstance()
				.getProperties().getString("settings.using_sorted", "0"));
		String device_using = JDSMSServer.getInstance().getProperties()
				.getString("settings.device_using", "yes");
		String phone_using = JDSMSServer.getInstance().getProperties()
				.getString("settings.phone_using", "yes");
		String gateway_using = JDSMSServer.getInstance().getProperties()
				.getString("settings.gateway_using", "yes");
		String lora_using = JDSMSServer.getInstance().getProperties()
				.getString("settings.lora_using", "no");
		String nbiot_using = JDSMSServer.getInstance().getProperties()
				.getString("settings.nbiot_using", "no");
		String bd_using = JDSMSServer.getInstance().getProperties()
				.getString("settings.bd_using", "no");

		switch (using_sorted) {
		case 0:
			if (device_using.equals("yes")) {
				strSortDefaultValue = "*";
			} else if (gateway_using.equals("yes")) {
				strSortDefaultValue = "#";
			} else if (phone_using.equals("yes")) {
				strSortDefaultValue = "$";
			}

			break;
		case 1:
			if (device_using.equals("yes")) {
				strSortDefaultValue = "*";
			} else if (phone_using.equals("yes")) {
				strSortDefaultValue = "$";
			} else if (gateway_using.equals("yes")) {
				strSortDefaultValue = "#";
			}
			break;
		case 2:
			if (gateway_using.equals("yes")) {
				strSortDefaultValue = "#";
			} else if (device_using.equals("yes")) {
				strSortDefaultValue = "*";
			} else if (phone_using.equals("yes")) {
				strSortDefaultValue = "$";
			}
			break;
		case 3:
			if (gateway_using.equals("yes")) {
				strSortDefaultValue = "#";
			} else if (phone_using.equals("yes")) {
				strSortDefaultValue = "$";
			} else if (device_using.equals("yes")) {
				strSortDefaultValue = "*";
			}
			break;
		case 4:
			if (phone_using.equals("yes")) {
				strSortDefaultValue = "$";
			} else if (device_using.equals("yes")) {
				strSortDefaultValue = "*";
			} else if (gateway_using.equals("yes")) {
				strSortDefaultValue = "#";
			}
			break;
		case 5:
			if (phone_using.equals("yes")) {
				strSortDefaultValue = "$";
			} else if (gateway_using.equals("yes")) {
				strSortDefaultValue = "#";
			} else if (device_using.equals("yes")) {
				strSortDefaultValue = "*";
			}
			break;
		default:
			break;
		}

		// The other channels are considered only when devices, phones and gateway are all off, in
		// the order bd "-", then nbiot "~", then lora "@". With every channel off the result stays
		// "*".
		if (!device_using.equals("yes") && !phone_using.equals("yes")
				&& !gateway_using.equals("yes")) {
			if (bd_using.equals("yes")) {
				strSortDefaultValue = "-";
			} else if (nbiot_using.equals("yes")) {
				strSortDefaultValue = "~";
			} else if (lora_using.equals("yes")) {
				strSortDefaultValue = "@";
			}
		}
		return strSortDefaultValue;
	}
}
