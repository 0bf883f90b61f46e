/*
 * Common base of the back-end adapters; stores the name each adapter was created for.
 */
package cn.jallara.log.adapter;

import cn.jallara.log.Logger;

public abstract class LogAdapter extends Logger {
	
	
	protected String name = null;
	
	protected LogAdapter(String name) {
		this.name = name;
	}	
}
