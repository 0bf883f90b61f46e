/*
 * Starts background downloads of URLs into local files and hands back a DownloadContext that the
 * running task keeps updated. The shorter overloads fill in the default directory, or a file name
 * taken from the text after the last slash, and then call the four-argument overload. That
 * overload parses the URL, creates the directory if needed and submits a DownloadTask to
 * ExecutorPool. The task opens the connection, records the content length, streams bytes into
 * dir/name while adding to the byte count, and ends with status 2 or 3. Setup failures print a
 * message and return null instead of throwing.
 */
package cn.jallara.file;

import cn.jallara.exec.ExecutorPool;
import cn.jallara.io.IOUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/**
 * 文件下载
 *
 */
public class FileDownload
{
    //默认下载到D:/download
    public static final File DEFAULT_DOWNLOAD_DIR = new File("d:/download");
    //默认并发下载数量5
    public static final int DEFAULT_DOWNLOAD_THREAD = 5;

    //下载缓存1K
    public static final int DEFAULT_BUFFER_SIZE = 1024;

    /**
     * Length of the read buffer each DownloadTask allocates; nothing shown changes it from
     * DEFAULT_BUFFER_SIZE.
     */
    private static int bufferSize = DEFAULT_BUFFER_SIZE;

    /**
     * 添加下载文件
     * @param url 下载链接
     * @return
     */
    public static DownloadContext addDownloadFile(String url)
    {
        return addDownloadFile(url,DEFAULT_DOWNLOAD_DIR);
    }

    /**
     * 添加下载文件
     * @param url 下载链接
     * @param dir 保存目录
     * @return
     */
    public static DownloadContext addDownloadFile(String url,File dir)
    {
        int index = url.lastIndexOf("/");
        if(index < 0) index = url.lastIndexOf("\\");
        if(index > 0)
        {
            String fileName = url.substring(index+1);
            return addDownloadFile(url,fileName,dir);
        }
        System.out.println("无法分析出文件名："+url);
        return null;
    }

    /**
     * 添加下载文件
     * @param url 下载链接
     * @param name 下载之后保存的文件名称
     * @return
     */
    public static DownloadContext addDownloadFile(String url,String name)
    {
        return addDownloadFile(url,name,DEFAULT_DOWNLOAD_DIR);
    }

    /**
     * 添加下载文件
     * @param url 下载链接
     * @param name 下载之后保存的文件名称
     * @param dir 保存目录
     * @return
     */
    public static DownloadContext addDownloadFile(String url,String name,File dir)
    {
        try
        {
            // Parsing comes first, so a malformed URL returns null before any directory is
            // created.
            URL httpUrl = new URL(url);
            if(!dir.exists() && !dir.mkdirs())
            {
                System.out.println("创建下载目录失败："+dir);
                return null;
            }
            // The context is returned as soon as the task is queued, so its status may still be
            // unset when the caller first reads it.
            DownloadContext ctx = new DownloadContext(httpUrl,dir,name);
            ExecutorPool.execute(new DownloadTask(ctx));
            return ctx;
        }
        catch(MalformedURLException e)
        {
            System.out.println("URL地址错误："+url);
        }
        catch(Exception e)
        {
            System.out.println("添加下载文件失败："+e.getMessage());
        }
        return null;
    }

    static class DownloadTask implements Runnable
    {
        private DownloadContext ctx = null;
        public DownloadTask(DownloadContext ctx)
        {
            this.ctx = ctx;
        }
        @Override
        public void run()
        {
            if(ctx != null)
            {
                URL url = ctx.getUrl();
                URLConnection conn = null;
                InputStream in = null;
                FileOutputStream out = null;
                try
                {
                    conn = url.openConnection();
                    // Set before the first read, so a server that stops sending ends the download
                    // as failed instead of blocking this pool thread.
                    conn.setReadTimeout(10000);
                    // URLConnection reports -1 here when the server sends no length, so size
                    // cannot be relied on to be positive.
                    ctx.setSize(conn.getContentLength());
                    byte[] buf = new byte[bufferSize];
                    in = conn.getInputStream();
                    // Path is dir plus "/" plus the name, and an existing file of that name is
                    // overwritten.
                    out = new FileOutputStream(ctx.getDir()+"/"+ctx.getFileName());
                    // 1=下载中，2=下载成功，3=下载失败
                    ctx.setStatus(1);
                    int length = -1;
                    // read returns -1 only at end of stream. Each chunk is flushed and counted
                    // before the next read, e.g. reads of 1024, 1024 and 452 bytes give counts of
                    // 1024, 2048 and 2500.
                    while((length = in.read(buf)) >=0)
                    {
                        out.write(buf,0,length);
                        out.flush();
                        ctx.setCurrentSize(ctx.getCurrentSize()+length);
                    }
                    ctx.setStatus(2);
                }
                catch(Exception e)
                {
                    System.out.println("下载文件失败，文件名称："+ctx.getFileName()+"，URL："+ctx.getUrl());
                    // Any failure, including one before status 1 was set, leaves status 3.
                    ctx.setStatus(3);
                }
                finally
                {
                    // Runs on success and failure alike, closing the file before the network
                    // stream.
                    IOUtil.close(out);
                    IOUtil.close(in);
                }
            }
        }
    }
    /**
     * Queues one download into the default directory.
     */
    public static void main(String[] args)
    {
        addDownloadFile("http://www.baidu.com/index.html");
    }
}
