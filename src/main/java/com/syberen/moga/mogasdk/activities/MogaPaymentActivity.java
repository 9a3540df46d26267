/*
 * Shows a payment web page in a fragment, then either finishes or hands off to Google in-app
 * billing, depending on the fragment's answer. Callers launch it through start or startPlusGoogle,
 * which pack the order fields and the view type into intent extras. onCreate reads those extras
 * into fields, builds the fragment and registers this activity as its PaymentWebBridge. When the
 * bridge's success asks for Google payment, MogaGateWay runs the purchase and receives the billing
 * result via onActivityResult. The app's MogaPaymentCallback then gets the outcome, and the
 * activity finishes.
 */
package com.syberen.moga.mogasdk.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import com.syberen.moga.mogasdk.R;
import com.syberen.moga.mogasdk.callbacks.GooglePaymentCallback;
import com.syberen.moga.mogasdk.callbacks.PaymentWebBridge;
import com.syberen.moga.mogasdk.core.MogaBaseActivity;
import com.syberen.moga.mogasdk.core.MogaGateWay;
import com.syberen.moga.mogasdk.enumerations.MogaCommonEnum;
import com.syberen.moga.mogasdk.fragments.PaymentWebViewFragment;
import com.syberen.moga.mogasdk.utils.ZaitunUtils;

public final class MogaPaymentActivity extends MogaBaseActivity implements PaymentWebBridge {
    public static final String PARAM_INTENT_VIEW_TYPE = "param_intent_view_type";
    public static final String PARAM_VENDOR_DATA = "param_vendor_data";
    public static final String PARAM_SKU = "param_sku";
    public static final String PARAM_NAME = "param_name";
    public static final String PARAM_EMAIL = "param_email";
    public static final String PARAM_DESCRIPTION = "param_description";
    public static final String PARAM_ORDERID = "param_orderid";
    public static final String PARAM_AMOUNT = "param_amount";
    private static final int REQUEST_CODE_FOR_PURCHASE = 1001;
    /**
     * Set true at the end of onCreate and false in onDestroy, so other code can tell whether a
     * payment screen is currently alive.
     */
    public static boolean isMogaPaymentExist = false;
    /**
     * Cleared in onDestroy so the fragment is no longer referenced once the activity goes away.
     */
    PaymentWebViewFragment newFragment = null;
    /**
     * The order fields from here down are read from the intent in onCreate and reused in success
     * when starting a Google purchase; an extra that is absent is stored as an empty string.
     */
    private String email = null;
    private String name = null;
    private String amount = null;
    private String orderId = null;
    private String description = null;
    private String vendorData = null;
    private String sku = null;

    public static boolean isMogaPaymentExist() {
        return isMogaPaymentExist;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // view type 0 is full screen, anything else is shown as a dialog
        int viewType = ZaitunUtils.getIntIntent(getIntent(), PARAM_INTENT_VIEW_TYPE, MogaCommonEnum.VIEW_TYPE_DIALOG);
        if(viewType == MogaCommonEnum.VIEW_TYPE_ACTIVITY)
            setTheme(R.style.MogaThemeFullScreen);
        else
            setTheme(R.style.MogaThemeDialog);
        // The theme is applied before super.onCreate so the window is created with the full-screen
        // or dialog style.
        super.onCreate(savedInstanceState);

        // A window feature has to be requested before setContentView, so this call must stay above
        // the layout inflation.
        requestWindowFeature(Window.FEATURE_NO_TITLE);


        setContentView(R.layout.activity_layout_moga_login);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(getText(R.string.mogasdk_payment_toolbar_title));

        // A fragment restored under the same tag is removed first; the replace below then installs
        // a fresh one built from this intent, with its bridge pointing at this activity.
        PaymentWebViewFragment oldFragment = (PaymentWebViewFragment) getSupportFragmentManager().findFragmentByTag(PaymentWebViewFragment.FRAGMENT_TAG);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (oldFragment != null)
            transaction.remove(oldFragment);
        transaction.commit();

        transaction = getSupportFragmentManager().beginTransaction();

        email = ZaitunUtils.getStringIntent(getIntent(), PARAM_EMAIL, "");
        name = ZaitunUtils.getStringIntent(getIntent(), PARAM_NAME, "");
        amount = ZaitunUtils.getStringIntent(getIntent(), PARAM_AMOUNT, "");
        orderId = ZaitunUtils.getStringIntent(getIntent(), PARAM_ORDERID, "");
        description = ZaitunUtils.getStringIntent(getIntent(), PARAM_DESCRIPTION, "");
        vendorData = ZaitunUtils.getStringIntent(getIntent(), PARAM_VENDOR_DATA, "");
        sku = ZaitunUtils.getStringIntent(getIntent(), PARAM_SKU, "");
        // startPlusGoogle puts an SKU in the intent and start does not, so here sku is the
        // caller's value or an empty string.
        newFragment = PaymentWebViewFragment.newInstance(100, sku, email, name, amount, orderId, description, vendorData);
        // Without this link the fragment's success, error and exception results would not reach
        // this activity.
        newFragment.setPaymentWebBridge(this);
        transaction.replace(R.id.moga_login_main_fragment, newFragment, PaymentWebViewFragment.FRAGMENT_TAG);
        transaction.commit();
        isMogaPaymentExist = true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Returning true with no items added shows an empty options menu; the toolbar's home arrow
        // is handled separately.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // The toolbar's up arrow behaves like the back key, closing the screen.
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        newFragment = null;
        isMogaPaymentExist = false;
        super.onDestroy();
    }

