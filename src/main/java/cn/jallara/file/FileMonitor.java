/*
 * Watches registered files on a daemon polling thread and tells their listeners when a file's
 * last-modified time changes. addFile stores the file's current time and starts the thread. Each
 * checkInterval milliseconds the thread compares every stored time with File.lastModified, turns a
 * difference into a create, delete, modify or roll-back FileEvent, stores the new time and calls
 * that file's listeners. The polling pass and all map updates hold the same lock, so a slow
 * listener delays addFile and the remove methods. Removing the last file, or calling removeAll,
 * stops the thread, and a later addFile starts a new one.
 */
package cn.jallara.file;

import cn.jallara.log.Logger;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 文件监控<br>
 * 使用前先添加监听的文件及监听器<br>
 * 当调用removeFile和removeAll方法时，会将已经添加到监控列表的文件移除<br>
 * 当不存在监听文件的时候，轮询线程会自动停止
 * 
 */
public class FileMonitor
{
	private static Logger log = Logger.getLogger(FileMonitor.class);

	/**
	 * Single poller instance; every call to its startup and shutdown is made while holding lock,
	 * so lock is always taken before the poller's own monitor.
	 */
	private static MonitorThread monitorThread = new MonitorThread();

	/** 文件监控时间间隔 */
	private static int checkInterval = 1000;

	/** 文件缓存 */
	private static Map<File, Long> fileCache = new HashMap<File, Long>();

	/** 文件监听缓存 */
	private static Map<File, Set<FileListener>> listenerMap = new HashMap<File, Set<FileListener>>();

	/**
	 * Guards fileCache and listenerMap, and is held for an entire polling pass.
	 */
	private static Object lock = new Object();

	public static int getCheckInterval()
	{
		return checkInterval;
	}

	/**
	 * 设置文件检测间隔，建议不要设置太小 单位毫秒
	 * 
	 * @param checkInterval
	 */
	public static void setCheckInterval(int checkInterval)
	{
		// The thread reads checkInterval at the start of each sleep, so a new value applies from
		// the next pass.
		if (checkInterval <= 0)
		{
			throw new IllegalArgumentException("checkInterval:" + checkInterval);
		}
		FileMonitor.checkInterval = checkInterval;
	}

	/**
	 * 判断文件是否被监听
	 * 
	 * @param file
	 *            文件对象
	 * @return true=是，false=否
	 */
	public static boolean isListenFile(File file)
	{
		synchronized (lock)
		{
			// File.equals compares path names, so a relative and an absolute File for the same
			// file are different keys.
			return fileCache.containsKey(file);
		}
	}

	/**
	 * 添加文件到监控列表
	 * 
	 * @param file
	 *            文件对象
	 * @param listener
	 *            监听器
	 */
	public static void addFile(File file, FileListener listener)
	{
		if (file == null || listener == null)
		{
			throw new IllegalArgumentException("file or listener can not be null");
		}
		// A missing file would store 0, which the poller reads as not existing.
		if (!file.exists())
		{
			throw new IllegalArgumentException("file can not be found: " + file.getAbsolutePath());
		}
		synchronized (lock)
		{
			// Adding an already watched file resets its stored time, so a change the poller has
			// not yet seen is not reported.
			fileCache.put(file, file.lastModified());
			Set<FileListener> listeners = listenerMap.get(file);
			if (listeners == null)
			{
				listeners = new HashSet<FileListener>();
				listenerMap.put(file, listeners);
			}
			listeners.add(listener);
			// Does nothing when the thread is already running.
			monitorThread.startup();
		}
	}

	/**
	 * 从监控列表移除文件
	 * 
	 * @param file
	 */
	public static void removeFile(File file)
	{
		synchronized (lock)
		{
			fileCache.remove(file);
			listenerMap.remove(file);
			// The thread stops only when no files remain; removing listeners alone never stops it.
			if (fileCache.size() == 0)
			{
				monitorThread.shutdown();
			}
		}
	}

	/**
	 * 从监控列表移除文件监听器
	 * 
	 * @param file
	 * @param listener
	 */
	public static void removeFileListener(File file, FileListener listener)
	{
		synchronized (lock)
		{
			Set<FileListener> listeners = listenerMap.get(file);
			if (listeners != null)
			{
				// Removing the last listener leaves the file polled, with its events going to
				// nobody.
				listeners.remove(listener);
			}
		}
	}

	/**
	 * 从监控列表移除监控的文件的所有监听器
	 * 
	 * @param file
	 *            文件对象
	 */
	public static void removeFileListener(File file)
	{
		synchronized (lock)
		{
			listenerMap.remove(file);
		}
	}

	/**
	 * 移除监控列表的所监控的所有文件
	 */
	public static void removeAll()
	{
		synchronized (lock)
		{
			fileCache.clear();
			listenerMap.clear();
			monitorThread.shutdown();
		}
	}

