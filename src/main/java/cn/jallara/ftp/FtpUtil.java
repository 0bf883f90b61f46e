/*
 * Wraps a Commons Net FTPClient, optionally tunnelled through an HTTP proxy, so callers never
 * handle connect and login themselves: each wrapped operation first calls getFtpClient, which
 * connects and logs in when the connection is not usable. The wrapped operations return null or
 * false on failure instead of throwing, and store the exception for the caller to read with
 * checkException and clearException after the call. The file and directory operations are
 * synchronized on the instance, so one connection serves one operation at a time. The stream
 * methods leave a transfer open; the caller must close the stream and then call
 * completePendingCommand, as getFileContent does.
 */
package cn.jallara.ftp;

import cn.jallara.io.IOUtil;
import cn.jallara.util.DateUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPHTTPClient;
import org.apache.commons.net.ftp.FTPReply;

/**
 * FTP帮助类
 * 注意：
 * 		使用了FTPClient的操作最好调用checkException，判断是否出现异常，
 * 		调用者可根据实际情况采取下一步动作，如重连等
 */
public class FtpUtil {
	
	/**
	 * Created once in the constructor and reused across reconnects; it is an FTPHTTPClient when
	 * the proxy is configured.
	 */
	private FTPClient client;
	/**
	 * Connection settings, read again on every connect by initFtpClient.
	 */
	private FtpInfo ftpInfo;
	/**
	 * True only after a successful login and until close; together with client.isAvailable() it
	 * decides whether getFtpClient must reconnect.
	 */
	private boolean isLogined;
	/**
	 * Failure of the last operation; getFtpClient resets it to null first, so after a wrapped
	 * operation it reflects that operation only.
	 */
	private Exception exception;
	
	private FtpUtil(FtpInfo ftpInfo) {
		this.ftpInfo = ftpInfo;
		
		// With a proxy, control and data connections go through the HTTP proxy at the given host
		// and port, using the given proxy credentials.
		if(ftpInfo.isUseHttpProxy()) {
			client = new FTPHTTPClient(ftpInfo.getHttpProxyHost(), ftpInfo.getHttpProxyPort(),ftpInfo.getHttpProxyUser(),ftpInfo.getHttpProxyPasssword());
		} else {
			client = new FTPClient();
		}
		
		// Commands and listings use GB18030 by default, which covers Chinese file names;
		// setEncoding replaces it.
		client.setControlEncoding("gb18030");
	}
	
	public static FtpUtil newInstance(FtpInfo ftpInfo) {
		return new FtpUtil(ftpInfo);
	}
	
	/**
	 * 判断连接是否有效
	 * @return
	 */
	private boolean isInitedFtpClient() {
		// Usable only if the socket is still open and login succeeded; after close() or a failed
		// login, getFtpClient reconnects.
		return client.isAvailable() && isLogined;
	}
	
	/**
	 * 初始化FTPClient
	 * @throws FtpException
	 */
	private boolean initFtpClient() throws FtpException {
		// Steps run in this order: connect, check the greeting reply, log in, switch to binary,
		// pick the data mode. Any failure closes the connection, which leaves isLogined false, and
		// is reported as FtpException. The method returns true or throws, never false.
		try {
			
			// Gives up connecting after 5000 ms.
			client.setConnectTimeout(5000);
			client.connect(ftpInfo.getHost(), ftpInfo.getPort());
			
			// A greeting outside the 2xx range means the server refused the session, e.g. 421 when
			// it has too many users.
			int reply = client.getReplyCode();
	        if(!FTPReply.isPositiveCompletion(reply)) {
	            close();
	            throw new FtpException("FTP服务器拒绝连接，主机：" + ftpInfo.getHost() + "，端口：" + ftpInfo.getPort());
	        }
	        
			isLogined = client.login(ftpInfo.getUser(), ftpInfo.getPassword());
			if(!isLogined) {
				close();
				throw new FtpException("登录FTP服务器失败，用户名：" + ftpInfo.getUser());
			}
			// Files travel byte for byte; the default ASCII type rewrites line endings.
			client.setFileType(FTP.BINARY_FILE_TYPE);
	        
			// 0为主动模式，其余为被动模式
			if(ftpInfo.getModel() == 0) {
				client.enterLocalActiveMode();
			} else {
				client.enterLocalPassiveMode();
			}
			
		} catch (IOException e) {
			// IOException covers socket errors and connect timeouts; the FtpException thrown above
			// is not an IOException, so it passes straight out.
			close();
			throw new FtpException("连接FTP服务器失败，主机：" + ftpInfo.getHost() + "，端口：" + ftpInfo.getPort(), e);
		}
		
		return true;
	}
	
