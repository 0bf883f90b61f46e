/*
 * Describes one download: the source URL, target directory and file name are fixed at
 * construction, while size, bytes received and status are volatile so values written by the
 * downloading thread are seen by threads polling progress. A fraction of progress can only be
 * computed once size is no longer -1.
 */
package cn.jallara.file;

import java.io.File;
import java.net.URL;

/**
 * 下载文件的上下文，记录下载地址、保存位置、文件大小、已下载大小及下载状态
 */
public class DownloadContext {
	private URL url;
	private File dir;
	private String fileName;
	/** 文件大小，服务器未提供时为-1 */
	private volatile long size = -1;
	/** 已下载大小 */
	private volatile long currentSize;
	/** 下载状态：0=等待，1=下载中，2=下载成功，3=下载失败 */
	private volatile int status;

	public DownloadContext(URL url, File dir, String fileName) {
		this.url = url;
		this.dir = dir;
		this.fileName = fileName;
	}

	public URL getUrl() {
		return url;
	}

	public File getDir() {
		return dir;
	}

	public String getFileName() {
		return fileName;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public long getCurrentSize() {
		return currentSize;
	}

	public void setCurrentSize(long currentSize) {
		this.currentSize = currentSize;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
