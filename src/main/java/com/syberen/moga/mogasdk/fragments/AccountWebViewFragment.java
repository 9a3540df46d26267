/*
 * Loads an account login page in a WebView by POSTing login parameters to the URL argument, after
 * clearing all cookies, and receives the login result through a JavaScript object registered as
 * "Moga" that forwards to the LoginAccountWebBridge set by the caller. MogaWebViewClient keeps
 * navigation inside the WebView only for the configured host and app path or facebook hosts, and
 * hands other links to ACTION_VIEW. It tracks a per-page success flag, so a finished page either
 * reveals the content or leaves the error text visible. showLoading and hideLoading share the
 * single progressDialog field. The hosting activity must route key events to onKeyDown for back
 * navigation.
 */
package com.syberen.moga.mogasdk.fragments;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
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
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syberen.moga.mogasdk.R;
import com.syberen.moga.mogasdk.callbacks.LoginAccountWebBridge;
import com.syberen.moga.mogasdk.configs.MogaConstant;
import com.syberen.moga.mogasdk.configs.MogaParam;
import com.syberen.moga.mogasdk.core.MogaBaseActivity;
import com.syberen.moga.mogasdk.core.MogaBaseFragment;
import com.syberen.moga.mogasdk.enumerations.MogaCommonEnum;
import com.syberen.moga.mogasdk.utils.ConnectionUtils;
import com.syberen.moga.mogasdk.utils.ZaitunUtils;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * AccountWebViewFragment used for the account login web page.
 */
public final class AccountWebViewFragment extends MogaBaseFragment {
    /**
     * The url and default_message keys are read back in onViewCreated; position is written by
     * newInstance.
     */
    private static final String ARG_POSITION = "position";
    private static final String ARG_URL = "url";
    private static final String ARG_DEFAULT_MESSAGE = "default_message";
    /**
     * Checked by clearHistoryIfQueryExist; nohistory wins, so a URL carrying both parameters keeps
     * its history.
     */
    public static final String QUERY_PARAM_CLEAR_HISTORY = "clearhistory";
    public static final String QUERY_PARAM_NO_HISTORY = "nohistory";
    /**
     * fragment tag.
     */
    public static String FRAGMENT_TAG = "account_webview_fragment_tag";

    /**
     * webview to load the page.
     */
    private WebView webView;
    /**
     * Parent of the main WebView and of every child window added by onCreateWindow, which draw on
     * top of it.
     */
    private FrameLayout webContainer;
    /**
     * text view for showing information when fail to load.
     */
    private TextView infoView;
    /**
     * progress bar, showing progress loading.
     */
    private ProgressBar progressBar;
    /**
     * root view for this fragment.
     */
    private View rootView;
    /**
     * progress dialog for showing loader.
     */
    private ProgressDialog progressDialog;
    /**
     * Text shown instead of the generic not-available message when no URL was given; null or empty
     * falls back to the resource text.
     */
    private String defaultMessage = null;

    /**
     * Receiver of login results from MogaJSInterface.data; while it is null, results from the page
     * are discarded.
     */
    private LoginAccountWebBridge loginWebBridge = null;

    /**
     * Must be set before the page script reports a result, or that result is lost.
     */
    public void setLoginWebBridge(LoginAccountWebBridge loginWebBridge) {
        this.loginWebBridge = loginWebBridge;
    }

    /**
     * Set when a page finishes with an error, so the next received title is replaced by the
     * default toolbar title; cleared after every title.
     */
    private boolean isShowDefaultTitle = false;

    /**
     * factory for this fragment.
     *
     * @param position position of this fragment
     * @return new instance of this fragment
     */
    public static AccountWebViewFragment newInstance(int position, String url) {
        // Passing null makes an empty URL show the generic not-available text.
        return newInstance(position, url, null);
    }

    /**
     * factory for this fragment.
     *
     * @param position position of this fragment
     * @return new instance of this fragment
     */
    public static AccountWebViewFragment newInstance(int position, String url, String defaultMessage) {
        AccountWebViewFragment f = new AccountWebViewFragment();
        // Values go into the arguments bundle, so they are still available when the fragment is
        // re-created.
        Bundle b = new Bundle();
        b.putInt(ARG_POSITION, position);
        b.putString(ARG_URL, url);
        b.putString(ARG_DEFAULT_MESSAGE, defaultMessage);
        f.setArguments(b);

        return f;
    }

