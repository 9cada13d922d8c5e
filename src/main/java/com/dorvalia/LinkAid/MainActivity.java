/*
 * Hosts the app's five-tab shell (dial, report, home, linkboard, contact) on a FragmentTabHost.
 * Each tab is a BackStackFragment container whose child fragment manager holds the visible page,
 * and most methods reach a page by tab tag, then child tag. Static fields carry state to and from
 * those pages: filters, a pending number or contact, tutorial chaining and the premium flag. The
 * premium flag comes from Play Billing purchases checked against an embedded public key, and it
 * drives the ad banner and menu. onActivityResult and onRequestPermissionsResult route numeric
 * request codes from helper activities and permission prompts. onResume insists on the
 * default-dialer role.
 */
package com.dorvalia.LinkAid;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.role.RoleManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telecom.TelecomManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTabHost;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.dorvalia.LinkAid.base.BackStackFragment;
import com.dorvalia.LinkAid.base.ContactContainerFragment;
import com.dorvalia.LinkAid.base.DialContainerFragment;
import com.dorvalia.LinkAid.base.HomeContainerFragment;
import com.dorvalia.LinkAid.base.LinkboardContainerFragment;
import com.dorvalia.LinkAid.base.ReportContainerFragment;
import com.dorvalia.LinkAid.calls.Anniversary;
import com.dorvalia.LinkAid.calls.CallLogSync;
import com.dorvalia.LinkAid.calls.Contact;
import com.dorvalia.LinkAid.calls.ContactDatabase;
import com.dorvalia.LinkAid.calls.ContactInfo;
import com.dorvalia.LinkAid.calls.ContactPhoto;
import com.dorvalia.LinkAid.calls.ContactStats;
import com.dorvalia.LinkAid.calls.EmailAddress;
import com.dorvalia.LinkAid.calls.PhoneNumber;
import com.dorvalia.LinkAid.support.ArtCircleProgress;
import com.dorvalia.LinkAid.support.CallingActivity;
import com.dorvalia.LinkAid.support.KeyboardVisibilityHelper;
import com.dorvalia.LinkAid.support.LinkAidUtils;
import com.dorvalia.LinkAid.support.LocaleHelper;
import com.dorvalia.LinkAid.support.PopupActivity;
import com.dorvalia.LinkAid.support.SelectActivity;
import com.dorvalia.LinkAid.support.SelectContactsActivity;
import com.dorvalia.LinkAid.support.TreeSelectLayout;
import com.dorvalia.LinkAid.support.TutorialActivity;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends FragmentActivity implements KeyboardVisibilityHelper.KeyboardListener, com.android.billingclient.api.PurchasesUpdatedListener {
    /**
     * Drawer-menu button shown only while the app is not the default dialer; onResume and the 901
     * result toggle its visibility.
     */
    Button defaultDialerButton;
    public TelecomManager telecomManager;
    /**
     * Loaded from the "sortMode" preference in onCreate, falling back to 2; static so fragments
     * can read it without a reference to the activity.
     */
    public static int sortMode = 2;
    public static boolean showSubgroups;               // 하부 그룹 포함해서 contact을 show함.
    /**
     * A tutorial index such as 301, stored by the 100 result and opened by the next onResume,
     * which then resets it to 0; 0 and 999 both mean there is no follow-up tutorial.
     */
    public static int pendingTabIndex;
    public static String filterHashtag = "";
    public static String filterOrganization = "";
    /**
     * Number handed across a tab switch: results 123 and 124 set it just before switching to the
     * contact tab.
     */
    public static String pendingNumber = "";
    public static int pendingTopCallTab;
    /**
     * Set only by result 124, to the first id returned from single-select contact picking,
     * together with pendingNumber.
     */
    public static int pendingContactId;
    /**
     * Starts true and is cleared by onContactsUpdated, even after a failed sync; onResume and
     * results 901 and 131 sync contacts only while it is true.
     */
    public static boolean shouldUpdateContacts = true;
    /**
     * Written only by updatePremiumState; setAdVisibility and the premium menu button read it.
     */
    public static boolean premiumUnlocked;
    /**
     * Display fallback until a successful SKU query replaces it with the store-formatted price of
     * the premium product.
     */
    public static String premiumPrice = "KRW 5,000";
    public static boolean pendingRefresh;
    /**
     * Whatever the SKU query returned, assigned even when that query failed, so it can be null.
     */
    public List<SkuDetails> skuDetailsList;
    public FragmentTabHost tabHost;
    public String language;
    /**
     * Tag of the last selected tab, compared in the tab-change listener; it starts as "dial"
     * because onCreate selects the dial tab before registering that listener.
     */
    String currentTabTag = "dial";
    private com.android.billingclient.api.BillingClient billingClient;
    /**
     * Replaced from the current page on every back press when that page implements
     * BackPressHandler; otherwise the last stored handler stays in use.
     */
    private BackPressHandler backPressHandler;
    private MenuVisibilityListener menuVisibilityListener;
    /**
     * Preference for ads apart from premium; setAdVisibility shows the banner only when this is
     * true and premium is off.
     */
    boolean adsEnabled = true;
    public RelativeLayout adLayout;
    public AdView adView;

    DrawerLayout drawerLayout;
    View progressLayout;
    View bottomShade;
    TextView progressMessage;
    ArtCircleProgress circleProgress;

    /**
     * Weak so the static getInstance never keeps a destroyed activity alive; assigned at the start
     * of onCreate and cleared in onDestroy.
     */
    private static WeakReference<MainActivity> instanceRef;

	/**
	 * Recomputed on every onResume by comparing the system default dialer package with this
	 * package.
	 */
	public static boolean isDefaultDialer = false;
	/**
	 * Set true in onContactsUpdated only when the home tab is current; nothing in this class sets
	 * it back to false.
	 */
	public static boolean contactsUpdated = false;
		
	/**
	 * Implemented by pages that react when the keyboard hides or shows the bottom tab bar; the
	 * keyboard callbacks pick it up from the current page.
	 */
	public interface MenuVisibilityListener {
        void onMenuShown();
        void onMenuHidden();
    }
    
    // Callback method to handle back press
    public interface BackPressHandler {
        /**
         * @return true if the back press has been handled, false if it should be handled by default
         */
        boolean handleBackPress();
    }

    // Method to set the back press handler
    public void setBackPressHandler(BackPressHandler handler) {
        this.backPressHandler = handler;
    }
    
    // Method to set the menu visibility listener
    public void setMenuVisibilityListener(MenuVisibilityListener listener) {
    	this.menuVisibilityListener = listener;
    }
    
    /**
     * Returns null before the first onCreate, after onDestroy clears the reference, or once the
     * activity has been collected.
     */
    public static MainActivity getInstance() {
		return instanceRef == null ? null : instanceRef.get();
	}
	
	/**
	 * Wraps the base context before any resource lookup, so even onCreate's first getString
	 * resolves in the saved language.
	 */
	@Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleHelper.onAttach(base));
    }
    
	/**
	 * Base64-decodes with flags 0, the DEFAULT mode, parses the bytes as an X.509
	 * SubjectPublicKeyInfo and builds an RSA public key. A missing RSA provider becomes a
	 * RuntimeException, and a malformed key is logged and rethrown as IllegalArgumentException.
	 * Bad Base64 also throws IllegalArgumentException, from decode itself.
	 */
	public static PublicKey decodePublicKey(String base64PublicKey) {
        try {
            // 문자열을 바이트 배열로 변환하고 RSA 키 생성
            byte[] encodedKey = Base64.decode(base64PublicKey, 0);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(encodedKey);
            return keyFactory.generatePublic(keySpec);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException e) {
            Log.e("LinkAid", "Invalid key specification.");
            throw new IllegalArgumentException(e);
        }
    }

	/**
	 * Inflates tab_layout with no parent for use as a tab indicator; the drawable passed in is a
	 * selector, so the icon follows the tab's selected state.
	 */
	private View createTabView(final Context context, final int iconResId) {
        View view = LayoutInflater.from(context).inflate(R.layout.tab_layout, null);
        ImageView imageView = view.findViewById(R.id.imageView);
        imageView.setImageResource(iconResId);
        return view;
    }

	/**
	 * Reads the owned purchases from the connected client and grants premium on the first premium
	 * SKU whose JSON purchaseState is 0 and whose signature verifies. With no client, or one not
	 * yet ready, it only shows a toast and leaves the state as it is.
	 */
	private void checkPurchases() {
		if(billingClient==null||!billingClient.isReady()){
			Toast toast=Toast.makeText(this, "Billing client not connected!", Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			return;
		}
	    // A synchronous query of the client's cached purchases; the "inapp" type restricts it to
	    // one-time products.
	    List<Purchase> purchases = billingClient.queryPurchases("inapp").getPurchasesList();

	    // Handle purchases
	    if (purchases.size()<1) {
	    	// An empty list means nothing is owned, so premium is switched off at once.
	    	updatePremiumState(false);
	        return;
	    }

	    for (Purchase purchase : purchases) {
	        if (purchase.getSku().equals("linkaid_premium_upgrade")) {
	            try {
					JSONObject jsonObject = new JSONObject(purchase.getOriginalJson());
					// A purchaseState of 0 in the original JSON marks a completed purchase; other
					// states, and JSON that fails to parse, are skipped and the loop continues.
					if (jsonObject.getInt("purchaseState") == 0) {
						if(verifyPurchase(purchase.getOriginalJson(), purchase.getSignature())) {
							updatePremiumState(true);
							return;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
	        }
	    }
	    // Reached when no purchase verified; premium already granted earlier in this process is
	    // left on rather than revoked here.
	    if(!premiumUnlocked) {
	    	updatePremiumState(false);
	    }
	}
	
	/**
	 * Builds the client once and reuses it, but starts a new connection on every call. When setup
	 * succeeds it fires the SKU price query and then checks purchases. A disconnect drops the
	 * client, so the next call builds a new one.
	 */
	private void setupBillingClient() {
        if(billingClient==null) {
        	com.android.billingclient.api.BillingClient.Builder builder=com.android.billingclient.api.BillingClient.newBuilder(this);
        	builder.setListener(this);
        	// The billing library requires this before build(); without it, building the client
        	// fails.
        	builder.enablePendingPurchases();
        	billingClient=builder.build();
        }

        billingClient.startConnection(new com.android.billingclient.api.BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(com.android.billingclient.api.BillingResult billingResult) {
                // Response code 0 is OK; any other setup result leaves the price, SKU list and
                // premium state untouched.
                if (billingResult.getResponseCode() == 0) {
                	List<String> skuList=new ArrayList<>();
                	skuList.add("linkaid_premium_upgrade");

                    // Fetch the available products
                    com.android.billingclient.api.SkuDetailsParams.Builder builder = com.android.billingclient.api.SkuDetailsParams.newBuilder();
                    builder.setSkusList(skuList);
                    builder.setType("inapp");
                    billingClient.querySkuDetailsAsync(builder.build(), new com.android.billingclient.api.SkuDetailsResponseListener() {
                    	@Override
                    	public void onSkuDetailsResponse(com.android.billingclient.api.BillingResult inventoryResult, List<SkuDetails> skuDetails) {
                    		skuDetailsList=skuDetails;
                    		// The price is replaced only on a successful query that actually
                    		// returned details for the premium SKU.
                    		if(inventoryResult.getResponseCode()==0&&skuDetails!=null) {
  	                             // 결과 값을 얻어옵니다.
		                        for(SkuDetails sd:skuDetails) {
		                        	if("linkaid_premium_upgrade".equals(sd.getSku())) {
		                        		premiumPrice=sd.getPrice();
		                        	}
		                        }
                    		}
                    	}                    	
                    }); 
                    
                    // Runs right after the asynchronous price query is issued, without waiting for
                    // its answer, so the premium state can settle before the price arrives.
                    checkPurchases();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Setting the field to null makes setupBillingClient build a fresh client;
                // launchPurchaseFlow calls it when it finds no ready client.
                billingClient = null;
            }
        });
    }
	
	/**
	 * Result of a purchase flow. For each premium SKU, a state other than 0, or unparsable JSON,
	 * turns premium off, and a verified purchased entry turns it on. A purchased entry whose
	 * signature fails leaves the state unchanged. Cancellation (code 1) and every other error also
	 * set premium off.
	 */
	@Override
    public void onPurchasesUpdated(com.android.billingclient.api.BillingResult billingResult, List<Purchase> purchases) {
        if (billingResult.getResponseCode() == 0
                && purchases != null) {
            for (Purchase purchase : purchases) {
            	if (purchase.getSku().equals("linkaid_premium_upgrade")) {
                    try {
                        JSONObject jsonObject = new JSONObject(purchase.getOriginalJson());
                        if(jsonObject.getInt("purchaseState")!=0) {
                        	// 아직 처리 중
                        	updatePremiumState(false);
                        }
                        else {
                        	// Handle purchases
                            if(verifyPurchase(purchase.getOriginalJson(), purchase.getSignature())) {
                            	updatePremiumState(true);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        updatePremiumState(false);
                    }
                }
            }
        } else if (billingResult.getResponseCode() == 1) {
            // Handle an error caused by a user cancelling the purchase flow.
        	updatePremiumState(false);
        } else {
            // Handle any other error messages
    		updatePremiumState(false);
        }
    }
	
	/**
	 * Base64-decodes the signature and checks it with SHA1withRSA over the bytes of signedData.
	 * Every failure is logged and returns false instead of throwing: bad Base64, a missing
	 * algorithm, an unusable key or a signature error.
	 */
	public static boolean verifySignature(PublicKey publicKey, String signedData, String signature) {
        byte[] encodedSignature;
        try {
             encodedSignature = Base64.decode(signature, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            Log.e("LinkAid", "Base64 decoding failed.");
            return false;
        }

        try {
            Signature signatureInstance = Signature.getInstance("SHA1withRSA");
            signatureInstance.initVerify(publicKey);
            // getBytes uses the platform default charset, and the check runs over the exact JSON
            // string the billing library returned; any reformatting of that string would fail
            // verification.
            signatureInstance.update(signedData.getBytes());
            if (!signatureInstance.verify(encodedSignature)) {
                Log.e("LinkAid", "Signature verification failed.");
                return false;
            }
            return true;
        } catch (NoSuchAlgorithmException e) {
            Log.e("LinkAid", "NoSuchAlgorithmException.");
        } catch (InvalidKeyException e) {
            Log.e("LinkAid", "Invalid key specification.");
        } catch (SignatureException e) {
            Log.e("LinkAid", "Signature exception.");
        }
        return false;
    }
	
    /**
     * Empty or null data or signature fails before any key work; otherwise the embedded key is
     * decoded again on every call and passed to verifySignature.
     */
    private static boolean verifyPurchase(String signedData, String signature) {
    	if(TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
    		Log.e("LinkAid", "Purchase verification failed: missing data.");
            return false;
    	}
	
        String base64PublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAiTmVJJWQlfI3mV/X5SeaGlup5XeYtrj77e2ymW+0h0FKY0dRNIcg4ulyPWKCH2fjZSFYreQYMPk//elRCAn5yClEfPgvFzf1pa5C7PKOW839HDEOpojktBHZVQN9jgcLiAUiOSGtq4Ag/xEvn7TyCt6Gk9WDaftyf1cadPGYtWWZPCKtLBA631Zp9OULAH4ZILin6BinW4GWqIBBjKaZQHNxtIUq2D9Lf4OTgwpoNEFYouR6rjwSD52BbLMmEV8527Veam7JegOC8t3XxZ9XaGOffPIx5LYT2kdW+H34dXdm7Vzq7d+EkCH8eHEUwah0C+oTmMUIT4aJCJbvugJCJQIDAQAB";
        // decodePublicKey throws rather than returning null, so a key that cannot be parsed
        // surfaces as an exception from here.
        PublicKey publicKey = decodePublicKey(base64PublicKey);
        return verifySignature(publicKey, signedData, signature);
    }

    /**
     * Returns the billing response code of the launch, or -1 when no ready client exists; in that
     * case it also starts a reconnect so a later attempt can succeed.
     */
    public int launchPurchaseFlow(com.android.billingclient.api.BillingFlowParams flowParams) {
        if(billingClient!=null&&billingClient.isReady()) {
            return billingClient.launchBillingFlow(this, flowParams).getResponseCode();
        }
        Toast.makeText(this, "Billing client not connected! Please ry again.", Toast.LENGTH_SHORT).show();
        setupBillingClient();
        return -1;
    }
    
    /**
     * With reload, refills ContactStats.allStats with contacts matching the email domain. It
     * stores no static filter string, unlike the hashtag and organization variants. All three
     * reset the tree selection to position 0 and turn subgroups on.
     */
    public void setFilterEmailDomain(String domain, boolean reload) {
    	if (reload) {
    		ContactDatabase.getInstance().searchContactsByEmail(ContactStats.allStats, domain);
        }
    	TreeSelectLayout.selectedPosition = 0;
        showSubgroups = true;
    } 
    
    /**
     * The hashtag is stored in filterHashtag even when reload is false, so pages reading it see
     * the new filter before any search has run.
     */
    public void setFilterHashtag(String hashtag, boolean reload) {
    	if (reload) {
    		ContactDatabase.getInstance().searchContactsByHashtag(ContactStats.allStats, hashtag);
        }
    	filterHashtag = hashtag;
    	TreeSelectLayout.selectedPosition = 0;
        showSubgroups = true;
    }
    
    /**
     * Same shape as the hashtag filter: an optional search into ContactStats.allStats, then
     * filterOrganization and the shared tree and subgroup reset.
     */
    public void setFilterOrganization(String organization, boolean reload) {
    	if (reload) {
    		ContactDatabase.getInstance().searchContactsByOrganization(ContactStats.allStats, organization);
        }
    	filterOrganization = organization;
    	TreeSelectLayout.selectedPosition = 0;
        showSubgroups = true;
    }

    /**
     * Stores the preference, then applies it as if the keyboard were hidden, so the banner shows
     * only if premium is also off.
     */
    public void setAdsEnabled(boolean enabled) {
        adsEnabled = enabled;
        setAdVisibility(enabled);
    }
	
    /**
     * Needs circleProgress, so it can only be used after onCreate has bound the progress layout;
     * showProgress sets the maximum that this value is measured against.
     */
    public void setProgress(int progress, boolean animated) {
        circleProgress.setProgress(progress, animated);
    }
    
    /**
     * First maps any unsupported code to "en", so "fr" becomes "en". It then sets the ContactStats
     * display flags for that language and switches the locale. The label tables are reloaded last,
     * so they pick up the new language's resources.
     */
    public void applyLocale(Context context, String language) {
    	switch (language) {
    	case "ko":
    	case "zh":
    	case "ja":
    	case "hi":
    	case "es":
    		break;
    	default:
    		language="en";
    		break;
    	}
    	
		ContactStats.hideTags=false;	// only Japanese hides them; these statics outlive recreate()
		// Example: "ko" gives sortAscending false and animateSlider false; "en" gives
		// sortAscending true and animateSlider true; hideTags ends true only for "ja".
		switch(language) {
		case "hi":										// hindi
			ContactStats.sortAscending=true;
			ContactStats.animateSlider=false;
			break;
		// No break here: Japanese sets hideTags and then falls through to the Korean and Chinese
		// case for descending sort and no slider animation.
		case "ja":										// japanese
			ContactStats.hideTags=true;
		case "ko":										// korean
		case "zh":										// chinese
			ContactStats.sortAscending=false;
			ContactStats.animateSlider=false;
			break;
		default:
			ContactStats.sortAscending=true;
			ContactStats.hideTags=false;
			ContactStats.animateSlider=true;
		}
    	// The locale must be switched before the label initialisers below, because they read their
    	// strings from the context's current resources.
    	LocaleHelper.setLocale(context, language);
    	CallTimeFragment.loadPeriodLabels(this);
    	ContactStats.initPeriodLabels(this);
    	PhoneNumber.PhoneType.initLabels(this);
    	Anniversary.initLabels(this);
    }
	
    /**
     * Pops the back stack of the current tab's container; nothing happens if that container
     * fragment is not found by the tab's tag.
     */
    public void closeCurrentPage() {
    	FragmentManager fm = getSupportFragmentManager();
		if (fm != null) {
			BackStackFragment fragment= (BackStackFragment) fm
					.findFragmentByTag(tabHost.getCurrentTabTag());
				if (fragment != null) {
					fragment.popBackStack();
				}
		}
    }
    
    /**
     * Without write permission it asks for it under request code 211 and returns false; the 211
     * grant handler then reruns it with a toast. Otherwise it copies files/main_db.linkaid into
     * the backup folder as <timestamp>.linkaid. Toasts go through runOnUiThread, so it can be
     * called from a worker thread.
     */
    public boolean backupDatabase(boolean showToast) {
    	if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED){
    	    ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 211);
            return false;
    	}
		else {
			// 백업 폴더 체크
	        if(!LinkAidUtils.ensureBackupFolder(this, showToast)) {
	            return false;
	        }
	
	        // 파일을 읽고 복사
	        File sourceFile = new File(MainActivity.this.getFilesDir(), "main_db.linkaid");
	        // The timestamp name gives each backup its own file instead of overwriting the
	        // previous backup.
	        String tstamp=LinkAidUtils.timestampForFileName();
	        File backupFile = new File(LinkAidUtils.getBackupFolder(), tstamp+ ".linkaid");
	
	        try {
	            LinkAidUtils.copyFile(sourceFile, backupFile);
	            if(showToast) {
		            runOnUiThread(new Runnable() {            	
		    			@Override
		    			public void run() {
		    				Toast.makeText(MainActivity.this, R.string.completed_backup, Toast.LENGTH_SHORT).show();
		        		}
		            });
	            }
	            return true;
	        } catch (IOException e) {
	            e.printStackTrace();
	            if(showToast) {
		            runOnUiThread(new Runnable() {            	
		    			@Override
		    			public void run() {
		    				Toast.makeText(MainActivity.this, R.string.failed_backup, Toast.LENGTH_SHORT).show();
		        		}
		            });
	            }
	        }
	        return false;
    	}
    }
    
    /**
     * Posts to the UI thread, so workers can call it; maxCount becomes the circle's maximum for
     * later setProgress calls.
     */
    public void showProgress(final String msg, final int maxCount) {
    	runOnUiThread(new Runnable() {            	
			@Override
			public void run() {
				progressLayout.setVisibility(View.VISIBLE);
				progressMessage.setText(msg);
				circleProgress.setMaxProgress(maxCount);
			}
    	});
    }

    /**
     * Touches the view directly rather than posting, so callers must already be on the UI thread.
     */
    public void hideProgress() {
    	progressLayout.setVisibility(View.GONE);
    }

    // The page on top of the current tab. The handler and listener are taken from it when used:
    // fragment 1.3 destroys a replaced page's view after its successor's view is created, so the
    // replaced page clears what its successor has just set.
    private Fragment currentPage() {
    	// The container keeps its visible page in container_framelayout of its child manager; the
    	// result is null while the tab's container is not yet created.
    	BackStackFragment fragment= (BackStackFragment) getSupportFragmentManager().findFragmentByTag(tabHost.getCurrentTabTag());
    	return fragment==null ? null : fragment.getChildFragmentManager().findFragmentById(R.id.container_framelayout);
    }

    /**
     * Hides the banner and the tab bar and drops the bottom shade's margin to 0, so content can
     * use the space above the keyboard. The current page is then told its menu is hidden.
     */
    @Override
    public void onKeyboardShown() {
    	if(currentPage() instanceof MenuVisibilityListener) {
    		menuVisibilityListener=(MenuVisibilityListener) currentPage();
    	}
    	// Passing false always hides the banner, whatever the premium and ads settings are.
    	setAdVisibility(false);
    	tabHost.getTabWidget().setVisibility(View.GONE);
    	((RelativeLayout.LayoutParams)bottomShade.getLayoutParams()).bottomMargin=0;
    	if(menuVisibilityListener!=null) {
    		menuVisibilityListener.onMenuHidden();
        }
    }
    
    @Override
    public void onKeyboardHidden() {
    	if(currentPage() instanceof MenuVisibilityListener) {
    		menuVisibilityListener=(MenuVisibilityListener) currentPage();
    	}
    	// Restores the banner under the usual premium and ads conditions, shows the tab bar and
    	// puts the shade's 50dp bottom margin back.
    	setAdVisibility(true);
    	tabHost.getTabWidget().setVisibility(View.VISIBLE);
    	((RelativeLayout.LayoutParams)bottomShade.getLayoutParams()).bottomMargin=LinkAidUtils.dpToPx(50.0F);
    	if(menuVisibilityListener!=null) {
    		menuVisibilityListener.onMenuShown();
        }
    }

    /**
     * True shows the banner only when premium is off and ads are enabled; false always hides it.
     * The ad listener also calls it, with the load result, so a failed load hides the banner until
     * a later call shows it again.
     */
    public void setAdVisibility(boolean keyboardHidden) {
    	if(adLayout!=null) {
    		if(keyboardHidden) {
    			adLayout.setVisibility(!premiumUnlocked&&adsEnabled?View.VISIBLE:View.GONE);
    		}
    		else {
	    		adLayout.setVisibility(View.GONE);
    		}
    	}
    }

    /**
     * Acts only on the home and report tabs: home refreshes its tab fragments and report reloads
     * call logs. On any other tab, or if a fragment is missing, nothing happens.
     */
    public void refreshTabContent() {
		if(tabHost.getCurrentTab()==TabId.HOME.getIndex()) {
			BackStackFragment fragment= (BackStackFragment) getSupportFragmentManager().findFragmentByTag("home");
			if(fragment!=null) {
				HomeFragment homeFragment=(HomeFragment)fragment.getChildFragmentManager().findFragmentByTag("HomeFragment");
				if(homeFragment!=null) {
					homeFragment.refreshTabFragments();
				}
			}
		}
		else if(tabHost.getCurrentTab()==TabId.REPORT.getIndex()) {
			BackStackFragment fragment= (BackStackFragment) getSupportFragmentManager().findFragmentByTag("report");
			if(fragment!=null) {
				CallLogFragment callLogFragment= (CallLogFragment) fragment.getChildFragmentManager().findFragmentByTag("ReportFragment");
				if(callLogFragment!=null) {
					callLogFragment.reloadCallLogs();
				}
			}
		}		
	}

	/**
	 * Called when a contact sync finishes. Clearing the flag even on failure stops onResume from
	 * retrying the sync automatically; failure only shows a toast.
	 */
	public void onContactsUpdated(boolean success) {
		shouldUpdateContacts = false;
		if(!success) {
			Toast toast=Toast.makeText(this, R.string.failed_updating_contacts, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
		 
		// Only a current home tab reloads its data and counts at once; other tabs see only the
		// static state.
		if(tabHost.getCurrentTab()==TabId.HOME.getIndex()) {
			contactsUpdated = true;
			BackStackFragment fragment= (BackStackFragment) getSupportFragmentManager().findFragmentByTag("home");
			if(fragment!=null) {
				HomeFragment homeFragment=(HomeFragment)fragment.getChildFragmentManager().findFragmentByTag("HomeFragment");
				if(homeFragment!=null) {
					homeFragment.loadHomeData();
					homeFragment.updateCounts();
				}
			}
		}
	}

    /**
     * Closes the drawer if it is open, then pushes the given page into the current tab's container
     * under the tag, with both replaceFragment flags set.
     */
    @SuppressLint("RtlHardcoded")
	public void showSettingFragment(Fragment settingFragment, String tag) {
    	if(drawerLayout.isDrawerOpen(Gravity.LEFT)) {
	        drawerLayout.closeDrawer(Gravity.LEFT);
	    }

    	// Create and add the fragment to the back stack
		FragmentManager fm=getSupportFragmentManager();
    	if(fm!=null) {
    		BackStackFragment fragment=(BackStackFragment)fm.findFragmentByTag(tabHost.getCurrentTabTag());
    		if(fragment!=null) {
    	    	fragment.replaceFragment(settingFragment, true, true, tag);
    		}
    	}
    }

	/**
	 * The index encodes the tab in its hundreds: 301 gives tIndex 301/100-1 = 2, the home tab. If
	 * that tab is not current, its preference flag is set and the tab is selected.
	 * TutorialActivity then starts under code 100.
	 */
	public void openTutorial(int index) {
		int tIndex=index/100-1;
		if(tabHost.getCurrentTab()!=tIndex)  {
			// Flags are written only when the tutorial switches tabs; tab 2 (home) has no flag,
			// and a flag that is already true is not rewritten.
			SharedPreferences prefs=getSharedPreferences("pref", Context.MODE_PRIVATE);
			switch(tIndex) {
			case 0:
				if(!prefs.getBoolean("nTG", false)) {
					prefs.edit().putBoolean("nTG", true).apply();
				}
				break;
			case 1:
				if(!prefs.getBoolean("nTR", false)) {
					prefs.edit().putBoolean("nTR", true).apply();
				}
				break;
			case 3:
				if(!prefs.getBoolean("nTL", false)) {
					prefs.edit().putBoolean("nTL", true).apply();
				}
				break;
			case 4:
				if(!prefs.getBoolean("nTC", false)) {
					prefs.edit().putBoolean("nTC", true).apply();
				}
				break;
			}
			// Switching tabs fires the tab-change listener, which records analytics and marks the
			// previous container.
			tabHost.setCurrentTab(tIndex);
		}

		// The 100 result may return a next index, which is stored in pendingTabIndex and opened by
		// onResume.
		Intent intent=new Intent(getApplicationContext(), TutorialActivity.class);
		intent.putExtra("index", index);
		startActivityForResult(intent, 100);
	}

    @SuppressLint("RtlHardcoded")
	public void toggleDrawer() {
        if(drawerLayout!=null) {
        	if(!drawerLayout.isDrawerOpen(Gravity.LEFT)) {
        		drawerLayout.openDrawer(Gravity.LEFT);
        	} else {
        		drawerLayout.closeDrawer(Gravity.LEFT);
        	}
        }
    }

    /**
     * Sets the static flag, updates ads and shows or hides the premium menu button. Premium pauses
     * the AdView, and non-premium builds and loads a new ad request on every call. It needs the
     * content view and adView, so it must not run before onCreate has bound them.
     */
    public void updatePremiumState(boolean premiumUnlocked) {
    	MainActivity.premiumUnlocked = premiumUnlocked;
        setAdsEnabled(!premiumUnlocked);
        Button menuButton=(Button)findViewById(R.id.btn_menu_premium);
        if(MainActivity.premiumUnlocked) {
        	menuButton.setVisibility(View.GONE);
        	adView.pause();
        }
        else {
        	menuButton.setVisibility(View.VISIBLE);
        	com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
        	adView.loadAd(adRequest);
        }
    }

    /**
     * Back press order: an open drawer is closed first, then the current page's handler may
     * consume it. After that a non-home tab jumps to home, and only on home does the default back
     * run. Example: on the report tab with no handler, the first back shows home and the second
     * leaves.
     */
    @Override
    public void onBackPressed() {
        if (currentPage() instanceof BackPressHandler) {
            backPressHandler = (BackPressHandler) currentPage();
        }
        // Handle we need to close the drawer
        if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            // Closing the drawer consumes the press; the page handler is not asked.
            drawerLayout.closeDrawer(Gravity.LEFT);
        }
        // Let the registered handler consume the back press
        else if (backPressHandler != null && backPressHandler.handleBackPress()) {
            // The back press has been handled by a custom handler
            return;
        }
        else {
	        // 홈 이외이면 홈탭으로 이동
	        if(tabHost.getCurrentTab()!=TabId.HOME.getIndex()) {
	            // The first back from any other tab lands on home instead of leaving the activity.
	            tabHost.setCurrentTab(TabId.HOME.getIndex());
	        }
	        else {
	        	super.onBackPressed();
	        }
        }
    }

    /**
     * Below Android Q it asks through ACTION_CHANGE_DEFAULT_DIALER with this package; from Q on it
     * requests the dialer role through RoleManager. Both use code 901, and a result that is not OK
     * makes onActivityResult finish the whole task.
     */
    public void requestDefaultDialer() {
    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            Intent intent = new Intent(TelecomManager.ACTION_CHANGE_DEFAULT_DIALER);
            intent.putExtra(TelecomManager.EXTRA_CHANGE_DEFAULT_DIALER_PACKAGE_NAME, getPackageName());
            startActivityForResult(intent, 901);
        } else {
        	RoleManager roleManager = (RoleManager) getSystemService(ROLE_SERVICE);
	        Intent intent = roleManager.createRequestRoleIntent(RoleManager.ROLE_DIALER);
	        startActivityForResult(intent, 901);
        }
    }

	/**
	 * Offers new contact, existing contact or cancel in SelectActivity, with index 0 preselected.
	 * The number travels in the intent as "number_f" and comes back in the 123 result.
	 */
	public void showAddContactDialog(String numberF) {
        Intent intent=new Intent(this, SelectActivity.class);
        ArrayList<String> itemList=new ArrayList<>(Arrays.asList(
        		getString(R.string.add_new_contact),
        		getString(R.string.add_to_existing_contact),
        		getString(R.string.cancel)));
        intent.putExtra("items", itemList);
        intent.putExtra("selected", 0);	//Add new contact is the default button
        intent.putExtra("number_f", numberF);
        startActivityForResult(intent, 123);
    }

    /**
     * Writes one vCard 3.0 entry for each contact id that loads into a file under the app's
     * external files directory, then sends it with ACTION_SEND through a FileProvider URI. It
     * returns silently when either list is null or empty, and only a write failure shows a toast.
     */
    public void shareContactsAsVcf(ArrayList<Integer> contactsToShare, ArrayList<Integer> recipients) {
        if(contactsToShare==null||contactsToShare.size()<1) {
            return;
        }
        if(recipients==null||recipients.size()<1) {
            return;
        }

        // Generic title, kept when the first id fails to load; a later contact never supplies the
        // title.
        String title=getString(R.string.contacts);
        File vcfFile=new File(getExternalFilesDir(null), "LinkAid_share_" + LinkAidUtils.timestampForFileName() + ".vcf");
        ContactInfo contactInfo;
        try {
            FileWriter writer = new FileWriter(vcfFile);
            for (int i=0, size1=contactsToShare.size(); i<size1; i++) {
                contactInfo=ContactDatabase.getInstance().loadContact(contactsToShare.get(i));
                if (contactInfo == null) {
                    continue;
                }
                // Only the first list position names the title, so the share reads as that first
                // contact's contacts.
                if(i==0) {
	                title=String.format(getString(R.string.form_ones_contact), contactInfo.contact.getName());
                }
                // Write the vCard information to the file
                writer.write("BEGIN:VCARD\r\n");
                // vCard lines end with CRLF, as the format expects; the file holds the entries
                // back to back.
                writer.write("VERSION:3.0\r\n");
                // N gets getName and getPersonalName with nulls turned into empty strings, and the
                // three trailing empty components complete the five-part name.
                writer.write("N:" + LinkAidUtils.nullToEmpty(contactInfo.contact.getName())+ ";" + LinkAidUtils.nullToEmpty(contactInfo.contact.getPersonalName()) + ";;;\r\n");
                writer.write("FN:"+contactInfo.contact.getName()+"\r\n");
                if(!TextUtils.isEmpty(contactInfo.contact.organization)) {
                    writer.write("ORG:"+contactInfo.contact.organization+"\r\n");
                }
                writer.write("TITLE:"+contactInfo.contact.getName()+"\r\n");
                if(contactInfo.phones!=null) {
                    // Phone types map to HOME, WORK or MOBILE, and every other type is written as
                    // ETC, each with VOICE.
                    for (PhoneNumber phoneNumber : contactInfo.phones) {
                        // Write the phone number information to the vCard file
                        writer.write("TEL;TYPE=" + (phoneNumber.type==PhoneNumber.PhoneType.TYPE_HOME?"HOME":(phoneNumber.type==PhoneNumber.PhoneType.TYPE_WORK?"WORK":(phoneNumber.type==PhoneNumber.PhoneType.TYPE_MOBILE?"MOBILE":"ETC")))+",VOICE:"+phoneNumber.number+"\r\n");
                    }
                }
                if(contactInfo.emails!=null) {
	                for(EmailAddress emailAddress:contactInfo.emails) {
	                    writer.write("EMAIL;TYPE=PREF,INTERNET:" + emailAddress.address + "\r\n");
	                }
                }
                writer.write("END:VCARD\r\n");
            }
            writer.close();
        } catch (IOException e) {
        	e.printStackTrace();
        	Toast toast=Toast.makeText(this, "Failed to share contact as vcf file!", Toast.LENGTH_SHORT);
        	toast.setGravity(Gravity.CENTER, 0, 0);
        	toast.show();
            return;
        }

        // The authority has to match a FileProvider the app declares, and the file must sit under
        // a path that provider shares.
        Uri fileUri=FileProvider.getUriForFile(this, "com.dorvalia.LinkAid.fileprovider", vcfFile);
		Intent intent = new Intent(Intent.ACTION_SEND);
		// Collects each recipient's first phone number, each followed by a semicolon, for example
		// "0101;0202;"; recipients without a number are skipped.
		StringBuilder numberF=new StringBuilder();
        String numberString;
        for(Integer contactId:recipients) {
            numberString=ContactDatabase.getInstance().getFirstPhoneNumber(contactId);
            if(numberString!=null) {
            	numberF.append(numberString);
            	numberF.append(";");
            }
        }
		intent.putExtra("address", numberF.toString());

		// Recipients' first email addresses are gathered the same way, reusing numberString, and
		// go into EXTRA_EMAIL.
		ArrayList<String> emails=new ArrayList<String>();
        for(Integer contactId:recipients) {
            numberString=ContactDatabase.getInstance().getFirstEmail(contactId);
            if(numberString!=null) {
            	emails.add(numberString);
            }
        }
		intent.putExtra(Intent.EXTRA_EMAIL, emails.toArray(new String[0]));
		intent.setType("text/x-vcard");
        intent.putExtra(Intent.EXTRA_STREAM, fileUri);
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, title+" [from LinkAid]");
        startActivity(intent);
    }
    
	/**
	 * Sets up in this order: locale, seeding and loading the group table, layout, tabs, drawer
	 * menu, billing, ads. The intent that launched the activity comes last.
	 */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
    	// Assigned before super.onCreate, so fragments restored inside super.onCreate can already
    	// reach the activity through getInstance.
    	instanceRef = new WeakReference<MainActivity>(this);
    	
        telecomManager = (TelecomManager) getSystemService(Context.TELECOM_SERVICE);
        
    	super.onCreate(savedInstanceState);

        SharedPreferences prefs=getSharedPreferences("pref", Context.MODE_PRIVATE);
        // Both preferences are read before any tab fragment exists, so pages see the saved values
        // from their first frame.
        showSubgroups=prefs.getBoolean("showSub", true);
        sortMode=prefs.getInt("sortMode", 2);

		language = LocaleHelper.getLanguage(this);
		// Runs before setContentView, so the layout and seeded group names below come out in the
		// chosen language.
		applyLocale(this, language);
		language = LocaleHelper.getLanguage(this);	// the supported code applyLocale settled on

        // Seeds the group tree only on first run. The second argument is the parent: the default
        // and places groups get 0L, restaurant gets the places id, and family, works and group 1
        // get 1L. Each subgroup repeats its parent's third value.
        if (ContactDatabase.getInstance().isTableEmpty("CONTACT_GROUP")) {
            // 그룹 테이블이 비어있다면 default 그룹과 테스트 그룹들을 모두 등록
            ContactDatabase.getInstance().addGroup(getString(R.string.default_group), 0L, -1L);
            long placesId=ContactDatabase.getInstance().addGroup(getString(R.string.places), 0L, -1L);
            ContactDatabase.getInstance().addGroup(getString(R.string.restaurant), placesId, -1L);

            long familyId=ContactDatabase.getInstance().addGroup(getString(R.string.family), 1L, 0L);
            long worksId=ContactDatabase.getInstance().addGroup(getString(R.string.works), 1L, 4L);
            long group1Id=ContactDatabase.getInstance().addGroup(getString(R.string.group)+" 1", 1L, 3L);

            ContactDatabase.getInstance().addGroup(getString(R.string.my_family), familyId, 0L);
            ContactDatabase.getInstance().addGroup(getString(R.string.subgroup)+" 1", familyId, 0L);
            ContactDatabase.getInstance().addGroup(getString(R.string.subgroup)+" 2", familyId, 0L);

            ContactDatabase.getInstance().addGroup(getString(R.string.my_office), worksId, 4L);
            ContactDatabase.getInstance().addGroup(getString(R.string.subgroup)+" 3", worksId, 4L);
            ContactDatabase.getInstance().addGroup(getString(R.string.subgroup)+" 4", worksId, 4L);

            ContactDatabase.getInstance().addGroup(getString(R.string.subgroup)+" 5", group1Id, 3L);
            ContactDatabase.getInstance().addGroup(getString(R.string.subgroup)+" 6", group1Id, 3L);
            ContactDatabase.getInstance().addGroup(getString(R.string.subgroup)+" 7", group1Id, 3L);
        }
        // Runs on every start, seeded or not, so the group list is in memory before the tabs are
        // built.
        ContactDatabase.getInstance().loadGroups();

        setContentView(R.layout.activity_main);
        
        KeyboardVisibilityHelper.attach(this);

        drawerLayout = findViewById(R.id.drawerLayout);
        // Locked closed so the user cannot swipe it open; toggleDrawer and the menu still open and
        // close it from code.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        bottomShade=findViewById(R.id.bottomShade);

        progressLayout=findViewById(R.id.progressLayout);
        circleProgress=progressLayout.findViewById(R.id.circleProgress);
        progressMessage=progressLayout.findViewById(R.id.tv_progressMessage);

        tabHost = findViewById(R.id.fragmentTabHost);
        // Tabs are added in TabId order (dial 0, report 1, home 2, linkboard 3, contact 4); code
        // elsewhere relies on both these indices and these tags.
        tabHost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);
        tabHost.addTab(tabHost.newTabSpec("dial").setIndicator(createTabView(tabHost.getContext(), R.drawable.selector_tab_dial)), DialContainerFragment.class, null);
        tabHost.addTab(tabHost.newTabSpec("report").setIndicator(createTabView(tabHost.getContext(), R.drawable.selector_tab_history)), ReportContainerFragment.class, null);
        tabHost.addTab(tabHost.newTabSpec("home").setIndicator(createTabView(tabHost.getContext(),R.drawable.selector_tab_home)), HomeContainerFragment.class, null);
        tabHost.addTab(tabHost.newTabSpec("linkboard").setIndicator(createTabView(tabHost.getContext(), R.drawable.selector_tab_linkboard)), LinkboardContainerFragment.class, null);
        tabHost.addTab(tabHost.newTabSpec("contact").setIndicator(createTabView(tabHost.getContext(), R.drawable.selector_tab_contact)), ContactContainerFragment.class, null);
        // The dial tab is selected before the change listener is set, so this first selection
        // sends no analytics hit.
        tabHost.setCurrentTab(TabId.DIAL.getIndex());
        // Each change to a different tab sets clearOnPause on the container being left, then
        // records the new tag. Every selection, even of the same tag, sends a screen view named
        // "Tab:" plus the tag.
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				if(!tabId.equals(currentTabTag)) {
					BackStackFragment oldTab= (BackStackFragment) getSupportFragmentManager().findFragmentByTag(currentTabTag);
					if(oldTab!=null) {
						oldTab.clearOnPause=true;
					}
					currentTabTag=tabId;
				}
		        // Get the Tracker instance
		        Tracker mTracker = ((MyApplication)getApplication()).getDefaultTracker();
		        // Set the screen name when a tab has been selected
		        mTracker.setScreenName("Tab:"+tabId);
		        // Create a screen view hit
		        HitBuilders.ScreenViewBuilder screenViewHit = new HitBuilders.ScreenViewBuilder();
		        // Build the hit and send it to Google Analytics
		        mTracker.send(screenViewHit.build());
			}
        });
		// The indicator's own click listener replaces the default tab switching. Tapping the
		// current linkboard tab scrolls its page to the top; tapping from elsewhere selects the
		// tab by hand.
		tabHost.getTabWidget().getChildAt(TabId.LINKBOARD.getIndex()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	if(tabHost.getCurrentTab()==TabId.LINKBOARD.getIndex()) {
            		BackStackFragment backStackFragment=(BackStackFragment)getSupportFragmentManager().findFragmentByTag(tabHost.getCurrentTabTag());
            		if(backStackFragment!=null) {
            			LinkBoardFragment linkboardFragment=(LinkBoardFragment)backStackFragment.getChildFragmentManager().findFragmentByTag("LinkboardFragment");
	            		if(linkboardFragment!=null) {
	            			linkboardFragment.scrollToTop();
	            		}
            		}
            	}
            	else {
            		tabHost.setCurrentTab(TabId.LINKBOARD.getIndex());
            	}
            }
        });
		// Same handling for the contact tab: tapping it again scrolls the contact list to the top
		// instead of reselecting it.
		tabHost.getTabWidget().getChildAt(TabId.CONTACT.getIndex()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	if(tabHost.getCurrentTab()==TabId.CONTACT.getIndex()) {
            		BackStackFragment backStackFragment=(BackStackFragment)getSupportFragmentManager().findFragmentByTag(tabHost.getCurrentTabTag());
            		if(backStackFragment!=null) {
            			ContactFragment contactFragment=(ContactFragment) backStackFragment.getChildFragmentManager().findFragmentByTag("ContactFragment");
	            		if(contactFragment!=null) {
	            			contactFragment.scrollToTop();
	            		}
            		}
            	}
            	else {
            		tabHost.setCurrentTab(TabId.CONTACT.getIndex());
            	}
            }
        });

		//region : menuLayout
		LinearLayout menuLayout=findViewById(R.id.menuLayout);
        Button button;
		button=menuLayout.findViewById(R.id.btn_menu_linkaid);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
		        Tracker tracker=((MyApplication)getApplication()).getDefaultTracker();
		        tracker.setScreenName("Tab:"+tabHost.getCurrentTabTag());
		        HitBuilders.EventBuilder event=new HitBuilders.EventBuilder();
		        event.setCategory("Action");
		        event.setAction("Menu:linkaid");
		        tracker.send(event.build());
				showSettingFragment(new LinkAidFragment(), "SettingLinkAidFragment");
			}				
		});

		button=menuLayout.findViewById(R.id.btn_menu_tutorial);
		button.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("RtlHardcoded")
			public void onClick(View v) {
		        Tracker tracker=((MyApplication)getApplication()).getDefaultTracker();
		        tracker.setScreenName("Tab:"+tabHost.getCurrentTabTag());
		        HitBuilders.EventBuilder event=new HitBuilders.EventBuilder();
		        event.setCategory("Action");
		        event.setAction("Menu:tutorial");
		        tracker.send(event.build());
		        
	        	// On the contact tab the info and add forms are closed first, so the tutorial
	        	// starts from the plain list.
	        	if(tabHost.getCurrentTab()==TabId.CONTACT.getIndex()) {
		    		FragmentManager fm=getSupportFragmentManager();
		    		if(fm!=null) {
		    			BackStackFragment fragment=(BackStackFragment)fm.findFragmentByTag(tabHost.getCurrentTabTag());
		    			if(fragment!=null) {
		    				ContactFragment contactFragment=(ContactFragment)fragment.getChildFragmentManager().findFragmentByTag("ContactFragment");
		    	        	if(contactFragment!=null) {
		    	            	contactFragment.hideInfoForm();
		    	            	contactFragment.hideAddForm();
		    	        	}
		    			}
		    		}
	        	}

		    	if(drawerLayout.isDrawerOpen(Gravity.LEFT)) {
			        drawerLayout.closeDrawer(Gravity.LEFT);
			    }

					// Relies on TabId declaration order equalling tab index; the hundreds of each
					// index then name that tab for openTutorial.
					TabId tabId = TabId.values()[tabHost.getCurrentTab()];
		        	switch(tabId) {
		        	case DIAL:
		        		openTutorial(101);
		        		break;
		        	case REPORT:
		        		openTutorial(201);
		        		break;
		        	case HOME:
		        		openTutorial(301);
		        		break;
		        	case LINKBOARD:
		        		openTutorial(401);
		        		break;
		        	case CONTACT:
		        		openTutorial(501);
		        		break;
		        	}
			}				
		});

		button=menuLayout.findViewById(R.id.btn_menu_youtube);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
		        Tracker tracker=((MyApplication)getApplication()).getDefaultTracker();
		        tracker.setScreenName("Tab:"+tabHost.getCurrentTabTag());
		        HitBuilders.EventBuilder event=new HitBuilders.EventBuilder();
		        event.setCategory("Menu");
		        event.setAction("youtube");
		        tracker.send(event.build());
		        Intent intent = new Intent(Intent.ACTION_VIEW);
		        intent.setData(Uri.parse("https://www.youtube.com/channel/CHANNEL_ID"));
		        startActivity(intent);
			}				
		});

		button=menuLayout.findViewById(R.id.btn_menu_manual);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
		        Tracker tracker=((MyApplication)getApplication()).getDefaultTracker();
		        tracker.setScreenName("Tab:"+tabHost.getCurrentTabTag());
		        HitBuilders.EventBuilder event=new HitBuilders.EventBuilder();
		        event.setCategory("Menu");
		        event.setAction("manual");
		        tracker.send(event.build());
				showSettingFragment(new ManualFragment(), "SettingManualFragment");
			}				
		});

		button=menuLayout.findViewById(R.id.btn_menu_backup);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showSettingFragment(new BackupFragment(), "SettingBackupFragment");
			}				
		});

		button=menuLayout.findViewById(R.id.btn_menu_premium);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
		        Tracker tracker=((MyApplication)getApplication()).getDefaultTracker();
		        tracker.setScreenName("Tab:"+tabHost.getCurrentTabTag());
		        HitBuilders.EventBuilder event=new HitBuilders.EventBuilder();
		        event.setCategory("Menu");
		        event.setAction("purchase");
		        tracker.send(event.build());
				showSettingFragment(new PurchaseFragment(), "SettingPurchaseFragment");
			}				
		});
        // Hidden at start; updatePremiumState shows it once billing reports that premium is not
        // owned.
        button.setVisibility(View.GONE);

		button=menuLayout.findViewById(R.id.btn_menu_language);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
		        Tracker tracker=((MyApplication)getApplication()).getDefaultTracker();
		        tracker.setScreenName("Tab:"+tabHost.getCurrentTabTag());
		        HitBuilders.EventBuilder event=new HitBuilders.EventBuilder();
		        event.setCategory("Menu");
		        event.setAction("language");
		        tracker.send(event.build());
				showSettingFragment(new LanguageFragment(), "SettingLanguageFragment");
			}				
		});

		// Kept in a field because onResume and the 901 result change its visibility.
		defaultDialerButton=menuLayout.findViewById(R.id.btn_default_dialer);
		defaultDialerButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				requestDefaultDialer();
			}
		});
		
		button=menuLayout.findViewById(R.id.btn_menu_info);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
		        Tracker tracker=((MyApplication)getApplication()).getDefaultTracker();
		        tracker.setScreenName("Tab:"+tabHost.getCurrentTabTag());
		        HitBuilders.EventBuilder event=new HitBuilders.EventBuilder();
		        event.setCategory("Menu");
		        event.setAction("info");
		        tracker.send(event.build());
				showSettingFragment(new AboutFragment(), "SettingInfoFragment");
			}				
		});
		//endregion : menuLayout
		
        setupBillingClient();

        // ads
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        adLayout=findViewById(R.id.adLayout);
        // Billing callbacks are asynchronous and arrive after onCreate returns, so adView is set
        // by the time updatePremiumState uses it.
        adView=findViewById(R.id.adView);
        // Load results drive the banner: failure hides it and logs the error code, success shows
        // it subject to the premium and ads settings.
        adView.setAdListener(new AdListener() {
    	    @Override
    	    public void onAdClosed() {
    	    }
    	    @Override
    	    public void onAdLeftApplication() {
    	    }
    	    @Override
    	    public void onAdFailedToLoad(int adError) {
    	      // Code to be executed when an ad request fails.
    	    	setAdVisibility(false);
    	    	Log.d("LinkAid","Failed to load ad : "+adError);
    	    }
    	    @Override
    	    public void onAdLoaded() {
    	      // Code to be executed when an ad finishes loading.
    	    	setAdVisibility(true);
    	    }
    	    @Override
    	    public void onAdOpened() {
    	    }
    	});

        // The intent that started the app gets the same handling as one that reaches it running.
        if(savedInstanceState==null) onNewIntent(getIntent());
    }

    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// Dropping the reference makes getInstance return null once this activity is gone.
    	instanceRef.clear();
    }
    	
    @Override
    protected void onResume() {
        super.onResume();

        // Chains tutorials: a next index stored by the 100 result opens here, and zeroing it stops
        // the same tutorial from reopening on the next resume.
        if(pendingTabIndex>0&&pendingTabIndex!=999) {
        	openTutorial(pendingTabIndex);
            pendingTabIndex = 0;
        }
        
    	// 만약 default dialer가 아니면 설정화면으로 이동한다.
        isDefaultDialer = getPackageName().equals(telecomManager.getDefaultDialerPackage());
        // Not yet the default dialer: the button shows and the role is requested again on every
        // resume; as default, a pending contact sync starts instead.
        if(!isDefaultDialer) {
        	defaultDialerButton.setVisibility(View.VISIBLE);
        	requestDefaultDialer();
        } else {
        	defaultDialerButton.setVisibility(View.GONE);
        	if(MainActivity.shouldUpdateContacts) {
	        	ContactPhoto.syncContacts(this);
	        }
        }

    	// If the in-call service still holds calls, resuming jumps straight to the calling screen.
    	if(MyInCallService.getInstance().getCalls().size() > 0) {
    		CallingActivity.launchCallUi(MyApplication.getAppContext());
    	}
    }
    
    /**
     * DIAL and CALL intents with a data URI place a call with the URI's scheme-specific part, so
     * "tel:0101234" gives "0101234". A VIEW of type application/linkaid asks through a popup (code
     * 109) whether to load the file.
     */
    @Override
    protected void onNewIntent(Intent intent){
    	super.onNewIntent(intent);

        String action=intent.getAction();
        if(action!=null) {
            switch (action) {
            case Intent.ACTION_DIAL:
            	if(intent.getData()==null) break;	// a bare DIAL only brings the app up
    			LinkAidUtils.placeCall(this, intent.getData().getSchemeSpecificPart());
				break;
            case Intent.ACTION_CALL:
            	if(intent.getData()==null) break;	// nothing to call: only brings the app up
    			LinkAidUtils.placeCall(this, intent.getData().getSchemeSpecificPart());
				break;
            case Intent.ACTION_VIEW:
    			Log.d("LinkAid","OPEN:"+intent.getType());
    			String type=intent.getType();
    			// Other VIEW types are only logged; the activity just comes to the front.
    			if(type!=null&&type.equals("application/linkaid")) {
                	Uri uri=intent.getData();
                	if(uri!=null) {
	        			String fileName=LinkAidUtils.getFilePath(getContentResolver(), uri);
	        			Log.d("LinkAid","FILENAME:"+fileName);
	        			Intent popupIntent=new Intent(this, PopupActivity.class);
	        			popupIntent.putExtra("message", "연락처 파일(파일이름)을 불러오시겠습니까? 기존의 연락처들은 자동 백업됩니다.");
	        			popupIntent.putExtra("positiveText", getString(R.string.load));
	        			popupIntent.putExtra("filename", fileName);
	        			// The resolved file path travels through the popup and returns in the 109
	        			// result, which backs up and then restores.
	        			startActivityForResult(popupIntent, 109);
                	}
    			}
    			break;
            }
        }
    }
    
    /**
     * Runs one action for each granted entry, chosen by request code; denied entries do nothing.
     * Except for 201, the action does not check which permission was granted.
     */
    @Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		for(int i = 0; i < permissions.length; i++) {
			if(grantResults[i] == PackageManager.PERMISSION_GRANTED) {
				switch(requestCode) {
				case 201:
					// Only READ_CONTACTS triggers the sync, and the home page's user name is
					// refreshed only when home is current.
					if(permissions[i].equals(Manifest.permission.READ_CONTACTS)) {
	        			ContactPhoto.syncContacts(this);
        				if(tabHost.getCurrentTab()==TabId.HOME.getIndex()) {
        					BackStackFragment fragment= (BackStackFragment) getSupportFragmentManager().findFragmentByTag("home");
        					if(fragment!=null) {
        						HomeFragment homeFragment=(HomeFragment)fragment.getChildFragmentManager().findFragmentByTag("HomeFragment");
        						if(homeFragment!=null) {
        							homeFragment.updateUserName();
        						}
        					}
        				}
					}
					break;
				case 202:
					// The pending value was left in ContactPhoto by whoever asked for permission;
					// clearing it afterwards stops a later grant from reusing it.
					ContactPhoto.addPhoneNumber(this, ContactPhoto.pendingPhoneNumber);
					ContactPhoto.pendingPhoneNumber=null;
					break;
				case 203:
					// pendingId goes back to 0 after use, both here and in the 205 call-log case.
					ContactPhoto.addEmail(this, ContactPhoto.pendingId);
					ContactPhoto.pendingId=0;
					break;
				case 204:
					// Deletes the device contacts queued before the prompt, then drops the queue.
					ContactPhoto.deleteAndroidContacts(this, ContactPhoto.pendingIds);
					ContactPhoto.pendingIds=null;
					break;
				case 205:
					ContactPhoto.deleteCallLog(this, ContactPhoto.pendingId);
					ContactPhoto.pendingId=0;
					break;
				case 206:
					CallLogSync.syncCallLog();
					break;
				case 207: {
					List<Fragment> fragmentList=getSupportFragmentManager().getFragments();
					if(fragmentList.size()>0) {
						// Takes the last fragment the activity's manager lists as the current
						// container and refreshes its backup list, if that page is present.
						BackStackFragment fragment= (BackStackFragment) fragmentList.get(fragmentList.size()-1);
				        if(fragment!=null) {
				    		BackupFragment backupFragment=(BackupFragment)fragment.getChildFragmentManager().findFragmentByTag("SettingBackupFragment");
				            if(backupFragment!=null) {
				            	backupFragment.refreshBackupList();
				            }
				        }
					}
		            break;
				}
				case 208:
					LinkAidUtils.placeCall(this, null);
					break;
				case 209:
					ContactPhoto.refreshContacts(this);
					break;
				case 211:
					// Completes the backup that backupDatabase put off while it asked for
					// permission, this time with toasts.
					backupDatabase(true);
					break;
				}
			}
		}
	}

	/**
	 * Closes the database and renames the live file to .old, then copies the chosen file into
	 * place and opens it. A failed copy renames the old file back and reopens it; a failed rename
	 * reopens the current file. Returns true only after a full load, and a missing file only shows
	 * a toast.
	 */
	public boolean restoreDatabase(File fileToLoad) {
		if (fileToLoad!=null&&fileToLoad.exists()) {
			// The database is closed before its file is renamed and replaced, and every branch
			// below opens one again.
			ContactDatabase.getInstance().close();
            File databaseFile=new File(getFilesDir(), "main_db.linkaid");
            File keptFile=new File(getFilesDir(), "main_db.linkaid.old");	// the current database, until the copy is done
            // 새로운 데이터 베이스를 덮어 씌움
            if(databaseFile.renameTo(keptFile)) {
	            // outputFile names the same path as databaseFile, now free because the live file
	            // was renamed away.
	            try {
	                File outputFile = new File(getFilesDir(), "main_db.linkaid");
	                LinkAidUtils.copyFile(fileToLoad, outputFile);
	                ContactDatabase.getInstance().openDatabase(outputFile.getPath());
	                // The kept copy is deleted only after the new file has opened; then groups,
	                // the selected group's contacts and device contacts are reloaded.
	                keptFile.delete();
	                ContactDatabase.getInstance().loadGroups();
	                ContactDatabase.getInstance().loadContactsInGroup(TreeSelectLayout.lastSelectedId, showSubgroups, ContactStats.filteredStats, false);
	        		ContactPhoto.refreshContacts(this);
	                Toast.makeText(this, R.string.completed_load_backup, Toast.LENGTH_SHORT).show();
	                return true;
	            } catch (IOException e) {
	                e.printStackTrace();
	                keptFile.renameTo(databaseFile);	// the copy failed: the current database comes back
	                ContactDatabase.getInstance().openDatabase(databaseFile.getPath());
	            }
            }
            else {
            	// The current file could not be moved aside, so nothing is copied and the
            	// unchanged database is reopened.
            	Toast.makeText(this, R.string.failed_delete_file, Toast.LENGTH_SHORT).show();
            	ContactDatabase.getInstance().openDatabase(databaseFile.getPath());
            }
        } else {
        	Toast.makeText(this, R.string.file_not_exists, Toast.LENGTH_SHORT).show();
        }
		return false;
	}
	
    /**
     * Routes results by request code: 901 dialer role, 131 sync, 123/124 add a number, 100
     * tutorial, 113 email, 105/106 delete, 128 share, 111 hashtag, 109 load, 114 SMS, 122 calendar
     * event.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {  //request code
        case 901:
            if (resultCode!=Activity.RESULT_OK) {
            	Log.d("LinkAid", "REQUEST_DEFAULT_DIALER CANCELED");
            	// Declining the dialer role closes every activity in the task; the app does not
            	// run without it.
            	finishAffinity();
            }
            else {
            	defaultDialerButton.setVisibility(View.GONE);
            	if(MainActivity.shouldUpdateContacts) {
		        	ContactPhoto.syncContacts(this);
		        }
            }
            break;
        // Only starts a contact sync if one is still pending; the result code is not checked.
        case 131:
        	if(MainActivity.shouldUpdateContacts) {
        		ContactPhoto.syncContacts(this);
        	}
        	break;
        case 123:	// add a number to a new or existing contact
        	if (resultCode!=Activity.RESULT_OK) {
            	break;
            }
            Bundle extra=data.getExtras();
            if(extra==null) {
            	break;
            }
        	// 0 adds a new contact and 1 picks an existing one; 2 (cancel), like any other value,
        	// falls through with no action.
        	int indx=extra.getInt("selected", 0);
        	String numberF=extra.getString("number_f", "");
        	switch(indx) {
        	case 0:
        		if(numberF.length()>0) {
	        		// 새로운 연락처를 만드는 곳으로 이동하면서 임시 연락처 저장
	        		pendingNumber = numberF;
	        		// pendingNumber carries the number across the switch; an empty number does not
	        		// switch tabs.
	        		tabHost.setCurrentTab(TabId.CONTACT.getIndex());
        		}
        		break;
        	case 1:
            	// Single-select picking, with the number passed along so it comes back in the 124
            	// result.
            	Intent intentSelect=new Intent(this, SelectContactsActivity.class);
        		intentSelect.putExtra("singleSelect", true);
            	intentSelect.putExtra("name", getString(R.string.select_contacts));
                intentSelect.putExtra("number_f", numberF);
            	startActivityForResult(intentSelect, 124);
            	break;
        	}
        	break;
        case 124:
           	if (resultCode!=Activity.RESULT_OK) {
            	break;
            }
            extra=data.getExtras();
            if(extra==null) {
            	break;
            }
			// Acts only when at least one id and a non-empty number came back; only the first id
			// is used.
			ArrayList<Integer> draft_contacts=extra.getIntegerArrayList("cids");
        	String stringF=extra.getString("number_f","");
            if(draft_contacts!=null&&draft_contacts.size()>0&&stringF.length()>0) {
	        	// 임시 연락처 저장
	        	pendingNumber = stringF;
	        	pendingContactId = draft_contacts.get(0);
				tabHost.setCurrentTab(TabId.CONTACT.getIndex());
            }
        	break;
        case 100:
        	if (resultCode==Activity.RESULT_OK) {
        		extra=data.getExtras();
        		if(extra!=null) {
	        		int index=extra.getInt("index", 0);
	        		// Like the tutorial check in onResume, 0 and 999 mean no next tutorial.
	        		if(index>0&&index!=999) {
	        			pendingTabIndex = index;
	        		}
        		}
        	}
    		break;
        case 113:
        	if(resultCode==Activity.RESULT_OK) {
	        	extra=data.getExtras();
	        	if(extra!=null) {
	    			// Opens a mail chooser addressed to every returned email; without a mail app
	    			// the chooser cannot start and a toast says so.
	    			ArrayList<String> emails=extra.getStringArrayList("emails");
	    			if(emails!=null&&emails.size()>0) {
	    		        // Get the Tracker instance
	    		        Tracker mTracker = ((MyApplication)getApplication()).getDefaultTracker();
	    		        mTracker.setScreenName("Tab:linkboard");
	    		        HitBuilders.EventBuilder event= new HitBuilders.EventBuilder();
	    		        event.setCategory("Action");
	    		       	event.setAction("Send email");
	    		        // Build the hit and send it to Google Analytics
	    		        mTracker.send(event.build());
	
	    				Intent emailIntent=new Intent(Intent.ACTION_SEND);
	    				emailIntent.setType("message/rfc822");
	    				emailIntent.putExtra(Intent.EXTRA_EMAIL, emails.toArray(new String[0]));
	    				try {
	    					startActivity(Intent.createChooser(emailIntent, "Send mail..."));
	    				} catch (ActivityNotFoundException ex) {
	    					Toast toast=Toast.makeText(this, R.string.no_email_client, Toast.LENGTH_SHORT);
	    					toast.setGravity(Gravity.CENTER, 0, 0);
	    					toast.show();
	    				}
	    			}
	        	}
        	}
        	break;            	
        // A first confirmation leads to a second, final popup; only its OK, code 106, deletes
        // anything.
        case 105:
        	if (resultCode!=Activity.RESULT_OK) {
            	break;
            }
        	Intent popupIntent=new Intent(this, PopupActivity.class);
    	    popupIntent.putExtra("message", getString(R.string.confirm_delete_contact_final));
    	    popupIntent.putExtra("positiveText", getString(R.string.delete));
    	    startActivityForResult(popupIntent, 106);
            break;
        case 106:
        	if (resultCode!=Activity.RESULT_OK) {
            	break;
            }
	        // Get the Tracker instance
	        Tracker deleteTracker = ((MyApplication)getApplication()).getDefaultTracker();
	        deleteTracker.setScreenName("Tab:linkboard");
	        HitBuilders.EventBuilder deleteEvent= new HitBuilders.EventBuilder();
	        deleteEvent.setCategory("Action");
	       	deleteEvent.setAction("Delete contacts");
	        // Build the hit and send it to Google Analytics
	        deleteTracker.send(deleteEvent.build());

        	// Runs on a worker thread. Contacts in allStats that are linked to device contacts are
        	// removed from the device, then every one is deleted from the database in one
        	// transaction. The linkboard page is refreshed afterwards on the UI thread.
        	new Thread(new Runnable() {
                @Override
                public void run() {
            		ArrayList<Integer> androidIds=new ArrayList<Integer>();
            		for(ContactStats contactStats:ContactStats.allStats) {
            			// aid above 0 marks a linked device contact; the others exist only in the
            			// app's database.
            			if(contactStats.aid>0) {
            				androidIds.add(contactStats.aid);
            			}
            		}
            		if(androidIds.size()>0) {
	            		ContactPhoto.deleteAndroidContacts(MainActivity.this, androidIds);
            		}
                	//delete record in database
            	    ContactDatabase.getInstance().beginTransaction();
	                // allStats holds the current selection of contacts, so the whole set is
	                // deleted, not a single id.
	                for (Contact contact : ContactStats.allStats) {
	                	// DB에 저장된 정보 삭제
	                	ContactDatabase.getInstance().deleteContact(contact.id);
	                }
	        		ContactDatabase.getInstance().endTransaction();
	                
	                // The linkboard page is refreshed only if it is still the current tab; the
	                // toast shows on any tab.
	                runOnUiThread(new Runnable() {            	
	        			@Override
	        			public void run() {
	            	        //reload linkboard fragment
	        	        	if(tabHost.getCurrentTab()==TabId.LINKBOARD.getIndex()) {
	        	        		FragmentManager fm=getSupportFragmentManager();
	        	        		if(fm!=null) {
		        	        		BackStackFragment fragment= (BackStackFragment) fm.findFragmentByTag(tabHost.getCurrentTabTag());
		        	        		if(fragment!=null) {
			        	        		LinkBoardFragment linkboardFragment=(LinkBoardFragment)fragment.getChildFragmentManager().findFragmentByTag("LinkboardFragment");
			        	                if(linkboardFragment!=null) {
			        	                	linkboardFragment.refreshCurrentGroup();
			        	                	linkboardFragment.clearSelection();
			        	                }
		        	        		}
	        	        		}
	        	        	}
	            	        Toast toast=Toast.makeText(MainActivity.this, R.string.android_contact_deleted, Toast.LENGTH_SHORT);
	            	        toast.setGravity(Gravity.CENTER, 0, 0);
	            	        toast.show();
	            		}
	                });
        		}
			}).start();
        	break;
        case 128:
        	if (resultCode!=Activity.RESULT_OK) {
            	break;
            }
            extra=data.getExtras();
            if(extra!=null) {
			    // Shares the contacts in "cidsToShare" with the recipients in "cids";
			    // shareContactsAsVcf returns silently if either list is missing or empty.
			    shareContactsAsVcf(extra.getIntegerArrayList("cidsToShare"), extra.getIntegerArrayList("cids"));
            }
        	break;
        case 111:
			if(resultCode!=Activity.RESULT_OK) {
				break;
			}
            extra=data.getExtras();
            if(extra!=null) {
            	// Adds the returned hashtag text to every contact in allStats and saves each
            	// contact's updated tags, one update per contact.
            	String htags=extra.getString("hashtag");
    		    for(int cc=0, ccsize=ContactStats.allStats.size(); cc<ccsize; cc++) {
    		        ContactStats contactStats=ContactStats.allStats.get(cc);
    		        contactStats.addTags(htags);
    		    	ContactDatabase.getInstance().updateHashtags(contactStats.id, contactStats.getTags());
    		    }
		        // Get the Tracker instance
		        Tracker mTracker = ((MyApplication)getApplication()).getDefaultTracker();
		        mTracker.setScreenName("Tab:linkboard");
		        HitBuilders.EventBuilder event= new HitBuilders.EventBuilder();
		        event.setCategory("Action");
		       	event.setAction("Add hashtag");
		        // Build the hit and send it to Google Analytics
		        mTracker.send(event.build());
        	}
        	break;
        case 109:
           	if (resultCode!=Activity.RESULT_OK) {
            	break;
            }
            extra=data.getExtras();
            if(extra!=null) {
    		    String fileName=extra.getString("filename","");
    		    if(fileName.length()>0) {
    		    	if(!backupDatabase(true)) break;	// no promised backup (e.g. permission asked for): nothing is loaded
        		    File fileToLoad = new File(fileName);
    		        restoreDatabase(fileToLoad);
    		    }
            }
        	break;
        // Joins every selected contact's formatted number with semicolons, for example
        // "0101;0202;", into one SMS recipient string.
        case 114:
        	if (resultCode==Activity.RESULT_OK) {
        		StringBuilder numbers=new StringBuilder();
        		for(ContactStats contactStats:ContactStats.allStats) {
        			numbers.append(contactStats.formattedNumber);
        			numbers.append(";");
        		}
		        Tracker mTracker = ((MyApplication)getApplication()).getDefaultTracker();
		        mTracker.setScreenName("Tab:linkboard");
		        HitBuilders.EventBuilder event= new HitBuilders.EventBuilder();
		        event.setCategory("Action");
		       	event.setAction("Send sms");
		        mTracker.send(event.build());
        		LinkAidUtils.sendSms(this, numbers.toString());
        	}
        	break;
        // Opens the calendar editor for a one-hour event starting now, with the selected contacts
        // as attendees.
        case 122:
        	if (resultCode==Activity.RESULT_OK) {
		        Tracker mTracker = ((MyApplication)getApplication()).getDefaultTracker();
		        mTracker.setScreenName("Tab:linkboard");
		        HitBuilders.EventBuilder event= new HitBuilders.EventBuilder();
		        event.setCategory("Action");
		       	event.setAction("Create event");
		        mTracker.send(event.build());

		        // calendar event with the selected contacts as attendees
		        ArrayList<String> names=new ArrayList<>();
		        // Only contacts with a stored email become attendees; every contact's name goes
		        // into the title and the description.
		        ArrayList<String> attendeeEmails=new ArrayList<>();
		        for(Contact contact:ContactStats.allStats) {
		        	names.add(contact.getName());
		        	String email=ContactDatabase.getInstance().getFirstEmail(contact.id);
		        	if(email!=null) {
		        		attendeeEmails.add(email);
		        	}
		        }
		        Intent eventIntent=new Intent(Intent.ACTION_EDIT);
		        eventIntent.setType("vnd.android.cursor.item/event");
		        // With several people the title uses the first name and the count of the others: 3
		        // contacts give the first name and 2. A single contact uses event_with_person.
		        eventIntent.putExtra("title", names.size()>1
		        		? String.format(getString(R.string.person_and_more), names.get(0), names.size()-1)
		        		: String.format(getString(R.string.event_with_person), names.get(0)));
		        eventIntent.putExtra("description", TextUtils.join(",", names.toArray()));
		        eventIntent.putExtra("beginTime", System.currentTimeMillis());
		        // 3600000 ms is one hour after the start time.
		        eventIntent.putExtra("endTime", System.currentTimeMillis()+3600000L);
		        eventIntent.putExtra(Intent.EXTRA_EMAIL, attendeeEmails.toArray(new String[0]));
		        startActivity(eventIntent);
        	}
        	break;
        }
    }
    
    /**
     * Indices must match the order of addTab in onCreate; openTutorial's menu switch also relies
     * on values() being in this order.
     */
    public enum TabId {
    	DIAL(0),
    	REPORT(1),
    	HOME(2),
    	LINKBOARD(3),
    	CONTACT(4);

    	private final int index;

    	TabId(int index) {
    	  this.index = index;
    	}

    	public int getIndex() {
    	  return index;
    	}
    }
}
