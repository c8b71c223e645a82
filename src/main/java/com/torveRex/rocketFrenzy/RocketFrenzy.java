/*
 * Main game activity that loads the native "game" library and connects it to Android services:
 * persisted coin, gem, exchange and hint counts, saved game data, in-app purchases, Scoreloop
 * leaderboards, URL opening and sleep mode. onCreate calls loadConfiguration, which fills the
 * static setting caches, stores this activity in _shareInstance and starts the billing helper. The
 * static entry points that show UI, start activities or persist settings reach the activity
 * through _shareInstance, so they depend on that setup having run. A purchase runs from buyPackage
 * through buyPackageId, the purchase flow and onActivityResult to consumption, and only a
 * successful consume credits the package through the native updatePurchasedPackage. The inventory
 * query at startup consumes any package still owned in the same way.
 */
package com.torveRex.rocketFrenzy;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import com.briroza.core.BrirozaCoreActivity;
import com.briroza.core.CommonConstant;
import com.briroza.core.Crypto;
import com.briroza.rocketFrenzy.util.IabHelper;
import com.briroza.rocketFrenzy.util.IabResult;
import com.briroza.rocketFrenzy.util.Inventory;
import com.briroza.rocketFrenzy.util.Purchase;
import com.scoreloop.client.android.core.model.Continuation;
import com.scoreloop.client.android.ui.EntryScreenActivity;
import com.scoreloop.client.android.ui.ScoreloopManagerSingleton;

import java.util.Arrays;
import java.util.List;

public class RocketFrenzy extends BrirozaCoreActivity {

    static {
		// Must run before any native method of this class is called.
		System.loadLibrary("game");
	}

    private static final String __CR_LF = "\n";
    private static final String __NULL_STRING = "null";
    
    /**
     * Set in loadConfiguration and cleared in onDestroy; static methods that use it fail with a
     * null reference outside that window.
     */
    static RocketFrenzy _shareInstance;

	static final String COIN_PACKAGE_1 = "rocket.coin.package1";
	static final String COIN_PACKAGE_2 = "rocket.coin.package2";
	static final String COIN_PACKAGE_3 = "rocket.coin.package3";
	static final String COIN_PACKAGE_4 = "rocket.coin.package4";
	static final String GEM_PACKAGE_1 = "rocket.gem.package1";
	static final String GEM_PACKAGE_2 = "rocket.gem.package2";
	static final String GEM_PACKAGE_3 = "rocket.gem.package3";
	static final String GEM_PACKAGE_4 = "rocket.gem.package4";
	/**
	 * List order defines the package ids used by buyPackageId, so "rocket.gem.package2" is id 5;
	 * reordering changes which product an id buys.
	 */
	static final List<String> listPackages = Arrays.asList(COIN_PACKAGE_1, COIN_PACKAGE_2, COIN_PACKAGE_3, COIN_PACKAGE_4, GEM_PACKAGE_1, GEM_PACKAGE_2, GEM_PACKAGE_3, GEM_PACKAGE_4);
	/**
	 * Written by buyPackage and read later inside its UI-thread runnable, so that runnable sees
	 * the latest value, not necessarily the argument of its own call.
	 */
	private static String selectingPackage;
	public static int selectingPackageId;
	/**
	 * Hand scores from the caller to a UI-thread runnable, which submits them and resets them to
	 * 0.
	 */
	static double totalScore;
	static int finishLevel;
	
    static final String TOTAL_COIN = "totalCoin";
    static final String TOTAL_GEM = "totalGem";
    static final String TOTAL_EXCHANGE = "totalExchange";
    static final String TOTAL_HINT = "totalHint";
    static final String SAVED_DATA = "data";
    
    /**
     * In-memory copies of the persisted counters; getIntegerSettingValue reads only these, never
     * storage.
     */
    static int totalCoin = 0;
    static int totalGem = 0;
    static int totalExchange = 0;
    static int totalHint = 0;
    
    /**
     * Stays null on a first run, because only the non-first-run branch of loadConfiguration reads
     * it from storage.
     */
    static String savedData = null;
    