    public AccountWebViewFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The lookups below assume the general_webview layout contains all four ids; onDestroyView
        // nulls them again.
        rootView = inflater.inflate(R.layout.general_webview, container, false);
        webView = rootView.findViewById(R.id.general_webview_main_view);
        webContainer = rootView.findViewById(R.id.general_webview_container_view);
        infoView = rootView.findViewById(R.id.general_webview_info_view);
        progressBar = rootView.findViewById(R.id.general_webview_progress_bar);

        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Hides the loading dialog and error text, leaving only the page visible; called from
     * onPageFinished on success.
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
     * A null message is ignored, so the current views stay as they are.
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

    /**
     * Called from onPageStarted: clears any earlier error text before the new page loads.
     */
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
     * Does nothing while a dialog is showing, reshows a dialog that exists but is hidden, and
     * otherwise creates one with the loading message.
     */
    private void showLoading() {
        if (progressDialog == null || !progressDialog.isShowing()) {
            if (progressDialog != null && !progressDialog.isShowing()) {
                progressDialog.show();
            } else {
                progressDialog = ProgressDialog.show(getContext(), "", getContext().getString(R.string.mogasdk_message_please_waiting_loading_content));
            }
        }
    }

    /**
     * Always drops the reference, so the next showLoading builds a fresh dialog.
     */
    private void hideLoading() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A missing URL defaults to "", which sends control to the info branch below.
        String url = ZaitunUtils.getStringFragmentArgument(getArguments(), ARG_URL, "");
        defaultMessage = ZaitunUtils.getStringFragmentArgument(getArguments(), ARG_DEFAULT_MESSAGE, null);
        if (!TextUtils.isEmpty(url)) {
            /** enable header info **/
            HashMap<String, String> headers = new HashMap<>();
            // The header map is only used by the loadUrl fallback; postUrl sends no extra headers.
            headers.put("x-versionname", ZaitunUtils.getVersionNameFromBuildConfig(getContext()));

            webView.setWebViewClient(new MogaWebViewClient());
            webView.setWebChromeClient(new MogaWebChromeClient());

            // JavaScript is required for the page to call the Moga interface; caching is off so
            // every login page is fetched fresh, and multiple windows make window.open reach
            // onCreateWindow.
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            webView.getSettings().setSupportMultipleWindows(true);
            // The SDK version is appended to the default user agent so the server can tell SDK
            // traffic apart.
            webView.getSettings().setUserAgentString(webView.getSettings().getUserAgentString() +
                    " Moga SDK v" + ZaitunUtils.getVersionNameFromBuildConfig(getContext()));

            // Cookies are cleared before loading so an earlier session is not reused; API 21 and
            // later use the asynchronous call, whose callback ignores the result.
            CookieManager cookieManager = CookieManager.getInstance();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                cookieManager.removeAllCookies(new ValueCallback<Boolean>() {
                    @Override
                    public void onReceiveValue(Boolean aBoolean) {

                    }
                });
            } else {
                cookieManager.removeAllCookie();
            }
            // Registered before the page loads so page script can call Moga.data(json); child
            // windows from onCreateWindow do not get this interface.
            webView.addJavascriptInterface(new MogaJSInterface(getActivity().getApplicationContext()), "Moga");

