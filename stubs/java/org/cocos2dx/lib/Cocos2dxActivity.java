package org.cocos2dx.lib;

import android.app.Activity;
import android.view.WindowManager;

/**
 * Stand-in for the cocos2d-x engine's activity, which is not part of this project: a plain Activity
 * holding what the game's Java side calls. The engine's GL view and renderer are not here.
 */
public class Cocos2dxActivity extends Activity {
	/**
	 * While sleep is disabled the screen is kept on; enabling it lets the screen turn off again.
	 */
	public void setGameSleepModeEnable(boolean isEnable) {
		if (isEnable)
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		else
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
}