	/**
	 * 设置编码 
	 * @param encoding
	 */
	public void setEncoding(String encoding) {
		client.setControlEncoding(encoding);
	}
	
	/**
	 * 获取编码
	 * @return
	 */
	public String getEncoding() {
		return client.getControlEncoding();
	}
	
	/**
	 * 设置被动模式
	 */
	public void enterLocalPassiveMode() {
		// Applies to the current connection only; the next connect in initFtpClient reapplies the
		// mode stored in ftpInfo.
		client.enterLocalPassiveMode();
	}
	
	/**
	 * 设置主动模式
	 */
	public void enterLocalActiveMode() {
		client.enterLocalActiveMode();
	}
	
	/**
	 * 打开连接
	 * @return
	 */
	public boolean open(){
		// Unlike getFtpClient, it runs initFtpClient without checking the current state and does
		// not clear an earlier stored exception on success.
		try {
			return initFtpClient();
		} catch (Exception e) {
			exception = e;
			return false;
		}
	}
	
	/**
	 * 关闭连接
	 */
	public void close() {
		// Logout is sent only while logged in. Errors from logout and disconnect are ignored, and
		// isLogined is cleared even when logout failed.
		if(isLogined) {
			try {
				client.logout();
			} catch (IOException e) {}
			isLogined = false;
		}
		try {
			client.disconnect();
		} catch (IOException e) {}
	}
	
	/**
	 * 中断上一个操作
	 * @return
	 */
	public boolean abort() {
		// Only attempted on a live, logged-in connection; otherwise, and on any error, it returns
		// false. It takes no lock, so it does not wait for a synchronized operation running on
		// another thread.
		if(isInitedFtpClient()) {
			try {
			    return client.abort();
			} catch (Exception e) {
			    return false;
			}
		}
		return false;
	}
	
	/**
	 * 获取FTPClient，并判断FTPClient是否初始化完成
	 * @return
	 */
	public synchronized FTPClient getFtpClient() {
		// Reset first, so a failure recorded by an earlier operation is not reported for this one.
		exception = null;
		
		// Reconnects lazily: e.g. after close(), the next operation connects and logs in again
		// before it runs.
		if(!isInitedFtpClient()) {
			try {
				initFtpClient();
			} catch (FtpException e) {
				exception = e;
				return null;
			}
		}
		return client;
	}
	
	/**
	 * 检查客户端是否产生异常
	 * @return
	 */
	public synchronized boolean checkException() {
		return exception!=null;
	}
	
	/**
	 * 清除客户端产生的异常
	 * @return
	 */
	public synchronized Exception clearException() {
		// Hands out the stored exception and resets it, so each failure is returned once.
		Exception exp = exception;
		exception = null;
		return exp;
	}
	

	/**
	 * 获取缓冲区长度
	 */
	public int getBufferSize() {
	    return client.getBufferSize();
	}
	
	/**
	 * 设置缓冲区长度
	 * @param bufSize
	 */
	public synchronized void setBufferSize(int bufSize) {
	    client.setBufferSize(bufSize);
	}
	
	/**
	 * 获取文件/目录列表
	 * @param pathname
	 * @return
	 */
	public synchronized FTPFile[] listFiles(String pathname) {
		// Every wrapper below follows this pattern: get a usable client or give up with null or
		// false, then store any exception instead of throwing.
		FTPClient client = getFtpClient();
		if(client==null) return null;
		
		try {
			return client.listFiles(pathname);
		} catch (Exception e) {
			exception = e;
			return null;
		}
	}
	
	/**
	 * 获取当前目录下的文件/目录列表
	 * @return
	 */
	public synchronized FTPFile[] listFiles() {
		// A null path lists the server's current working directory.
		return listFiles(null);
	}
	
