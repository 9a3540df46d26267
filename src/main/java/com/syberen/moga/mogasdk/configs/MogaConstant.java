/*
 * Builds the service URLs by joining a base URL with fixed endpoint paths. The base is chosen on
 * every call from MogaParam.isUsingTestServer, so switching servers at runtime changes later URLs
 * straight away. It also holds the keys used for the account values and a periodic log interval.
 */
package com.syberen.moga.mogasdk.configs;

public final class MogaConstant {
    public static final String INITIALIZED_STATE = "initialized_state";
    private static String BASE_URL_TEST = "http://staging.gameplatform.example/game_platform/index.php?/";
    private static String BASE_URL = "https://api.gameplatform.example/";

    public static String HOST_PATH_TEST = "staging.gameplatform.example";
    public static String HOST_PATH = "api.gameplatform.example";

    public static String APP_PATH_TEST = "game_platform";
    public static String APP_PATH = "webservice";

    /**
     * These paths are joined once, at class load, from APP_PATH and not from getAppPath, so they
     * carry the "webservice" segment on both servers; for example, the test login URL ends in
     * "webservice/request". Later changes to APP_PATH do not affect them.
     */
    private static String LOGIN_PATH = APP_PATH + "/request";
    private static String LOGOUT_PATH = APP_PATH + "/logout";
    private static String VALIDATE_TOKEN_PATH = APP_PATH + "/validate_token";
    private static String PAYMENT_METHOD_PATH = APP_PATH + "/payment_method";
    private static String ACTIVITY_LOG_PATH = APP_PATH + "/userLog";

    /**
     * Unlike the paths above, the payment paths sit directly under the base URL, with no app-path
     * segment.
     */
    private static String PAYMENT_PATH = "Pay/request";
    private static String PAYMENT_VALIDATION_PATH = "Callback/GooglePay";

    private static String getBaseUrl() {
        return MogaParam.isUsingTestServer() ? BASE_URL_TEST : BASE_URL;
    }

    public static String getHostPath() {
        return MogaParam.isUsingTestServer() ? HOST_PATH_TEST : HOST_PATH;
    }

    /**
     * Gives the server-specific segment ("game_platform" on test, "webservice" on production),
     * which the URL getters here do not use.
     */
    public static String getAppPath() {
        return MogaParam.isUsingTestServer() ? APP_PATH_TEST : APP_PATH;
    }

    public static String getLoginUrl() {
        return getBaseUrl() + LOGIN_PATH;
    }

    public static String getPaymentUrl(){
        return getBaseUrl() + PAYMENT_PATH;
    }

    public static String getPaymentValidationUrl(){
        return getBaseUrl() + PAYMENT_VALIDATION_PATH;
    }

    public static String getLogoutUrl() {
        return getBaseUrl() + LOGOUT_PATH;
    }

    public static String getValidateTokenUrl() {
        return getBaseUrl() + VALIDATE_TOKEN_PATH;
    }

    public static String getPaymentMethodUrl() {
        return getBaseUrl() + PAYMENT_METHOD_PATH;
    }

    public static String getActivityLogUrl() {
        return getBaseUrl() + ACTIVITY_LOG_PATH;
    }

    public static final String ACCOUNT_PARAM_USER_NAME = "account_param_username";
    public static final String ACCOUNT_PARAM_USER_ID = "account_param_userid";
    public static final String ACCOUNT_PARAM_TOKEN = "account_param_token";
    public static final String ACCOUNT_PARAM_TOKEN_EXPIRED = "account_param_token_expired";
    public static final String ACCOUNT_PARAM_USER_EMAIL = "account_param_useremail";
    public static final String ACCOUNT_VALUE_APP_LOGIN = "app_login";
    public static final int PERIODIC_LOG_INTERVAL = 10;
}