    /**
     * Starts the payment screen without a Google SKU.
     */
    public static void start(Context ctx, int intentViewType, String email, String name, String amount, String orderId, String description, String vendorData) {
        Intent intent = new Intent(ctx, MogaPaymentActivity.class);
        intent.putExtra(PARAM_EMAIL, email);
        intent.putExtra(PARAM_NAME, name);
        intent.putExtra(PARAM_AMOUNT, amount);
        intent.putExtra(PARAM_ORDERID, orderId);
        intent.putExtra(PARAM_DESCRIPTION, description);
        intent.putExtra(PARAM_VENDOR_DATA, vendorData);
        intent.putExtra(PARAM_INTENT_VIEW_TYPE, intentViewType);
        ctx.startActivity(intent);
    }

    /**
     * Same as start, but it also passes the SKU that onCreate hands to the fragment.
     */
    public static void startPlusGoogle(Context ctx, String sku, int intentViewType, String email, String name, String amount, String orderId, String description, String vendorData) {
        Intent intent = new Intent(ctx, MogaPaymentActivity.class);
        intent.putExtra(PARAM_EMAIL, email);
        intent.putExtra(PARAM_NAME, name);
        intent.putExtra(PARAM_AMOUNT, amount);
        intent.putExtra(PARAM_ORDERID, orderId);
        intent.putExtra(PARAM_DESCRIPTION, description);
        intent.putExtra(PARAM_VENDOR_DATA, vendorData);
        intent.putExtra(PARAM_SKU, sku);
        intent.putExtra(PARAM_INTENT_VIEW_TYPE, intentViewType);
        ctx.startActivity(intent);
    }

    @Override
    public void success(int method, String googleSku) {
        // method 0 means the purchase goes through Google in-app billing
        if (method == PaymentWebViewFragment.SUCCESS_TYPE_OPEN_GOOGLE_PAYMENT) {
            // The purchase uses REQUEST_CODE_FOR_PURCHASE and the order fields kept from onCreate;
            // every outcome is relayed to the app's MogaPaymentCallback, and then the activity
            // finishes.
            MogaGateWay.getInstance().payWithGoogleIAB(this, googleSku, new GooglePaymentCallback() {
                @Override
                public void success(String orderId, String purchaseData, String signature) {

                    MogaGateWay.getInstance().getMogaPaymentCallback().success(orderId, purchaseData, signature);
                    MogaPaymentActivity.this.finish();
                }

                @Override
                public void error(int errorCode, String errorMessage) {
                    MogaGateWay.getInstance().getMogaPaymentCallback().error(errorCode, errorMessage);
                    MogaPaymentActivity.this.finish();
                }

                @Override
                public void needConsumeItem(String sku, String purchaseData) {
                    // When the purchase succeeds but the item still needs consuming, the app hears
                    // successButConsumeFail rather than success.
                    MogaGateWay.getInstance().getMogaPaymentCallback().successButConsumeFail(sku, purchaseData);
                    MogaPaymentActivity.this.finish();
                }
            }, REQUEST_CODE_FOR_PURCHASE, email, name, amount, orderId, description, vendorData);
        }else{

            // On the non-Google path the activity just closes; no MogaPaymentCallback method is
            // called from here.
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // MogaGateWay gets the first look at every result so the billing response started in
        // success reaches it; only results it does not handle go to the default handling.
        if (!MogaGateWay.getInstance().handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void error(int errorCode, String errorData) {
        // Fragment errors and exceptions only close the screen; they are not forwarded to the
        // app's MogaPaymentCallback.
        finish();
    }

    @Override
    public void exception(String exceptionData) {
        finish();
    }
}
