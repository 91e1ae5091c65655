/*
 * Checks app-wide pieces against local servers: certificate pinning in the request queue, how API
 * errors reach listeners, the shared image loader, analytics calls, and the Utils helpers for
 * colours, the clipboard, package checks, URL intents, redirects and the advertiser id. Each test
 * starts from AppTestCase's fresh app and its server, and waits for Volley's answers with await,
 * which runs the main looper.
 */
package mellevel.alpha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.StringRequest;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import mellevel.alpha.api.BaseAPI;
import mellevel.alpha.api.HistoryAPI;
import mellevel.alpha.app.AppConfig;
import mellevel.alpha.app.PubKeyManager;
import mellevel.alpha.util.Utils;
import mellevel.alpha.util.antiemulator.FindMonkey;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.Test;

public class AppTest extends AppTestCase {

    /**
     * The pinning message sits on the innermost cause, under the wrappers that reach the error
     * listener.
     */
    private static Throwable rootCause(Throwable error) {
        while (error.getCause() != null) error = error.getCause();
        return error;
    }

    @Test
    public void requestQueueTrustsOnlyThePinnedServerKey() throws Exception {
        // A keystore from the test data holds the key and certificate that the local HTTPS server
        // presents.
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(new FileInputStream("src/test/data/server.p12"), "secret".toCharArray());
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "secret".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        // Only key managers are given; the server does not ask clients for certificates.
        context.init(keys.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(context));
        https.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        https.start();
        final VolleyError[] failure = new VolleyError[1];
        try {
            app.addToRequestQueue(new StringRequest(Request.Method.GET, "https://127.0.0.1:" + https.getAddress().getPort() + "/",
                    response -> { }, error -> failure[0] = error));
            // The request must fail, because the server's key is not the app's pinned key, so only
            // the error listener fires.
            await(() -> failure[0] != null);
        } finally {
            https.stop(0);
        }
        // Matching the exact message shows that the pin check refused the connection, not some
        // other TLS failure.
        assertEquals("Server public key is not the pinned one.", rootCause(failure[0]).getMessage());

        X509Certificate certificate = (X509Certificate) keyStore.getCertificate("s");
        StringBuilder hex = new StringBuilder();
        // Builds the hex of the encoded public key, two lowercase digits per byte, which is the
        // form PubKeyManager is given.
        for (byte b : certificate.getPublicKey().getEncoded()) hex.append(String.format("%02x", b));
        // With its own key pinned, the certificate must pass; a CertificateException here fails
        // the test.
        new PubKeyManager(hex.toString()).checkServerTrusted(new X509Certificate[]{certificate}, "EC");
        try {
            // With the app's configured key, the same certificate must be refused.
            new PubKeyManager(AppConfig.PUBLIC_KEY).checkServerTrusted(new X509Certificate[]{certificate}, "EC");
            throw new AssertionError("another key was trusted");
        } catch (CertificateException expected) {
        }
    }

    @Test
    public void apiErrorsReachTheListener() throws Exception {
        // A call made before any sign-in is answered through onError with a message, not with a
        // Volley error.
        Outcome refused = new Outcome();
        HistoryAPI history = new HistoryAPI();
        history.setApiListener(refused);
        history.call();
        await(() -> refused.result != null);
        assertEquals("Sign in first.", refused.result);

        // After sign-in, the same HistoryAPI object can be called again with a new listener; a new
        // user's history is an empty array.
        signIn();
        Outcome listed = new Outcome();
        history.setApiListener(listed);
        history.call();
        await(() -> listed.result != null);
        assertEquals(0, ((org.json.JSONArray) listed.result).length());

        // Binding a loopback socket and then closing it yields a port with nothing listening, so
        // the post is refused when it connects.
        java.net.ServerSocket closed = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
        final String unreachable = "http://127.0.0.1:" + closed.getLocalPort() + "/";
        closed.close();
        Outcome failed = new Outcome();
        // An anonymous BaseAPI posts there; a network failure reaches onVolleyError rather than
        // onError.
        BaseAPI api = new BaseAPI() {
            public void call() {
                post(unreachable, new java.util.HashMap<String, String>());
            }

            protected void onResponse(org.json.JSONObject response) {
            }
        };
        api.setApiListener(failed);
        api.call();
        await(() -> failed.result != null);
        assertTrue(failed.result instanceof VolleyError);
    }

