package com.syberen.moga.mogasdk.gateway;

import android.content.Context;

import com.syberen.moga.mogasdk.callbacks.MogaLoginCallback;
import com.syberen.moga.mogasdk.callbacks.MogaLogoutCallback;
import com.syberen.moga.mogasdk.callbacks.MogaPaymentCallback;
import com.syberen.moga.mogasdk.callbacks.MogaValidateTokenCallback;
import com.syberen.moga.mogasdk.core.MogaGateWay;

import java.util.List;

/**
 * Moga public interface
 * 
 */

public final class Moga {
	/**
	 * set new context for this SDK.
	 * @param app application context
	 */
	public static void initialize(Context app) {
		// Every method forwards to the single MogaGateWay instance. This class keeps no state of
		// its own, so settings made here live in that instance.
		MogaGateWay.getInstance().initialize(app);
	}
	
	/**
	 * set API AppCode
	 * @param mogaAppCode API AppCode
	 */
	public static void setMogaAppCode(String mogaAppCode) {
		MogaGateWay.getInstance().setMogaAppCode(mogaAppCode);
	}
	
	/**
	 * Set API AppKey
	 * @param mogaAppKey API AppKey
	 */
	public static void setMogaAppKey(String mogaAppKey) {
		MogaGateWay.getInstance().setMogaAppKey(mogaAppKey);
	}
	
	/**
	 * Set Pay SharedKey
	 * @param paySharedKey Pay SharedKey
	 */
	public static void setPaySharedKey(String paySharedKey) {
		// The public name says "Pay", but the value is stored through setMogaSharedKey.
		MogaGateWay.getInstance().setMogaSharedKey(paySharedKey);
	}
	
	/**
	 * Set Pay MerchantId
	 * @param payMerchantId Pay MerchantId
	 */
	public static void setPayMerchantId(String payMerchantId) {
		// The public name says "Pay", but the value is stored through setMogaMerchantId.
		MogaGateWay.getInstance().setMogaMerchantId(payMerchantId);
	}
	
	/**
	 * to shorting set params. each params can be assigned by {@link #setMogaAppCode(String)}, {@link #setMogaAppKey(String)}, {@link #setPaySharedKey(String)}, {@link #setPayMerchantId(String)}.
	 * @param mogaAppCode API AppCode
	 * @param mogaAppKey API AppKey
	 * @param mogaSharedKey Pay SharedKey
	 * @param mogaMerchantId Pay MerchantId
	 */
	public static void setMogaParams(String mogaAppCode, String mogaAppKey, String mogaSharedKey, String mogaMerchantId) {
		// This sets all four values in one call, with the same effect as the four separate
		// setters.
		MogaGateWay.getInstance().setMogaParams(mogaAppCode, mogaAppKey, mogaSharedKey, mogaMerchantId);
	}
	
	/**
	 * Set Pay ChannelAds
	 * @param mogaChannelAds Pay ChannelAds
	 */
	public static void setMogaChannelAds(String mogaChannelAds) {
		MogaGateWay.getInstance().setMogaChannelAds(mogaChannelAds);
	}
	
	/**
	 * Show Moga Login Form
	 * @param context application or activity context
	 * @param runType how the form is shown
	 * @param mogaLoginCallback you can get login progress result from this callback.
	 */
	public static void login(Context context, int runType, MogaLoginCallback mogaLoginCallback) {
		MogaGateWay.getInstance().showLogin(context, runType, mogaLoginCallback);
	}
	
	/** Show Moga Payment Form
	 * @param context application or activity context
	 * @param runType how the form is shown
	 * @param paymentEmail set email for payment
	 * @param paymentAmount set nominal for payment
	 * @param paymentOrderId set order id for payment
	 * @param paymentDescription set description for payment
	 * @param paymentVendorData set vendor data for payment
	 */
	public static void purchase(Context context, int runType, String paymentEmail, String paymentName, String paymentAmount, String paymentOrderId,
			String paymentDescription, String paymentVendorData) {
		// Unlike purchasePlusGoogle, this takes no callback. The third argument to showPayment is
		// passed as null.
		MogaGateWay.getInstance().showPayment(context, runType, null, paymentEmail, paymentName, paymentAmount, paymentOrderId, paymentDescription, paymentVendorData);
	}
	
