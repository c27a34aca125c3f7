/*
 * Sends a file or an input stream to an HTTP response as a download. The File overloads open a
 * FileInputStream, pick the name to use, and hand off to the stream overload. The stream overload
 * sets the content type from the name's ending, encodes the name for the client's User-Agent, and
 * marks images inline and everything else as an attachment before copying the bytes. All members
 * are static and share no state; only the stream opened from a File is closed here.
 */
package cbai.web.app.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.util.Base64Utils;

public class DownloadUtil {

    // 是否是图片文件
    public static boolean isImage(String fileName) {
        // Each suffix keeps its dot and is compared against the lowercased name, so "Photo.JPG"
        // counts as an image but "notes.pdf" does not.
        String[] fileType = { ".jpg", ".png", ".jpeg", ".gif", ".bmp" };
        boolean isImage = false;
        // A name with no dot returns false without entering the loop; a null name throws
        // NullPointerException here.
        if (fileName.indexOf(".") != -1) {
            for (int count = 0; count < fileType.length; count++) {
                if (fileName.toLowerCase().endsWith(fileType[count])) {
                    isImage = true;
                    break;
                }
            }
        }
        return isImage;
    }
    
    /**
     * Only the trailing letters are compared, with no dot and ignoring case. Names not listed get
     * application/x-download.
     */
    public static String getFileContentType(String fileNm) {
        String contentType = "application/x-download";

        // Branches are tried top to bottom and the first match wins. Because only the letters are
        // compared, "report.docx" does not end with "DOC", so it reaches the DOCX branch, which
        // gives the same type.
        if (fileNm.toUpperCase().endsWith("TXT")) {
            contentType = "text/plain";
        } else if (fileNm.toUpperCase().endsWith("DOC")) {
            contentType = "application/msword";
        } else if (fileNm.toUpperCase().endsWith("XLS")) {
            contentType = "application/vnd.ms-excel";
        } else if (fileNm.toUpperCase().endsWith("PPT")) {
            contentType = "application/x-ppt";
        } else if (fileNm.toUpperCase().endsWith("PPS")) {
            contentType = "application/vnd.ms-powerpoint";
        } else if (fileNm.toUpperCase().endsWith("DOCX")) {
            contentType = "application/msword";
        } else if (fileNm.toUpperCase().endsWith("XLSX")) {
            contentType = "application/vnd.ms-excel";
        } else if (fileNm.toUpperCase().endsWith("PPTX")) {
            contentType = "application/x-ppt";
        } else if (fileNm.toUpperCase().endsWith("PPSX")) {
            contentType = "application/vnd.ms-powerpoint";
        } else if (fileNm.toUpperCase().endsWith("PDF")) {
            contentType = "application/pdf";
        } else if (fileNm.toUpperCase().endsWith("JPG") || fileNm.toUpperCase().endsWith("JPEG")) {
            contentType = "image/jpeg";
        } else if (fileNm.toUpperCase().endsWith("BMP")) {
            contentType = "image/bmp";
        } else if (fileNm.toUpperCase().endsWith("PNG")) {
            contentType = "image/png";
        } else if (fileNm.toUpperCase().endsWith("GIF")) {
            contentType = "image/gif";
        } else if (fileNm.toUpperCase().endsWith("WMA")) {
            contentType = "audio/x-ms-wma";
        } else if (fileNm.toUpperCase().endsWith("MP3")) {
            contentType = "audio/mp3";
        } else if (fileNm.toUpperCase().endsWith("AVI")) {
            contentType = "video/avi";
        } else if (fileNm.toUpperCase().endsWith("WMV")) {
            contentType = "video/x-ms-wmv";
        } else if (fileNm.toUpperCase().endsWith("RMVB")) {
            contentType = "application/vnd.rn-realmedia-vbr";
        } else if (fileNm.toUpperCase().endsWith("MP4")) {
            contentType = "video/mpeg4";
        } else if (fileNm.toUpperCase().endsWith("FLV")) {
            contentType = "application/x-shockwave-flash";
        } else if (fileNm.toUpperCase().endsWith("RAR")) {
            contentType = "application/octet-stream";
        } else if (fileNm.toUpperCase().endsWith("ZIP")) {
            contentType = "application/zip";
        }
        return contentType;
    }
    
    /**
     * When the User-Agent contains "firefox" in any case, the name becomes "=?UTF-8?B?<Base64 of
     * the UTF-8 bytes>?=". Any other agent, including a null header, gets URL encoding instead. If
     * UTF-8 is rejected, the stack trace is printed and the name as last assigned is returned.
     */
    public static String encodeDownloadFilename(String fileName, String agent) {
        try {
            if (agent != null && agent.toLowerCase().contains("firefox")) {
                fileName = "=?UTF-8?B?" + Base64Utils.encodeToString(fileName.getBytes("UTF-8")) + "?=";
                // Drops any CRLF so the encoded name stays on one header line.
                fileName = fileName.replaceAll("\r\n", "");
            } else {
                fileName = URLEncoder.encode(fileName, "UTF-8");
                // URLEncoder turns spaces into '+', so they are turned back: "a b.txt" becomes
                // "a+b.txt" and then "a b.txt" again.
                fileName = fileName.replace("+", " ");
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return fileName;
    }
    
    public static void downloadFile(HttpServletRequest request, HttpServletResponse response,
            File fileToDownload) throws FileNotFoundException, IOException {
        // Passing null makes the next overload use the file's own name.
        downloadFile(request, response, fileToDownload, null);
    }
    
    public static void downloadFile(HttpServletRequest request, HttpServletResponse response,
            File fileToDownload, String fileName) throws FileNotFoundException, IOException {
        // The stream is opened before anything is written to the response, so a missing file
        // throws FileNotFoundException while the response is still untouched.
        InputStream is = null;
        try {
            is = new FileInputStream(fileToDownload);
            if (fileName == null) {
                fileName = fileToDownload.getName();
            }
            downloadFile(request, response, is, fileName);
            
        } finally {
            // The stream is still null when the FileInputStream constructor threw. Otherwise it is
            // closed here even if copying failed.
            if (is != null) {
                is.close();
            }
        }
    }

    public static void downloadFile(HttpServletRequest request, HttpServletResponse response,
            InputStream is, String fileName) throws IOException {

        // The content type comes from the raw name, not the encoded one.
        response.setContentType(getFileContentType(fileName));
        
        String agent = request.getHeader("USER-AGENT");
        String downFileName = encodeDownloadFilename(fileName, agent);
        // Images are sent inline so the browser can show them; anything else is sent as an
        // attachment to be saved. isImage keeps its own shorter suffix list.
        if (isImage(fileName)) {
            response.setHeader("Content-Disposition", "inline; filename=\"" + downFileName + "\"");
        } else {
            response.setHeader("Content-Disposition", "attachment; filename=\"" + downFileName + "\"");
        }

        // Copies in 4096-byte chunks until read returns -1. The input stream and the response
        // output stream are neither flushed nor closed here.
        byte[] buffer = new byte[4096];
        int n;
        while (-1 != (n = is.read(buffer))) {
            response.getOutputStream().write(buffer, 0, n);
        }
    }
}
