/*
 * Callback run after a changed, auto-reloaded configuration file reloads successfully.
 */
package cn.jallara.cfg;

import java.util.EventListener;

/**
 * 配置文件被改变的侦听器
 */
public interface ConfigListener extends EventListener {
	void configChanged();
}