	/**
	 * Show Google Play Checkout plus prepurchase item page
	 * @param context application activity context
	 * @param mogaPaymentCallback you will get the result from this callback.
	 * @param paymentGoogleSKU set Google SKU payment
	 * @param paymentEmail set email for payment
	 * @param paymentAmount set nominal for payment
	 * @param paymentOrderId set order id for payment
	 * @param paymentDescription set description for payment
	 * @param paymentVendorData set vendor data for payment
	 */
	public static void purchasePlusGoogle(Context context, int runType, MogaPaymentCallback mogaPaymentCallback,
			String paymentGoogleSKU, String paymentEmail, String paymentName, String paymentAmount, String paymentOrderId,
			String paymentDescription, String paymentVendorData) {
		// The argument order differs from this method's own signature: the SKU comes before the
		// callback here. Keep this order when editing, since both are passed positionally.
		MogaGateWay.getInstance().showPaymentPlusGoogle(context, runType, paymentGoogleSKU, mogaPaymentCallback, paymentEmail, paymentName, paymentAmount, paymentOrderId,
				paymentDescription, paymentVendorData);
	}
	
	/**
	 * consume unfinished Google purchase for testing.
	 * @param itemId Google Play SKU_ID
	 */
	public static void consumeTest(String itemId) {
		MogaGateWay.getInstance().consumeTest(itemId);
	}
	
	/**
	 * sync Pending Google purchase
	 */
	public static void syncPendingGooglePurchase() {
		MogaGateWay.getInstance().syncPendingGooglePurchase();
	}
	
	/**
	 * activate Google inapp billing service
	 * @param context - activity application
	 * @param publicKey - google public key
	 */
	public static void activateGoogleInAppBilling(Context context, String publicKey) {
		MogaGateWay.getInstance().activateGoogleInAppBilling(context, publicKey);
	}
	
	/**
	 * deactivate service Google inapp billing service
	 */
	public static void deactivateGoogleInAppBilling() {
		MogaGateWay.getInstance().deactivateGoogleInAppBilling();
	}
	
	/**
	 * get cached user data of the logged in user.
	 * @param context application or activity context.
	 * @return String list.
	 */
	public static List<String> getUserData(Context context) {
		// The list is whatever the gateway returns for the cached user. This method adds no checks
		// of its own.
		return MogaGateWay.getInstance().getUserData(context);
	}
	
	/**
	 * Moga Logout function
	 * @param context application or activity context.
	 * @param logoutCallback progress result callback.
	 */
	public static void logout(Context context, MogaLogoutCallback logoutCallback) {
		MogaGateWay.getInstance().logout(context, logoutCallback);
	}
	
	/**
	 * Validate Device token
	 * @param context application or activity context.
	 * @param validateTokenCallback progress result callback.
	 */
	public static void validateToken(Context context, MogaValidateTokenCallback validateTokenCallback) {
		MogaGateWay.getInstance().validateToken(context, validateTokenCallback);
	}
	
	/**
	 * set SDK to running under testing environment.
	 */
	public static void usingTestServer() {
		// This switch and usingProductionServer change the same gateway instance, so the last call
		// made wins.
		MogaGateWay.getInstance().usingTestServer();
	}
	
	/**
	 * set SDK to running under production environment.
	 */
	public static void usingProductionServer() {
		MogaGateWay.getInstance().usingProductionServer();
	}
	
	/**
	 * release the SDK.
	 */
	public static void deinitialize() {
		MogaGateWay.getInstance().deinitialize();
	}
}
