/*
 * Hosts a payment page in a WebView: the factory packs buyer and order details into fragment
 * arguments, and onViewCreated picks one of two URLs depending on whether a SKU was given, clears
 * cookies and calls openUrl, which POSTs a form-encoded body carrying a SHA-1 checksum.
 * MogaWebViewClient switches between a loading dialog, the page and an info text as pages start,
 * fail or finish, and it finishes the host activity when a URL carries the gpstatus query key.
 * Page script reports results through the "Moga" JavaScript interface, which forwards them to the
 * PaymentWebBridge given to setPaymentWebBridge or posts to the payment URL again. onKeyDown is
 * not a Fragment callback, so it acts only when the host activity forwards key events to it.
 */
package com.syberen.moga.mogasdk.fragments;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syberen.moga.mogasdk.R;
import com.syberen.moga.mogasdk.callbacks.PaymentWebBridge;
import com.syberen.moga.mogasdk.configs.MogaConstant;
import com.syberen.moga.mogasdk.configs.MogaParam;
import com.syberen.moga.mogasdk.core.MogaBaseActivity;
import com.syberen.moga.mogasdk.core.MogaBaseFragment;
import com.syberen.moga.mogasdk.enumerations.MogaCommonEnum;
import com.syberen.moga.mogasdk.utils.AccountUtils;
import com.syberen.moga.mogasdk.utils.ConnectionUtils;
import com.syberen.moga.mogasdk.utils.HashUtils;
import com.syberen.moga.mogasdk.utils.ZaitunUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Webview by Fragment
 *
 */

public final class PaymentWebViewFragment extends MogaBaseFragment {

    public static String FRAGMENT_TAG = "payment_webview_fragment_tag";

    private static final String ARG_POSITION = "position";
    private static final String ARG_DEFAULT_MESSAGE = "default_message";

    /**
     * These keys serve both as Bundle keys written by newInstance and as the keys onViewCreated
     * and openUrl read back, each with an empty-string default.
     */
    public static final String PARAM_EMAIL = "param_email";
    public static final String PARAM_NAME = "param_name";
    public static final String PARAM_AMOUNT = "param_amount";
    public static final String PARAM_ORDERID = "param_orderid";
    public static final String PARAM_DESCRIPTION = "param_description";
    public static final String PARAM_VENDOR_DATA = "param_vendor_data";
    public static final String PARAM_SKU = "param_sku";

    /**
     * URL query keys inspected as pages load: clearhistory wipes the back history unless nohistory
     * is also present, and gpstatus with any value closes the activity.
     */
    public static final String QUERY_PARAM_NO_HISTORY = "nohistory";
    public static final String QUERY_PARAM_CLEAR_HISTORY = "clearhistory";
    public static final String QUERY_PARAM_GP_CLOSE = "gpstatus";


    /**
     * Type code passed to PaymentWebBridge.success when the page reports "google" as the payment
     * method.
     */
    public static final int SUCCESS_TYPE_OPEN_GOOGLE_PAYMENT = 0;

    private View rootView;
    private WebView webView;
    private ProgressDialog progressDialog;
    private TextView infoView;
    private ProgressBar progressBar;

    /**
     * Shown in place of the generic not-available text when no payment URL is available.
     */
    private String defaultMessage = null;

    private PaymentWebBridge paymentWebBridge = null;

    /**
     * Set by onPageFinished after a failed load so that the next received title becomes the fixed
     * payment toolbar title; it is cleared after every title event.
     */
    private boolean isShowDefaultTitle = false;

    public void setPaymentWebBridge(PaymentWebBridge paymentWebBridge){
        this.paymentWebBridge = paymentWebBridge;
    }

    public PaymentWebViewFragment(){

    }

    /**
     * Passes a null default message, so a missing URL falls back to the not-available string
     * resource.
     */
    public static PaymentWebViewFragment newInstance(int sectionNumber, String sku, String email, String name, String amount, String orderId, String description, String vendordata) {
        return newInstance(sectionNumber, sku, null, email, name, amount, orderId, description, vendordata);
    }

