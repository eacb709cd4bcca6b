/*
 * Serves file downloads for the web layer. getfile exports the session user's public or personal
 * address book as XML or CSV into a server temp file and passes it to FileManager.GetFile; a
 * URI-derived name whose path leaves the temp directory gets a 404 instead. getSMSFile flattens a
 * list of inbound or outbound message records into table rows via getInSMSFile or getOutSMSFile.
 * Those rows go through writeExcel into an .xls temp file, and exportFile streams that file to the
 * client and then deletes it. The temp path and temp file names come from the JDSMSServer
 * singleton.
 */
package cn.alvarex.util;

import cn.alvarex.jdsmsserver.JDSMSServer;
import cn.alvarex.jdsmsserver.web.Condition;
import cn.alvarex.jdsmsserver.web.InMessage;
import cn.alvarex.jdsmsserver.web.OutMessage;
import cn.alvarex.jdsmsserver.web.User;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.NumberFormats;
import jxl.write.WritableCellFormat;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;
import jxl.write.biff.RowsExceededException;

public class GetFile {
	public static void getfile(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		// 所在文件系统路径
		String strFilePath = "";
		// 所在文件系统绝对文件位置
		String strAbsolVirtFName = null;
		// 指定文件系统长度之和
		long lTotalFileSize = 0;
		// 请求的文件内容字节数
		int lFileSzToSend = 0;
		// 请求的文件大小（不计算，传 0）
		long lFileSize = 0;
		// 从页面提交获取参数
		String strQueryString = request.getQueryString();
		// 请求的文件 URI
		String strRequestURI = request.getRequestURI();

		// 提取文件名
		String strPlainFilename = "";
		String strPlainFilename_for_content_disposition = "";// 用来存放输出到文件下载对话框的文件名
		int i = 0;
		String strEncFname = "";

		// 获取文件名
		try {
			if (strRequestURI != null && !strQueryString.equals("")) {
				i = strQueryString.indexOf("filename=/");
				if (i != -1) // 如果找到
				{
					// "filename=/" is 10 characters long, so i + 10 skips past it: for the query
					// "filename=/a.txt", i is 0 and the substring is "a.txt".
					strEncFname = strQueryString.substring(i + 10);
					strPlainFilename = Util.encodeURL(strEncFname, "GBK");
				}
			}
		} catch (Exception e) {

		}
		// The last segment of the request URI, decoded as GBK, becomes both the lookup name and
		// the download name unless a format branch below replaces them.
		String strURLLastName = Util.getURLLastName(request.getRequestURI());
		strEncFname = URLDecoder.decode(strURLLastName, "GBK");

		strPlainFilename = URLDecoder.decode(strURLLastName, "GBK");
		strPlainFilename_for_content_disposition = strEncFname;

		// Catalog key passed through unchanged to FileManager.GetFile.
		String SmallCatalog = "gf";

		// The defaults are the personal folder, root folder id "/", subfolders not shown, and XML
		// format; any format other than "xml" or "csv" leaves strFilePath empty, which ends in a
		// 404 below.
		String foldertype = request.getParameter("foldertype");
		if (foldertype == null)
			foldertype = "personal";

		String folderid = request.getParameter("folderid");
		if (folderid == null || folderid.length() == 0)
			folderid = "/";

		String showsuball = request.getParameter("showsuball");
		if (showsuball == null)
			showsuball = "false";

		String format = request.getParameter("format");
		if (format == null)
			format = "xml";
		// Fresh temp file path from the server; both export branches write the address book into
		// it before it is sent.
		String outfilefullname = JDSMSServer.getInstance().getServerTempFile();
		HttpSession httpSession = request.getSession(true);
		// 从Session中获得用户引用
		User user = (User) httpSession.getAttribute("user");
		// Requires a User stored in the session under "user", since its address book is read with
		// no null check.
		UserAddrBook m_UserAddr = user.getAddrBook();

		if (format.equals("xml")) {
			String charset = request.getParameter("charset");
			if (charset == null)
				charset = "GBK";

			// 输出
			if (foldertype.equals("public")) {
				m_UserAddr.m_PublicAddress
						.outputOutlook(outfilefullname, charset, folderid,
								showsuball);
			} else {
				m_UserAddr.m_PersonalAddress
						.outputOutlook(outfilefullname, charset, folderid,
								showsuball);
			}
			strFilePath = JDSMSServer.getInstance().getServerTempPath();
			strAbsolVirtFName = outfilefullname;
			// The download name is fixed to address.xml whatever the URI said, and setting
			// strAbsolVirtFName makes the directory check below be skipped.
			strPlainFilename = "address.xml";
			strPlainFilename_for_content_disposition = strPlainFilename;
		} else if (format.equals("csv")) {
			// Pipe-separated pairs of a field key and its Chinese column label, handed to the CSV
			// form of outputOutlook.
			String bodyrn = "name|姓名|email|电子邮件地址|telephone|业务电话|postalcode|公司所在地的邮政编码|address|办公地点|employment|职务|organization|公司|department|部门";
			String charset = request.getParameter("charset");
			if (charset == null)
				charset = "GBK";

			// 输出
			if (foldertype.equals("public")) {
				m_UserAddr.m_PublicAddress.outputOutlook(outfilefullname,
						charset, bodyrn, folderid, showsuball);
			} else {
				m_UserAddr.m_PersonalAddress.outputOutlook(outfilefullname,
						charset, bodyrn, folderid, showsuball);
			}
			strFilePath = JDSMSServer.getInstance().getServerTempPath();
			strAbsolVirtFName = outfilefullname;
			strPlainFilename = "address.csv";
			strPlainFilename_for_content_disposition = strPlainFilename;
		}

		// 没有生成的临时文件时，按请求路径中的文件名拼出完整路径
		String strFullPath = "";
		if (strAbsolVirtFName != null) {
			strFullPath = strAbsolVirtFName;
		} else {
			strFullPath = strFilePath + SysConts.FILE_SEPARATOR
					+ strEncFname;
			// The canonical parent of the joined path must equal the canonical base directory, so
			// with base "/tmp" a name such as "../x" or "sub/x" resolves to another parent and
			// gets a 404.
			File baseDir = new File(strFilePath + SysConts.FILE_SEPARATOR)
					.getCanonicalFile();
			File parentDir = new File(strFullPath).getCanonicalFile()
					.getParentFile();
			// An empty base path, which is what an unknown format leaves, also gets a 404.
			if (strFilePath.length() == 0 || parentDir == null
					|| !parentDir.equals(baseDir)) {
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
				return;
			}
		}
		FileManager.GetFile(SmallCatalog, strFilePath, strFullPath,
				strPlainFilename, request, response,
				strPlainFilename_for_content_disposition, lFileSize);
	}