    IabHelper mHelper;
	
	/**
	 * Passed to launchPurchaseFlow; onActivityResult lets mHelper handle every result before
	 * falling back to the superclass.
	 */
	static final int RC_REQUEST = 10001; // arbitrary request code for the purchase flow
	
    private static boolean isSleepModeEnable;
    private static final String TAG = "RocketFrenzy";

    void showAlertDialog(String strTitle, String strMessage) {
    	// 1. Instantiate an AlertDialog.Builder with its constructor
    	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
     
    	// 2. Chain together various setter methods to set the dialog characteristics
    	alertDialogBuilder.setTitle(strTitle);
    	// Not cancelable, so it only closes through its OK button.
    	alertDialogBuilder.setMessage(strMessage)
    		.setCancelable(false)
    		.setPositiveButton("OK",new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog,int id) {
    				dialog.cancel();
    			}
    		});
    
    	// 3. Get the AlertDialog from create()
    	AlertDialog alertDialog = alertDialogBuilder.create();
    
    	//In showing alert dialog, just call
    	alertDialog.show();
    }

    void complain(String message) {
        // Logs at error level and also shows the message in a dialog, so it must run where dialogs
        // can be shown.
        Log.e(TAG, "**** TrivialDrive Error: " + message);
        alert("Error: " + message);
    }

    void alert(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        Log.d(TAG, "Showing alert dialog: " + message);
        bld.create().show();
    }

    private void loadConfiguration () {
    	// First run writes defaults of 0 coins, 0 gems, 1 exchange and 1 hint; later runs reload
    	// all four counts plus the saved data.
    	if (getFirstTimeRunApp()) {
        	setFirstTimeRunApp(false);
        	//init information
        	totalCoin = 0;
        	totalGem = 0;
        	totalExchange = 1;
        	totalHint = 1;
        	
        	//save to device
        	SaveSettingKeyValue(TOTAL_COIN, Integer.toString(totalCoin));
        	SaveSettingKeyValue(TOTAL_GEM, Integer.toString(totalGem));
        	SaveSettingKeyValue(TOTAL_EXCHANGE, Integer.toString(totalExchange));
        	SaveSettingKeyValue(TOTAL_HINT, Integer.toString(totalHint));
        	
    	} else {
        	//get value, for now
        	totalCoin = GetIntSettingValue(TOTAL_COIN);
        	totalGem = GetIntSettingValue(TOTAL_GEM);
        	totalExchange = GetIntSettingValue(TOTAL_EXCHANGE);
        	totalHint = GetIntSettingValue(TOTAL_HINT);
        	
        	//get lasted game status saved
        	savedData = GetStringSettingValue(SAVED_DATA);
    	}
    	
    	// Assigned before the billing helper is built, since the helper is given _shareInstance as
    	// its context.
    	_shareInstance = this;
    	
    	
		// If the user has not rejected the terms, they are asked to accept them; otherwise local
		// scores are submitted.
		if (!ScoreloopManagerSingleton.get().userRejectedTermsOfService(null)) {
			ScoreloopManagerSingleton.get().askUserToAcceptTermsOfService(this, null);
		} else {
			ScoreloopManagerSingleton.get().submitLocalScores(null);
		}
		
		//rating application
		AppRater.app_launched(this);
		
		 // Create the helper, passing it our context and the public key to verify signatures with
        Log.d(TAG, "Creating IAB helper.");
        mHelper = new IabHelper(_shareInstance, SplashScreen.PUBLIC_KEY);

        // enable debug logging (for a production application, you should set this to false).
        mHelper.enableDebugLogging(true);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        Log.d(TAG, "Starting setup.");
        // Setup is asynchronous; the inventory is queried only from this callback, and only when
        // setup succeeded.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                Log.d(TAG, "Setup finished.");

                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    complain("Problem setting up in-app billing: " + result);
                    return;
                }

                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                Log.d(TAG, "Setup successful. Querying inventory.");
                mHelper.queryInventoryAsync(mGotInventoryListener);
            }
        });
    }
    
	boolean verifyDeveloperPayload(Purchase p) {
		String payload = p.getDeveloperPayload();
		// Purchases are launched with the device ID as payload, so only purchases whose payload
		// equals it, ignoring case, count; a null payload fails the check.
		return CommonConstant.DEVICE_ID.equalsIgnoreCase(payload);
	}

	// Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");

            // Is it a failure?
            if (result.isFailure()) {
                complain("Failed to query inventory: " + result);
                return;
            }

            Log.d(TAG, "Query inventory was successful.");
            
            // Each of the eight packages that is owned and passes the payload check is consumed,
            // which credits it through mConsumeFinishedListener; this picks up purchases that were
            // never consumed in an earlier session.
            for (int i = 0; i < listPackages.size(); i++) {
            	 Purchase itemPurchase = inventory.getPurchase(listPackages.get(i));
                 if (itemPurchase != null && verifyDeveloperPayload(itemPurchase)) {
                 	Log.d(TAG, "We have gas. Consuming it.");
                 	mHelper.consumeAsync(itemPurchase, mConsumeFinishedListener);
                 }
			}
           
        }
    };

    // Listener that's called when we finish consuming
    
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

            if (result.isSuccess()) {
                // successfully consumed, so we apply the effects of the item in our
                // game world's logic
                Log.d(TAG, "Consumption successful. Provisioning.");
  
                // Checked again after consumption, so a package that fails here is consumed but
                // never credited.
                if (!verifyDeveloperPayload(purchase)) {
                    complain("Error purchasing. Authenticity verification failed.");
                    return;
                }
                
                // Credits the package to the game through native code, keyed by its SKU string.
                updatePurchasedPackage(purchase.getSku());
                
            }
            else {
                complain("Error while consuming: " + result);
            }
            Log.d(TAG, "End consumption flow.");
        }
    };

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            if (result.isFailure()) {
                complain("Error purchasing: " + result);
                return;
            }
            if (!verifyDeveloperPayload(purchase)) {
                complain("Error purchasing. Authenticity verification failed.");
                return;
            }

            Log.d(TAG, "Purchase successful.");
            // Consuming right away keeps the packages buyable again, and it makes the consume
            // listener the single place where credit is given.
            mHelper.consumeAsync(purchase, mConsumeFinishedListener);
        }
    };
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves (here's where you'd
            // perform any handling of activity results not related to billing
        	super.onActivityResult(requestCode, resultCode, data);
        }
        else {
            Log.d(TAG, "onActivityResult handled by IABUtil.");
        }
    }
    
    private boolean detectOpenGLES20() {
        ActivityManager am = 
            (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo info = am.getDeviceConfigurationInfo();
        // reqGlEsVersion keeps the major version in the upper 16 bits, so 0x20000 means OpenGL ES
        // 2.0 or later.
        return (info.reqGlEsVersion >= 0x20000);//support open gl-es 2.0
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// On devices without OpenGL ES 2.0 the activity finishes without loadConfiguration, so
    	// _shareInstance and mHelper stay unset.
    	if (detectOpenGLES20()) {
    		super.onCreate(savedInstanceState);
        	loadConfiguration();	
    	} else {
    		//you can show message to user that this device is not supported
    		super.onCreate(savedInstanceState);
    		finish();
    	}
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        // Clears the shared instance and disposes of the billing helper, so static entry points
        // and billing callbacks cannot reach this activity after destruction.
        _shareInstance = null;
        Log.d(TAG, "Destroying helper.");
        if (mHelper != null) mHelper.dispose();
        mHelper = null;
    }

    public native void updatePurchasedPackage(String mPackage);
    
	public static void buyPackage(final String productIndentifier) {
		 selectingPackage = productIndentifier;
		 // The lookup runs on the UI thread; an identifier that matches no package, ignoring case,
		 // launches nothing.
		 _shareInstance.runOnUiThread(new Runnable() {
						public void run() {
  		    				for (int i = 0; i < listPackages.size(); i++) {
								String productId = listPackages.get(i);
								if (productId.equalsIgnoreCase(selectingPackage)) {
									_shareInstance.buyPackageId(i);
								}
							}
						}
					});
   }
	
    public void buyPackageId(int packageId) {
    	 // Ids from 0 to 7 map to listPackages; any other id makes List.get throw
    	 // IndexOutOfBoundsException.
    	 String mSku = listPackages.get(packageId);
    	 
		 mHelper.launchPurchaseFlow(this, mSku, RC_REQUEST, 
	                mPurchaseFinishedListener, CommonConstant.DEVICE_ID);
    }
    
    @Override
    public boolean dispatchKeyEvent(KeyEvent keyEvent) {
        boolean isConsumed = false;

        int action = keyEvent.getAction();
        // Only a back-key press is consumed; every other event returns false without calling the
        // superclass.
        if (action == KeyEvent.ACTION_DOWN)
        {
        	// short pressed back of exit app
            if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK)
            {
                int allow = getBackActionInGame();
                // The exit prompt appears only when native code returns 0; any other value
                // swallows the back press.
                if (allow == 0)
                    showExitGameMessage();
                isConsumed = true;
            } 
        }
        return (isConsumed);
    }
    
    public native int getBackActionInGame();
    
    private void showExitGameMessage()
    {
    	// 1. Instantiate an AlertDialog.Builder with its constructor
    	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
     
    	// 2. Chain together various setter methods to set the dialog characteristics
    	alertDialogBuilder.setTitle("Information");
    	alertDialogBuilder.setMessage("Do you want to exit game ?").setCancelable(false).
    	setPositiveButton("Yes",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						dialog.cancel();
						// Ends the whole process at once instead of finishing the activity.
						android.os.Process.killProcess(android.os.Process.myPid());
					}
				}).
				setNegativeButton("No", 
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
				    	dialog.cancel();
				    }
				  });
    
    	// 3. Get the AlertDialog from create()
    	AlertDialog alertDialog = alertDialogBuilder.create();
    
    	//In showing alert dialog, just call
    	alertDialog.show();
    }
    
    public static void showLeaderBoard() {
        _shareInstance.runOnUiThread(new Runnable() {
			public void run() {
				// After an earlier rejection the user is asked again, and the entry screen opens
				// only on acceptance; otherwise local scores are submitted before it opens.
				if (ScoreloopManagerSingleton.get().userRejectedTermsOfService(null)) {
					ScoreloopManagerSingleton.get().askUserToAcceptTermsOfService(_shareInstance, new Continuation<Boolean>() {
						public void withValue(Boolean isAccept, Exception exception) {
					           if (isAccept != null && isAccept) {
					        	   ScoreloopManagerSingleton.get().submitLocalScores(null);
					        	   Log.d("scoreloop","user did accept the TOS");
					        	   _shareInstance.startActivity(new Intent(_shareInstance, EntryScreenActivity.class));
					            }
					           else {
					        	   Log.d("scoreloop","user didn't accept the TOS");
					           }
						}
					});
				} else {
					ScoreloopManagerSingleton.get().submitLocalScores(null);
					_shareInstance.startActivity(new Intent(_shareInstance, EntryScreenActivity.class));
				}
			}
		});
    }
    
    public static void SubmitScore(double scoreResult, int mode) {
		// Does nothing when the user has rejected the terms of service.
		if (!ScoreloopManagerSingleton.get().userRejectedTermsOfService(null)) {
			// Mode 0 submits a total score; any other mode submits a finished level truncated to
			// int (12.9 becomes 12) under mode 1.
			if (mode == 0) {
				//submit total score
				totalScore = scoreResult;
				_shareInstance.runOnUiThread(new Runnable() {
					public void run() {
						ScoreloopManagerSingleton.get().onGamePlayEnded(totalScore, 0);
						totalScore = 0;
					}
				});
        	
			} else {
				//submit finish level
				finishLevel = (int)scoreResult;
				_shareInstance.runOnUiThread(new Runnable() {
        		
					public void run() {
						ScoreloopManagerSingleton.get().onGamePlayEnded(finishLevel, 1);
						finishLevel = 0;
					}
				});
			}
		} else {
			return;
		}
    }
    
    /**
     * Returns null for null or empty input and for any exception, which is swallowed; a non-null
     * result is written to the debug log.
     */
    public static String cryptAES256(String input, boolean isDecrypt) {
    	String str = null;
    	
		if ((input!=null)&&(!"".equals(input))) {
	    	try {
	    		Crypto encrypter = new Crypto(CommonConstant.ENCRYPT_KEY);
	    		if (isDecrypt) {
	    			str = encrypter.decryptAsBase64(input);
	    		} else {
	    			str = encrypter.encryptAsBase64(input);
	    		}
			} catch (Exception e) {
			}
	    	
	    	if (str != null) {
	    		Log.d("cryptAES256", str);
	    	}
		}
		return str;
	}
    
    /**
     * Updates the cached counter whose key matches exactly, then persists every key as a string,
     * known or not.
     */
    public static void saveSettingValue(String strKey, int nSaveValue) {
        	//save value in
        	if (TOTAL_COIN.equals(strKey)) {
        		totalCoin = nSaveValue;
        	}
        	if (TOTAL_GEM.equals(strKey)) {
        		totalGem = nSaveValue;
        	}
        	if (TOTAL_EXCHANGE.equals(strKey)) {
        		totalExchange = nSaveValue;
        	}
        	if (TOTAL_HINT.equals(strKey)) {
        		totalHint = nSaveValue;
        	}
        	
        	_shareInstance.SaveSettingKeyValue(strKey, Integer.toString(nSaveValue));
        	
        	Log.d("saveSettingValue", strKey + " = " + nSaveValue);
	}
    
    public static void saveSettingValue(String strKey, String strSaveValue) {
    	
    	// Only this key, matched ignoring case, updates the in-memory savedData; every key is
    	// still persisted.
    	if (SAVED_DATA.equalsIgnoreCase(strKey)) {
    		savedData = strSaveValue;
    	}
    	
    	_shareInstance.SaveSettingKeyValue(strKey, strSaveValue);

    	
    	Log.d("saveSettingValue", strKey + " = " + strSaveValue);
    }
    
    
    /**
     * Reads only the in-memory counters; an unknown key returns 0 without touching storage.
     */
    public static int getIntegerSettingValue(String strKey) {
        	//get value, for now
    	int nGetValue = 0;
    	
    	if (TOTAL_COIN.equals(strKey)) {
    		nGetValue = totalCoin;
    	}
    	if (TOTAL_GEM.equals(strKey)) {
    		nGetValue = totalGem;
    	}
    	if (TOTAL_EXCHANGE.equals(strKey)) {
    		nGetValue = totalExchange;
    	}
    	if (TOTAL_HINT.equals(strKey)) {
    		nGetValue = totalHint;
    	}
    	
    	Log.d("getIntegerSettingValue", strKey + " = " + nGetValue);
    	
        return nGetValue;
	}
    
    public static String getStringSettingValue(String strKey) {
        	//get value, for now
    	
    	String strGetValue = null;

    	// Saved data comes from the in-memory copy, while other keys are read from persistent
    	// storage through the activity.
    	if (SAVED_DATA.equalsIgnoreCase(strKey)) {
    		strGetValue = savedData;
    	} else {
    		strGetValue = _shareInstance.GetStringSettingValue(strKey);
    	}
    	
        return strGetValue;
	}
    
    public static String getDeviceID() {
    	return CommonConstant.DEVICE_ID;
    }
    
    public static void openURL(String strUrl) {
    	Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(strUrl));
    	// Launches a view intent for the parsed URL from the activity.
    	_shareInstance.startActivity(browserIntent);
    }
    
    public static void setEnableSleepMode(boolean isSleep) {
    	// The static flag is read when the runnable runs, so a later call can overtake an earlier
    	// one before it is applied.
    	isSleepModeEnable = isSleep;
    	
    	_shareInstance.runOnUiThread(new Runnable() {
			public void run() {
				Log.d("setEnableSleepMode", "isSleep = " + Boolean.toString(isSleepModeEnable));
				_shareInstance.setGameSleepModeEnable(isSleepModeEnable);
			}
		});
    }
    
}
