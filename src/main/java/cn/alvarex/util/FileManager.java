/*
 * Streams a file from disk as the body of an HTTP response, after checking that the file lies
 * under a given root directory. GetFile takes the Content-Type from the extension of its slang
 * argument through getContentType, may add a Content-Disposition attachment header, then copies
 * the file bytes from an optional offset with copyFile. init sets the static path separator and
 * the settings table whose edit list isEditable reads, so it must run before GetFile.
 */
package cn.alvarex.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class FileManager
{
	/**
	 * Null until init runs; until then any call that reaches getSetting fails.
	 */
	private static Hashtable settings;
	private static String fileSeparator = "";
	
    /**
     * Sends file in resp. The content type comes from slang, not from file; type gf marks the
     * reply as a download named after userList; the first skip bytes are left out. A file outside
     * RootDir gets a 404 and nothing is written.
     */
    public static void GetFile(String type, String RootDir, String file, String userList,
                        HttpServletRequest req, HttpServletResponse resp, String slang, long skip)
        throws IOException
    {

        int p = file.lastIndexOf(".");
        String ext = "";
        int mode = 0, p2;

        if (p > 0 && p != file.length() - 1) {
            ext = file.substring(p + 1);
        }
        String contentType = getContentType(slang);
        p2 = 0;
        // fileX is the name after the last separator and is used only in the error message; a
        // separator at position 0 or at the end keeps the whole path.
        p = file.lastIndexOf(fileSeparator);
        if (p > 0 && p != file.length() - 1) {
            p2 = p + 1;
        } else {
            p2 = 0;
        }        
        String fileX = file.substring(p2);

        // This check runs before any header is set, so a refused request leaves the response
        // untouched apart from the error.
        if (!isInsideRoot(RootDir, file)) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        resp.setContentType(contentType);
        if (type.equals("gf")) {
            setAttachmentHeader(userList, req, resp);
        }

        ServletOutputStream out = resp.getOutputStream();

        // Copy file
        if (!copyFile(file, out, skip)) {
            throw new IOException("Unable to read file: " + fileX);
        }

        out.flush();
        resp.setStatus(HttpServletResponse.SC_OK);
        resp.flushBuffer();

        out.close();
    }

    /**
     * Resolves both paths to canonical form, which removes .. segments, then walks up the target's
     * parents. Example: root /data and file /data/u/../u/a.txt give /data/u/a.txt, whose parent
     * chain reaches /data, so the result is true; /data/../etc/x gives /etc/x, which never meets
     * /data. A null root stands for the working directory.
     */
    private static boolean isInsideRoot(String rootDir, String file) throws IOException
    {
        File root = new File(rootDir == null ? "" : rootDir).getCanonicalFile();
        File target = new File(file).getCanonicalFile();
        for (File f = target; f != null; f = f.getParentFile()) {
            if (f.equals(root))
                return true;
        }
        return false;
    }

    /**
     * Maps the upper-cased text after the last dot to a MIME type. Null, no dot, a dot only at the
     * start, or a dot at the end gives text/html; unknown suffixes give application/octet-stream.
     * Example: photo.Jpeg gives JPEG and image/jpeg. Branches are tried in order, and the
     * startsWith tests for HTM and RA also match longer suffixes such as HTMX or RAR.
     */
    private static String getContentType(String slang)
    {
        String contentType;
        
        if (slang == null) {
            return "text/html";
        }
        int p = slang.lastIndexOf(".");
        if (p <= 0)
            return "text/html";
        if (p == slang.length() - 1)
            return "text/html";

        String sufix = slang.substring(p + 1).toUpperCase();
        if (sufix.equals("GIF")) {
            contentType = "image/gif";
        } else if (sufix.equals("PNG")) {
            contentType = "image/png";
        } else if (sufix.equals("TIF")) {
            contentType = "image/tiff";
        } else if (sufix.equals("JPG") || sufix.equals("JPEG")) {
            contentType = "image/jpeg";
        } else if (sufix.equals("TXT") || sufix.equals("JAVA") || sufix.equals("C") ||
            sufix.equals("CPP") || sufix.startsWith("HTM") ||
            sufix.equals("SHTML") || sufix.equals("JHTML") || sufix.equals("JSP") ||
            sufix.equals("PHP") || sufix.equals("BAT")) {
            contentType = "text/plain";
        } else if (isEditable(sufix)) {
            contentType = "text/plain";
        } else if (sufix.equals("AU")) {
            contentType = "audio/basic";
        } else if (sufix.equals("AVI")) {
            contentType = "video/avi";
        } else if (sufix.equals("PS")) {
            contentType = "application/postscipt";
        } else if (sufix.equals("PDF")) {
            contentType = "application/pdf";
        } else if (sufix.equals("MP3")) {
            contentType = "audio/mpeg";
        } else if (sufix.equals("MPEG") || sufix.equals("MPE") ||
            sufix.equals("MPG") || sufix.equals("MPA")) {
            contentType = "video/mpeg";
        } else if (sufix.equals("MID") || sufix.equals("MIDI")) {
            contentType = "audio/mid";
        } else if (sufix.equals("MTS")) {
            contentType = "application/metastream";
        } else if (sufix.equals("MOV") || sufix.equals("QT")) {
            contentType = "video/quicktime";
        } else if (sufix.equals("PPT")) {
            contentType = "application/powerpoint";
        } else if (sufix.equals("RPM")) {
            contentType = "audio/x-pn-realaudio-plugin";
        } else if (sufix.equals("RAM") || sufix.startsWith("RA")) {
            contentType = "audio/x-pn-realaudio";
        } else if (sufix.equals("SVF")) {
            contentType = "application/x-shockwave-flash";
        } else if (sufix.equals("WAV")) {
            contentType = "audio/wav";
        } else if (sufix.equals("DOC") || sufix.equals("RTF") || sufix.equals("DOT")) {
            contentType = "application/vnd.ms-word";
        } else if (sufix.equals("XLS") || sufix.equals("XLM") || sufix.equals("XLT")) {
            contentType = "application/vnd.ms-excel";
        } else if (sufix.equals("XML") || sufix.equals("XSL")) {
            contentType = "text/xml";
        } else if (sufix.equals("ZIP")) {
            contentType = "application/zip";
        } else {
            contentType = "application/octet-stream";
        }
        return contentType;
    }

    /**
     * Wraps the suffix in commas before searching the edit setting, so TXT matches only as the
     * whole entry ,TXT, and not inside a longer name.
     */
    private static boolean isEditable(String suf)
    {
        if (getSetting("edit").indexOf("," + suf.toUpperCase() + ",") >= 0)
            return true;

        return false;
    }

    private static String getSetting(String type)
    {
        return (String) settings.get(type);
    }

    /**
     * The filename value is file exactly as given, placed between quotes.
     */
    private static void setAttachmentHeader(String file,
                                     HttpServletRequest req,
                                     HttpServletResponse resp)
    {
        String suffix = "attachment";
        String filename;

        filename = file;
        resp.setHeader("Content-Disposition", suffix + ";filename=\""+ filename+"\"");
    }
    
    /**
     * Copies in 4096-byte chunks after skipping skip bytes; an exception from reading or writing
     * makes it return false, and GetFile then throws IOException.
     */
    private static boolean copyFile(String file, OutputStream out, long skip)
    {
        int n;
        byte[] buff = new byte[4096];

        FileInputStream in;
        boolean ok = true;
        try {
            in = new FileInputStream(file);
            if( skip > 0 )
            	in.skip(skip);
            while ((n = in.read(buff)) != -1) {
                out.write(buff, 0, n);
            }
            in.close();
        } catch (Exception ex) {
                ok = false;
        }
        return ok;
    }
        
    /**
     * Must run before GetFile; each call replaces settings with a new table and reads the
     * separator from SysConts.
     */
    public static void init()
    {
    	fileSeparator = SysConts.FILE_SEPARATOR;
    	settings = new Hashtable();
    	setDefaults(settings);
    }
    
    /**
     * Fills only keys that are missing. Of these, the shown code reads only edit, which is stored
     * upper-cased with a leading comma so that isEditable's comma search can match the first
     * entry.
     */
    private static void setDefaults(Hashtable settings)
    {
        if (settings.get("dir") == null) settings.put("dir", ".");
        if (settings.get("bgcolor") == null) settings.put("bgcolor", "#3366FF");
        if (settings.get("fgcolor") == null) settings.put("fgcolor", "#FFFFFF");
        if (settings.get("visicolor") == null) settings.put("visicolor", "#FFFF00");
        if (settings.get("title") == null) settings.put("title", "Sample FileManager");
        if (settings.get("mode") == null) settings.put("mode", "1");
        if (settings.get("window") == null) settings.put("window", "0");
        if (settings.get("edit") == null) settings.put("edit", ",txt,htm,html,shtml,java,jsp,cpp,h,jsp,pl,sh,csh,xml,bat,php,ini".toUpperCase());
        if (settings.get("security") == null) settings.put("security", "0");
        if (settings.get("encoding") == null) settings.put("encoding", "GB2312");
	}
}
