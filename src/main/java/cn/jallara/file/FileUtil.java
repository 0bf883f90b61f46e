package cn.jallara.file;

import cn.jallara.io.IOUtil;
import cn.jallara.log.Logger;

import java.awt.Component;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileSystemView;

/**
 * 文件工具集合<br>
 * <br>
 * 提供了文件、文件夹拷贝，读取文件中的内容等操作
 * 
 */
public class FileUtil
{
	private static final Logger log = Logger.getLogger(FileUtil.class);

	/**
	 * Reads in until end of stream and overwrites dest. The stream in is left open for the caller
	 * to close.
	 */
	public static void writeFile(File dest, InputStream in) throws IOException
	{
		OutputStream out = new FileOutputStream(dest);
		try
		{
			byte[] buf = new byte[1024];
			int length = -1;
			while ((length = in.read(buf)) >= 0)
			{
				out.write(buf, 0, length);
			}
		}
		finally
		{
			out.close();
		}
	}

	/**
	 * 拷贝文件或文件夹
	 * 
	 * @param src
	 *            源文件
	 * @param dest
	 *            目标文件
	 */
	public static void copyFile(File src, File dest) throws IOException
	{
		if (!src.exists())
		{
			throw new IllegalArgumentException("拷贝源文件不存在:[" + src.getAbsolutePath() + "]");
		}
		// Paths are compared ignoring case, so a target that differs from the source only in case
		// is refused as well.
		if (src.getAbsolutePath().equalsIgnoreCase(dest.getAbsolutePath()))
		{
			throw new IllegalArgumentException("不允许拷贝源文件和目标文件路径相同");
		}
		if (src.isDirectory())
		{
			if (!dest.exists())
			{
				// mkdir creates only one level, so the parent of dest must already exist.
				dest.mkdir();
			}
			else if (dest.isFile())
			{
				throw new IllegalArgumentException("拷贝源文件是文件夹，目标文件也必须是文件夹");
			}
			String dir = dest.getAbsolutePath();
			File[] files = src.listFiles();
			for (File file : files)
			{
				String fileName = dir + "/" + file.getName();
				copyFile(file, new File(fileName));
			}
		}
		else
		{
			InputStream in = new FileInputStream(src);
			try
			{
				writeFile(dest, in);
			}
			finally
			{
				in.close();
			}
		}
	}

	public static InputStream loadFile(String file)
	{
		File obj = new File(file);
		InputStream in = null;
		try
		{
			// An existing file on disk takes precedence. Otherwise the same string is looked up as
			// a class path resource, and the result may be null.
			if (obj.isFile())
			{
				in = new FileInputStream(obj);
			}
			else
			{
				in = FileUtil.class.getClassLoader().getResourceAsStream(file);
			}
		}
		catch (Exception e)
		{
			log.error("loadFile error", e);
		}
		return in;
	}

	/**
	 * 返回以path为根目录的所有文件（不包含文件夹）
	 * 
	 * @param path
	 *            文件目录名称或单个文件
	 * @return 文件列表
	 */
	public static List<File> getAllFiles(String path)
	{
		return getAllFiles(new File(path));
	}

	/**
	 * 返回以path为根目录的所有文件（不包含文件夹）
	 * 
	 * @param path
	 *            文件或目录
	 * @return
	 */
	public static List<File> getAllFiles(File path)
	{
		// A list used as a stack replaces recursion, so deep trees cannot overflow the call stack.
		// The result order is not sorted.
		List<File> list = new ArrayList<File>();
		List<File> temp = new ArrayList<File>();
		temp.add(path);
		while (temp.size() > 0)
		{
			path = temp.remove(temp.size() - 1);
			if (path.isFile())
			{
				list.add(path);
			}
			else
			{
				File[] files = path.listFiles();
				if (files != null)
				{
					for (File f : files)
					{
						temp.add(f);
					}
				}
			}
		}
		return list;
	}

	public static String convertSeparator(String path)
	{
		// Example: " C:\a\b\ " becomes "C:/a/b". Only one trailing slash is removed.
		path = path.replaceAll("\\\\", "/").trim();
		if (path.endsWith("/"))
			path = path.substring(0, path.length() - 1);
		return path;
	}

	public static String getCanonicalPath(String path)
	{
		File file = new File(path);
		try
		{
			return convertSeparator(file.getCanonicalPath());
		}
		catch (Exception e)
		{
			log.error("", e);
		}
		return null;
	}

