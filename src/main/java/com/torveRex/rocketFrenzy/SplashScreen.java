/*
 * Shows the splash layout and runs a background thread that waits for the OpenUDID device id, then
 * starts a license check. The license checker uses a server-managed policy built with that id. The
 * check reports to MyLicenseCheckerCallback, which posts every dialog or screen switch to the UI
 * thread through mHandler. A valid license finishes this activity and opens RocketFrenzy, a retry
 * result offers another check, and other failures end the process. mChecker,
 * mLicenseCheckerCallback, mHandler and sPlashScreen are set in onCreate or on the splash thread
 * and are shared with the callbacks and dialog listeners.
 */
package com.torveRex.rocketFrenzy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;

import com.briroza.core.CommonConstant;
import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.Policy;
import com.google.android.vending.licensing.ServerManagedPolicy;

import org.OpenUDID.OpenUDID_manager;

public class SplashScreen extends Activity {	
	//This is our splashscreen thread
	private Thread mSplashThread;	
	/**
	 * Assigned on the splash thread only once the device id is ready. The Retry button in
	 * showRetryDialog calls it again, and that dialog only appears after a first checkAccess call.
	 */
	private LicenseChecker mChecker;
	private LicenseCheckerCallback mLicenseCheckerCallback;
	private Handler mHandler;	
	/**
	 * Self-reference so the anonymous runnables and listeners can pass this activity as a Context.
	 */
	private SplashScreen sPlashScreen;    
	private static final String BASE64_PUBLIC_KEY = "993H>Ci>XK<A>Ci>fV<<>C2>KV<q>Nn>RK<r>Nn>fK<O>Bi>Sv>v>CP>KK<L>CZ>LV<<>CC>Yv<B>CC>ZK>2>CC>YK<D>Ci>KV<B>NR>Xv<B>CC>ZK<M>CC>fK<r>Nr>fV<e>CC>e><3>NZ>fV<K>NG>HV<Y>MV>IK<s>MV>Gv<A>BK>GK>0>MZ>SV<W>CK>YK<X>MZ>RK<d>MP>XK<L>Mr>S><z>MK>Xv<G>B>>b><L>A6>YV<k>Cd>a><3>BR>LV>z>OC>H><G>MR>eK<D>Cd>eV<H>M>>Fv<G>Nn>fV<i>BG>Y><<>CC>dv<Y>MR>Zv>y>NR>fV<i>OZ>H><L>Md>QK<n>MG>dV<O>Bi>Z><4>Md>Sv<k>CV>RK<H>NR>SK<w>O>>LV>v>Or>I>>l>NZ>XV<Y>Cv>fV<C>Mr>aV>0>NK>S><n>BC>ev>z>OK>QV<J>CC>XV<3>Nv>Qv<u>C2>XK<l>CC>RK<P>Cn>KV<w>Od>aV<f>Ci>Ev<v>OZ>GV>m>C6>G>>z>CK>fK<p>CK>aV<u>NV>LV<c>BG>Q><y>NG>Y>>y>OZ>YK<4>NK>RV<Z>OV>a><z>MK>Rv<4>Ni>Xv<e>BC>f>>z>OR>HK<H>MK>GV<l>Cv>X><q>NC>f><Z>OP>LK<4>Od>SV<g>BC>fK>l>Ny>Ev<N>Nv>YK<I>Mi>av>u>Nd>dv<G>OC>TV>u>Oi>bK<v>Nd>HK<h>BR>SK>m>Oi>av>l>MK>eK<F>Cn>XK<G>CR>G><n>BC>Lv<j>Or>Yv<p>OZ>L><a>Bd>R>>1>CZ>bV<h>BP>e><M>MK>RV<P>NK>RV<0>M>>G><j>CG>RV<f>BP>eV<l>Od>QV<G>Cn>Yv<m>A6>TK>w>N6>Ev>3>OP>f><A>An>IK<J>BP>Hv<o>MC>aV<<>Bd>fv>z>MC>Hv<h>B>>Zv>0>An>TV>z>MK>Qv<L>MG>QV<Z>Bd>ZK>y>Nn>bV<i>OV>fK<w>Ni>QK>l>CC>Qv<g>N6>RV<c>Nr>SK<o>OZ>KK<m>MC>XK<C>CC>ZK<<>CP>";
	private static final byte[] SALT = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };	
	
	/**
	 * Set on every onCreate, but the license checker decodes BASE64_PUBLIC_KEY itself rather than
	 * reading this field.
	 */
	public static String PUBLIC_KEY;
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		PUBLIC_KEY = AFLBase64.DecodeBase64(BASE64_PUBLIC_KEY); 
		
		// Created in onCreate on the UI thread, so it is bound to the main looper. Posts from the
		// splash thread or the license callbacks therefore run on the UI thread.
		mHandler = new Handler();
		sPlashScreen = this;
		mLicenseCheckerCallback = new MyLicenseCheckerCallback();
		
        // Init OpenUDID manager and make a new thread for generate device id corresponding
        OpenUDID_manager.sync(this);

        mSplashThread = new Thread() {
            // Counts the one-second waits already done. It is reused below to work out how much of
            // the minimum display time is left.
            int counter = 0;
            int MAX_COUNTER = 60;

            @Override
            public void run() {
                // The loop stops when the id is ready, after 60 waits (about 60 seconds), or on
                // interrupt.
                while ((counter < MAX_COUNTER) && !OpenUDID_manager.isInitialized()) {
                    counter++;
                    try {
                        // wait needs this thread's monitor, or it throws
                        // IllegalMonitorStateException. Nothing here notifies it, so it acts as a
                        // one-second sleep.
                        synchronized (this) { wait(1000); }
                    } catch (InterruptedException ex) { break; }
                }
                // Checked again because the loop may have ended by timeout or interrupt without an
                // id.
                if (OpenUDID_manager.isInitialized()) {
                    // Example: if the id is ready after 2 waits, counter is 2 and the thread waits
                    // (5-2)*1000 = 3000 ms more, for about 5 seconds in total. If the id is ready
                    // at once, counter is 0 and it waits 5000 ms.
                    if (counter < 5) //min display duration of splash screen is 5s
                    {
                        try 
                        {
                            synchronized (this) {wait((5-counter)*1000);}
                        }
                        catch (InterruptedException e) { }
                    }
                    CommonConstant.DEVICE_ID = OpenUDID_manager.getOpenUDID();	
                    // Construct the obfuscator Google License policy
                    AESObfuscator obfuscator = new AESObfuscator(SALT, getPackageName(), CommonConstant.DEVICE_ID);
                    mChecker = new LicenseChecker(sPlashScreen, 
                                    new ServerManagedPolicy(sPlashScreen, obfuscator),
                                    AFLBase64.DecodeBase64(BASE64_PUBLIC_KEY));
                    // Starts the license check. The outcome arrives in allow, dontAllow or
                    // applicationError of MyLicenseCheckerCallback.
                    mChecker.checkAccess(mLicenseCheckerCallback);
                } else {
                    // Dialogs must be created on the UI thread
                    mHandler.post(new Runnable() {
                        public void run() {
                            new AlertDialog.Builder(sPlashScreen)
                            .setTitle("Error")
                            .setMessage(
                                    "Game initialization failure.\nClick OK to exit.")
                            .setPositiveButton("OK",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                int which) {
                                            // Ends the whole app process instead of just finishing
                                            // this activity.
                                            Process.killProcess(Process.myPid());
                                        }
                                    })
                            .show();
                        }
                    });
                }
            }};
            mSplashThread.start();
    }
	
	/**
	 * Displaying validate failure dialog, letting the user retry the license check
	 */
	void showRetryDialog() {
        // Can be called from a license callback off the UI thread, so the dialog is posted through
        // mHandler.
        mHandler.post(new Runnable() {  
            public void run() {
                new AlertDialog.Builder(sPlashScreen)
                .setTitle("Error")
                .setMessage(
                        "Can't validate license.\nPlease check your internet connection and try again later!")
                .setPositiveButton("Retry",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int which) {
                            	// Reruns the check with the same checker and callback. Another
                            	// RETRY result shows this dialog again, so the user can retry any
                            	// number of times.
                            	mChecker.checkAccess(mLicenseCheckerCallback);
                            }
                        })
                .show();
            }
        });
    }

    /**
	 * Displaying invalid license dialog. If user click the OK button, he will
	 * be redirected to link for buying new legal license from Google Play
	 */
    void showInvalidLicense() {
        mHandler.post(new Runnable() {
            public void run() {
                new AlertDialog.Builder(sPlashScreen)
                        .setTitle("Error")
                        .setMessage(
                                "Your license is invalid.\nPlease buy this app from Google Play!")
                        .setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                            int which) {
                                    	// Opens the store listing, then kills the process so the
                                    	// app cannot go on past the splash.
                                    	sPlashScreen
                                                .startActivity(new Intent(
                                                        Intent.ACTION_VIEW, Uri
                                                                .parse("market://details?id=com.torveRex.GoldMinerClassic")));
                                        Process.killProcess(Process.myPid());
                                    }

                                }) .show();
            }
        });
    }
