/*
 * Parses a multipart/form-data request in the constructor with Commons FileUpload and fills two
 * tables, text fields and uploaded files, each keyed by field name. Chosen files are written into
 * the save directory under a millisecond-timestamp prefix. The getters only look up these tables.
 * A later field with the same name replaces an earlier one in either table.
 */
package cn.alvarex.util;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadBase;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FilenameUtils;

/**
 * 解析 multipart/form-data 请求: 普通字段按 UTF-8 读取, 上载的文件保存到指定目录。
 */
public class MultipartRequest {
	/** 普通字段: 名称 -> 值 (有多个值时为最后一个) */
	private Hashtable<String, String> parameters = new Hashtable<String, String>();
	/** 文件字段: 名称 -> UploadedFile */
	private Hashtable<String, UploadedFile> files = new Hashtable<String, UploadedFile>();

	/**
	 * @param request
	 *            请求
	 * @param saveDirectory
	 *            文件存放目录
	 * @param maxPostSize
	 *            请求最大长度, -1 为不限
	 */
	public MultipartRequest(HttpServletRequest request, String saveDirectory, int maxPostSize)
			throws IOException, UploadMoreException {
		File dir = new File(saveDirectory);
		if (!dir.exists())
			dir.mkdirs();

		DiskFileItemFactory factory = new DiskFileItemFactory();
		// The same directory also holds FileUpload's temporary files for large items.
		factory.setRepository(dir);
		ServletFileUpload upload = new ServletFileUpload(factory);
		upload.setHeaderEncoding(SysConts.New_InCharSet);
		// A maxPostSize of zero or less leaves the size unlimited.
		if (maxPostSize > 0)
			upload.setSizeMax(maxPostSize);

		List items;
		try {
			items = upload.parseRequest(request);
		} catch (FileUploadBase.SizeLimitExceededException e) {
			// Going over the limit shows up as UploadMoreException; any other parse failure
			// becomes an IOException that keeps its cause.
			throw new UploadMoreException("Posted content length exceeds limit of " + maxPostSize);
		} catch (FileUploadException e) {
			throw new IOException(e.getMessage(), e);
		}

		for (Iterator it = items.iterator(); it.hasNext();) {
			FileItem item = (FileItem) it.next();
			String name = item.getFieldName();
			if (item.isFormField()) {
				parameters.put(name, item.getString(SysConts.New_InCharSet));
			} else {
				String orgName = item.getName();
				// getName strips any client-side path, so C:\dir\a.txt becomes a.txt.
				String fileName = FilenameUtils.getName(orgName);
				if (fileName == null || fileName.length() == 0) {
					// 没有选择文件的字段
					files.put(name, new UploadedFile(null, null, null, null, null));
					continue;
				}
				// Example: a.txt uploaded at millisecond t is stored as t_a.txt, and UploadedFile
				// keeps both the plain name and the stored name.
				String snofilename = System.currentTimeMillis() + "_" + fileName;
				try {
					item.write(new File(dir, snofilename));
				} catch (Exception e) {
					throw new IOException(e.getMessage(), e);
				}
				files.put(name, new UploadedFile(dir.getPath(), fileName, item.getContentType(), orgName, snofilename));
			}
		}
	}

	/** 取字段的值, 有多个值时返回最后一个 */
	public String getParameter(String name) {
		return parameters.get(name);
	}

	/** 文件字段的名称 */
	public Enumeration getFileNames() {
		return files.keys();
	}

	/** 保存后的文件, 字段不存在或没有选择文件时为 null */
	public File getFile(String name) {
		UploadedFile file = files.get(name);
		// An unknown field name gives null here rather than an exception.
		if (file == null)
			return null;
		return file.getFile();
	}
}
