/*
 * Shows the Moga login page in a web fragment and reports each login outcome to the login callback
 * held by MogaGateWay. Callers use start. With a stored Moga account, start either validates the
 * token, when the app is already marked as logged in, or asks the user to confirm that account.
 * The activity is launched only when there is no account or when validation asks for login. Inside
 * the activity, the fragment reports back through LoginAccountWebBridge, and success stores the
 * new account before the callback is told.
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
import com.syberen.moga.mogasdk.callbacks.LoginAccountWebBridge;
import com.syberen.moga.mogasdk.callbacks.MogaValidateTokenCallback;
import com.syberen.moga.mogasdk.configs.MogaConstant;
import com.syberen.moga.mogasdk.core.MogaBaseActivity;
import com.syberen.moga.mogasdk.core.MogaGateWay;
import com.syberen.moga.mogasdk.enumerations.MogaCommonEnum;
import com.syberen.moga.mogasdk.fragments.AccountWebViewFragment;
import com.syberen.moga.mogasdk.utils.AccountUtils;
import com.syberen.moga.mogasdk.utils.ZaitunUtils;

import java.util.List;

public final class MogaLoginActivity extends MogaBaseActivity implements LoginAccountWebBridge {
    public static final String PARAM_INTENT_VIEW_TYPE = "param_intent_view_type";

    /**
     * Set at the end of onCreate and cleared in onDestroy. Because it is static, it is shared by
     * all instances, so any instance's destroy clears it.
     */
    public static boolean isMogaLoginExist = false;

    public static boolean isMogaLoginExist() {
        return isMogaLoginExist;
    }

    /**
     * Kept so that home presses and key events are offered to the web fragment first; it is nulled
     * in onDestroy.
     */
    AccountWebViewFragment newFragment = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // view type 0 is full screen, anything else is shown as a dialog
        int view_type = ZaitunUtils.getIntIntent(getIntent(), PARAM_INTENT_VIEW_TYPE, MogaCommonEnum.VIEW_TYPE_DIALOG);
        // The theme is set here, before super.onCreate and setContentView, so the window is built
        // with it.
        if (view_type == MogaCommonEnum.VIEW_TYPE_ACTIVITY) {
            setTheme(R.style.MogaThemeFullScreen);
        } else {
            setTheme(R.style.MogaThemeDialog);
        }

        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_layout_moga_login);

        // Initializing Toolbar
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(getText(R.string.mogasdk_login_toolbar_title));

        // Android restores a tagged fragment when the activity is recreated; that copy is removed
        // in its own committed transaction before a new fragment is added.
        AccountWebViewFragment oldFragment = (AccountWebViewFragment) getSupportFragmentManager().findFragmentByTag(
                AccountWebViewFragment.FRAGMENT_TAG);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (oldFragment != null) {
            transaction.remove(oldFragment);
        }

        transaction.commit();
        transaction = getSupportFragmentManager().beginTransaction();
        // A new fragment is built from MogaConstant's login URL each time, so after recreation the
        // login starts again from that URL, and this activity is registered as its bridge.
        newFragment = AccountWebViewFragment.newInstance(100, MogaConstant.getLoginUrl());
        newFragment.setLoginWebBridge(this);
        transaction.replace(R.id.moga_login_main_fragment, newFragment, AccountWebViewFragment.FRAGMENT_TAG);
        transaction.commit();

        isMogaLoginExist = true;

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            // If the fragment's navigateBack returns true the press is consumed; otherwise the
            // activity's normal back handling runs.
            if (newFragment != null && newFragment.navigateBack()) {
                return true;
            }
            onBackPressed();

            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    /** Lets the web fragment handle key events before the activity does. */
    @Override
    public boolean onKeyDown(int _keyCode, KeyEvent _event) {
        if (newFragment != null && newFragment.onKeyDown(_keyCode, _event)) {
            return true;
        }
        return super.onKeyDown(_keyCode, _event);
    }

    @Override
    protected void onDestroy() {
        newFragment = null;
        isMogaLoginExist = false;
        super.onDestroy();
    }

    // user data order: 0 = user id, 1 = display name, 2 = email
    public static void start(final Context context, int viewType) {
        // With a stored Moga account the login page is skipped at first, and the account data read
        // here is reused by each callback below.
        if (AccountUtils.isMogaLogin(context)) {
            final List<String> userData = AccountUtils.getUserData(context);
            // When the app is already marked as logged in, the token is checked through
            // MogaGateWay.validateToken before any result is given.
            if (AccountUtils.isAppLogin(context)) {
                MogaGateWay.getInstance().validateToken(context, new MogaValidateTokenCallback() {

                    @Override
                    public void success(String _userId) {
                        // A valid token whose user id differs from the stored one is reported as
                        // an error instead of a login. success receives indices 0, 2 and 1, so the
                        // arguments arrive as id, email, display name.
                        if (_userId.equals(userData.get(0))) {
                            MogaGateWay.getInstance()
                                    .getMogaLoginCallback()
                                    .success(userData.get(0),
                                            userData.get(2),
                                            userData.get(1));

                        } else {
                            MogaGateWay.getInstance()
                                    .getMogaLoginCallback()
                                    .error(MogaCommonEnum.ERRORCODE_VALIDATETOKEN_USER_ID_NOT_SAME,
                                            context.getString(R.string.mogasdk_message_login_userid_not_same_with_previous));
                        }
                    }

                    @Override
                    public void needlogin(String _message) {
                        // needlogin is the only validation outcome that opens the login page.
                        showLogin(context, viewType);
                    }

                    @Override
                    public void error(int _errorCode, String _message) {
                        // Validation errors and exceptions still report the stored user as logged
                        // in, so a failed check does not stop the login.
                        MogaGateWay.getInstance()
                                .getMogaLoginCallback()
                                .success(userData.get(0),
                                        userData.get(2),
                                        userData.get(1));
                    }

                    @Override
                    public void exception(String _message) {
                        MogaGateWay.getInstance()
                                .getMogaLoginCallback()
                                .success(userData.get(0),
                                        userData.get(2),
                                        userData.get(1));
                    }
                });

            } else {
                // Otherwise the user is asked to confirm the stored account, whose email fills the
                // message. Cancelling runs an empty runnable, so the login callback gets no result
                // in that case.
                ZaitunUtils.showDialog2Option(context, context.getString(R.string.mogasdk_login_confirmation),
                        String.format(context.getString(R.string.mogasdk_login_confirmation_message), userData
                                .get(2)),
                        context.getString(R.string.mogasdk_login_confirmation_ok), new Runnable() {

                            @Override
                            public void run() {
                                // addAppLogin's return value decides between reporting success and
                                // reporting the default login error.
                                if (AccountUtils.addAppLogin(context)) {
                                    MogaGateWay.getInstance()
                                            .getMogaLoginCallback()
                                            .success(userData.get(0),
                                                    userData.get(2),
                                                    userData.get(1));

                                } else {
                                    // fail process
                                    MogaGateWay.getInstance()
                                            .getMogaLoginCallback()
                                            .error(MogaCommonEnum.ERRORCODE_LOGIN_DEFAULT_FAILED,
                                                    context.getString(R.string.mogasdk_login_confirmation_failed));
                                }
                            }

                        }, context.getString(R.string.mogasdk_login_confirmation_cancel), new Runnable() {

                            @Override
                            public void run() {
                                // do nothing

                            }
                        });
            }
        } else {
            // Without a stored Moga account the login page is shown directly.
            showLogin(context, viewType);
        }
    }

    private static void showLogin(Context context, int viewType) {
        // Only the view type travels in the intent, and onCreate reads it back to choose the
        // theme.
        Intent myIntent = new Intent(context, MogaLoginActivity.class);
        myIntent.putExtra(MogaLoginActivity.PARAM_INTENT_VIEW_TYPE, viewType);
        context.startActivity(myIntent);
    }

    /**
     * The new account is saved through AccountUtils before the login callback fires, and then the
     * activity closes.
     */
    @Override
    public void success(String token, String userId, String expired, String displayname, String email) {
        // save to authenticator part
        AccountUtils.addNewAccount(this, token, userId, expired, displayname, email);
        // notify login result.
        MogaGateWay.getInstance().getMogaLoginCallback().success(userId, email, displayname);

        // finish
        finish();
    }

    /**
     * Errors are forwarded but leave the activity open, unlike exception, which also finishes it.
     */
    @Override
    public void error(int code, String msg) {
        MogaGateWay.getInstance().getMogaLoginCallback().error(code, msg);
    }

    @Override
    public void exception(String msg) {
        MogaGateWay.getInstance().getMogaLoginCallback().exception(msg);
        finish();
    }
}