            /**
             * Try to post params when loading webview
             * UnSupportedEncodingException handle:
             * => encoding failure.
             * => load webview without params.
             */
            try {
                // The login parameters are sent as a UTF-8 POST body; only if that encoding is
                // unsupported does the page load by GET with the version header.
                webView.postUrl(url, MogaParam.getPostParamForLogin().getBytes("UTF-8"));
            } catch (UnsupportedEncodingException e1) {
                webView.loadUrl(url, headers);
            }
        } else {
            if (TextUtils.isEmpty(defaultMessage)) {
                showInfo(getResText(R.string.mogasdk_info_not_available).toString());
            } else {
                showInfo(defaultMessage);
            }
        }
    }

    /**
     * Returns "" while the fragment is detached, since getText needs an attached activity.
     */
    private CharSequence getResText(int resource) {
        return isAdded() && getActivity() != null ? getText(resource) : "";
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
     * navigate back to the first (not contain about:blank) and only if history is exist.
     * or
     * close this page.
     */
    public boolean navigateBack() {
        // Walks back through history skipping about:blank entries. Example: history [A,
        // about:blank, B] at index 2: offset -1 hits about:blank, offset -2 finds A, so
        // goBackOrForward(-2) runs. With no such entry the activity finishes.
        String url = null;
        if (webView != null) {
            WebBackForwardList history = webView.copyBackForwardList();
            int index = -1;
            while (webView.canGoBackOrForward(index)) {
                if (!history.getItemAtIndex(history.getCurrentIndex() + index).getUrl().equals("about:blank")) {
                    url = history.getItemAtIndex(history.getCurrentIndex() + index).getUrl();
                    webView.goBackOrForward(index);
                    break;
                }
                index--;
            }
        }
        if (url == null && getActivity() != null) {
            getActivity().finish();
        }

        // Always true, so the back event is consumed whether the page navigated or the activity
        // closed.
        return true;
    }

    /**
     * Not an override; returns false for any key other than back and for non-down actions, so the
     * caller can handle them.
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
     * clear memory when view was destroyed.
     */
    @Override
    public void onDestroyView() {
        // The dialog is dismissed here because its window would otherwise outlive the fragment
        // view.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;

        if (webView != null) {
            // The WebView is detached from its parent before destroy, and every view reference is
            // dropped so the old hierarchy can be freed.
            webContainer.removeView(webView);
            webView.destroy();
        }
        webView = null;
        webContainer = null;
        infoView = null;
        progressBar = null;
        rootView = null;

        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private class MogaWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            // Builds a child WebView filling the container (-1 is MATCH_PARENT), sharing this
            // chrome client but with its own view client and success flag, then hands it back
            // through the transport message; returning true tells WebView the window was created.
            WebView childView = new WebView(getContext());
            childView.getSettings().setJavaScriptEnabled(true);
            childView.setWebChromeClient(this);
            childView.setWebViewClient(new MogaWebViewClient());

            childView.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
            webContainer.addView(childView);

            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(childView);
            resultMsg.sendToTarget();
            return true;
        }

        @Override
        public void onCloseWindow(WebView window) {
            // Removing the view is all that happens; the child WebView itself is not destroyed
            // here.
            webContainer.removeView(window);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            // After a failed page the default toolbar title is used; otherwise titles starting
            // with "http" are skipped so a raw URL is not shown. The cast requires the host
            // activity to be a MogaBaseActivity.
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

    private void clearHistoryIfQueryExist(WebView view, String currentUrl) {
        if (!currentUrl.toLowerCase().equals("about:blank")) {
            Uri uri = Uri.parse(currentUrl);
            final Set<String> args = uri.getQueryParameterNames();
            if (args != null && args.size() > 0) {
                boolean existNoHistoryParam = args.contains(QUERY_PARAM_NO_HISTORY);
                if (!existNoHistoryParam) {
                    boolean existClearHistoryParam = args.contains(QUERY_PARAM_CLEAR_HISTORY);
                    if (existClearHistoryParam) {
                        view.clearHistory();
                    }
                }
            }
        }
    }

    /**
     * Each instance has its own success flag, reset by onPageStarted and cleared by any error that
     * is not an image.
     */
    private class MogaWebViewClient extends WebViewClient {
        /**
         * tell if we success load or not.
         */
        boolean isSuccess = true;

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean isOverride = false;

            // Example: with the configured host and first path segment the link stays in the
            // WebView, as does that host with no path at all (appPath is null); another host opens
            // externally unless it is facebook.com or a subdomain, so m.facebook.com stays inside.
            Uri uri = Uri.parse(url);
            // a link without a host (mail, phone) is opened outside
            String appHost = uri.getHost() != null ? uri.getHost() : "";
            List<String> appPaths = uri.getPathSegments();
            String appPath = null;
            if (appPaths != null && appPaths.size() > 0) {
                appPath = appPaths.get(0);
            }

            /**
             * URL Analyzing:
             * If the host and app path match the server's -> continue loading in the webview,
             * also for facebook hosts,
             * Else: open the url outside and stop load in webview.
             **/
            if (!appHost.equals(MogaConstant.getHostPath())
                || appPath != null && !appPath.equals(MogaConstant.getAppPath())) {
                if (!appHost.equals("facebook.com") && !appHost.endsWith(".facebook.com")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        view.getContext().startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // no app handles this link: it is not loaded at all
                        e.printStackTrace();
                    }
                    // return true to override
                    isOverride = true;
                }
            }

            return isOverride;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            isSuccess = true;
            showProgressBar();
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // The decision to proceed or cancel on a certificate error is left to ConnectionUtils.
            ConnectionUtils.handleWebviewSSLError(getActivity(), handler, error);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // This older callback gets the full failing URL, while the request-based overloads
            // below pass only the path; both feed isPermitWhenNotFound.
            if (!isPermitWhenNotFound(failingUrl)) {
                showInfo(getResText(R.string.mogasdk_something_wrong_for_webview).toString());
                isSuccess = false;
            } else {
                isSuccess = true;
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // The newer callback can fire for any resource of the page, so a failing script or
            // stylesheet also replaces the page with the error text; only image paths are
            // forgiven.
            if (Build.VERSION.SDK_INT >= 21 && isPermitWhenNotFound(request.getUrl().getPath())) {
                isSuccess = true;
            } else {
                showInfo(getResText(R.string.mogasdk_something_wrong_for_webview).toString());
                isSuccess = false;
            }
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            // HTTP error statuses follow the same rule: any non-image resource answering with an
            // error marks the page failed.
            if (Build.VERSION.SDK_INT >= 21 && isPermitWhenNotFound(request.getUrl().getPath())) {
                isSuccess = true;
            } else {
                showInfo(getResText(R.string.mogasdk_something_wrong_for_webview).toString());
                isSuccess = false;
            }
        }

        @Override
        public void onLoadResource(WebView view, String resource) {
            super.onLoadResource(view, resource);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // History is cleared on the finish of failed pages too, since the query check does not
            // look at isSuccess.
            clearHistoryIfQueryExist(view, url);

            if (isSuccess) {
                showContent();
            } else {
                isShowDefaultTitle = true;
            }
        }

        /**
         * indicate if the failing url is a page resource (like images, icon, ...) that may be missing.
         * @param url the failing url or path
         * @return true if the error can be ignored
         */
        private boolean isPermitWhenNotFound(String url) {
            // The check is case-insensitive: "/img/Logo.PNG" is permitted, while "/style.css" is
            // not.
            return url.toLowerCase().endsWith("favicon.ico") || url.toLowerCase().endsWith(".gif") ||
                url.toLowerCase().endsWith(".png") || url.toLowerCase().endsWith(".jpg") ||
                url.toLowerCase().endsWith(".jpeg");
        }
    }

    private class MogaJSInterface {
        Context context;
        public MogaJSInterface(Context context) {
            this.context = context;
        }

        /**
         * Called by page script with a JSON string, on a WebView background thread rather than the
         * UI thread, so bridge callbacks run there too.
         */
        @JavascriptInterface
        public void data(String data) {
            try {
                JSONObject jsonData = new JSONObject(data);
                int result = jsonData.getInt("status_code");
                // status_message is read before the branch, so a success reply without it also
                // ends in the exception callback.
                String message = jsonData.getString("status_message");
                // Example: {"status_code":0,"status_message":"x"} reports the default login
                // failure with "x"; a positive code needs all five fields below.
                if (result <= 0) {
                    if (loginWebBridge != null) {
                        loginWebBridge.error(MogaCommonEnum.ERRORCODE_LOGIN_DEFAULT_FAILED, message);
                    }
                } else {
                    String token = jsonData.getString("token");
                    String userId = jsonData.getString("user_id");
                    String userName = jsonData.getString("user_name");
                    String userEmail = jsonData.getString("user_email");
                    String tokenExpiredDate = jsonData.getString("token_expired");
                    if (loginWebBridge != null) {
                        loginWebBridge.success(token, userId, tokenExpiredDate, userName, userEmail);
                    }
                }
            } catch (JSONException e1) {
                // Malformed JSON or any missing field reports the parser message through exception
                // instead of success or error.
                if (loginWebBridge != null) {
                    loginWebBridge.exception(e1.getMessage());
                }
            }
        }
    }
}
