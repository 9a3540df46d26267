/*
 * startSetup binds the Play billing service and marks setup done only when in-app billing is
 * supported, and every later operation first checks that mark. Inventory queries and consumption
 * run on a worker thread and post their listener to the main handler, while a purchase starts the
 * Play screen and finishes in handleActivityResult. One lock-guarded flag lets one operation run
 * at a time: it is set as each operation starts and cleared once its result is known, which for a
 * purchase is only when handleActivityResult accepts the matching request code. dispose refuses to
 * run while the flag is set.
 */
package com.syberen.moga.mogasdk.utils.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.syberen.moga.mogasdk.enumerations.MogaCommonEnum;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

import org.json.JSONException;

/**
 * Google Play in-app billing (version 3) for in-app items: setup, the owned purchases, the
 * purchase flow and consumption. One asynchronous operation runs at a time; listeners are called
 * on the main thread. Purchase data is accepted only when its signature verifies against the
 * base64 public key given to the constructor.
 */
public class IabHelper {
    /**
     * The service's success code; getResponseCode also returns it when a Bundle carries no
     * RESPONSE_CODE, so a missing code counts as success.
     */
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    /**
     * Used only when bindService itself returns false, before the service has answered anything.
     */
    private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    /**
     * Billing API version passed to every service call made here.
     */
    private static final int API_VERSION = 3;
    /**
     * Every call here uses this item type, so only in-app items are queried, bought or consumed.
     */
    private static final String ITEM_TYPE_INAPP = "inapp";
    /**
     * Keys for reading the service's Bundles and the purchase screen's result Intent.
     */
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    private static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    private static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    /**
     * queryPurchases asks for another page as long as this key holds a non-empty token.
     */
    private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

    /**
     * Called from onServiceConnected with the outcome of the support check, or directly from
     * startSetup when the bind is refused.
     */
    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    /**
     * inv is null unless the result reports success.
     */
    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    /**
     * info is set on success and also when the signature check fails, so the result has to be
     * checked before the purchase is trusted.
     */
    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    /**
     * Runs on the main thread with the same Purchase that was passed to consumeAsync.
     */
    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /** Thrown when an asynchronous operation is asked for while another one runs. */
    public static class IabAsyncInProgressException extends Exception {
        IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    private boolean mDebugLog = false;
    private String mDebugTag = "IabHelper";
    /**
     * True only after the service reported in-app support; dispose clears it.
     */
    private boolean mSetupDone = false;
    /**
     * mAsyncInProgress and mAsyncOperation are read and written only under mAsyncInProgressLock,
     * because worker threads and the main thread both touch them.
     */
    private boolean mAsyncInProgress = false;
    private String mAsyncOperation = "";
    private final Object mAsyncInProgressLock = new Object();