    /**
     * All values are stored in the arguments Bundle, which the framework keeps when the fragment
     * is recreated, rather than in fields.
     */
    public static PaymentWebViewFragment newInstance(int sectionNumber, String sku, String defaultMessage, String email, String name, String amount, String orderId, String description, String vendorData) {
        PaymentWebViewFragment fragment = new PaymentWebViewFragment();

        final Bundle args = new Bundle();
        args.putInt(ARG_POSITION, sectionNumber);

        args.putString(ARG_DEFAULT_MESSAGE, defaultMessage);
        args.putString(PARAM_EMAIL, email);
        args.putString(PARAM_NAME, name);
        args.putString(PARAM_AMOUNT, amount);
        args.putString(PARAM_ORDERID, orderId);
        args.putString(PARAM_DESCRIPTION, description);
        args.putString(PARAM_VENDOR_DATA, vendorData);
        args.putString(PARAM_SKU, sku);
        fragment.setArguments(args);


        return fragment;
    }


    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {

        // The inflated layout must contain the three ids looked up below.
        rootView = inflater.inflate(R.layout.general_webview, container, false);

        webView = rootView.findViewById(R.id.general_webview_main_view);
        infoView = rootView.findViewById(R.id.general_webview_info_view);
        progressBar = rootView.findViewById(R.id.general_webview_progress_bar);


        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }


    /**
     * The null checks in these view helpers matter because onDestroyView nulls the view fields
     * while WebView callbacks may still arrive.
     */
    private void showContent() {
        if (webView != null) {
            webView.setVisibility(View.VISIBLE);
        }
        hideLoading();
        if (infoView != null) {
            infoView.setVisibility(View.GONE);
        }
    }