	/**
	 * 获取文件名称列表
	 * @param pathname
	 * @return
	 */
	public synchronized String[] listNames(String pathname) {
		FTPClient client = getFtpClient();
		if(client==null) return null;
		
		try {
			return client.listNames(pathname);
		} catch (Exception e) {
			exception = e;
			return null;
		}
	}
	
	/**
	 * 获取当前目录下文件名称列表
	 * @return
	 */
	public synchronized String[] listNames() {
		return listNames(null);
	}
	
	/**
     * 创建目录
	 * @param pathname
	 * @return
	 */
	public synchronized boolean makeDirectory(String pathname) {
		FTPClient client = getFtpClient();
		if(client==null) return false;
		
		try {
			return client.makeDirectory(pathname);
		} catch (Exception e) {
			exception = e;
			return false;
		}
	}
	
	/**
	 * 跳转到上级目录
	 * @return
	 */
	public synchronized boolean changeToParentDirectory() {
		FTPClient client = getFtpClient();
		if(client==null) return false;
		
		try {
			return client.changeToParentDirectory();
		} catch (Exception e) {
			exception = e;
			return false;
		}
	}
	
	/**
	 * 跳转到相对或绝对路径
	 * @param pathname
	 * @return
	 */
	public synchronized boolean changeWorkingDirectory(String pathname) {
		FTPClient client = getFtpClient();
		if(client==null) return false;
		
		try {
			return client.changeWorkingDirectory(pathname);
		} catch (Exception e) {
			exception = e;
			return false;
		}
	}
	
	/**
	 * 重命名
	 * @param from
	 * @param to
	 * @return
	 */
	public synchronized boolean rename(String from, String to) {
		FTPClient client = getFtpClient();
		if(client==null) return false;
		
		try {
			return client.rename(from, to);
		} catch (Exception e) {
			exception = e;
			return false;
		}
	}
	
	/**
	 * 删除文件
	 * @param pathname
	 * @return
	 */
	public synchronized boolean deleteFile(String pathname) {
		FTPClient client = getFtpClient();
		if(client==null) return false;
		
		try {
			return client.deleteFile(pathname);
		} catch (Exception e) {
			exception = e;
			return false;
		}
	}
	
	/**
	 * 追加文件
	 * @param remote
	 * @param local
	 * @return
	 */
	public synchronized boolean appendFile(String remote, InputStream local) {
		FTPClient client = getFtpClient();
		if(client==null) return false;
		
		try {
			return client.appendFile(remote, local);
		} catch (Exception e) {
			exception = e;
			return false;
		}
	}
	
	/**
	 * 追加文件输出流
	 * @param remote
	 * @return
	 */
	protected synchronized OutputStream appendFileStream(String remote) {
		// The returned stream is an open data transfer; the caller must close it and then call
		// completePendingCommand before sending another command.
		FTPClient client = getFtpClient();
		if(client==null) return null;
		
		try {
			return client.appendFileStream(remote);
		} catch (IOException e) {
			exception = e;
			return null;
		}
	}
	
	/**
	 * 下载文件
	 * @param remote
	 * @param local
	 * @return
	 */
	public synchronized boolean retrieveFile(String remote, OutputStream local) {
		FTPClient client = getFtpClient();
		if(client==null) return false;
		
		try {
			return client.retrieveFile(remote, local);
		} catch (Exception e) {
			exception = e;
			return false;
		}
	}
	
	/**
	 * 文件输入流
	 * @param remote
	 * @return
	 */
	protected synchronized InputStream retrieveFileStream(String remote) {
		// Same contract as appendFileStream: close the stream, then call completePendingCommand.
		FTPClient client = getFtpClient();
		if(client==null) return null;
		
		try {
			return client.retrieveFileStream(remote);
		} catch (IOException e) {
			exception = e;
			return null;
		}
	}
	
	/**
	 * 上传文件
	 * @param remote
	 * @param local
	 * @return
	 */
	public synchronized boolean storeFile(String remote, InputStream local) {
		FTPClient client = getFtpClient();
		if(client==null) return false;
		
		try {
			return client.storeFile(remote, local);
		} catch (Exception e) {
			exception = e;
			return false;
		}
	}
	