    @Test
    public void imageLoaderServesThumbnailsFromTheServer() throws Exception {
        // getImageLoader must return the same loader on every call.
        assertSame(app.getImageLoader(), app.getImageLoader());
        final Bitmap[] image = new Bitmap[1];
        // The image comes from the local server's img path; a width of 64 pixels shows the bytes
        // were decoded.
        app.getImageLoader().get(server.getBaseUrl() + "img/1.png", new ImageLoader.ImageListener() {
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                image[0] = response.getBitmap();
            }

            public void onErrorResponse(VolleyError error) {
            }
        });
        await(() -> image[0] != null);
        assertEquals(64, image[0].getWidth());
    }

    @Test
    public void analyticsCallsRunInTheApp() {
        app.trackEvent("Offer", "Click", "Offer Name");
        app.trackScreenView("Home");
        app.trackException(new IllegalStateException("handled"));
        app.trackException(null);
        assertNotNull(app.getGoogleAnalyticsTracker());
    }

    @Test
    public void colourAndAppDetailRules() {
        // A leading # is optional and case does not matter; a three-digit colour gives black
        // rather than an expanded colour.
        assertEquals(Color.rgb(255, 128, 0), Utils.getResourceFromHex("#FF8000"));
        assertEquals(Color.rgb(255, 128, 0), Utils.getResourceFromHex("ff8000"));
        assertEquals(Color.BLACK, Utils.getResourceFromHex("#FFF"));
        assertEquals("Mellevel Alpha Query #null", Utils.getEmailSubject());
        assertTrue(Utils.getEmailBody().contains("App Version: 1.0\n"));
        assertEquals(1, Utils.getAppVersionCode());
        assertFalse(FindMonkey.isUserAMonkey());
    }

    @Test
    public void clipboardStoreAndUrlIntents() {
        // A started activity is the context that goToPlaystore and goToURL start their intents
        // from.
        android.app.Activity screen = org.robolectric.Robolectric.setupActivity(mellevel.alpha.activity.LoginActivity.class);
        Utils.copyToClipboard("copied");
        assertEquals("copied", Utils.getTextFromClipBoard().toString());
        Utils.clearClipboard();
        // After clearing, the clipboard reads as empty text, not null.
        assertEquals("", Utils.getTextFromClipBoard().toString());

        assertTrue(Utils.isPackageInstalled("mellevel.alpha"));
        assertFalse(Utils.isPackageInstalled("com.example.none"));
        // A package that is not installed is never reported as coming from the store.
        assertFalse(Utils.isInstalledFromPlaystore("com.example.none"));

        Utils.goToPlaystore(screen, "com.example.app");
        assertEquals("market://details?id=com.example.app", shadowOf(screen).getNextStartedActivity().getDataString());
        Utils.goToURL(screen, "http://example.invalid/");
        // When no activity can view the link, goToURL starts nothing instead of throwing.
        assertNull(shadowOf(screen).getNextStartedActivity());
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("http://example.invalid/"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        // Registering a browser for the view intent lets the next goToURL start it.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(view, browser);
        Utils.goToURL(screen, "http://example.invalid/");
        assertEquals("http://example.invalid/", shadowOf(screen).getNextStartedActivity().getDataString());
    }

    @Test
    public void redirectsAreFollowedToTheirEndRelativeOnesTooAndACycleStops() throws Exception {
        // Every path except /end answers 302: /loop points to itself by full URL, and any other
        // path points to /end by a relative Location.
        com.sun.net.httpserver.HttpServer links = com.sun.net.httpserver.HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        final String base = "http://127.0.0.1:" + links.getAddress().getPort();
        links.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (!path.equals("/end")) exchange.getResponseHeaders().set("Location", path.equals("/loop") ? base + "/loop" : "/end");
            exchange.sendResponseHeaders(path.equals("/end") ? 200 : 302, -1);
            exchange.close();
        });
        links.start();
        final Uri[] ends = new Uri[2];
        // Runs off the test thread because the lookups make blocking network calls; join waits at
        // most ten seconds.
        Thread follow = new Thread(() -> {
            ends[0] = Utils.getFinalRedirectedUri(base + "/start");
            ends[1] = Utils.getFinalRedirectedUri(base + "/loop");
        });
        follow.start();
        follow.join(10000);
        links.stop(0);
        assertEquals(Uri.parse(base + "/end"), ends[0]);
        // A redirect back to itself stops, and the looping URL itself is returned.
        assertEquals(Uri.parse(base + "/loop"), ends[1]);
    }

    @Test
    public void advertiserIdIsNullWithoutPlayServices() throws Exception {
        final String[] id = {"unset"};
        // The lookup runs on its own thread; without Play Services it must return null, replacing
        // the initial value.
        Thread lookup = new Thread(() -> id[0] = Utils.getGoogleAdvertiserId());
        lookup.start();
        lookup.join(10000);
        assertNull(id[0]);
    }

    @Test
    public void notificationNeedsAMessage() {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // An empty message posts nothing; a non-empty one posts one notification.
        app.getNotificationUtil().showNotificationMessage("Title", "", new Intent());
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
        app.getNotificationUtil().showNotificationMessage("Title", "Body", new Intent());
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
    }
}