	private static class MonitorThread implements Runnable
	{
		private boolean isRunning = false;
		private Thread runner;

		@Override
		public void run()
		{
			while (isRunning)
			{
				try
				{
					// shutdown interrupts this sleep; the exception is ignored and the check below
					// ends the loop.
					Thread.sleep(checkInterval);
				}
				catch (InterruptedException e)
				{

				}
				try
				{
					synchronized (lock)
					{
						// After shutdown interrupts the sleep, this check under the lock ends the
						// thread before any file is polled. A thread replaced by a later startup
						// ends without touching the flag that its successor now owns.
						if (runner != Thread.currentThread())
						{
							return;
						}
						if (!isRunning || fileCache.size() == 0)
						{
							shutdown();
							return;
						}
						// Example: stored 1000 and now 2000 gives modify (2), now 500 gives
						// roll-back (3). Stored 0 and now 1500 gives create (0), and now 0 after a
						// positive value gives delete (1), since lastModified returns 0 for a
						// missing file. Equal times, or 0 both times, give no event.
						for (Map.Entry<File, Long> entry : fileCache.entrySet())
						{
							File file = entry.getKey();
							long newTime = file.lastModified();
							long oldTime = entry.getValue();
							FileEvent event = null;
							// 事件类型：0=创建，1=删除，2=修改，3=回退
							if (newTime > 0 && oldTime > 0)// 文件存在
							{
								if (newTime > oldTime)
									event = new FileEvent(file, 2);
								else if (newTime < oldTime)
									event = new FileEvent(file, 3);
							}
							else if (newTime > 0 && oldTime == 0)// file creation
							{
								event = new FileEvent(file, 0);
							}
							else if (newTime == 0 && oldTime > 0)// file deleted
							{
								event = new FileEvent(file, 1);
							}
							// The new time is stored before listeners run, so each change is
							// reported once even if a listener throws.
							entry.setValue(newTime);
							if (event != null)
							{
								event.setOldTime(oldTime);
								event.setNewTime(newTime);
								Set<FileListener> listeners = listenerMap.get(file);
								if (listeners != null && listeners.size() > 0)
								{
									for (FileListener listener : listeners)
									{
										try
										{
											listener.fileChanged(event);
										}
										catch (Throwable e)
										{
											// A failing listener is logged and the remaining
											// listeners are still called.
											log.error("监听器[" + listener + "]处理文件变化事件" + event + "出现异常", e);
										}
									}
								}
							}
						}
					}
				}
				catch (Throwable e)
				{
					// Catches anything else from the pass so the loop keeps polling.
					log.error("[" + Thread.currentThread() + "]线程监控文件出现异常", e);
				}
			}
		}

		/**
		 * Each start from the stopped state creates a new daemon thread.
		 */
		public synchronized void startup()
		{
			if (isRunning)
			{
				return;
			}
			isRunning = true;
			runner = new Thread(this);
			runner.setName("文件监视线程");
			runner.setDaemon(true);
			runner.start();
		}

		public synchronized void shutdown()
		{
			if (!isRunning)
			{
				return;
			}
			// Clearing runner lets the old thread recognise on its next pass that it has been
			// replaced, even if startup has since set isRunning true again.
			isRunning = false;
			if (runner != null)
			{
				runner.interrupt();
				runner = null;
			}
		}
	}

	/**
	 * Exercises adding two listeners, removing them, removing the file, removeAll and adding
	 * again, ten seconds apart.
	 */
	public static void main(String[] args)
	{
		try
		{
			addFile(new File("f:/tt.txt"), new FileListener()
			{
				public void fileChanged(FileEvent e)
				{
					switch (e.getType())
					{
					case 3:
						System.out.println("FILE_BACK");
						break;
					case 2:
						System.out.println("FILE_MODIFY");
						break;
					case 0:
						System.out.println("FILE_CREATE");
						break;
					case 1:
						System.out.println("FILE_DELETE");
						break;
					}
				}
			});

			FileListener l = new FileListener()
			{
				public void fileChanged(FileEvent e)
				{
					System.out.println("Listener2:" + e.getType());
				}
			};
			addFile(new File("f:/tt.txt"), l);
			Thread.sleep(10000);
			removeFileListener(new File("f:/tt.txt"), l);
			Thread.sleep(10000);
			removeFileListener(new File("f:/tt.txt"));
			Thread.sleep(10000);
			removeFile(new File("f:/tt.txt"));
			Thread.sleep(10000);
			removeAll();
			Thread.sleep(10000);
			addFile(new File("f:/tt.txt"), l);
			Thread.sleep(10000);
		}
		catch (InterruptedException e)
		{
		}
	}
}