/**
 * The class to implement Google response when Google validate result is return 
 */
	private class MyLicenseCheckerCallback implements LicenseCheckerCallback {

		// Called when the license is valid
	@Override
	public void allow(int reason) {
		// Skips the switch when the activity is already closing, for example if the user left
		// during the check.
		if (isFinishing()) {
            // Don't update UI if Activity is finishing.
                    return;
            }
    // Close the current activity and switch to main rocketFrenzy activity
		mHandler.post(new Runnable() {
            @Override
            public void run() {
                	// Finishing the splash first keeps it out of the back stack, so Back from the
                	// main screen does not return here.
                	sPlashScreen.finish();
                	Intent intent = new Intent();
    				intent.setClass(sPlashScreen, RocketFrenzy.class);
                	startActivity(intent); 	
                }
			});

	}

		@Override
	public void dontAllow(int reason) {
		if (isFinishing()) {
	            // Don't update UI if Activity is finishing.
	            return;
		}
        // Show error based on the error type
		if (reason == Policy.RETRY) {
            showRetryDialog();
        } else {
            showInvalidLicense();
        }
	}

	@Override
	public void applicationError(int errorCode) {
		// We stop trying to validate compatibility immediately upon receiving
        // an application error.
		mHandler.post(new Runnable() {
			// The dialog has no retry path; its only button kills the process.
			public void run() {
				new AlertDialog.Builder(sPlashScreen)
                        .setTitle("Unknown Error")
                        .setMessage(
                                "Application Error.\nPlease try again later!")
                        .setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                            int which) {
                                        Process.killProcess(Process.myPid());
                                    }

                                })
                        .show();
			}
		});
	}
}
}
