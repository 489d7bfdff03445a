/*
 * Cordova start activity that loads the page ModuleManager picks for the current content version.
 */
package cn.com.gf.plugins.module;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 加载当前使用的content版本的首页
		loadUrl(new ModuleManager(this).getIndexPage(this));
	}
}