	/**
	 * 文件输出流
	 * @param remote
	 * @return
	 */
	protected synchronized OutputStream storeFileStream(String remote) {
		// Same contract as appendFileStream: close the stream, then call completePendingCommand.
		FTPClient client = getFtpClient();
		if(client==null) return null;
		
		try {
			return client.storeFileStream(remote);
		} catch (IOException e) {
			exception = e;
			return null;
		}
	}
	
	/**
	 * Reads the server's final reply to a transfer started by a stream method; true means the
	 * transfer completed.
	 */
	protected synchronized boolean completePendingCommand() {
		FTPClient client = getFtpClient();
		if(client==null) return false;
		
		try {
			return client.completePendingCommand();
		} catch (Exception e) {
			exception = e;
			return false;
		}
	}

	/**
	 * 获取文件内容
	 * @param fileName
	 * @param charset
	 * @return
	 */
	public synchronized StringBuffer getFileContent(String fileName, String charset) {
		// Null here means there is no connection or the server would not open the file.
		InputStream input = retrieveFileStream(fileName);
		if(input==null) return null;
		Reader reader = null;
		try {			
			
			// A null charset decodes with the platform default; getFileContent(path) always takes
			// this branch.
			if(charset==null) {
				reader = new InputStreamReader(input);
			} else {
				reader = new InputStreamReader(input, charset);
			}
			
			// Reads 1024 chars at a time until end of stream, so only memory limits the content
			// size.
			char[] buf = new char[1024];
			int length = -1;
			StringBuffer sb = new StringBuffer();
			while((length=reader.read(buf)) != -1) {
				sb.append(buf, 0, length);
			}
			
			// Content is returned only if the server confirms the transfer. Otherwise the
			// connection is closed so the next call reconnects. The data stream is closed
			// first, as the server's final reply may wait for it.
			reader.close();
			if(this.completePendingCommand()) {
				return sb;
			}
			
			this.close();
		} catch (Exception e) {
			exception = e;
		} finally {
			IOUtil.close(input);
			IOUtil.close(reader);
		}
		
		return null;
	}
	
	/**
	 * 以默认编码方式获取文件内容
	 * @return
	 */
	public synchronized StringBuffer getFileContent(String path) {
		return getFileContent(path, null);
	}
	
	/**
	 * 上传指定本地文件
	 * @param remote
	 * @param file
	 * @return
	 */
	public synchronized boolean storeFile(String remote, File file) {
		InputStream in = null;
		
		// A missing or unreadable local file is stored as the exception and returns false without
		// using the connection; the stream is closed whatever the outcome.
		try {
			in = new FileInputStream(file);
			return storeFile(remote, in);
		} catch (Exception e) {
			exception = e;
			return false;
		} finally {
			IOUtil.close(in);
		}
	}
	
	/**
	 * A non-static inner class, so each instance is created from an FtpUtil. It carries connect
	 * and login failures out of initFtpClient into the stored exception.
	 */
	public class FtpException extends Exception {
		private static final long serialVersionUID = 2214817764695020457L;

		public FtpException() {}
		
		public FtpException(String message) {
			super(message);
		}
		
		public FtpException(String message, Throwable cause) {
			super(message, cause);
		}
		
		public FtpException(Throwable cause) {
			super(cause);
		}
	}
	
	/**
	 * Goes through an HTTP proxy in active mode, lists one directory and prints each entry's name
	 * and timestamp; the first changeWorkingDirectory call triggers the connect and login.
	 */
	public static void main(String[] args) {
		FtpInfo info = new FtpInfo("203.0.113.10", 21, "user", "password");
		info.setHttpProxy("203.0.113.20", 3128);
		info.setUseHttpProxy(true);
		info.setModel(0);
		
		FtpUtil util = newInstance(info);
		util.changeWorkingDirectory("/tst/WgData/");
		if(util.checkException()) {
			util.clearException().printStackTrace();
			return;
		}
		
		FTPFile[] files = util.listFiles();
		if(files != null) {
			if(files.length>0) {
				for(FTPFile file : files) {
					System.out.println(file.getName() + ", " + DateUtil.format(file.getTimestamp().getTime()));
				}
			}
		}
		if(util.checkException()) {
			util.clearException().printStackTrace();
		}
		
		util.close();
	}
	
}
