/*
 * Acts as the SDK's single entry point: a lazily created singleton that holds the application
 * context, the caller's result callbacks and an in-app billing helper. initialize must run first.
 * It starts a background task that posts an activity log at intervals while a user is logged in,
 * and it registers local broadcast receivers for logout, token-validation and billing-report
 * results. Login, payment, logout and token validation check initialization, store the caller's
 * callback in one shared slot and hand the work to an activity or a pool service that finishes
 * later. Google billing calls need activateGoogleInAppBilling to complete setup, and each one
 * starts with an asynchronous inventory query.
 */
package com.syberen.moga.mogasdk.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.syberen.moga.mogasdk.R;
import com.syberen.moga.mogasdk.activities.MogaLoginActivity;
import com.syberen.moga.mogasdk.activities.MogaPaymentActivity;
import com.syberen.moga.mogasdk.callbacks.GoogleConsumeCallback;
import com.syberen.moga.mogasdk.callbacks.GooglePaymentCallback;
import com.syberen.moga.mogasdk.callbacks.MogaLoginCallback;
import com.syberen.moga.mogasdk.callbacks.MogaLogoutCallback;
import com.syberen.moga.mogasdk.callbacks.MogaPaymentCallback;
import com.syberen.moga.mogasdk.callbacks.MogaValidateTokenCallback;
import com.syberen.moga.mogasdk.configs.MogaConfig;
import com.syberen.moga.mogasdk.configs.MogaConstant;
import com.syberen.moga.mogasdk.configs.MogaParam;
import com.syberen.moga.mogasdk.enumerations.MogaCommonEnum;
import com.syberen.moga.mogasdk.receivers.GoogleReportCallbackReceiver;
import com.syberen.moga.mogasdk.receivers.LogoutCallbackReceiver;
import com.syberen.moga.mogasdk.receivers.ValidateTokenCallbackReceiver;
import com.syberen.moga.mogasdk.services.MogaConnectionPoolService;
import com.syberen.moga.mogasdk.services.MogaGoogleReportPoolService;
import com.syberen.moga.mogasdk.utils.AccountUtils;
import com.syberen.moga.mogasdk.utils.ConnectionUtils;
import com.syberen.moga.mogasdk.utils.Prefs;
import com.syberen.moga.mogasdk.utils.ZaitunUtils;
import com.syberen.moga.mogasdk.utils.billing.DevPayloadTokenUtils;
import com.syberen.moga.mogasdk.utils.billing.IabHelper;
import com.syberen.moga.mogasdk.utils.billing.IabResult;
import com.syberen.moga.mogasdk.utils.billing.Inventory;
import com.syberen.moga.mogasdk.utils.billing.Purchase;

