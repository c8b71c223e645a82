/*
 * Test screen: it loads the api_console layout, hands its console view to a TestProcess, and runs
 * that task with "abc" on each click.
 */
package com.briroza.core;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.briroza.core.process.TestProcess;

public class MainActivity extends Activity
{
	TestProcess _test;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.api_console);
		_test = new TestProcess(findViewById(R.id.console));
	}
	
	public void onClicked(View clickedView)
	{
		_test.execute("abc");
		
	}
}