	public static FileFilter getFileFilter(final String desc, final String ext)
	{
		return new FileFilter()
		{
			public boolean accept(File f)
			{
				// Folders always pass so the chooser can still open them. The extension check
				// ignores case.
				return f.isDirectory() || f.getName().toLowerCase().endsWith("." + ext.toLowerCase());
			}

			public String getDescription()
			{
				return desc;
			}
		};
	}

	private static String lastFileDir;

	/**
	 * 弹出一个保存文件的对话框
	 * 
	 * @param exts
	 *            文件扩展名
	 * @return
	 */
	public static File newSaveFile(Component parent, String... exts)
	{
		if (lastFileDir == null)
		{
			lastFileDir = FileSystemView.getFileSystemView().getHomeDirectory().getAbsolutePath();
		}
		JFileChooser chooser = new JFileChooser(lastFileDir);
		for (String ext : exts)
		{
			// Each call adds the filter and selects it, so the last extension given ends up
			// selected.
			chooser.setFileFilter(getFileFilter(ext, ext));
		}
		chooser.setDialogTitle("保存文件");
		int returnVal = chooser.showSaveDialog(parent);
		if (returnVal == JFileChooser.APPROVE_OPTION)
		{
			File file = chooser.getSelectedFile();
			String path = file.getAbsolutePath();
			FileFilter f = chooser.getFileFilter();
			// The description serves as the extension because getFileFilter(ext, ext) uses the
			// same string for both. The chooser's own all-files filter adds no extension.
			String ext = f.getDescription();
			// Example: "report" with filter "csv" becomes "report.csv", while "REPORT.CSV" is kept
			// as it is.
			if (f != chooser.getAcceptAllFileFilter() && !path.toUpperCase().endsWith("." + ext.toUpperCase()))
			{
				path += "." + ext.toLowerCase();
				file = new File(path);
			}
			if (file.exists())
			{
				if (!file.canWrite())
				{
					JOptionPane.showMessageDialog(parent, "当前选择的文件不可写，请确认！", "文件不可写提示",
							JOptionPane.OK_OPTION);
					return null;
				}
				else
				{
					int opt = JOptionPane.showConfirmDialog(parent, "该文件已经存在，是否覆盖？", "文件覆盖提示",
							JOptionPane.YES_NO_OPTION);
					// Any answer other than YES, including closing the dialog, cancels the save.
					if (opt != JOptionPane.YES_OPTION)
					{
						return null;
					}
				}
			}
			lastFileDir = file.getParent();
			return file;
		}
		return null;
	}

	public static File newSaveFile(String... exts)
	{
		return newSaveFile(null, exts);
	}

	/**
	 * 弹出一个选择文件的对话框
	 * 
	 * @param exts
	 *            文件扩展名
	 * @return
	 */
	public static File selectFile(Component parent, String... exts)
	{
		if (lastFileDir == null)
		{
			lastFileDir = FileSystemView.getFileSystemView().getHomeDirectory().getAbsolutePath();
		}
		JFileChooser chooser = new JFileChooser(lastFileDir);
		for (String ext : exts)
		{
			chooser.setFileFilter(getFileFilter(ext, ext));
		}
		chooser.setDialogTitle("选择文件");
		int returnVal = chooser.showOpenDialog(parent);
		if (returnVal == JFileChooser.APPROVE_OPTION)
		{
			File file = chooser.getSelectedFile();
			lastFileDir = file.getParent();
			return file;
		}
		return null;
	}

	public static File selectFile(String... exts)
	{
		return selectFile(null, exts);
	}

	/**
	 * 分割文件<br>
	 * 分割出来的文件为file.parent/file_文件序号.file的ext<br>
	 * 文件序号 0,1,2,...n
	 * 
	 * @param file
	 *            文件
	 * @param count
	 *            分割成几份
	 * @return
	 * @throws IOException
	 */
	public static List<File> splitFile(File file, int count) throws IOException
	{
		return splitFile(file, file.getParent(), count);
	}