import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public final class MogaGateWay {
    /**
     * The one shared instance. It is created on the first getInstance call and never replaced.
     */
    private static MogaGateWay ourInstance = null;

    /**
     * Set by initialize and cleared by deinitialize. User-facing flows check it through
     * isSDKInitialized, and initialize reads it to decide whether an old scheduler and old
     * receivers must be torn down first.
     */
    private boolean isInitialized = false;

    /**
     * Application context kept from initialize, so it outlives any activity. The periodic task and
     * billing reports read it. It is null before initialize and after deinitialize.
     */
    private Context appContext = null;
    /**
     * Each callback slot holds only the latest caller's callback. Starting a second flow of the
     * same kind before the first reports back replaces the earlier callback.
     */
    private MogaLoginCallback mogaLoginCallback = null;
    private MogaPaymentCallback mogaPaymentCallback = null;

    private MogaLogoutCallback mogaLogoutCallback = null;
    private MogaValidateTokenCallback mogaValidateTokenCallback = null;
    /**
     * The receiver instances are kept so that the same objects can later be unregistered from the
     * broadcast manager.
     */
    private LogoutCallbackReceiver logoutCallbackReceiver = null;
    private ValidateTokenCallbackReceiver validateTokenCallbackReceiver = null;
    private GoogleReportCallbackReceiver googleReportCallbackReceiver = null;

    /**
     * Created by activateGoogleInAppBilling and dropped by deactivateGoogleInAppBilling. Null
     * means billing is not active.
     */
    private IabHelper mIABHelper = null;
    /**
     * Set true only from a setup listener that reported success. Every billing method refuses to
     * work while it is false.
     */
    private boolean mIsIABHelperReady = false;

    /**
     * Single-thread scheduler for the activity log. It is non-null from initialize until
     * deinitialize or the next initialize.
     */
    private ScheduledThreadPoolExecutor sch = null;

    public static MogaGateWay getInstance() {
        // Locking on the class object makes the null check and the creation one step, so two
        // threads calling at once still get a single instance.
        synchronized (MogaGateWay.class) {
            if(ourInstance == null)
                ourInstance = new MogaGateWay();
        }
        return ourInstance;
    }

    private MogaGateWay() {
    }

    /**
     * Listens for in-process broadcasts carrying these three actions. LocalBroadcastManager
     * delivers only within this app's process.
     */
    private void registerCallBackReceiver(Context context){
        logoutCallbackReceiver = new LogoutCallbackReceiver();
        validateTokenCallbackReceiver = new ValidateTokenCallbackReceiver();
        googleReportCallbackReceiver = new GoogleReportCallbackReceiver();
        LocalBroadcastManager.getInstance(context).registerReceiver(logoutCallbackReceiver, new IntentFilter("com.syberen.moga.mogasdk.intent.action.LOGOUT_RESULT"));
        LocalBroadcastManager.getInstance(context).registerReceiver(validateTokenCallbackReceiver, new IntentFilter("com.syberen.moga.mogasdk.intent.action.VALIDATE_TOKEN_RESULT"));
        LocalBroadcastManager.getInstance(context).registerReceiver(googleReportCallbackReceiver, new IntentFilter("com.syberen.moga.mogasdk.intent.action.GOOGLE_REPORT_RESULT"));
    }

    /**
     * Precondition: registerCallBackReceiver ran before, because these fields are passed as they
     * are. Afterwards the fields stay null until the next initialize.
     */
    private void unregisterCallBackReceiver(Context context){
        LocalBroadcastManager.getInstance(context).unregisterReceiver(logoutCallbackReceiver);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(validateTokenCallbackReceiver);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(googleReportCallbackReceiver);

        logoutCallbackReceiver = null;
        validateTokenCallbackReceiver = null;
        googleReportCallbackReceiver = null;
    }

    /**
     * The task posts the app code and channel ads, with the stored token as a header, to the
     * activity-log URL. The first run comes after one minute, then one run every
     * PERIODIC_LOG_INTERVAL minutes.
     */
    private void startPeriodicLog(){
        // report activity every 10 minutes, starting after 1 minute
        sch = (ScheduledThreadPoolExecutor) Executors.newScheduledThreadPool(1);
        sch.scheduleAtFixedRate(new Runnable(){
            @Override
            public void run(){
                // Login is rechecked on every run, so logging follows the user's login state
                // without any rescheduling.
                if(AccountUtils.isAppLogin(appContext)){
                    // Everything is caught so that no exception escapes run(). With
                    // scheduleAtFixedRate, an escaping exception would suppress all later runs.
                    try{
                        HashMap<String, String> data = new HashMap<>();
                        data.put("app_code", MogaParam.getMogaAppCode());
                        data.put("channel_ads", MogaParam.getMogaChannelAds());

                        HashMap<String, String> headers = new HashMap<>();
                        headers.put("token", AccountUtils.getToken(appContext));
                        String url = MogaConstant.getActivityLogUrl();
                        // The request runs on the scheduler thread. At a fixed rate, a run longer
                        // than the interval delays the next one instead of overlapping it.
                        ConnectionUtils.HitResult hitResult = ConnectionUtils.sendPost(appContext, url, data,headers);
                        if(hitResult.isSuccess()){
                            String result = hitResult.getResult();
                            JSONObject jsonObject = new JSONObject(result);
                            // getInt and getString throw JSONException when a field is missing.
                            // That exception lands in the catch below and is only logged.
                            int statusCode = jsonObject.getInt("status_code");
                            String statusMessage = jsonObject.getString("status_message");
                            switch (statusCode){
                                case 1: // success
                                    // the response must carry these fields
                                    jsonObject.getString("user_id");
                                    jsonObject.getString("token");
                                    jsonObject.getString("token_expired");
                                    break;
                                default: // failed
                                    Log.e("moga", "error message : "+statusCode+"-"+statusMessage);
                                    break;
                            }
                        }
                        else{
                            // skip
                            String error = hitResult.getError()+"["+hitResult.getResponseCode()+"]";
                            Log.e("moga", "failed : "+error);
                        }
                    }
                    catch(Exception e){
                        Log.e("moga","exception : "+e.getMessage());
                    }
                }
            }
        }, 1L, MogaConstant.PERIODIC_LOG_INTERVAL, TimeUnit.MINUTES);
    }

    /**
     * shutdown lets a run already in progress finish but stops further periodic runs. Callers
     * reach it only while isInitialized is true, which is when sch is set.
     */
    private void stopPeriodicLog(){
        sch.shutdown();
        sch = null;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    /**
     * Initialize Moga SDK.
     *
     * @param context       Context. Preferably Application context.
     */
    public void initialize(Context context){
        // A second call replaces the executor and receivers of the first.
        if(isInitialized){
            // The earlier receivers and scheduler are released first, so a repeat call does not
            // leave two schedulers posting logs or duplicate receivers.
            unregisterCallBackReceiver(appContext);
            stopPeriodicLog();
        }
        // Stored before the scheduler starts, because every run of the task reads appContext.
        appContext = context.getApplicationContext();
        Prefs.with(context).save("initialized_state", true);
        // getApplicationContext is cast to Application, so the Facebook SDK is set up against the
        // whole app rather than one screen.
        facebookInit((Application)context.getApplicationContext());
        startPeriodicLog();
        isInitialized = true;

        // register broadcast receiver for callback
        registerCallBackReceiver(appContext);
    }

    private void facebookInit(Application application){
        FacebookSdk.sdkInitialize(application);
        AppEventsLogger.activateApp(application);
    }

    private void facebookDeInit(){

    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // setter
    /**
     * Set Moga app code.
     *
     * @param mogaAppCode       Moga app code.
     */
    public void setMogaAppCode(String mogaAppCode){
        // Values go into static MogaParam fields shared by the whole process. They may be set
        // before or after initialize, since the periodic log, logout and reports read the app code
        // when they run.
        MogaParam.setMogaAppCode(mogaAppCode);
    }

    /**
     * Set Moga app key.
     *
     * @param mogaAppKey       Moga app key.
     */
    public void setMogaAppKey(String mogaAppKey){
        MogaParam.setMogaAppKey(mogaAppKey);
    }

    /**
     * Set Moga shared key.
     *
     * @param mogaSharedKey       Moga shared key.
     */
    public void setMogaSharedKey(String mogaSharedKey){
        MogaParam.setMogaSharedKey(mogaSharedKey);
    }

    /**
     * Set Moga merchant id.
     *
     * @param mogaMerchantId       Moga merchant id.
     */
    public void setMogaMerchantId(String mogaMerchantId){
        MogaParam.setMogaMerchantId(mogaMerchantId);
    }

    /**
     * Set Moga channel ads.
     *
     * @param mogaChannelAds       Moga channel ads.
     */
    public void setMogaChannelAds(String mogaChannelAds){
        MogaParam.setMogaChannelAds(mogaChannelAds);
    }

    /**
     * Sets four values in one call. Channel ads is left unchanged and still needs
     * setMogaChannelAds.
     */
    @SuppressWarnings("unused")
    public void setMogaParams(String mogaAppCode, String mogaAppKey, String mogaSharedKey, String mogaMerchantId){
        MogaParam.setMogaAppCode(mogaAppCode);
        MogaParam.setMogaAppKey(mogaAppKey);
        MogaParam.setMogaSharedKey(mogaSharedKey);
        MogaParam.setMogaMerchantId(mogaMerchantId);
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // isSDKInitialized

    private boolean isSDKInitialized(Context context){
        // When not initialized it shows a toast as a side effect. Callers that also call a
        // callback therefore signal the problem twice.
        boolean ready = true;
        if(!isInitialized) {
            ZaitunUtils.showToast(context, context.getString(R.string.mogasdk_message_sdk_not_initialized));
            ready = false;
        }
        return ready;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // Login, Payment

    public void showLogin(Context context, int viewType, MogaLoginCallback mogaLoginCallback1){
        // context, viewType accepted : context must be an activity !
        if(!isSDKInitialized(context)||(MogaLoginActivity.isMogaLoginExist())){
            mogaLoginCallback1.exception(context.getString(R.string.mogasdk_message_sdk_not_initialized));
        }
        else if(!(context instanceof Activity)){
            mogaLoginCallback1.exception(context.getString(R.string.mogasdk_message_general_context_not_activity));
        }
        else{
            // The callback is stored before the login screen starts, so it is in place for the
            // screen's whole lifetime.
            setMogaLoginCallback(mogaLoginCallback1);
            MogaLoginActivity.start(context, viewType);
        }
    }

    @SuppressWarnings("unused")
    public void showPayment(final Context context,
                            final int viewType,
                            final MogaPaymentCallback mogaPaymentCallback,
                            final String email,
                            final String name,
                            final String amount,
                            final String orderId,
                            final String description,
                            final String vendorData){
        // Login state is checked before initialization. A logged-out user goes through showLogin,
        // whose own checks report any setup problem through the wrapper below.
        if(AccountUtils.isAppLogin(context)){
            // your app already login with moga.
            // check for context validity
            if(!isSDKInitialized(context)||(MogaPaymentActivity.isMogaPaymentExist())){
                if(mogaPaymentCallback!=null)
                    mogaPaymentCallback.exception(context.getString(R.string.mogasdk_message_sdk_not_initialized));
            }
            else if(context instanceof Activity){
                setMogaPaymentCallback(mogaPaymentCallback);
                MogaPaymentActivity.start(context,
                        viewType,
                        email,
                        name,
                        amount,
                        orderId,
                        description,
                        vendorData);
            }
            else if(mogaPaymentCallback!=null){
                mogaPaymentCallback.exception(context.getString(R.string.mogasdk_message_general_context_not_activity));
            }
        }
        else{
            // not login, want to go payment !
            getInstance().showLogin(context, viewType, new MogaLoginCallback() {
                @Override
                public void success(String userId, String userEmail, String userName) {
                    // already login
                    MogaGateWay.this.showPayment(context,
                            viewType,
                            mogaPaymentCallback,
                            userEmail,
                            userName,
                            amount,
                            orderId,
                            description,
                            vendorData);
                }

                @Override
                public void error(int errorCode, String message) {
                    if(mogaPaymentCallback!=null)
                        mogaPaymentCallback.error(errorCode, message);
                }

                @Override
                public void exception(String message) {
                    if(mogaPaymentCallback!=null)
                        mogaPaymentCallback.exception(message);
                }
            });
        }
    }

    // merge with google
    public void showPaymentPlusGoogle(final Context context,
                                      final int viewType,
                                      final String googleSKU,
                                      final MogaPaymentCallback mogaPaymentCallback,
                                      final String email,
                                      final String name,
                                      final String amount,
                                      final String orderId,
                                      final String description,
                                      final String vendorData){
        // Same flow as showPayment, except that the Google SKU is passed on to the payment screen.
        if(AccountUtils.isAppLogin(context)){
            // your app already login with moga.
            // check for context validity
            if(!isSDKInitialized(context)||(MogaPaymentActivity.isMogaPaymentExist())){
                if(mogaPaymentCallback!=null)
                    mogaPaymentCallback.exception(context.getString(R.string.mogasdk_message_sdk_not_initialized));
            }
            else if(context instanceof Activity){
                setMogaPaymentCallback(mogaPaymentCallback);
                MogaPaymentActivity.startPlusGoogle(context,
                        googleSKU,
                        viewType,
                        email,
                        name,
                        amount,
                        orderId,
                        description,
                        vendorData);
            }
            else if(mogaPaymentCallback!=null){
                mogaPaymentCallback.exception(context.getString(R.string.mogasdk_message_general_context_not_activity));
            }
        }
        else{
            // not login, want to go payment !
            getInstance().showLogin(context, viewType, new MogaLoginCallback() {
                @Override
                public void success(String userId, String userEmail, String userName) {
                    // already login
                    MogaGateWay.this.showPaymentPlusGoogle(context,
                            viewType,
                            googleSKU,
                            mogaPaymentCallback,
                            userEmail,
                            userName,
                            amount,
                            orderId,
                            description,
                            vendorData);
                }

                @Override
                public void error(int errorCode, String message) {
                    if(mogaPaymentCallback!=null)
                        mogaPaymentCallback.error(errorCode, message);
                }

                @Override
                public void exception(String message) {
                    if(mogaPaymentCallback!=null)
                        mogaPaymentCallback.exception(message);
                }
            });
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // Logout, Validate Token

    public void logout(Context context, MogaLogoutCallback mogaLogoutCallback1){
        // A logout that is still running counts as a failure and gets the not-initialized message.
        // mogaLogoutCallback1 must be non-null.
        if(!isSDKInitialized(context)||(MogaConnectionPoolService.isMogaLogoutRunning())){
            mogaLogoutCallback1.exception(context.getString(R.string.mogasdk_message_sdk_not_initialized));
        }
        else{
            if(AccountUtils.isAppLogin(context)){
                // The callback is kept in the shared slot because the service finishes after this
                // method returns.
                setMogaLogoutCallback(mogaLogoutCallback1);
                // clear account
                String token = AccountUtils.getToken(context);
                String appCode = MogaParam.getMogaAppCode();
                // Starts the request asynchronously with the current token and app code. This
                // method returns before the request completes.
                MogaConnectionPoolService.start(context,
                        MogaConnectionPoolService.PARAM_API_LOGOUT,
                        token,
                        appCode);
            }
            else{
                // user not login
                mogaLogoutCallback1.error(MogaCommonEnum.ERRORCODE_ACTION_FAILED_DUE_TO_NOT_LOGIN, context.getString(R.string.mogasdk_message_you_not_login));
            }
        }
    }

    public void validateToken(Context context, MogaValidateTokenCallback mogaValidateTokenCallback1){
        // Mirrors logout: a validation already running is reported as an exception, and the
        // callback must be non-null.
        if(!isSDKInitialized(context)||(MogaConnectionPoolService.isMogaValidateRunning())){
            mogaValidateTokenCallback1.exception(context.getString(R.string.mogasdk_message_sdk_not_initialized));
        }
        else{
            if(AccountUtils.isAppLogin(context)){
                // The callback is kept in the shared slot because the validation result arrives
                // after this call returns.
                setMogaValidateTokenCallback(mogaValidateTokenCallback1);
                String token = AccountUtils.getToken(context);
                String appCode = MogaParam.getMogaAppCode();
                MogaConnectionPoolService.start(context,
                        MogaConnectionPoolService.PARAM_API_VALIDATE_TOKEN,
                        token,
                        appCode);
            }
            else{
                // user not login
                mogaValidateTokenCallback1.error(MogaCommonEnum.ERRORCODE_ACTION_FAILED_DUE_TO_NOT_LOGIN, context.getString(R.string.mogasdk_message_you_not_login));
            }
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // getUserInfo
    public List<String> getUserData(Context context){
        // Reads the stored account directly and does not check isSDKInitialized.
        return AccountUtils.getUserData(context);
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // In App Billing - Google

    public void activateGoogleInAppBilling(Context context, String googlePlayPublicKey){
        // The new helper replaces any previous one. The ready flag changes only when this helper's
        // setup listener runs.
        mIABHelper = new IabHelper(context, googlePlayPublicKey);
        mIABHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                // A failed setup clears the flag, so later billing calls answer with
                // ERRORCODE_IAB_NOT_READY.
                if (!result.isSuccess()) {
                    mIsIABHelperReady = false;
                    ZaitunUtils.LogE("moga", "In-app Billing setup failed: " + result);
                } else {
                    mIsIABHelperReady = true;
                    ZaitunUtils.LogE("moga", "In-app Billing is set up OK");
                    // Debug logging on the helper is turned on only for builds that MogaConfig
                    // reports as debug.
                    if(MogaConfig.isDebugVersion())
                        mIABHelper.enableDebugLogging(true, "IAB");
                }
            }
        });
    }

    public void deactivateGoogleInAppBilling(){
        if(mIABHelper!=null){
            // dispose can throw IabAsyncInProgressException while an asynchronous operation is
            // running. That exception is only printed, and the references below are cleared either
            // way.
            try{
                mIABHelper.dispose();
            }
            catch (IabHelper.IabAsyncInProgressException e) {
                e.printStackTrace();
            }
        }
        mIABHelper = null;
        mIsIABHelperReady = false;
    }

    /**
     * Reads only the flag. checkAndGoBeforePurchase adds a separate null check on the helper.
     */
    private boolean isIABHelperReady(){
        return mIsIABHelperReady;
    }

    public void payWithGoogleIAB(final Activity activity,
                                 final String googleSKU,
                                 final GooglePaymentCallback googlePaymentCallback,
                                 final int requestCode,
                                 final String email,
                                 final String name,
                                 final String amount,
                                 final String orderId,
                                 final String description,
                                 final String vendorData){
        // A helper that is not ready yields ERRORCODE_IAB_NOT_READY. A null callback is allowed,
        // in which case nothing is reported.
        if(isIABHelperReady())
            checkAndGoBeforePurchase(activity, googleSKU, googlePaymentCallback, requestCode, email, name, amount, orderId, description, vendorData);
        else{
            String errorMessage = activity.getString(R.string.mogasdk_payment_message_iab_not_activated);
            if(googlePaymentCallback!=null)
                googlePaymentCallback.error(MogaCommonEnum.ERRORCODE_IAB_NOT_READY, errorMessage);
        }
    }

    /**
     * Queries owned purchases before buying. The query result decides between re-reporting an item
     * that is still owned and launching a new purchase.
     */
    private void checkAndGoBeforePurchase(final Activity activity,
                                          final String googleSKU,
                                          final GooglePaymentCallback googlePaymentCallback,
                                          final int requestCode,
                                          final String email,
                                          final String name,
                                          final String amount,
                                          final String orderId,
                                          final String description,
                                          final String vendorData){
        // Checks the helper reference as well as the flag, so a helper cleared by
        // deactivateGoogleInAppBilling is not used.
        if(mIABHelper==null || !isIABHelperReady()){
            String errorMessage = activity.getString(R.string.mogasdk_payment_message_iab_not_activated);
            if(googlePaymentCallback!=null)
                googlePaymentCallback.error(MogaCommonEnum.ERRORCODE_IAB_NOT_READY, errorMessage);
        }
        else{
            try {
                mIABHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
                    @Override
                    public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                        if (result.isSuccess()) {
                            // An owned SKU means an earlier purchase was never consumed. The
                            // caller gets an error, and the existing purchase is reported to the
                            // server again, carrying this call's order details.
                            if (inv.hasPurchase(googleSKU)) {
                                String errorMessage = activity.getString(R.string.mogasdk_payment_message_iab_failed_because_previous_item_not_consumed);
                                if (googlePaymentCallback != null)
                                    googlePaymentCallback.error(MogaCommonEnum.ERRORCODE_IAB_PURCHASE_FAILED_ITEM_IN_PROCESS_OF_CONSUMING, errorMessage);
                                Purchase purchase = inv.getPurchase(googleSKU);
                                String token = AccountUtils.getToken(MogaGateWay.this.appContext);
                                String appCode = MogaParam.getMogaAppCode();
                                MogaGoogleReportPoolService.reportGooglePurchase(
                                        MogaGateWay.this.appContext,
                                        MogaGoogleReportPoolService.PARAM_API_REPORT_GOOGLE_PAYMENT,
                                        token,
                                        appCode,
                                        purchase.getSku(),
                                        purchase.getOrderId(),
                                        purchase.getOriginalJson(),
                                        purchase.getSignature(),
                                        email,
                                        name,
                                        amount,
                                        orderId,
                                        description,
                                        vendorData
                                );
                            } else {
                                // A new purchase flow starts only when the SKU is not currently
                                // owned.
                                try {
                                    launchPurchase(activity,
                                            inv,
                                            googleSKU,
                                            googlePaymentCallback,
                                            requestCode,
                                            email,
                                            name,
                                            amount,
                                            orderId,
                                            description,
                                            vendorData);
                                } catch (JSONException jsonException) {
                                    String errorMessage = activity.getString(R.string.mogasdk_payment_message_iab_failed_because_payload_error);
                                    if(googlePaymentCallback!=null)
                                        googlePaymentCallback.error(MogaCommonEnum.ERRORCODE_IAB_PAYLOAD_ERROR, errorMessage);
                                }
                            }
                        } else {
                            // The helper's own message is followed by the try-again text.
                            String errorMessage = result.getMessage() + MogaGateWay.this.appContext.getString(R.string.mogasdk_message_try_again);
                            if (googlePaymentCallback != null)
                                googlePaymentCallback.error(MogaCommonEnum.ERRORCODE_IAB_QUERY_INVENTORY_FAILED, errorMessage);
                        }
                    }
                });
            } catch (IabHelper.IabAsyncInProgressException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Re-reports purchases whose SKUs the report service has recorded and which are still owned.
     * It does nothing unless billing is ready, and a failed query is ignored.
     */
    public void syncPendingGooglePurchase(){
        if(mIABHelper!=null && isIABHelperReady()){
            try{
                mIABHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
                    @Override
                    public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                        if (result.isSuccess()) {
                            // sync current purchase with stored sku
                            new SyncPendingGooglePurchaseAsyncTask().execute(inv);
                        }
                    }
                });
            }
            catch (IabHelper.IabAsyncInProgressException e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Takes the inventory as its only argument. For each recorded SKU that is still owned, it
     * sends the purchase report again, with the order details read back out of the developer
     * payload that launchPurchase attached.
     */
    private class SyncPendingGooglePurchaseAsyncTask extends AsyncTask<Object, Void, Void> {
        @Override
        protected Void doInBackground(Object... objects) {
            Set<String> skuList = MogaGoogleReportPoolService.getSKUList(MogaGateWay.this.appContext);
            // Copied to an array, so the loop works on a snapshot of the stored set.
            Object[] skus = skuList.toArray();

            Inventory inv = (Inventory) objects[0];
            for(Object obj:skus){
                if(inv.hasPurchase((String)obj)){
                    // re-report
                    Purchase purchase = inv.getPurchase((String)obj);
                    String token = AccountUtils.getToken(MogaGateWay.this.appContext);
                    String appCode = MogaParam.getMogaAppCode();
                    String email,
                            name,
                            amount,
                            orderId,
                            description,
                            vendorData;

                    // launchPurchase built this payload with
                    // DevPayloadTokenUtils.getPayloadTokenString, so the same utility can read
                    // each order field back out.
                    String googleRawPayloadToken = purchase.getDeveloperPayload();

                    try{
                        email = DevPayloadTokenUtils.getEmail(googleRawPayloadToken);
                        name = DevPayloadTokenUtils.getName(googleRawPayloadToken);
                        amount = DevPayloadTokenUtils.getAmount(googleRawPayloadToken);
                        orderId = DevPayloadTokenUtils.getOrderId(googleRawPayloadToken);
                        description = DevPayloadTokenUtils.getDescription(googleRawPayloadToken);
                        vendorData = DevPayloadTokenUtils.getVendorData(googleRawPayloadToken);

                        MogaGoogleReportPoolService.reportGooglePurchase(
                                MogaGateWay.this.appContext,
                                MogaGoogleReportPoolService.PARAM_API_REPORT_GOOGLE_PAYMENT,
                                token,
                                appCode,
                                purchase.getSku(),
                                purchase.getOrderId(),
                                purchase.getOriginalJson(),
                                purchase.getSignature(),
                                email,
                                name,
                                amount,
                                orderId,
                                description,
                                vendorData
                        );
                    }
                    catch(JSONException f){
                        // payload broken !!
                    }
                }
            }
            return null;
        }
    }


    /**
     * Issues two inventory queries back to back and logs which path each one takes: success,
     * failure or an exception when starting.
     */
    private void cumaTest(){
        if(mIABHelper!=null && isIABHelperReady()){
            try{
                mIABHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
                    @Override
                    public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                        if (result.isSuccess()) {
                            Log.e("moga","1a");
                        }
                        else{
                            Log.e("moga","1b");
                        }
                    }
                });
            }
            catch (IabHelper.IabAsyncInProgressException e){
                e.printStackTrace();
                Log.e("moga","1c");
            }

            try{
                mIABHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
                    @Override
                    public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                        if (result.isSuccess()) {
                            Log.e("moga","2a");
                        }
                        else{
                            Log.e("moga","2b");
                        }
                    }
                });
            }
            catch (IabHelper.IabAsyncInProgressException e){
                e.printStackTrace();
                Log.e("moga","2c");
            }
        }
    }

    /**
     * Consumes the SKU if it is owned, as consumePurchase does, but ignores every outcome and
     * reports to no callback.
     */
    public void consumeTest(final String googleSKU){
        // consume purchased item
        if(mIABHelper!=null && isIABHelperReady()){
            try{
                mIABHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
                    @Override
                    public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                        if (result.isSuccess()) {
                            if (inv.hasPurchase(googleSKU)) {
                                Purchase purchase = inv.getPurchase(googleSKU);
                                try{
                                    mIABHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
                                        @Override
                                        public void onConsumeFinished(Purchase purchase, IabResult result) {
                                            if (result.isSuccess()) {
                                            } else{
                                            }
                                        }
                                    });
                                }
                                catch (IabHelper.IabAsyncInProgressException e){
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                });
            }
            catch (IabHelper.IabAsyncInProgressException e){
                e.printStackTrace();
            }
        }
        // end consume purchased item
    }

    /**
     * Consumes an owned SKU in two asynchronous steps: an inventory query, then consumeAsync on
     * the found purchase from inside the query listener. Each outcome maps to one callback call,
     * except IabAsyncInProgressException, which is only printed.
     */
    public void consumePurchase(final Context context, final String googleSKU, final GoogleConsumeCallback googleConsumeCallback){
        // consume purchased item
        if(mIABHelper!=null && isIABHelperReady()){
            try{
                mIABHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
                    @Override
                    public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                        if (result.isSuccess()) {
                            // Consuming needs the Purchase object from the inventory, which is why
                            // the query comes first. An unowned SKU yields
                            // ERRORCODE_IAB_CONSUME_FAILED_ITEM_NOT_OWNED.
                            if (inv.hasPurchase(googleSKU)) {
                                Purchase purchase = inv.getPurchase(googleSKU);
                                try{
                                    mIABHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
                                        @Override
                                        public void onConsumeFinished(Purchase purchase, IabResult result) {
                                            if (result.isSuccess()) {
                                                String successMessage = context.getString(R.string.mogasdk_payment_message_iab_consume_success);
                                                if(googleConsumeCallback!=null)
                                                    googleConsumeCallback.success(successMessage);
                                            } else{
                                                String errorMessage = result.getMessage();
                                                if(googleConsumeCallback!=null)
                                                    googleConsumeCallback.error(MogaCommonEnum.ERRORCODE_IAB_CONSUME_FAILED, errorMessage);
                                            }
                                        }
                                    });
                                }
                                catch (IabHelper.IabAsyncInProgressException e){
                                    e.printStackTrace();
                                }
                            }
                            else{
                                String errorMessage = context.getString(R.string.mogasdk_payment_message_iab_item_not_bought_yet);
                                if(googleConsumeCallback!=null)
                                    googleConsumeCallback.error(MogaCommonEnum.ERRORCODE_IAB_CONSUME_FAILED_ITEM_NOT_OWNED, errorMessage);
                            }
                        }
                        else{
                            String errorMessage = result.getMessage();
                            if(googleConsumeCallback!=null)
                                googleConsumeCallback.error(MogaCommonEnum.ERRORCODE_IAB_QUERY_INVENTORY_FAILED, errorMessage);
                        }
                    }
                });
            }
            catch (IabHelper.IabAsyncInProgressException e){
                e.printStackTrace();
            }
        }
        else{
            // Billing that is missing or not ready answers at once, without any query.
            String errorMessage = context.getString(R.string.mogasdk_payment_message_iab_not_activated);
            if(googleConsumeCallback!=null)
                googleConsumeCallback.error(MogaCommonEnum.ERRORCODE_IAB_NOT_READY, errorMessage);
        }
        // end consume purchased item
    }

    /**
     * Returns true only when the helper takes the result. The host activity forwards its
     * onActivityResult here, so that the purchase flow started with requestCode can complete.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data){
        // billing not activated: nothing to handle
        if(mIABHelper==null)
            return false;
        return mIABHelper.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * Opens the purchase screen for the SKU, attaching a developer payload built from the order
     * details so that the sync task can later recover them.
     */
    private void launchPurchase(final Activity activity,
                                Inventory inv,
                                String googleSKU,
                                final GooglePaymentCallback googlePaymentCallback,
                                int requestCode,
                                final String email,
                                final String name,
                                final String amount,
                                final String orderId,
                                final String description,
                                final String vendorData) throws JSONException {
        // getPayloadTokenString is evaluated as an argument before launchPurchaseFlow runs, so its
        // JSONException reaches checkAndGoBeforePurchase before any screen opens.
        try {
            mIABHelper.launchPurchaseFlow(activity,
                    googleSKU,
                    requestCode,
                    new IabHelper.OnIabPurchaseFinishedListener() {
                        @Override
                        public void onIabPurchaseFinished(IabResult result, Purchase info) {
                            // On success the caller is told first. The purchase is then reported
                            // to the server with the same order details that went into the
                            // payload.
                            if (result.isSuccess()) {
                                if (googlePaymentCallback != null)
                                    googlePaymentCallback.success(result.getMessage(),
                                            info.getOriginalJson(),
                                            info.getSignature());

                                // report
                                String token = AccountUtils.getToken(MogaGateWay.this.appContext);
                                String appCode = MogaParam.getMogaAppCode();
                                MogaGoogleReportPoolService.reportGooglePurchase(
                                        MogaGateWay.this.appContext,
                                        MogaGoogleReportPoolService.PARAM_API_REPORT_GOOGLE_PAYMENT,
                                        token,
                                        appCode,
                                        info.getSku(),
                                        info.getOrderId(),
                                        info.getOriginalJson(),
                                        info.getSignature(),
                                        email,
                                        name,
                                        amount,
                                        orderId,
                                        description,
                                        vendorData
                                );
                            } else {
                                // The error code passed on is the helper's response code, not a
                                // MogaCommonEnum value.
                                String errorMessage = result.getMessage() + MogaGateWay.this.appContext.getString(R.string.mogasdk_message_try_again);
                                if (googlePaymentCallback != null)
                                    googlePaymentCallback.error(result.getResponse(), errorMessage);
                            }
                        }
                    }, DevPayloadTokenUtils.getPayloadTokenString(appContext,
                            email,
                            name,
                            amount,
                            orderId,
                            description,
                            vendorData));
        }
        catch (IabHelper.IabAsyncInProgressException e){
            // When another asynchronous helper call is running, no purchase screen opens and the
            // callback receives nothing.
            e.printStackTrace();
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // test or production
    public void usingTestServer(){
        MogaParam.usingTestServer();
    }
    public void usingProductionServer(){
        MogaParam.usingProductionServer();
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // Deinit

    public void deinitialize(){
        // Teardown runs only when initialized, because the receivers and the scheduler exist only
        // then. The fields below are cleared either way, and billing state is left for
        // deactivateGoogleInAppBilling.
        if(isInitialized){
            // clear from memory
            unregisterCallBackReceiver(appContext);
            facebookDeInit();
            stopPeriodicLog();
        }

        // Dropping appContext and the callbacks releases the references to the caller's objects. A
        // later flow first needs initialize again.
        appContext = null;
        mogaLoginCallback = null;
        mogaLogoutCallback = null;
        mogaPaymentCallback = null;
        mogaValidateTokenCallback = null;
        isInitialized = false;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // getter, setter
    public MogaLoginCallback getMogaLoginCallback() {
        // Returns the single stored slot. It is null before any flow has stored a callback and
        // after deinitialize.
        return mogaLoginCallback;
    }

    public void setMogaLoginCallback(MogaLoginCallback mogaLoginCallback) {
        this.mogaLoginCallback = mogaLoginCallback;
    }

    /**
     * Holds the callback of the latest showPayment or showPaymentPlusGoogle that reached the
     * payment screen.
     */
    public MogaPaymentCallback getMogaPaymentCallback() {
        return mogaPaymentCallback;
    }

    public void setMogaPaymentCallback(MogaPaymentCallback mogaPaymentCallback) {
        this.mogaPaymentCallback = mogaPaymentCallback;
    }

    /**
     * Holds the callback of the latest logout that started a request.
     */
    public MogaLogoutCallback getMogaLogoutCallback() {
        return mogaLogoutCallback;
    }

    public void setMogaLogoutCallback(MogaLogoutCallback mogaLogoutCallback) {
        this.mogaLogoutCallback = mogaLogoutCallback;
    }

    /**
     * Holds the callback of the latest validateToken that started a request.
     */
    public MogaValidateTokenCallback getMogaValidateTokenCallback() {
        return mogaValidateTokenCallback;
    }

    public void setMogaValidateTokenCallback(MogaValidateTokenCallback mogaValidateTokenCallback) {
        this.mogaValidateTokenCallback = mogaValidateTokenCallback;
    }
}
