/*
 * Event for a change to one file, with the File as its source, an integer change type, and old and
 * new timestamps that are set after construction and stay 0 until then. getSource narrows the
 * inherited source to File.
 */
package cn.jallara.file;

import java.io.File;
import java.util.EventObject;

/**
 * 文件变化事件
 */
public class FileEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	private int type;
	private long oldTime;
	private long newTime;

	public FileEvent(File file, int type) {
		super(file);
		this.type = type;
	}

	@Override
	public File getSource() {
		return (File) super.getSource();
	}

	/**
	 * 事件类型：0=创建，1=删除，2=修改，3=回退
	 */
	public int getType() {
		return type;
	}

	public void setOldTime(long oldTime) {
		this.oldTime = oldTime;
	}

	public void setNewTime(long newTime) {
		this.newTime = newTime;
	}

	@Override
	public String toString() {
		return "FileEvent[file=" + getSource() + ", type=" + type + ", oldTime=" + oldTime + ", newTime=" + newTime + "]";
	}
}