    /**
     * A null info string is ignored entirely, leaving the current views and dialog as they are.
     */
    private void showInfo(String info) {
        if (info != null) {
            if (webView != null) {
                webView.setVisibility(View.GONE);
            }
            hideLoading();
            if (infoView != null) {
                infoView.setText(info);
                infoView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void showProgressBar() {
        if (infoView != null) {
            infoView.setVisibility(View.GONE);
        }
        if (webView != null) {
            webView.setVisibility(View.VISIBLE);
        }
        showLoading();
    }

    /**
     * Reuses a dialog that exists but is hidden, otherwise creates one; because hideLoading always
     * nulls the field, each page start after a hide builds a fresh dialog.
     */
    private void showLoading() {
        if (progressDialog == null || !progressDialog.isShowing()) {
            if (progressDialog != null && !progressDialog.isShowing()) {
                progressDialog.show();
            } else {
                // ProgressDialog.show needs an attached fragment, since getContext() returns null
                // once it is detached.
                progressDialog = ProgressDialog.show(
                        getContext(),
                        "",
                        getContext().getString(R.string.mogasdk_message_please_waiting_loading_content)
                );
            }
        }

    }

    private void hideLoading() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }

    @Override
    public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        defaultMessage = ZaitunUtils.getStringFragmentArgument(
                getArguments(),
                ARG_DEFAULT_MESSAGE,
                null);

        String sku = ZaitunUtils.getStringFragmentArgument(
                getArguments(),
                PARAM_SKU,
                "");

        // A non-empty SKU selects MogaConstant.getPaymentMethodUrl(); otherwise getPaymentUrl() is
        // used. For example, sku "" loads the payment URL and sku "coins_100" loads the
        // payment-method URL.
        boolean isGooglePaymentNeedShown = false;
        if (!TextUtils.isEmpty(sku)) {
            isGooglePaymentNeedShown = true;
        }

        String url = MogaConstant.getPaymentUrl();
        if (isGooglePaymentNeedShown) {
            url = MogaConstant.getPaymentMethodUrl();
        }

        // With an empty URL nothing is loaded and only the info text is shown, preferring
        // defaultMessage over the resource string.
        if (!TextUtils.isEmpty(url)) {
            webView.setWebViewClient(new MogaWebViewClient());
            webView.setWebChromeClient(new MogaWebChromeClient());
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);


            // Page scripts reach MogaJSInterface.data as Moga.data(...); the bridge is given the
            // application context rather than the activity.
            webView.addJavascriptInterface(new MogaJSInterface(getActivity().getApplicationContext()), "Moga");

            // Appends " Moga SDK v" plus the build's version name to the stock user agent, so the
            // server can tell SDK traffic apart.
            webView.getSettings().setUserAgentString(webView.getSettings().getUserAgentString() + " Moga SDK v" + ZaitunUtils.getVersionNameFromBuildConfig(getContext()));

            CookieManager cookieManager = CookieManager.getInstance();

            // removeAllCookies with a callback exists from API 21; older devices use the
            // deprecated synchronous call. Either way the page starts without cookies from earlier
            // sessions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                cookieManager.removeAllCookies(new ValueCallback<Boolean>() {
                    @Override
                    public void onReceiveValue(Boolean aBoolean) {
                    }
                });
            } else {
                cookieManager.removeAllCookie();
            }

            // Must run after the clients and JavaScript interface are attached so the first load
            // is already tracked by them.
            openUrl(view.getContext(), url);

        } else {
            if (TextUtils.isEmpty(defaultMessage)) {
                showInfo(getResText(R.string.mogasdk_info_not_available).toString());
            } else {
                showInfo(defaultMessage);
            }
        }

    }

    /**
     * Builds an application/x-www-form-urlencoded body in a fixed field order and POSTs it. The
     * description field packs "description,amount,1,amount": description "Gems" and amount "10000"
     * give "Gems,10000,1,10000", encoded as "Gems%2C10000%2C1%2C10000". The headers map is used
     * only by the GET fallback in the catch block.
     */
    private void openUrl(Context context, String url){
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("x-versionname", ZaitunUtils.getVersionNameFromBuildConfig(getContext()));

        String email = ZaitunUtils.getStringFragmentArgument(getArguments(), PARAM_EMAIL, "");
        String name = ZaitunUtils.getStringFragmentArgument(getArguments(), PARAM_NAME, "");
        String amount = ZaitunUtils.getStringFragmentArgument(getArguments(), PARAM_AMOUNT, "");
        String orderId = ZaitunUtils.getStringFragmentArgument(getArguments(), PARAM_ORDERID, "");
        String description = ZaitunUtils.getStringFragmentArgument(getArguments(), PARAM_DESCRIPTION, "");
        String vendorData = ZaitunUtils.getStringFragmentArgument(getArguments(), PARAM_VENDOR_DATA, "");

        try {
            String postData = "merchant_id=" + URLEncoder.encode(MogaParam.getMogaMerchantId(), "UTF-8") +
                    "&email=" + URLEncoder.encode(email, "UTF-8") +
                    "&name=" + URLEncoder.encode(name, "UTF-8") +
                    "&amount=" + URLEncoder.encode(amount, "UTF-8") +
                    "&app_id=" + URLEncoder.encode(MogaParam.getMogaAppCode(), "UTF-8") +
                    "&order_id=" + URLEncoder.encode(orderId, "UTF-8") +
                    "&payment_channel=" +
                    "&description=" + URLEncoder.encode(description + "," + amount + "," + "1," + amount, "UTF-8");

            // The token key is always sent, empty when the user is not logged in, so the body has
            // the same set of fields in both cases.
            if (AccountUtils.isAppLogin(getContext())) {
                String token = AccountUtils.getToken(getContext());
                postData += "&token=" + URLEncoder.encode(token, "UTF-8");
            } else {
                postData += "&token=";
            }

            postData += "&vendor_data=" + URLEncoder.encode(vendorData, "UTF-8");

            // SIM operator code (MCC + MNC), only sent when the SIM is ready
            String mccid = "";
            // Only a ready SIM yields an operator code (MCC plus MNC digits, appended unencoded);
            // any other SIM state sends an empty mcc_id.
            TelephonyManager tm = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
            int simState = tm.getSimState();
            switch (simState) {
                case (TelephonyManager.SIM_STATE_READY):
                    mccid = tm.getSimOperator();
                    break;
            }
            postData += "&mcc_id=" + mccid;
            postData += "&payment_type=0";

            // The checksum is SHA-1 over merchant id, amount, app code, order id and shared key
            // joined with no separators, in that order, so the server must concatenate the same
            // values identically; if SHA-1 is unavailable an empty crc is sent.
            try {
                String crc = HashUtils.SHA1(MogaParam.getMogaMerchantId() + amount +
                        MogaParam.getMogaAppCode() + orderId +
                        MogaParam.getMogaSharedKey());
                postData += "&crc=" + URLEncoder.encode(crc, "UTF-8");
            } catch (NoSuchAlgorithmException e) {
                postData += "&crc=";
            }

            // Sends the body as a POST; the catch below instead loads the URL by GET with only the
            // x-versionname header and no form data.
            webView.postUrl(url, postData.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            webView.loadUrl(url, headers);
        }
    }

    /**
     * Fragment.getText throws when the fragment is not attached, so an empty string is returned in
     * that case.
     */
    private CharSequence getResText(int resId) {
        return isAdded() && getActivity() != null ? getText(resId) : "";
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    /**
     * Walks backwards from one step before the current entry, skipping about:blank entries, and
     * jumps to the first real page; with none found it finishes the activity. It always returns
     * true, so the back key is consumed. Example: history [A, about:blank, B] at B: index -1 is
     * blank, index -2 is A, so goBackOrForward(-2) is called.
     */
    public boolean navigateBack() {
        String backTo = null;

        if (webView != null) {
            WebBackForwardList webBackForwardList = webView.copyBackForwardList();
            int index = -1;
            while (webView.canGoBackOrForward(index)) {
                // The offset is relative to the current entry, and canGoBackOrForward has already
                // confirmed that this entry exists.
                WebHistoryItem webHistoryItem = webBackForwardList.getItemAtIndex(webBackForwardList.getCurrentIndex() + index);

                if (!webHistoryItem.getUrl().equals("about:blank")) {
                    backTo = webBackForwardList.getItemAtIndex(webBackForwardList.getCurrentIndex() + index).getUrl();
                    webView.goBackOrForward(index);
                    break;
                }
                index--;
            }
        }

        if (backTo == null) {
            if (getActivity() != null) {
                getActivity().finish();
            }
        }

        return true;
    }

    /**
     * Only the ACTION_DOWN of the back key is handled; every other key or action returns false so
     * the caller can process it.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    return navigateBack();
            }
        }

        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * The dialog is dismissed first because it is bound to the activity window; the WebView is
     * detached from its parent before destroy(), and the nulled fields make later helper calls
     * skip view work.
     */
    @Override
    public void onDestroyView() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;

        if (webView != null) {
            ((ViewGroup) rootView).removeView(webView);
            webView.destroy();
        }
        webView = null;
        infoView = null;
        progressBar = null;
        rootView = null;

        super.onDestroyView();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }



    /**
     * For example ".../done?clearhistory=1" clears the back list, while
     * "?clearhistory=1&nohistory=1" or a URL without a query leaves it untouched.
     */
    private void clearHistoryIfQueryExist(WebView view, String url) {
        if (!url.toLowerCase().equals("about:blank")) {
            Uri uri = Uri.parse(url);
            Set<String> paramKeys = uri.getQueryParameterNames();

            if (paramKeys != null && paramKeys.size() > 0) {
                if (!paramKeys.contains(QUERY_PARAM_NO_HISTORY) &&
                        paramKeys.contains(QUERY_PARAM_CLEAR_HISTORY)) {
                    view.clearHistory();
                }
            }
        }
    }



    private class MogaWebChromeClient extends WebChromeClient {
        public MogaWebChromeClient() {

        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
        }

        /**
         * The host activity must be a MogaBaseActivity with a support action bar. After a failed
         * load the fixed payment title is shown; otherwise the page title is used unless it begins
         * with "http", such as a bare URL.
         */
        @Override
        public void onReceivedTitle(WebView view, String title) {
            if (getActivity() != null) {
                if (isShowDefaultTitle) {
                    ((MogaBaseActivity) getActivity()).getSupportActionBar().setTitle(R.string.mogasdk_payment_toolbar_title);
                } else {

                    if (!title.startsWith("http")) {
                        ((MogaBaseActivity) getActivity()).getSupportActionBar().setTitle(title);
                    }
                }
            }

            isShowDefaultTitle = false;
        }
    }

    private class MogaWebViewClient extends WebViewClient {
        /**
         * Reset on each page start, set false by any error for a non-image resource during that
         * load, and read by onPageFinished to choose between showing the page and keeping the
         * error text.
         */
        boolean isSuccess = true;

        public MogaWebViewClient() {

        }


        /**
         * Any URL whose query contains the gpstatus key, whatever its value, finishes the host
         * activity.
         */
        private void closeIfNeeded(String url) {
            //Try if has GooglePayment callback
            Uri uri = Uri.parse(url);
            Set<String> paramKeys = uri.getQueryParameterNames();

            if (paramKeys != null && paramKeys.size() > 0) {
                if (paramKeys.contains(QUERY_PARAM_GP_CLOSE)) {
                    if (getActivity() != null) {
                        getActivity().finish();
                    }
                }
            }
        }


        /**
         * Returning false lets the WebView load the URL itself; the close check runs before the
         * navigation.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            closeIfNeeded(url);
            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            isSuccess = true;

            showProgressBar();
        }


        /**
         * This older callback receives the full failing URL, whereas the API 21 callbacks below
         * check only the request path.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            if (!isPermitWhenNotFound(failingUrl)) {
                showInfo(getResText(R.string.mogasdk_something_wrong_for_webview).toString());
                isSuccess = false;
            } else {
                isSuccess = true;
            }

        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Checking only the path keeps a query string from hiding an image suffix:
            // "/img/logo.PNG?v=2" is tolerated, while "/pay/submit" replaces the page with the
            // error text.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ||
                    !isPermitWhenNotFound(request.getUrl().getPath())) {

                showInfo(getResText(R.string.mogasdk_something_wrong_for_webview).toString());
                isSuccess = false;
            } else {
                isSuccess = true;
            }

        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // The decision to proceed or cancel on a certificate error is left to ConnectionUtils
            // with the current activity.
            ConnectionUtils.handleWebviewSSLError(getActivity(), handler, error);
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ||
                    !isPermitWhenNotFound(request.getUrl().getPath())) {

                showInfo(getResText(R.string.mogasdk_something_wrong_for_webview).toString());
                isSuccess = false;
            } else {
                isSuccess = true;
            }
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
        }

        /**
         * History is cleared first in every case. After a successful load the content is shown and
         * the gpstatus check runs 1000 ms later, once the page is visible; after a failure the
         * error text stays and the next title is replaced.
         */
        @Override
        public void onPageFinished(final WebView view, final String url) {
            clearHistoryIfQueryExist(view, url);

            if (isSuccess) {
                showContent();

                // A Handler created with no looper binds to the current thread's looper, which
                // here is the UI thread that delivers WebViewClient callbacks.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        closeIfNeeded(url);
                    }
                }, 1000);
            }else {
                isShowDefaultTitle = true;
            }
        }

        /**
         * The match is case-insensitive on the suffix only, so errors for a favicon or for gif,
         * png, jpg or jpeg resources leave the loaded page in place.
         */
        private boolean isPermitWhenNotFound(String url) {
            if (url.toLowerCase().endsWith("favicon.ico") ||
                    url.toLowerCase().endsWith(".gif") ||
                    url.toLowerCase().endsWith(".png") ||
                    url.toLowerCase().endsWith(".jpg") ||
                    url.toLowerCase().endsWith(".jpeg")) {
                return true;
            }
            return false;
        }
    }

    private class MogaJSInterface {
        Context context;

        public MogaJSInterface(Context context) {
            this.context = context;
        }

        /**
         * Expects JSON with status_code and status_message; a status_code of 0 is a failure, and
         * any other value requires payment_method. For example
         * {"status_code":1,"status_message":"ok","payment_method":"google"} calls success(0, sku);
         * a missing key or malformed JSON goes to exception().
         */
        @JavascriptInterface
        public void data(String data) {
            String sku, status_message, payment_method;
            int status_code;

            try {
                JSONObject jsonObject = new JSONObject(data);

                status_code = jsonObject.getInt("status_code");
                status_message = jsonObject.getString("status_message");

                if (status_code == 0) {
                    if (paymentWebBridge != null) {
                        paymentWebBridge.error(MogaCommonEnum.ERRORCODE_PAYMENT_DEFAULT_FAILED, status_message);
                    }
                } else {
                    payment_method = jsonObject.getString("payment_method");

                    if ("google".equalsIgnoreCase(payment_method)) {
                        sku = ZaitunUtils.getStringFragmentArgument(getArguments(), PARAM_SKU, "");
                        paymentWebBridge.success(SUCCESS_TYPE_OPEN_GOOGLE_PAYMENT, sku);
                    } else if ("99pay".equalsIgnoreCase(payment_method)) {
                        // openUrl touches the WebView, which must happen on the UI thread, so the
                        // call is posted there from the JavaScript thread.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                openUrl(context, MogaConstant.getPaymentUrl());
                            }

                        });
                    } else {
                        if (paymentWebBridge != null) {
                            paymentWebBridge.error(MogaCommonEnum.ERRORCODE_PAYMENT_METHOD_UNKNOWN, status_message);
                        }
                    }
                }

            } catch (JSONException e) {
                if (paymentWebBridge != null) {
                    paymentWebBridge.exception(e.getMessage());
                }
            }
        }
    }
}
