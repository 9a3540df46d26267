/*
 * Part of the host stand-in: the Android system's part around the app under Robolectric. It
 * starts the server and billing stand-ins, lets Android create the app and its game screen, and
 * after each of the game's calls runs what Android would: the main looper, started services,
 * started and finished screens. It plays the browser for the web page on top.
 */
package com.melvivan.moga.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.melvivan.moga.GameActivity;
import com.syberen.moga.mogasdk.R;
import com.syberen.moga.mogasdk.gateway.Moga;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public final class Device {
    public final Application app;
    public final MogaServers servers;
    public final PlayBillingStandIn billing;
    public final ActivityController<GameActivity> game;
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private final PrintStream console = System.out;
    private int toasts;
    private int posts = RecordingShadowWebView.POSTS.size();
    private Activity shownOnTop;

    private Device() throws Exception {
        System.setOut(new PrintStream(new Tee(console, printed), true));
        app = RuntimeEnvironment.getApplication();
        servers = MogaServers.start();
        Moga.usingTestServer();
        billing = new PlayBillingStandIn(app);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(PlayBillingStandIn.BIND_ACTION).setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "BillingService"), billing);
        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("358240051111110");
        toasts = ShadowToast.shownToastCount();
        game = Robolectric.buildActivity(GameActivity.class).setup();
        settle();
    }

    /** Android has created the app (from the manifest); this starts the game screen on it. */
    public static Device start() throws Exception {
        return new Device();
    }

    /** Runs what Android would until the app and the servers are quiet. */
    public void settle() throws Exception {
        int quiet = 0;
        for (int round = 0; round < 300 && quiet < 8; round++) {
            int requests = servers.requests.size();
            boolean busy = step();
            Thread.sleep(20);
            quiet = busy || servers.busy() || requests != servers.requests.size() ? 0 : quiet + 1;
        }
        report();
    }

    private boolean step() throws Exception {
        boolean busy = false;
        ShadowLooper.idleMainLooper();
        for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; busy = true) {
            if (service.getComponent() != null) {
                Robolectric.buildIntentService(Class.forName(service.getComponent().getClassName())
                        .asSubclass(IntentService.class), service).create().handleIntent().destroy();
            }
        }
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; busy = true) {
            ComponentName component = started.getComponent();
            if (component != null && component.getPackageName().equals(app.getPackageName())) {
                screens.add(Robolectric.buildActivity(Class.forName(component.getClassName()).asSubclass(Activity.class),
                        started).setup());
            } else if (started.getData() != null) {
                System.out.println("[android] opens " + started.getData());
            }
        }
        for (ActivityController<? extends Activity> screen : new ArrayList<>(screens)) {
            if (screen.get().isFinishing()) {
                screen.pause().stop().destroy();
                screens.remove(screen);
                busy = true;
            }
        }
        return busy;
    }

    private void report() {
        if (ShadowToast.shownToastCount() > toasts) {
            shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("358240051111110");
        toasts = ShadowToast.shownToastCount();
            System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
        }
        for (; posts < RecordingShadowWebView.POSTS.size(); posts++) {
            String[] post = RecordingShadowWebView.POSTS.get(posts);
            System.out.println("[webview] posts " + post[0] + " " + post[1]);
        }
        if (top() != shownOnTop) {
            shownOnTop = top();
            System.out.println("[screen] " + shownOnTop.getClass().getSimpleName());
        }
    }

    /** The screen on top. */
    public Activity top() {
        return screens.isEmpty() ? game.get() : screens.get(screens.size() - 1).get();
    }

    /**
     * Plays the browser for the page on top: posts what the page was told to post, with the fields
     * a person filled in, and hands the answer to the page's Moga interface (JSON) or to its
     * client as a navigation (a redirect).
     */
    public void page(String fields) throws Exception {
        WebView webView = top().findViewById(R.id.general_webview_main_view);
        RecordingShadowWebView page = Shadow.extract(webView);
        String[] post = page.lastPost();
        String body = fields.isEmpty() ? post[1] : post[1] + "&" + fields;
        HttpURLConnection connection = (HttpURLConnection) new URL(post[0]).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        if (connection.getResponseCode() / 100 == 3) {
            page.getWebViewClient().shouldOverrideUrlLoading(webView, connection.getHeaderField("Location"));
        } else {
            String answer = new String(MogaServers.readAll(connection.getInputStream()), StandardCharsets.UTF_8);
            Object moga = page.getJavascriptInterface("Moga");
            Method data = moga.getClass().getMethod("data", String.class);
            data.setAccessible(true);
            data.invoke(moga, answer);
        }
        settle();
    }

    /** The purchase screen of Google Play, if open, ends as a person here can end it: unpaid. */
    public void answerPurchaseScreen() throws Exception {
        if (billing.isScreenOpen()) {
            finishPurchase(android.app.Activity.RESULT_CANCELED, billing.closeScreen());
        }
    }

    /** Hands the purchase screen's result back to the screen that asked for it. */
    public void finishPurchase(int resultCode, Intent data) throws Exception {
        ShadowActivity asking = shadowOf(top());
        asking.callOnActivityResult(asking.getLastIntentSenderRequest().requestCode, resultCode, data);
        settle();
    }

    public void back() throws Exception {
        top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        settle();
    }

    /** What was printed since the start: the messages to Unity, the servers' lines and the rest. */
    public String printed() {
        return printed.toString(StandardCharsets.UTF_8);
    }

    /** Ends the screens, the game and the app, as Android does when the app closes. */
    public void stop() throws Exception {
        if (game.get().isDestroyed()) {
            return;
        }
        for (int i = screens.size() - 1; i >= 0; i--) {
            screens.get(i).pause().stop().destroy();
        }
        screens.clear();
        game.pause().stop().destroy();
        app.onTerminate();
        ShadowLooper.idleMainLooper();
        servers.stop();
        System.setOut(console);
    }

    private static final class Tee extends OutputStream {
        private final OutputStream a, b;

        Tee(OutputStream a, OutputStream b) {
            this.a = a;
            this.b = b;
        }

        @Override
        public synchronized void write(int c) throws java.io.IOException {
            a.write(c);
            b.write(c);
        }

        @Override
        public synchronized void write(byte[] bytes, int off, int len) throws java.io.IOException {
            a.write(bytes, off, len);
            b.write(bytes, off, len);
        }
    }
}
