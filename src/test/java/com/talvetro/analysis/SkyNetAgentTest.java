/*
 * Tests the SkyNet analytics agent through its static API and reads the results from three places:
 * the event_logs rows via rows(), the lines StubServer received, and the calls FlurryAgent
 * recorded. Each test starts with a reset SkyNetInternal singleton, an empty Flurry log and no
 * active network, so events stay in the table unless a test restores the network. rows() shows
 * each row as "event/status/params" with the params sorted by key, so the expected lists do not
 * depend on JSON key order.
 */
package com.talvetro.analysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.flurry.android.FlurryAgent;
import com.talvetro.TestSupport;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.StubServer;

/** The SkyNet agent through its public API, checked in the event_logs table, the stand-in server and FlurryAgent. */
@RunWith(RobolectricTestRunner.class)
public class SkyNetAgentTest {

    private Application app;
    private SQLiteDatabase db;
    private ConnectivityManager cm;
    private NetworkInfo network;
    /**
     * Captured when JUnit creates the instance for each test, so tearDown can put back the handler
     * that errors() and the agent's crash capture replace.
     */
    private Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();

    @Before
    public void setUp() throws Exception {
        // SkyNetInternal is a process singleton: a new test is a new process.
        newProcess();
        // CALLS is a shared static list; clearing it keeps flurryHalf's exact comparison free of
        // calls made by earlier tests.
        FlurryAgent.CALLS.clear();
        // Earlier tests' sessions (Main starts one in onResume) may have uploaded lines.
        StubServer.ANALYTICS_LINES.clear();
        app = RuntimeEnvironment.getApplication();
        // rows() reads the agent's event_logs table through this connection.
        db = new DBHelper(app).getWritableDatabase();
        // Granted at install on a device (the manifest asks for it), not by Robolectric.
        shadowOf(app).grantPermissions("android.permission.ACCESS_NETWORK_STATE");
        // No network unless a test wants the upload: rows then stay in the table.
        cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Saved so upload() can bring the network back after its first session.
        network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    @After
    public void tearDown() {
        db.close();
        Thread.setDefaultUncaughtExceptionHandler(handler);
        StubServer.setAnalyticsFail(false);
        StubServer.ANALYTICS_LINES.clear();
    }

    /**
     * Clearing the private static field makes the next agent call build a new SkyNetInternal, as a
     * restarted process would. Rows already in the database survive, which the sessions test
     * relies on.
     */
    private static void newProcess() throws Exception {
        Field f = SkyNetInternal.class.getDeclaredField("sInstance");
        f.setAccessible(true);
        f.set(null, null);
    }

    private void start() {
        SkyNetAgent.onStartSession(app, "key");
    }

    /** Ends the session and lets the delayed END run. */
    private void end() {
        SkyNetAgent.onEndSession(app);
        // Advances only the looper clock, by ten seconds, so the END that onEndSession delayed
        // gets written.
        idle(10000);
    }

    private static void idle(long millis) {
        // idleFor moves Robolectric's looper clock, not the wall clock; that is why the sessions
        // test also needs Thread.sleep.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Each row as "event/status/{sorted params}"; the device row keeps only its keys. */
    private List<String> rows() {
        List<String> out = new ArrayList<String>();
        Cursor c = db.rawQuery("SELECT _event, _status, _params FROM event_logs ORDER BY _id", null);
        while (c.moveToNext()) {
            TreeMap<String, Object> m = new TreeMap<String, Object>();
            try {
                // "{}" only lets a null _params parse; such rows are shown with an empty params
                // part below.
                JSONObject o = new JSONObject(c.isNull(2) ? "{}" : c.getString(2));
                for (Iterator<String> k = o.keys(); k.hasNext();) {
                    String key = k.next();
                    m.put(key, o.get(key));
                }
            } catch (JSONException e) {
                throw new AssertionError(e);
            }
            // The device row shows only its key set, because its values vary by run. Other rows
            // show the sorted map, for example "session/1/{apk_key=key}".
            Object shown = c.isNull(2) ? "" : c.getString(0).equals("device") ? m.keySet() : m;
            out.add(c.getString(0) + "/" + c.getInt(1) + "/" + shown);
        }
        c.close();
        return out;
    }

    private List<String> rows(String event) {
        List<String> out = new ArrayList<String>();
        for (String r : rows()) {
            // Adding "/" makes a name such as "e" match only its own rows and not "event" rows.
            if (r.startsWith(event + "/")) {
                out.add(r);
            }
        }
        return out;
    }

    @Test
    public void sessions() throws Exception {
        SkyNetAgent.setContinueSessionMillis(3000);
        start();
        // A start writes a session row with status 1 and the apk key, followed by one device row
        // with status 0.
        assertEquals(Arrays.asList("session/1/{apk_key=key}",
                "device/0/[application_version, cpu_model, device_id, device_model, device_os_version, "
                        + "device_resolution, ip, language, location, network]"), rows());

        // The END waits for the continue interval; a start within it continues the session.
        SkyNetAgent.onEndSession(app);
        // 2000 ms is inside the 3000 ms interval, so the pending END has not run yet and the next
        // start continues the session, which is why there are still two rows.
        idle(2000);
        start();
        assertEquals(2, rows().size());
        SkyNetAgent.onEndSession(app);
        // At 2999 ms of looper time nothing is written; one more millisecond reaches 3000 and
        // writes "session/2/" at index 2.
        idle(2999);
        assertEquals(2, rows().size());
        idle(1);
        assertEquals("session/2/", rows().get(2));

        // A new session, then the process dies before its END: the next start closes it first.
        start();
        SkyNetAgent.onPageView("home");
        newProcess();
        // The session started at index 3 never got its END, so this start first writes its
        // session/2 at index 6, then the new session/1 at index 7.
        start();
        assertEquals(Arrays.asList("pageview/0/{page_id=home}", "session/2/", "session/1/{apk_key=key}"),
                rows().subList(5, 8));

        // After a sleep the wall clock has passed the interval while the END still waits on the
        // looper: the start closes the session, and the late END must not end the new one.
        SkyNetAgent.setContinueSessionMillis(100);
        SkyNetAgent.onEndSession(app);
        // 150 ms of real time passes the 100 ms interval, but the looper clock has not moved, so
        // the END is still queued when start runs.
        Thread.sleep(150);
        start();
        // This runs the stale END. The page view logged afterwards still being recorded shows the
        // new session is still open, because page views outside a session are not recorded.
        idle(100);
        SkyNetAgent.onPageView("after");
        List<String> r = rows();
        // Index 9 closes the previous session and index 10 opens the new one.
        assertEquals(Arrays.asList("session/2/", "session/1/{apk_key=key}"), r.subList(9, 11));
        assertEquals("pageview/0/{page_id=after}", r.get(r.size() - 1));
    }

    @Test
    public void customAndTimedEvents() {
        // Logged before any session, and "off" is logged while logging is disabled, so neither
        // appears in the rows.
        SkyNetAgent.logEvent("early");
        start();
        SkyNetAgent.setLogEnabled(false);
        SkyNetAgent.logEvent("off");
        SkyNetAgent.setLogEnabled(true);
        HashMap<String, Object> p = new HashMap<String, Object>();
        p.put("level", 3);
        SkyNetAgent.logEvent("plain");
        SkyNetAgent.logEvent("with", p);
        SkyNetAgent.logEvent("timed", true);
        SkyNetAgent.logEvent("timed2", p, true);
        SkyNetAgent.endTimedEvent("timed");
        assertEquals(Arrays.asList("event/0/{event_id=plain, params={}}",
                "event/0/{event_id=with, params={\"level\":3}}", "event/1/{event_id=timed, params={}}",
                "event/1/{event_id=timed2, params={\"level\":3}}", "event/2/{event_id=timed}"), rows("event"));

        // At most 200 custom events in one session.
        for (int i = 0; i < 300; i++) {
            // Five event rows already exist and the total still stops at 200, so the limit counts
            // those rows too.
            SkyNetAgent.logEvent("e" + i);
        }
        assertEquals(200, rows("event").size());
    }

    /**
     * join returns only after the thread has died, which is after the default handler ran on it,
     * so the caller sees the crash already handled.
     */
    private static void crashIn(String threadName) throws Exception {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                throw new IllegalStateException("boom");
            }
        }, threadName);
        t.start();
        t.join();
    }

    @Test
    public void errors() throws Exception {
        // The handler that was there before (the one that ends the process) still gets each crash.
        final List<String> handedOn = new ArrayList<String>();
        // Installed before start so the agent's capture wraps this recorder, which notes each
        // thread name instead of ending the process.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.add(t.getName()));
        start();
        SkyNetAgent.setCaptureUncaughtExceptions(false);
        // With capture off, the crash still reaches the earlier handler but writes no row.
        crashIn("ignored");
        SkyNetAgent.setCaptureUncaughtExceptions(true);
        crashIn("worker");
        assertEquals(Arrays.asList("ignored", "worker"), handedOn);
        SkyNetAgent.onError("404", "not found", "java.io.IOException");
        List<String> r = rows("exception");
        // Only the "worker" crash and the onError call are recorded.
        assertEquals(2, r.size());
        // The crash row holds the thread name and text that includes this test's anonymous class
        // name.
        assertTrue(r.get(0), r.get(0).contains("error_type=uncaught exception")
                && r.get(0).contains("name=worker") && r.get(0).contains("SkyNetAgentTest$"));
        assertEquals("exception/0/{error_class=java.io.IOException, error_id=404, message=not found}", r.get(1));

        // At most 20 errors in one session, crashes included.
        for (int i = 0; i < 30; i++) {
            // Two rows already exist, so at most 18 of these are written and the later crash adds
            // none: the limit of 20 counts crashes and onError calls alike.
            SkyNetAgent.onError("e" + i, "m", "c");
        }
        crashIn("late");
        assertEquals(20, rows("exception").size());
    }

    @Test
    public void pageViewsAndPurchases() {
        // Logged before start, so it is not recorded.
        SkyNetAgent.onPageView("early");
        start();
        SkyNetAgent.onPageView("home");
        SkyNetAgent.onPurchased("gem", 6f);
        SkyNetAgent.onPurchased("sword", 2.5f, "card");
        // subList(2, ...) skips the session and device rows. A purchase with no channel gets an
        // empty channel_id.
        assertEquals(Arrays.asList("pageview/0/{page_id=home}", "purchased/0/{channel_id=, price=6, product_id=gem}",
                "purchased/0/{channel_id=card, price=2.5, product_id=sword}"), rows().subList(2, rows().size()));
    }

    @Test
    public void userInfo() {
        // Values set before any session are held and written as the first info rows once start
        // runs, in the order age, gender, user_id, category rather than in call order.
        SkyNetAgent.setUserId("u1");
        SkyNetAgent.setAge(20);
        SkyNetAgent.setGender((byte) 1);
        SkyNetAgent.setCategory("group", "vip");
        start();
        // Set while running: only changes are written; a gender other than 0 or 1 is -1.
        SkyNetAgent.setUserId("u1");
        SkyNetAgent.setUserId("u2");
        SkyNetAgent.setAge(30);
        SkyNetAgent.setGender((byte) 7);
        SkyNetAgent.setCategory("group", "vip");
        SkyNetAgent.setCategory("group", "free");
        // With group already counted, the limit of 10 categories admits c0 to c8 and drops c9 to
        // c11.
        for (int i = 0; i < 12; i++) {
            SkyNetAgent.setCategory("c" + i, "x");
        }
        List<String> r = rows("info");
        assertEquals(Arrays.asList("info/0/{age=20}", "info/0/{gender=1}", "info/0/{user_id=u1}", "info/0/{group=vip}",
                "info/0/{user_id=u2}", "info/0/{age=30}", "info/0/{gender=-1}",
                "info/0/{category_id=group, value=free}"), r.subList(0, 8));
        // At most 10 categories: group and c0..c8.
        assertEquals(8 + 9, r.size());

        // The END clears the user info: the next session writes none.
        end();
        start();
        // Still 17, because the new session writes no info rows once END has cleared the held
        // values.
        assertEquals(17, rows("info").size());
    }

    @Test
    public void upload() throws Exception {
        // Gives the agent's uploads a server to reach; the network stays off from setUp for now.
        StubServer.start();
        start();
        SkyNetAgent.logEvent("timed", true);
        SkyNetAgent.endTimedEvent("timed");
        // With no network, all of the first session's rows, its END included, stay in the table,
        // and firstSession counts them.
        end();
        final int firstSession = rows().size();
        // Only now: an upload thread of the first start could still read the rows after its END.
        shadowOf(cm).setActiveNetworkInfo(network);

        // The stand-in fails: the rows stay for a later start.
        StubServer.setAnalyticsFail(true);
        // This start adds session/1 and device rows, which is the +2 below. With the network back
        // it tries to upload. The failing StubServer still records the lines it gets, and only the
        // completed first session is sent, so the rows are kept.
        start();
        TestSupport.waitFor(() -> StubServer.ANALYTICS_LINES.size() == firstSession);
        assertEquals(firstSession + 2, rows().size());

        // It succeeds: both completed sessions are sent and deleted; the new session stays.
        StubServer.setAnalyticsFail(false);
        StubServer.ANALYTICS_LINES.clear();
        // Ending the second session completes it too, so the next start sends both sessions and
        // deletes them, leaving only the new session's two rows.
        end();
        start();
        TestSupport.waitFor(() -> rows().size() == 2);
        List<String> lines = new ArrayList<String>();
        for (String l : StubServer.ANALYTICS_LINES) {
            // Removes the trailing ten-digit "created" value, which varies from run to run.
            lines.add(l.replaceAll(",\"created\":\\d{10}}$", "}"));
        }
        // These are the first session's lines plus the second session's session/1, device and
        // session/2.
        assertEquals(firstSession + 3, lines.size());
        assertEquals(Arrays.asList("{\"event\":\"session\",\"status\":1,\"params\":{\"apk_key\":\"key\"}}",
                "{\"event\":\"event\",\"status\":1,\"params\":{\"event_id\":\"timed\",\"params\":{}}}",
                "{\"event\":\"event\",\"status\":2,\"params\":{\"event_id\":\"timed\"}}",
                "{\"event\":\"session\",\"status\":2,\"params\":null}"), Arrays.asList(lines.get(0), lines.get(2),
                        lines.get(3), lines.get(lines.size() - 1)));
        // The device line's params vary by run, so only its start is checked.
        assertTrue(lines.get(1), lines.get(1).startsWith("{\"event\":\"device\",\"status\":0,\"params\":{"));
    }

    @Test
    public void flurryHalf() {
        HashMap<String, Object> p = new HashMap<String, Object>();
        p.put("k", "v");
        // Both starts run, yet CALLS is expected to hold a single onStartSession(key).
        SkyNetAgent.onStartFlurrySession(app, "key");
        SkyNetAgent.onStartSession(app, "key");
        SkyNetAgent.setContinueSessionMillis(5000);
        SkyNetAgent.setReportLocation(false);
        SkyNetAgent.setCaptureUncaughtExceptions(true);
        SkyNetAgent.logEvent("a");
        SkyNetAgent.logEvent("b", true);
        SkyNetAgent.logEvent("c", p);
        SkyNetAgent.logEvent("d", p, true);
        SkyNetAgent.endTimedEvent("b");
        SkyNetAgent.onError("1", "m", "c");
        SkyNetAgent.onPageView("home");
        SkyNetAgent.onPurchased("gem", 1f);
        SkyNetAgent.onPurchased("gem", 1f, "card");
        SkyNetAgent.setCategory("g", "v");
        SkyNetAgent.setLogEnabled(true);
        SkyNetAgent.setUseHttps(false);
        SkyNetAgent.setUserId("u");
        SkyNetAgent.setAge(20);
        SkyNetAgent.setGender((byte) 1);
        // No looper idling follows, so the Flurry onEndSession is recorded at once, unlike the
        // delayed SkyNet END.
        SkyNetAgent.onEndSession(app);
        // Purchases and categories have no Flurry half; the page view reaches it without its name.
        assertEquals(Arrays.asList("onStartSession(key)", "setContinueSessionMillis(5000)", "setReportLocation(false)",
                "setCaptureUncaughtExceptions(true)", "logEvent(a)", "logEvent(b, true)", "logEvent(c, {k=v})",
                "logEvent(d, {k=v}, true)", "endTimedEvent(b)", "onError(1, m, c)", "onPageView()",
                "setLogEnabled(true)", "setUseHttps(false)", "setUserId(u)", "setAge(20)", "setGender(1)",
                "onEndSession()"), FlurryAgent.CALLS);
    }
}
