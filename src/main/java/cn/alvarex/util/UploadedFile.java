package cn.alvarex.util;

import java.io.File;

/** 上载文件的信息 */
class UploadedFile {
	/** 文件存放目录 */
	private String directory;
	/** 文件在文件系统中的名称 */
	private String filesystemName;
	/** 文件内容类型 */
	private String contentType;
	/** 上载文件的原始完整路径 */
	private String orgFileFullPathName;
	/** 文件在存放目录中实际保存的名称 */
	private String snofilename;

	/**
	 * 构造上载文件信息
	 *
	 * @param directory
	 *            存放目录
	 * @param filesystemName
	 *            文件系统中的名称
	 * @param type
	 *            内容类型
	 * @param strFullPathName
	 *            原始完整路径
	 * @param snofilename
	 *            实际保存的名称
	 */
	UploadedFile(String directory, String filesystemName, String type,
			String strFullPathName, String snofilename) {
		// Values are stored only here. The class has no setters, so an instance never changes
		// after construction.
		this.directory = directory;
		this.filesystemName = filesystemName;
		this.contentType = type;
		orgFileFullPathName = strFullPathName;
		this.snofilename = snofilename;
	}

	public String getContentType() {
		return contentType;
	}

	public String getFilesystemName() {
		return filesystemName;
	}

	public String getSnofilename() {
		return snofilename;
	}

	public String getOrgFileFullPathName() {
		return orgFileFullPathName;
	}

	/**
	 * 取得存放目录下实际保存文件的 File 对象.
	 *
	 * @return File 对象，目录或文件系统名称为空时返回 null.
	 */
	public java.io.File getFile() {
		// Returns null when directory or filesystemName is null. Otherwise the path is directory,
		// the platform separator, then snofilename.
		if (directory != null && filesystemName != null) {
			return new java.io.File(directory + java.io.File.separator
					+ snofilename);
		} else {
			return null;
		}
	}
}
