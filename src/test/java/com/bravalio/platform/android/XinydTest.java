/*
 * Robolectric tests that drive the SDK end to end against a platform server: a python3 script
 * started once per JVM, or in one test a JDK HttpServer built inline. Each test gets a fresh
 * activity passed through Xinyd.init and waits for the package info to load. Results from
 * background threads are collected by Rec and waited on with await, which also runs the main
 * looper so UI-thread posts complete. Setup resets the static patch and listener fields, since
 * Constant outlives each test.
 */
package com.bravalio.platform.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.bravalio.platform.android.exception.XinydLoginException;
import com.bravalio.platform.android.model.Goods;
import com.bravalio.platform.android.model.XinydUser;
import com.bravalio.platform.android.purchase.WXPurchaseFragment;
import com.bravalio.platform.android.utility.AndFixPatchManager;
import com.bravalio.platform.android.utility.XinydUtils;
import com.sun.net.httpserver.HttpServer;
import com.tencent.mm.opensdk.modelpay.PayReq;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class XinydTest {
    /**
     * Directory handed to the server; a file dropped here is expected to end up in the app's
     * apatch folder.
     */
    static File patches;
    /**
     * Static so the server starts once per JVM; null means it has not been started yet.
     */
    static String url;
    Activity activity;

    @Before
    public void init() throws Exception {
        if (url == null) {
            int port;
            // Binding port 0 picks a free port, which is released again before the server binds
            // it.
            try (ServerSocket s = new ServerSocket(0)) {
                port = s.getLocalPort();
            }
            patches = Files.createTempDirectory("patches").toFile();
            // The last argument is the package name Robolectric gives its test app, which
            // Xinyd.init sends as package_name.
            Process server = new ProcessBuilder("python3", "stubs/platform_server.py", "" + port, patches.getPath(),
                    "org.robolectric.default").inheritIO().start();
            // Kills the server process when the JVM exits.
            Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
            url = "http://127.0.0.1:" + port + "/";
            // Waits until the server accepts connections before any test uses it.
            await(() -> {
                try (Socket s = new Socket("127.0.0.1", port)) {
                    return true;
                } catch (Exception e) {
                    return false;
                }
            });
        }
        // AndFixPatchManager keeps a static instance; clearing it by reflection makes each test
        // build a new one for its own activity.
        Field instance = AndFixPatchManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Constant.andfixPatchManager = null;
        Constant.mXydLoginListener = null;
        activity = init(url);
        // Payment method 1 appearing shows that the package info reply was parsed.
        await(() -> XinydUtils.getPaymentMethodWithPaymentID(1) != null);
    }

    static Activity init(String url) {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // Fixed values that later checks rely on, e.g. gameID 7 in the WeChat prepayId.
        Xinyd.init(activity, url, 7, 3, "google", "wx1");
        return activity;
    }

    /**
     * Polls up to 200 times, 50 ms apart (about 10 s), idling the main looper each round so
     * runOnUiThread and onPostExecute posts run, then fails if done is still false.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }

    /**
     * One recorder for all three listener types; got is volatile because listeners write it on
     * worker threads while await reads it on the test thread.
     */
    static class Rec implements Xinyd.XydLoginListener, Xinyd.TpBindListener, Xinyd.GetTpUserGameInfoListener {
        volatile String got;

        String await() throws InterruptedException {
            XinydTest.await(() -> got != null);
            return got;
        }

        /**
         * Outcomes become strings: "ok" plus any user id or reply, "fail <code> <message>", or
         * "exception".
         */
        public void onComplete(XinydResponse response, XinydUser user) { got = "ok " + user.getUserId(); }
        public void onComplete() { got = "ok"; }
        public void onSuccess(String res) { got = "ok " + res; }
        public void onFail(int code, String msg) { got = "fail " + code + " " + msg; }
        public void onFailed(int code, String msg) { onFail(code, msg); }
        public void onFailed(String res, int code, String msg) { onFail(code, msg); }
        public void onException(XinydLoginException e) { got = "exception"; }
        public void onException(int code, Exception e) { got = "exception"; }
        public void onException(Exception e) { got = "exception"; }
    }

    /**
     * Leaves exactly one Google account and presets its oauth2:email token, so
     * blockingGetAuthToken returns "token of <email>" without a prompt.
     */
    void setAccount(String email) {
        AccountManager accountManager = AccountManager.get(activity);
        shadowOf(accountManager).removeAllAccounts();
        Account account = new Account(email, "com.google");
        shadowOf(accountManager).addAccount(account);
        accountManager.setAuthToken(account, "oauth2:email", "token of " + email);
    }

    static String googleLogin() throws InterruptedException {
        Rec rec = new Rec();
        XinydUtils.googleLogin(rec);
        return rec.await();
    }

    @Test
    public void initLoadsLibraryAndAddsListedPatches() throws Exception {
        // A file in the server's patch directory, expected to be copied into files/apatch, where
        // the PatchManager keeps patches.
        File patch = new File(patches, "p1.apatch");
        patch.createNewFile();
        // Reruns setup so that the new init sees this patch.
        init();
        await(new File(activity.getFilesDir(), "apatch/p1.apatch")::exists);
        // Removed so that later inits do not list it.
        patch.delete();
    }

    @Test
    public void errorReplyZeroListSmallAndCutLibraryLoadNothing() throws Exception {
        String info = "{\"error_code\":0,\"package_info\":{\"patch_infos\":";
        // Four replies: a platform error, a patch list holding "0", and the lists p2 and p1, whose
        // second request fetches a library.
        for (String reply : new String[]{"{\"error_code\":1}", info + "[\"0\"]}}", info + "[\"p2\"]}}", info + "[\"p1\"]}}"}) {
            List<String> asked = new CopyOnWriteArrayList<>();
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", x -> {
                asked.add(x.getRequestURI().getPath());
                // The first request gets the JSON reply and later ones get the library: "tiny
                // library" is 12 bytes, repeated 99 times (1188 bytes) for p2.
                byte[] body = (asked.size() > 1 ? "tiny library".repeat(reply.contains("p2") ? 99 : 1) : reply).getBytes();
                x.getResponseHeaders().add("Last-Modified", "Mon, 01 Jan 2024 00:00:00 GMT");
                // The declared length adds body.length / 999, which is 0 for the 12-byte body and
                // the short JSON but 1 for the 1188-byte p2 body, so that body arrives one byte
                // short.
                x.sendResponseHeaders(200, body.length + body.length / 999);
                x.getResponseBody().write(body);
                x.close();
            });
            server.start();
            init("http://127.0.0.1:" + server.getAddress().getPort() + "/");
            // Only the "p" lists lead to a second, library request; the error reply and the "0"
            // list stop after one.
            await(() -> asked.size() == (reply.contains("[\"p") ? 2 : 1));
            // Extra time for late background work, then a final looper idle, before checking that
            // no patch manager was set.
            Thread.sleep(300);
            await(() -> true);
            server.stop(0);
            assertNull(Constant.andfixPatchManager);
        }
    }

    private String facebookLogin() throws InterruptedException {
        Rec rec = new Rec();
        // Shown first so the test can check that the login dismisses it.
        Dialog waitingDialog = new Dialog(activity);
        waitingDialog.show();
        XinydUtils.facebookLogin(rec, waitingDialog);
        // Either a result came back directly or a new dialog, holding the WebView, replaced the
        // waiting one as the latest.
        await(() -> rec.got != null || ShadowDialog.getLatestDialog() != waitingDialog);
        if (rec.got == null) {
            // The WebView is the only child of the dialog's content view, as FacebookFunction sets
            // it up.
            WebView web = (WebView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
            assertTrue(shadowOf(web).getLastLoadedUrl().contains("client_id=" + Constant.fbAppID + "&"));
            // Simulates Facebook redirecting with a token in the fragment, which
            // FacebookFunction's client intercepts.
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                    "https://www.facebook.com/connect/login_success.html#access_token=fb1&expires_in=60");
        }
        rec.await();
        assertFalse(waitingDialog.isShowing());
        return rec.got;
    }

    @Test
    public void facebookLoginGivesThePlatformsUser() throws Exception {
        String got = facebookLogin();
        assertEquals("ok " + Constant.CURRENT_USER.getUserId(), got);
    }

    @Test
    public void facebookLoginFailsOnUnknownPackageAndUnreachablePlatform() throws Exception {
        // Changed after setup, so the package info already loaded is unaffected; the login is
        // expected to fail with code 1 and to toast the server's message.
        Constant.packageName = "unknown";
        assertEquals("fail 1 unknown package", facebookLogin());
        assertEquals("unknown package", ShadowToast.getTextOfLatestToast());
        // Port 1 is expected to refuse connections, which leads to the exception path and the
        // network-error toast.
        Constant.platformURL = "http://127.0.0.1:1/";
        assertEquals("exception", facebookLogin());
        assertEquals(XinydUtils.getWords("networkError"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void googleLoginBindAndCheckInfo() throws Exception {
        setAccount("b@example.com");
        String user = googleLogin();
        assertEquals("ok " + Constant.CURRENT_USER.getUserId(), user);
        // A second login with the same account must give the same user.
        assertEquals(user, googleLogin());
        // The bind uses a different account, attached to the user who is already signed in.
        setAccount("c@example.com");
        Rec bind = new Rec();
        XinydUtils.googleBind(bind);
        assertEquals("ok", bind.await());
        Rec info = new Rec();
        XinydUtils.googleCheckInfo("s1", info);
        // The info reply must end with the current user id and the requested server id.
        assertTrue(info.await().endsWith("\"user_id\": \"" + Constant.CURRENT_USER.getUserId() + "\", \"server_id\": \"s1\"}"));
    }

    @Test
    public void googleJobsFailWithoutAccountOrBoundUser() throws Exception {
        // The new test environment has no accounts, so GoogleLoginHelper's -1 message is expected.
        assertEquals("fail -1 no Google account", googleLogin());
        setAccount("d@example.com");
        Rec info = new Rec();
        XinydUtils.googleCheckInfo("s1", info);
        // With an account but no prior login, the info call is expected to fail with code 3.
        assertEquals("fail 3 no user bound", info.await());
        // A user id the server does not know makes the bind fail with code 2.
        Constant.CURRENT_USER = new XinydUser("999");
        Rec bind = new Rec();
        XinydUtils.googleBind(bind);
        assertEquals("fail 2 unknown user", bind.await());
    }

    @Test
    public void wxPurchaseOrdersAtThePlatformAndFillsPayReq() throws Exception {
        setAccount("e@example.com");
        googleLogin();
        Constant.CURRENT_SERVER = "s1";
        // One item priced 6 with payment id 1, product gem and extra wx.gem.
        WXPurchaseFragment fragment = new WXPurchaseFragment(new ArrayList<>(List.of(new Goods(6, 1, "gem", "wx.gem"))), "tips");
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // The fragment's private PayReq is read by reflection to see what the order filled in.
        Field field = WXPurchaseFragment.class.getDeclaredField("req");
        field.setAccessible(true);
        PayReq req = (PayReq) field.get(fragment);
        // Child 0 is the tips TextView, so child 1 is the gem button.
        View button = ((ViewGroup) fragment.getView()).getChildAt(1);
        button.performClick();
        await(() -> req.sign != null);
        // The expected prepayId joins user id, gameID 7, server s1, price 6.0, currency, product
        // and extra with '|'.
        assertEquals(Constant.CURRENT_USER.getUserId() + "|7|s1|6.0|CNY|gem|wx.gem", req.prepayId);
        assertEquals("Sign=WXPay", req.packageValue);

        // Later clicks must fail with a toast: first for an unknown user, then for an unreachable
        // platform.
        Constant.CURRENT_USER = new XinydUser("999");
        button.performClick();
        await(() -> "unknown user".equals(ShadowToast.getTextOfLatestToast()));
        Constant.platformURL = "http://127.0.0.1:1/";
        button.performClick();
        await(() -> XinydUtils.getWords("networkError").equals(ShadowToast.getTextOfLatestToast()));
    }
}