    /**
     * Application context; dispose sets it to null.
     */
    private Context mContext;
    /**
     * Binder proxy, set on connect and cleared on disconnect or dispose.
     */
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    /**
     * Base64 of an X.509-encoded RSA public key; verifyPurchase decodes it on each call.
     */
    private final String mSignatureBase64;
    /**
     * Carries listener calls from worker threads onto the main thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * mRequestCode and mPurchaseListener describe the purchase awaiting handleActivityResult; a
     * null listener means none is waiting.
     */
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context ctx, String base64PublicKey) {
        // Keeps the application context so the helper does not hold on to the caller's Activity.
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    /**
     * The tag is also used by verifyPurchase's error log, which is written whether or not debug
     * logging is on.
     */
    public void enableDebugLogging(boolean enable, String tag) {
        mDebugLog = enable;
        mDebugTag = tag;
    }

    /**
     * Binds the Play billing service and checks that it supports in-app items.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // ServiceConnection callbacks run on the main thread, so the setup listener is called
        // there.
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                logDebug("Billing service disconnected.");
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                logDebug("Billing service connected.");
                mService = IInAppBillingService.Stub.asInterface(service);
                int response;
                try {
                    // Asks whether version 3 in-app billing is supported for this package; a
                    // RemoteException becomes the SDK's remote-exception code.
                    response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                } catch (RemoteException e) {
                    response = MogaCommonEnum.ERRORCODE_IAB_REMOTE_EXCEPTION;
                }
                // Only a success answer sets mSetupDone; with any other code each later operation
                // throws IllegalStateException in checkSetupDone.
                if (response == BILLING_RESPONSE_RESULT_OK) {
                    mSetupDone = true;
                    listener.onIabSetupFinished(new IabResult(response, "Setup successful."));
                } else {
                    listener.onIabSetupFinished(new IabResult(response, "Error checking for billing v3 support."));
                }
            }
        };

        // setPackage makes the intent explicit and limits the bind to the Play Store package's
        // service.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // When the bind is refused, the listener is called at once on the caller's thread and no
        // connection callback follows.
        if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    /**
     * Throws while any operation holds the flag, including a purchase still waiting for
     * handleActivityResult.
     */
    public void dispose() throws IabAsyncInProgressException {
        synchronized (mAsyncInProgressLock) {
            if (mAsyncInProgress) {
                throw new IabAsyncInProgressException("Can't dispose because an async operation ("
                        + mAsyncOperation + ") is in progress.");
            }
        }
        // Cleared first, so a later operation fails in checkSetupDone instead of reaching the null
        // context or service.
        mSetupDone = false;
        // Unbinds only when startSetup made a connection; a second dispose finds both fields null
        // and skips this.
        if (mServiceConn != null && mContext != null) {
            mContext.unbindService(mServiceConn);
        }
        mContext = null;
        mServiceConn = null;
        mService = null;
        mPurchaseListener = null;
    }

    /**
     * Starts the Play purchase screen for an in-app item; its result comes back through
     * handleActivityResult with the same request code.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData)
            throws IabAsyncInProgressException {
        // The setup check runs before the flag is set, so an IllegalStateException here leaves
        // nothing marked as running.
        checkSetupDone("launchPurchaseFlow");
        // From here the flag stays set until handleActivityResult accepts this request code,
        // unless one of the failure paths below clears it first.
        flagStartAsync("launchPurchaseFlow");
        IabResult result;
        try {
            logDebug("Constructing buy intent for " + sku);
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku,
                    ITEM_TYPE_INAPP, extraData);
            // A Bundle without RESPONSE_CODE counts as success.
            int response = getResponseCode(buyIntentBundle);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                // The flag is cleared before the listener runs, so the listener can start another
                // operation right away.
                flagEndAsync();
                result = new IabResult(response, "Unable to buy item");
                listener.onIabPurchaseFinished(result, null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
            // Stored before the screen starts so handleActivityResult can match the request code
            // and find the listener.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            // The result arrives in the Activity's onActivityResult and reaches this helper only
            // if that method passes it to handleActivityResult.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            flagEndAsync();
            listener.onIabPurchaseFinished(new IabResult(MogaCommonEnum.ERRORCODE_IAB_SEND_INTENT_FAILED,
                    "Failed to send intent."), null);
        } catch (RemoteException e) {
            flagEndAsync();
            listener.onIabPurchaseFinished(new IabResult(MogaCommonEnum.ERRORCODE_IAB_REMOTE_EXCEPTION,
                    "Remote exception while starting purchase flow"), null);
        }
    }

    /**
     * Takes the purchase screen's result. Returns false when the request code is not the one of
     * the running purchase flow.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A different request code, or no purchase waiting, returns false and changes nothing;
        // e.g. a flow launched with 1001 ignores a result for 2002.
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        // Listener and flag are cleared before any callback, so the same result delivered twice
        // returns false the second time, and the listener can start a new operation.
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        flagEndAsync();

        if (data == null) {
            listener.onIabPurchaseFinished(new IabResult(MogaCommonEnum.ERRORCODE_IAB_BAD_RESPONSE,
                    "Null data in IAB result"), null);
            return true;
        }
        // Null extras also count as success, leaving resultCode and the two strings to decide the
        // outcome.
        int responseCode = getResponseCode(data.getExtras());
        String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
        String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);

        // Success needs both RESULT_OK and the success service code; RESULT_OK with any other
        // service code is passed on as that code.
        if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
            if (purchaseData == null || dataSignature == null) {
                listener.onIabPurchaseFinished(new IabResult(MogaCommonEnum.ERRORCODE_IAB_UNKNOWN_ERROR,
                        "IAB returned null purchaseData or dataSignature"), null);
                return true;
            }
            Purchase purchase;
            try {
                // Parsed before verification so a failed check can still name the sku and hand
                // over the Purchase.
                purchase = new Purchase(purchaseData, dataSignature);
            } catch (JSONException e) {
                listener.onIabPurchaseFinished(new IabResult(MogaCommonEnum.ERRORCODE_IAB_BAD_RESPONSE,
                        "Failed to parse purchase data."), null);
                return true;
            }
            // On a bad signature the parsed Purchase is still passed, paired with the
            // verification-failed result.
            if (!verifyPurchase(purchaseData, dataSignature)) {
                listener.onIabPurchaseFinished(new IabResult(MogaCommonEnum.ERRORCODE_IAB_VERIFICATION_FAILED,
                        "Signature verification failed for sku " + purchase.getSku()), purchase);
                return true;
            }
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        } else if (resultCode == Activity.RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(responseCode, "Problem purchasing item."), null);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(MogaCommonEnum.ERRORCODE_IAB_USER_CANCELLED,
                    "User canceled."), null);
        } else {
            listener.onIabPurchaseFinished(new IabResult(MogaCommonEnum.ERRORCODE_IAB_UNKNOWN_PURCHASE_RESPONSE,
                    "Unknown purchase response."), null);
        }
        return true;
    }

    /**
     * Reads the owned in-app purchases off the main thread.
     */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener)
            throws IabAsyncInProgressException {
        checkSetupDone("queryInventory");
        flagStartAsync("refresh inventory");
        // Service calls block, so the query runs on its own thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Inventory inv = new Inventory();
                final IabResult result = queryPurchases(inv);
                // Cleared on the worker before posting, so by the time the listener runs another
                // operation can already start.
                flagEndAsync();
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The gathered purchases are passed on only if the result reports success.
                        listener.onQueryInventoryFinished(result, result.isSuccess() ? inv : null);
                    }
                });
            }
        }).start();
    }

    /**
     * Consumes an owned purchase off the main thread.
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
            throws IabAsyncInProgressException {
        checkSetupDone("consume");
        flagStartAsync("consume");
        // As in queryInventoryAsync, the blocking call runs on its own thread and the flag is
        // cleared before the listener is posted.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final IabResult result = consume(purchase);
                flagEndAsync();
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConsumeFinished(purchase, result);
                    }
                });
            }
        }).start();
    }

    /**
     * Pages through owned purchases: each getPurchases call returns one page and maybe a
     * continuation token, which goes into the next call; e.g. a page of three items with a token,
     * then a page of one without, adds four purchases if all verify.
     */
    private IabResult queryPurchases(Inventory inv) {
        boolean verificationFailed = false;
        String continueToken = null;
        try {
            do {
                Bundle ownedItems = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP,
                        continueToken);
                int response = getResponseCode(ownedItems);
                // An error on any page returns at once; purchases added from earlier pages stay in
                // inv.
                if (response != BILLING_RESPONSE_RESULT_OK) {
                    return new IabResult(response, "Error refreshing inventory (querying owned items).");
                }
                ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
                ArrayList<String> signatureList = ownedItems.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
                // Missing lists count as a bad response, not as an empty page.
                if (purchaseDataList == null || signatureList == null) {
                    return new IabResult(MogaCommonEnum.ERRORCODE_IAB_BAD_RESPONSE,
                            "Error refreshing inventory (querying owned items).");
                }
                // The two lists are paired by position: signature i belongs to purchase data i.
                for (int i = 0; i < purchaseDataList.size(); ++i) {
                    String purchaseData = purchaseDataList.get(i);
                    String signature = signatureList.get(i);
                    // The signature is checked before parsing; an unverified item is left out and
                    // the loop carries on.
                    if (verifyPurchase(purchaseData, signature)) {
                        Purchase purchase = new Purchase(purchaseData, signature);
                        // An empty token is only logged; the purchase is still added, and
                        // consuming it later returns the missing-token error.
                        if (TextUtils.isEmpty(purchase.getToken())) {
                            logDebug("BUG: empty/null token!");
                        }
                        inv.addPurchase(purchase);
                    } else {
                        logDebug("Purchase signature verification **FAILED**. Not adding item.");
                        verificationFailed = true;
                    }
                }
                // A null or empty token ends the loop.
                continueToken = ownedItems.getString(INAPP_CONTINUATION_TOKEN);
            } while (!TextUtils.isEmpty(continueToken));
        } catch (RemoteException e) {
            return new IabResult(MogaCommonEnum.ERRORCODE_IAB_REMOTE_EXCEPTION,
                    "Remote exception while refreshing inventory.");
        } catch (JSONException e) {
            return new IabResult(MogaCommonEnum.ERRORCODE_IAB_BAD_RESPONSE,
                    "Error parsing JSON response while refreshing inventory.");
        }
        // Reported only after all pages are read, so inv holds every verified purchase even though
        // the result is a failure.
        if (verificationFailed) {
            return new IabResult(MogaCommonEnum.ERRORCODE_IAB_VERIFICATION_FAILED,
                    "Error refreshing inventory (querying owned items).");
        }
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
    }

    private IabResult consume(Purchase purchase) {
        String token = purchase.getToken();
        // An empty token is rejected without calling the service.
        if (TextUtils.isEmpty(token)) {
            return new IabResult(MogaCommonEnum.ERRORCODE_IAB_MISSING_TOKEN,
                    "PurchaseInfo is missing token for sku: " + purchase.getSku());
        }
        try {
            // consumePurchase answers with a response code directly rather than a Bundle.
            int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), token);
            if (response == BILLING_RESPONSE_RESULT_OK) {
                logDebug("Successfully consumed sku: " + purchase.getSku());
                return new IabResult(response, "Successful consume of sku " + purchase.getSku());
            }
            return new IabResult(response, "Error consuming sku " + purchase.getSku());
        } catch (RemoteException e) {
            return new IabResult(MogaCommonEnum.ERRORCODE_IAB_REMOTE_EXCEPTION,
                    "Remote exception while consuming. PurchaseInfo: " + purchase.getOriginalJson());
        }
    }

    /**
     * True when the signature is the SHA1withRSA signature of the data under the app's key.
     */
    private boolean verifyPurchase(String signedData, String signature) {
        // Any empty input returns false before any crypto is tried.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(mSignatureBase64) || TextUtils.isEmpty(signature)) {
            return false;
        }
        try {
            // The key is decoded and rebuilt on every call; nothing is cached.
            byte[] keyBytes = Base64.decode(mSignatureBase64, Base64.DEFAULT);
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
            // Checks an RSA signature over the SHA-1 digest of the UTF-8 purchase data.
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(signedData.getBytes("UTF-8"));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            // Any failure, from bad base64 to a malformed key, is logged whether or not debug
            // logging is on, and counts as not verified.
            Log.e(mDebugTag, "Signature verification failed: " + e);
            return false;
        }
    }

    private static int getResponseCode(Bundle bundle) {
        // A null bundle and a missing key both give the success code.
        Object o = bundle == null ? null : bundle.get(RESPONSE_CODE);
        // Read as a Number so either an Integer or a Long code is accepted; e.g. a Long 5 becomes
        // int 5.
        return o == null ? BILLING_RESPONSE_RESULT_OK : ((Number) o).intValue();
    }

    private void checkSetupDone(String operation) {
        if (!mSetupDone) {
            // Unchecked, unlike the checked exception thrown when another operation is running.
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    private void flagStartAsync(String operation) throws IabAsyncInProgressException {
        // Test and set happen under one lock, so two threads cannot both start an operation.
        synchronized (mAsyncInProgressLock) {
            if (mAsyncInProgress) {
                throw new IabAsyncInProgressException("Can't start async operation (" + operation
                        + ") because another async operation (" + mAsyncOperation + ") is in progress.");
            }
            mAsyncOperation = operation;
            mAsyncInProgress = true;
            logDebug("Starting async operation: " + operation);
        }
    }

    private void flagEndAsync() {
        // Called from worker threads and from the main thread, hence the lock.
        synchronized (mAsyncInProgressLock) {
            logDebug("Ending async operation: " + mAsyncOperation);
            mAsyncOperation = "";
            mAsyncInProgress = false;
        }
    }

    private void logDebug(String msg) {
        if (mDebugLog) {
            Log.d(mDebugTag, msg);
        }
    }
}