	/**
	 * 功能：根据传过来的参数导出文件
	 * 
	 * @param response
	 * @param request
	 * @param file 要导出的文件
	 * @param deleteFileFlag 导出后是否删除文件
	 */
	public static void exportFile(HttpServletResponse response,
			HttpServletRequest request, File file, boolean deleteFileFlag)
			throws IOException {
		OutputStream os = null;
		InputStream is = null;
		// URL-encoding the name as UTF-8 keeps non-ASCII names usable in the header; a space
		// becomes '+'.
		String fileName = URLEncoder.encode(file.getName(), "UTF-8");

		response.setContentType("application/force-download");
		response.setHeader("Location", fileName);
		response.setHeader("Content-Disposition", "attachment;filename="
				+ fileName);

		os = response.getOutputStream();
		is = new FileInputStream(file.getPath());

		// Copies in 1024-byte chunks until read returns -1; both streams are closed before the
		// optional delete, so the file is no longer open when it is removed.
		byte[] buffer = new byte[1024];
		int i = -1;
		while ((i = is.read(buffer)) != -1) {
			os.write(buffer, 0, i);
		}
		os.flush();
		is.close();
		os.close();
		if (deleteFileFlag) {
			file.delete();
		}
	}

	/**
	 * 将数据写到Excel中
	 * 
	 * @param outputStream
	 *            Excel文件所在的输出流
	 * @param columnList
	 *            Excel 列标题
	 * @param dataList
	 *            Excel 数据
	 * @throws IOException
	 * @throws RowsExceededException
	 * @throws WriteException
	 */
	public static void writeExcel(OutputStream outputStream,
			String[] columnList, List dataList) throws IOException,
			RowsExceededException, WriteException {
		WritableWorkbook wwb = Workbook.createWorkbook(outputStream);
		// k names and positions each new sheet (Sheet1, Sheet2, and so on), while dataIndex is the
		// next row of dataList to write and carries across sheets.
		int k = 1;
		int dataIndex = 0;
		// Each sheet holds at most 10000 data rows under its header, so 25000 rows give sheets of
		// 10000, 10000 and 5000.
		int effectRow = 10000;// 每个sheet确定的有效行数

		// The do-while always makes at least one sheet, so an empty dataList still yields a
		// workbook with one header-only sheet.
		do {
			int i = 0;
			WritableSheet ws = wwb.createSheet("Sheet" + k, k++);
			// Every cell, headers included, is a text Label in this TEXT format, and data values
			// go through toString, so numbers such as the ID are stored as text.
			WritableCellFormat wcf = new WritableCellFormat(NumberFormats.TEXT);
			// 设置excel的列并且写标头
			for (i = 0; i < columnList.length; i++) {
				ws.setColumnView(i, 30);
				ws.addCell(new Label(i, 0, columnList[i], wcf));
			}

			// 写内容
			i = 1;
			// Data starts at row 1, below header row 0; count and dataIndex advance together, so
			// the next sheet resumes where this one stopped.
			if (!dataList.isEmpty()) {
				int count = dataIndex;
				for (int j = 0; j < effectRow && count < dataList.size(); j++) {
					List tempList = (List) dataList.get(count);
					// A row may hold any number of cells; z is the column index and is not tied to
					// columnList.length.
					for (int z = 0; z < tempList.size(); z++) {
						ws.addCell(new Label(z, i, tempList.get(z).toString(),
								wcf));
					}
					count++;
					dataIndex++;
					i++;
				}
			}
		} while (dataIndex < dataList.size());

		// Writes the workbook, then closes both it and the caller's stream, so the stream cannot
		// be used afterwards.
		wwb.write();
		wwb.close();
		outputStream.close();
	}