	/**
	 * 分割文件<br>
	 * 分割出来的文件为path/file_文件序号.file的ext<br>
	 * 文件序号 0,1,2,...n
	 * 
	 * 
	 * @param file
	 * @param path
	 *            分割后的文件放置的目录
	 * @param count
	 *            分割成几份
	 * @return
	 * @throws IOException
	 */
	public static List<File> splitFile(File file, String path, int count) throws IOException
	{
		File dir = new File(path);
		if (!dir.exists())
		{
			dir.mkdirs();
		}
		else if (dir.isFile())
		{
			throw new IllegalArgumentException("请指定分割后的文件存放的路径：" + path);
		}
		List<File> list = new ArrayList<File>();
		// A count of 1 or less returns the original file without copying it.
		if (count <= 1)
		{
			list.add(file);
			return list;
		}
		String fileName = file.getName();
		int index = fileName.lastIndexOf(".");
		String name = null;
		String ext = null;
		if (index >= 0)
		{
			name = fileName.substring(0, index);
			ext = fileName.substring(index + 1);
		}
		else
		{
			name = fileName;
			ext = "";
		}
		// Each part holds length / count bytes, and any remainder goes to an extra last part.
		// Example: a 10-byte "data" with count 3 gives data_0. through data_3. with 3, 3, 3 and 1
		// bytes. A file shorter than count gives parts of one byte, an empty file one empty part.
		int size = (int) Math.max(1, file.length() / count);
		InputStream in = new FileInputStream(file);
		OutputStream out = null;
		try
		{
			int length = -1;
			int total = 0;
			index = total / size;
			File f = new File(dir.getAbsolutePath() + "/" + name + "_" + (index) + "." + ext);
			list.add(f);
			out = new FileOutputStream(f);
			byte[] buf = null;
			// The buffer never exceeds one part, so a single read crosses at most one part
			// boundary.
			if (size < 1024)
			{
				buf = new byte[size];
			}
			else
			{
				buf = new byte[1024];
			}
			while ((length = in.read(buf)) >= 0)
			{
				total += length;
				// This is the index of the part holding the last byte read. total % size == 0 means
				// that byte ends a part exactly.
				if (index == (total % size == 0 ? total / size - 1 : total / size))
				{
					out.write(buf, 0, length);
				}
				else
				{
					index++;
					// l is the number of bytes from this read that still belong to the previous
					// part. The rest begin the new part.
					int l = length - (total - index * size);
					if (l < length)
					{
						out.write(buf, 0, l);
						IOUtil.close(out);
					}
					f = new File(dir.getAbsolutePath() + "/" + name + "_" + (index) + "." + ext);
					out = new FileOutputStream(f);
					list.add(f);
					out.write(buf, l, length - l);
				}
			}
		}
		finally
		{
			IOUtil.close(in);
			IOUtil.close(out);
		}
		return list;
	}

	/**
	 * 合并文件
	 * 
	 * @param file
	 *            合并文件输出的目标文件
	 * @param files
	 *            需要合并的文件
	 * @throws IOException
	 */
	public static void mergeFiles(File file, List<File> files) throws IOException
	{
		// Parts are appended in list order. A part that fails while being copied ends the merge
		// with an IOException naming that part.
		OutputStream out = new FileOutputStream(file);
		try
		{
			for (File f : files)
			{
				InputStream in = new FileInputStream(f);
				try
				{
					byte[] buf = new byte[1024];
					int length = -1;
					while ((length = in.read(buf)) >= 0)
					{
						out.write(buf, 0, length);
					}
				}
				catch (Exception e)
				{
					throw new IOException("合并文件失败：" + f.getAbsolutePath(), e);
				}
				finally
				{
					in.close();
				}
			}
		}
		finally
		{
			out.close();
		}
	}

	/**
	 * 读取指定文件内容<br>
	 * 如果指定的文件存在则调用new FileInputStream<br>
	 * 否则使用ClassLoader.getResourceAsStream()，会在CLASSPATH中寻找相应的文件
	 * 
	 * @param file
	 *            文件
	 * @param character
	 *            文件编码
	 * @return
	 */
	public static String readFileContent(String file, String character)
	{
		InputStream in = loadFile(file);
		if (in == null)
			return null;
		try
		{
			return readFileContent(in, character);
		}
		catch (Exception e)
		{
			log.error("", e);
		}
		finally
		{
			// The stream is closed here, while the InputStream overload leaves closing to its
			// caller.
			IOUtil.close(in);
		}
		return null;
	}

	public static String readFileContent(InputStream input, String character) throws Exception
	{
		InputStreamReader reader = new InputStreamReader(input, character);
		char[] buf = new char[1024];
		int length = -1;
		StringBuilder sb = new StringBuilder();
		while ((length = reader.read(buf)) >= 0)
		{
			sb.append(buf, 0, length);
		}
		return sb.toString();
	}

	public static void main(String[] args)
	{

	}
}
