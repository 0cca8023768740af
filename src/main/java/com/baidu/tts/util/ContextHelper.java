/*
 * Keeps the Android Context passed to its constructor.
 */
package com.baidu.tts.util;

import android.content.Context;

public class ContextHelper {
	
	private Context context;
	
	public ContextHelper(Context context) {
		this.context = context;
	}
}
