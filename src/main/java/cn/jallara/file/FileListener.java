package cn.jallara.file;

import java.util.EventListener;

/**
 * 文件变化监听器
 *
 */
public interface FileListener extends EventListener
{
    /**
     * 文件变化处理方法
     * @param e 文件变化事件
     */
    void fileChanged(FileEvent e);
}
