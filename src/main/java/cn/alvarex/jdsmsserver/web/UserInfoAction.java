/*
 * Lists, downloads and deletes the files kept in the infos folder under the working directory. The
 * base class picks which method runs from the request. Request parameters are bound onto download,
 * pageIndex1 and the other fields before that method runs. Those fields are copied to request
 * attributes when a page is forwarded. init builds one page of file entries for userInfo.jsp,
 * download streams one file, and delete removes files and then calls init to show the refreshed
 * list.
 */
package cn.alvarex.jdsmsserver.web;

import cn.alvarex.jdsmsserver.ResourceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;

public class UserInfoAction extends JDWebAction {

	private static final long serialVersionUID = -5366592979297101850L;
	
	/**
	 * Name of the file to send, relative to infos; set from the download request parameter.
	 */
	private	String	download	=	"";
	/**
	 * 1-based page number used by init; it lives on this instance, so a request without the
	 * parameter shows the page last asked for.
	 */
	private Integer pageIndex1 = 1;
	private Integer pageIndex;
	private String name;

	protected void init(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		File file = FileUtils.getFile(System.getProperty("user.dir"),
				"infos");// 文件路径
		// When the folder is missing nothing is forwarded, so the response is left empty.
		if (file.exists() && file.isDirectory()) // 文件存在并且是文件夹
		{
			Page p = new Page();
			p.setPageSize(20);
			p.setPageIndex(pageIndex1);
			ArrayList arr = p.getData();
			File[] fs = file.listFiles(new VisibleFileFilter());
			SimpleDateFormat sdf = new SimpleDateFormat(ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault)
					.getString("settings.user_date")); // 日期格式
			// Walks the 1-based positions of the requested page, clamped to the file count: page 2
			// of 45 files covers i = 21..40 and reads fs[20]..fs[39], and page 3 stops at i = 45.
			// listFiles gives no fixed order, so page contents follow whatever order it returns.
			for (int i = (p.getPageIndex() - 1) * p.getPageSize() + 1; i <= p
					.getPageSize()* p.getPageIndex() && i<= fs.length; i++) {
				File f = fs[i - 1];
				LogBean b = new LogBean();
				b.setName(f.getName());
				b.setLogname(f.getCanonicalPath());
				Date d = new Date(f.lastModified());
				Calendar c = Calendar.getInstance();// 获取Calendar对象
				c.setTime(d);// 为 Calendar 对象指定时间（date 中的毫秒值）
				String week = sdf.format(d);
				// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday; the localized day name is
				// appended after the formatted date.
				switch (c.get(Calendar.DAY_OF_WEEK)) // 获取星期几
				{
				case 1:
					week = week + ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault)
					.getString("settings.user_sunday");
					break;
				case 2:
					week = week + ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault)
					.getString("settings.user_monday");
					break;
				case 3:
					week = week + ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault)
					.getString("settings.user_tuesday");
					break;
				case 4:
					week = week + ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault)
					.getString("settings.user_wednesday");
					break;
				case 5:
					week = week + ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault)
					.getString("settings.user_thursday");
					break;
				case 6:
					week = week + ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault)
					.getString("settings.user_friday");
					break;
				case 7:
					week = week + ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault)
					.getString("settings.user_saturday");
					break;
				}
				b.setCreatedate(week);
				FileInputStream fi = new FileInputStream(f);
				// Size in whole KB from available(), truncated, so a 1500-byte file shows 1 and
				// anything under 1024 bytes shows 0.
				b.setLogsize(fi.available()/1024);
				fi.close();
				arr.add(b);
			}
			p.setTotalNum(fs.length);
			// Page count is the ceiling of files over 20: 40 files give 2 pages, 45 give 3.
			if (fs.length % p.getPageSize() == 0) {
				int pagenum = fs.length / p.getPageSize();
				p.setPageNum(pagenum);
			} else {
				int pagenum = fs.length / p.getPageSize() + 1;
				p.setPageNum(pagenum);
			}
			request.setAttribute("page", p);
			 findForward("userInfo.jsp",true,request,response);
		}
	}

	
	protected void download(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		File file = FileUtils.getFile(System.getProperty("user.dir"),
				"infos",download);// 文件路径
		// 只允许下载 infos 目录下的文件
		if (!file.getCanonicalPath().startsWith(
				FileUtils.getFile(System.getProperty("user.dir"), "infos").getCanonicalPath() + File.separator)) {
			// A name whose canonical path falls outside infos, or that names the folder itself,
			// ends the request with no headers or body.
			return;
		}

		response.setContentType("application/x-download");
		response.addHeader("Content-Disposition", "attachment;filename="
				+ download);

		FileInputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(file);
			// Content-Length is taken from available() before anything is read.
			response.setHeader("Content-Length", in.available() + "");
			out = response.getOutputStream();
			byte[] buf = new byte[4096];
			int readLength = 0;
			while (((readLength = in.read(buf)) > 0)) {
				out.write(buf, 0, readLength);
				out.flush();

				// Each 4096-byte chunk is flushed and followed by a 2 ms pause, which caps
				// throughput at roughly 2 MB per second.
				Thread.sleep(2);
			}
			out.flush();

		} catch (Exception e) {
			// Errors once streaming has begun are only printed; the finally block still closes
			// both streams.
			e.printStackTrace();
		} finally {

			if (in != null) {
				in.close();
			}
			if (out != null) {
				out.close();
			}
		}
	}
	
	
	protected void delete(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// Comma-separated file names, e.g. a.txt,b.txt. The parameter must be present, since a
		// missing one makes split throw and doGet show its generic error page.
		String filename = request.getParameter("file");
		File file = FileUtils.getFile(System.getProperty("user.dir"),
				"infos");// 文件路径
		if (file.exists() && file.isDirectory()) // 文件存在并且是文件夹
		{
			String[] infos = filename.split(",");
			for(int i=0;i<infos.length;i++){
				File f = new File(file,infos[i]);
				// 只删除 infos 目录下的文件
				if (!f.getCanonicalPath().startsWith(file.getCanonicalPath() + File.separator)) {
					continue;
				}
				// forceDelete throws when a file cannot be removed. That stops the loop, skips the
				// re-listing and ends at doGet's error page.
				FileUtils.forceDelete(f);
			}
			// Re-renders the listing using the current pageIndex1.
			init(request,response);
		}
	}
	
}
