package com.torveRex.rocketFrenzy;

import android.app.Application;
import android.widget.Toast;

import com.scoreloop.client.android.ui.OnScoreSubmitObserver;
import com.scoreloop.client.android.ui.ScoreloopManagerSingleton;

/*
 * Application class for this Android project
 */
public class RocketFrenzyApplication extends Application implements OnScoreSubmitObserver {
	
	/* 
	 * Obfuscated Scoreloop game object key, decoded with DecodeBase64 at startup.
	 */
	private static final String key = "llrh>BG>YV>o>bV>Fp<u>cK>G>>i>BR>Fp<L>bZ>YK>h>Cp>HK<1>bG>Gp<5>BR>Xp<X>aG>DK<P>Cd>NK<D>c1>MK<U>cK>DK<0>cK>W><r>BZ>X><U>br>Wp<T>CC>XK<i>cd>NK<z>BK>ZV>9>Bi>";
	
	/**
	 * init must run before get() is called, which is why the observer is registered only
	 * afterwards.
	 */
	@Override
	public void onCreate() {
		//initialize all thing here once in Application lifetime
		super.onCreate();
		
		//Init Scoreloop manager with your secret Scoreloop game object ID
		ScoreloopManagerSingleton.init(this, AFLBase64.DecodeBase64(key));
		
		//Set own class for notify when score submitted
		ScoreloopManagerSingleton.get().setOnScoreSubmitObserver(this);
	}
	
	//Dispose all object manually when this life cycle end (It normally won't occur on Android)
	@Override 
	public void onTerminate() {
		super.onTerminate();
		// The singleton is destroyed after the framework's own teardown.
		ScoreloopManagerSingleton.destroy();
	}

	/**
	 * Only a positive status shows a toast. Zero or negative statuses and the error are ignored,
	 * so failed submits stay silent.
	 */
	@Override
	public void onScoreSubmit(int status, Exception error) {
		//Show a toast to alert user when the score was submitted
		if (status > 0) {
            Toast.makeText(this, "Update Score Successfull !", Toast.LENGTH_SHORT).show();

		}
	}
}