	public static void getSMSFile(HttpServletRequest request,
			HttpServletResponse response, java.util.List dataList,
			Condition condition) throws IOException {
		Date date = new Date();
		// A timestamp down to the millisecond names the temp .xls file, which is joined to the
		// temp path with a backslash.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
		String uniqueNameString = sdf.format(date);
		String path = JDSMSServer.getInstance().getServerTempPath();
		File file = new File(path + "\\" + uniqueNameString + ".xls");
		file.createNewFile();
		try {
			// Condition type 3 selects the inbound layout; every other type is treated as
			// outbound.
			if (condition.getType() == 3)
				getInSMSFile(request, response, dataList, file);
			else
				getOutSMSFile(request, response, dataList, file);
		} catch (Exception ex) {
			// A failure while building the sheet is only printed; the file created above is still
			// exported and then deleted.
			ex.printStackTrace();
		}
		exportFile(response, request, file, true);
	}

	public static void getOutSMSFile(HttpServletRequest request,
			HttpServletResponse response, java.util.List dataList, File file)
			throws IOException, RowsExceededException, WriteException {
		// Eight columns, filled in this order for each OutMessage below.
		String[] columnList = new String[] { "ID", "状态", "操作员代码", "发送时间",
				"内容", "发送目标", "端口", "类型" };
		java.util.List orderData = new java.util.ArrayList();
		for (int i = 0; i < dataList.size(); i++) {
			java.util.List tempList = new java.util.ArrayList();
			OutMessage msg = (OutMessage) dataList.get(i);
			tempList.add(Long.valueOf(msg.getId()));
			String status = "";
			// Only 'F' and 'S' map to labels; any other status leaves the cell empty.
			switch (msg.getStatus()) {
			case 'F':
				status = "失败";
				break;
			case 'S':
				status = "成功";
				break;

			}
			tempList.add(status);
			tempList.add(msg.getUserId());
			tempList.add(msg.getCreateTime());
			tempList.add(msg.getContent());
			// A blank name shows just the recipient; otherwise the cell reads "name(recipient)".
			if (msg.getName().trim().equals(""))
				tempList.add(msg.getRecipient());
			else {
				tempList.add(msg.getName() + "(" + msg.getRecipient() + ")");
			}
			String temp = "";
			// A gateway id of "*" gets an auto-select note; the trim applies only to the
			// comparison, not to the stored value.
			if ("*".equals(msg.getGateway_id().trim()))
				temp = "*(自动选择)";
			else {
				temp = msg.getGateway_id();
			}
			tempList.add(temp);
			// 'O' maps to the ordinary label and 'W' to WAP.
			switch (msg.getType()) {
			case 'O':
				temp = "普通";
				break;
			case 'W':
				temp = "WAP";
				break;
			}

			tempList.add(temp);
			orderData.add(tempList);
		}
		writeExcel(new FileOutputStream(file), columnList, orderData);
	}

	public static void getInSMSFile(HttpServletRequest request,
			HttpServletResponse response, java.util.List dataList, File file)
			throws IOException, RowsExceededException, WriteException {
		// Six columns; the sender cell follows the same blank-name rule as the outbound export,
		// using the originator.
		String[] columnList = new String[] { "ID", "短信来源", "内容", "发送时间",
				"接收时间", "端口" };
		java.util.List orderData = new java.util.ArrayList();
		for (int i = 0; i < dataList.size(); i++) {
			java.util.List tempList = new java.util.ArrayList();
			InMessage msg = (InMessage) dataList.get(i);
			tempList.add(Long.valueOf(msg.getId()));
			if (msg.getName().trim().equals(""))
				tempList.add(msg.getOriginator());
			else {
				tempList.add(msg.getName() + "(" + msg.getOriginator() + ")");
			}
			tempList.add(msg.getContent());
			tempList.add(msg.getMsgDate());
			tempList.add(msg.getRecvDate());
			tempList.add(msg.getGateway_id());
			orderData.add(tempList);
		}
		writeExcel(new FileOutputStream(file), columnList, orderData);
	}
}
