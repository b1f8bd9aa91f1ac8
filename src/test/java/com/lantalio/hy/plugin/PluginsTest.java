/*
 * Drives the JS plugins end to end: each test sends a bridge message shaped as a page sends it
 * (handlerName, callbackId, data) through the project's bridge, and reads the reply back from the
 * javascript: URL the bridge loads into the WebView. Replies made on the main thread are read at
 * once by call; replies coming from worker threads are polled by await. Screens a plugin opens are
 * found as started intents and built as real activities where their UI matters, and their outcomes
 * are fed back by activityResult and permissionResult in place of the hosting activity.
 * FakeProvider serves calendar and MediaStore content from an in-memory database, and
 * MockWebServer answers image downloads and uploads. setUp saves and tearDown restores the global
 * scheme handlers, and tearDown clears the share handler, since tests replace them.
 */
package com.lantalio.hy.plugin;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lantalio.hy.Project;
import com.lantalio.hy.base.R;
import com.lantalio.hy.context.IHyPageStatus;
import com.lantalio.hy.fragment.MultiPhotoChooserActivity;
import com.lantalio.hy.hywebview.HyAndroidWebView;
import com.lantalio.hy.platform.HyBaseActivity;
import com.lantalio.hy.plugin.photo.activity.ImgPreviewActivity;
import com.lantalio.hy.plugin.share.IShare;
import com.lantalio.hy.plugin.share.IShareCallback;
import com.lantalio.hy.plugin.share.ShareControler;
import com.lantalio.hy.util.PathUtil;
import com.lantalio.hy.util.scheme.IHySchemeDispatcher;
import com.lantalio.hy.util.scheme.IHyStandaloneScheme;
import com.lantalio.hy.util.scheme.SchemeDispatcherControler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The JS plugins and their screens, called through the bridge as a page calls them.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginsTest {
    /**
     * Pushed as the current page before every send, so the share plugin reads it as the page link.
     */
    private static final String PAGE = "https://sample.example/index";

    private Application app;
    private HyBaseActivity activity;
    private HyAndroidWebView hy;
    private WebView webView;
    private Project project;
    /**
     * Raised before each send, so callback ids run c1, c2, c3 and a reply can be matched to its
     * call.
     */
    private int seq;
    /**
     * The scheme handlers in force before a test, put back in tearDown because some tests replace
     * them on the singleton.
     */
    private IHySchemeDispatcher oldDispatcher;
    private IHyStandaloneScheme oldStandalone;
    /**
     * A new temporary folder per test for the image and upload files.
     */
    private File dir;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(HyBaseActivity.class).setup().get();
        hy = new HyAndroidWebView();
        webView = (WebView) hy.createView(activity);
        // The project owns the bridge that send pushes messages through.
        project = new Project("plugins7");
        hy.setProject(project);
        oldDispatcher = SchemeDispatcherControler.getInstance().getHySchemeDispatcher();
        oldStandalone = SchemeDispatcherControler.getInstance().getHyStandaloneScheme();
        dir = Files.createTempDirectory("plugins7").toFile();
    }

    @After
    public void tearDown() {
        SchemeDispatcherControler.getInstance().setHySchemeDispatcher(oldDispatcher);
        SchemeDispatcherControler.getInstance().setHyStandaloneScheme(oldStandalone);
        ShareControler.getInstance().setShare(null);
    }

    // ---------- harness ----------

    private String send(String handler, String data) {
        // Pre-increment, so the first id of a test is "c1".
        String id = "c" + (++seq);
        // Robolectric's WebView reports the last javascript: URL as the page URL; put the page back
        shadowOf(webView).pushEntryToHistory(PAGE);
        // data is spliced in raw, so it must already be valid JSON; strings inside it are quoted
        // with q.
        project.getBridge().receive(hy, "{\"handlerName\":\"" + handler + "\",\"callbackId\":\"" + id + "\",\"data\":" + data + "}");
        // Running the main looper here lets a synchronous plugin load its reply before send
        // returns.
        idle();
        return id;
    }

    /** Sends the call and returns the responseData of its (synchronous) reply. */
    private JSONObject call(String handler, String data) {
        String id = send(handler, data);
        JSONObject r = last();
        assertNotNull("no reply to " + handler, r);
        // A reply with another id means this call gave no answer and an older reply was read, so
        // the test fails.
        assertEquals(id, r.getString("responseId"));
        return r.getJSONObject("responseData");
    }

    /** Waits for the reply to id that comes from another thread. */
    private JSONObject await(String id) throws InterruptedException {
        // Polls up to 1000 times, 10 ms apart, so about ten seconds; each poll idles the main
        // looper through last, which lets replies posted from worker threads reach the page.
        for (int i = 0; i < 1000; i++) {
            JSONObject r = last();
            if (r != null && id.equals(r.getString("responseId"))) {
                return r.getJSONObject("responseData");
            }
            Thread.sleep(10);
        }
        // fail throws, so the return after it is never reached.
        fail("no reply " + id);
        return null;
    }

    /** The last _android2js message loaded into the page, or null. */
    private JSONObject last() {
        idle();
        String url = shadowOf(webView).getLastLoadedUrl();
        String mark = "_android2js('";
        // null when nothing has been sent to the page yet, or when the last load was not a
        // _android2js call.
        if (url == null || !url.contains(mark)) {
            return null;
        }
        String s = url.substring(url.indexOf(mark) + mark.length(), url.lastIndexOf("');"));
        StringBuilder b = new StringBuilder();
        // Drops each backslash and keeps the next character as it is, e.g. \' gives ' and \\ gives
        // \.
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            b.append(c == '\\' ? s.charAt(++i) : c);
        }
        return JSON.parseObject(b.toString());
    }

    private String lastId() {
        JSONObject r = last();
        return r == null ? null : r.getString("responseId");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertOk(JSONObject r) {
        assertTrue(r.toJSONString(), r.getBooleanValue("ret"));
    }

    private static void assertError(int code, JSONObject r) {
        assertFalse(r.getBooleanValue("ret"));
        assertEquals(r.toJSONString(), code, r.getIntValue("errcode"));
    }

    /** What the hosting activity does with its results: hand them to every page status. */
    private void activityResult(int requestCode, int resultCode, Intent data) {
        // Every page status sees every result, as the host hands them over; each plugin picks out
        // its own request code.
        for (IHyPageStatus s : hy.getHyPageStatusSet()) {
            s.onActivityResult(requestCode, resultCode, data);
        }
        idle();
    }

    private void permissionResult(int requestCode, String[] perms, int grant) {
        for (IHyPageStatus s : hy.getHyPageStatusSet()) {
            // The same single grant value goes to every status in a one-element array, whatever
            // the length of perms.
            s.onRequestPermissionsResult(requestCode, perms, new int[]{grant});
        }
        idle();
    }

    private File file(String name, byte[] bytes) throws Exception {
        File f = new File(dir, name);
        FileOutputStream out = new FileOutputStream(f);
        out.write(bytes);
        out.close();
        return f;
    }

    private static String q(String s) {
        // JSON-quotes s with escaped quotes and backslashes, so file paths can be spliced into
        // hand-built JSON.
        return JSON.toJSONString(s);
    }

    /** Calendar and MediaStore provider backed by an in-memory SQLite database. */
    public static class FakeProvider extends ContentProvider {
        SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // A null path gives an in-memory database, created fresh for each provider.
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE calendars(_id INTEGER PRIMARY KEY)");
            db.execSQL("CREATE TABLE events(_id INTEGER PRIMARY KEY, deleted INTEGER DEFAULT 0, calendar_id INTEGER,"
                    + " title, description, eventLocation, dtstart INTEGER, dtend INTEGER, eventTimezone, allDay INTEGER)");
            db.execSQL("CREATE TABLE reminders(_id INTEGER PRIMARY KEY, event_id INTEGER, minutes INTEGER, method INTEGER)");
            db.execSQL("CREATE TABLE media(_id INTEGER PRIMARY KEY, _data, mime_type, datetaken INTEGER)");
            // The only calendar has _id 3, the calendar the insert test expects events to land in.
            db.execSQL("INSERT INTO calendars VALUES(3)");
            return true;
        }

        private static String table(Uri u) {
            return "media".equals(u.getAuthority()) ? "media" : u.getPathSegments().get(0);
        }

        private static boolean byId(Uri u) {
            // True when the last segment is all digits, as in …/events/12.
            return u.getLastPathSegment().matches("\\d+");
        }

        @Override
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            // An id URI ignores the given selection and filters on _id alone; other URIs pass
            // selection and arguments through.
            return byId(u) ? db.query(table(u), p, "_id=?", new String[]{u.getLastPathSegment()}, null, null, o)
                    : db.query(table(u), p, s, a, null, null, o);
        }

        @Override
        public Uri insert(Uri u, ContentValues v) {
            // The new row's id is appended to the URI it was inserted under, which gives the
            // plugin a row URI.
            return ContentUris.withAppendedId(u, db.insert(table(u), null, v));
        }

        @Override
        public int delete(Uri u, String s, String[] a) {
            // Deletes only the row named by the URI's last segment; the selection is ignored.
            return db.delete(table(u), "_id=?", new String[]{u.getLastPathSegment()});
        }

        @Override
        public int update(Uri u, ContentValues v, String s, String[] a) {
            // Updates change nothing and report 0 rows.
            return 0;
        }

        @Override
        public String getType(Uri u) {
            return null;
        }

        long count(String sql, String... args) {
            // Returns the first column of the first row, which suits count(*) queries.
            Cursor c = db.rawQuery(sql, args);
            c.moveToFirst();
            long n = c.getLong(0);
            c.close();
            return n;
        }
    }

    private FakeProvider provider() {
        // One provider instance is registered under both the calendar and MediaStore authorities,
        // so both kinds of write land in the same database.
        FakeProvider p = Robolectric.setupContentProvider(FakeProvider.class, CalendarContract.AUTHORITY);
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, p);
        return p;
    }

    // ---------- calendar ----------

    @Test
    public void calendarInsertWritesEventAndReminderOnceAndDeleteRemovesIt() {
        FakeProvider db = provider();
        // With both calendar permissions granted, the plugin runs without asking.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR);
        String event = "{\"title\":\"Flight\",\"eventLocation\":\"T2\",\"note\":\"n\",\"dtstart\":1700000000000,"
                + "\"dtend\":1700003600000,\"allDay\":0,\"time\":30}";

        assertOk(call("insertCalendarEvent", event));
        // The same event sent twice must still give exactly one event row and one reminder row.
        assertOk(call("insertCalendarEvent", event));
        // The event keeps its title and start time, lands in calendar 3 and carries the
        // Asia/Hong_Kong time zone.
        assertEquals(1, db.count("SELECT count(*) FROM events WHERE calendar_id=3 AND title='Flight'"
                + " AND eventTimezone='Asia/Hong_Kong' AND dtstart=1700000000000"));
        // The "time" field of 30 becomes a 30-minute alert reminder.
        assertEquals(1, db.count("SELECT count(*) FROM reminders WHERE minutes=30 AND method=?",
                String.valueOf(CalendarContract.Reminders.METHOD_ALERT)));

        // Deleting with the same event data removes its row, leaving the events table empty.
        assertOk(call("deleteCalendarEvent", event));
        assertEquals(0, db.count("SELECT count(*) FROM events"));
    }

    @Test
    public void calendarDeniedPermissionAnswers236() {
        provider();
        String id = send("insertCalendarEvent", "{\"title\":\"x\"}");
        // No reply yet: the plugin waits for the permission prompt first.
        assertNull(lastId());
        String[] perms = {Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR};
        // The prompt is requested with code 7, the code the denial is then reported under.
        assertEquals(7, shadowOf(activity).getLastRequestedPermission().requestCode);
        permissionResult(7, perms, PackageManager.PERMISSION_DENIED);
        assertEquals(id, lastId());
        // The denial is answered with error 236 under the original call's id.
        assertError(236, last().getJSONObject("responseData"));
        // Once it has answered, the plugin's page status is gone from the set.
        assertTrue(hy.getHyPageStatusSet().isEmpty());
    }

    // ---------- choose images ----------

    @Test
    public void chooseImageFromAlbumListsImagesAndReturnsTheChoice() throws Exception {
        FakeProvider db = provider();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        File a = file("a.jpg", new byte[]{1}), b = file("b.png", new byte[]{2}), t = file("c.txt", new byte[]{3});
        // Rows by datetaken: b 1, a 2, c.txt 3, and a missing gone.jpg 4.
        db.db.execSQL("INSERT INTO media(_data, datetaken) VALUES(?,1),(?,2),(?,3),(?,4)",
                new Object[]{b.getPath(), a.getPath(), t.getPath(), new File(dir, "gone.jpg").getPath()});

        String id = send("chooseImage", "{\"sourceType\":[\"album\"],\"count\":1}");
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MultiPhotoChooserActivity.class.getName(), started.intent.getComponent().getClassName());
        // 1002 is the album request code; the maxImageNum extra is taken from count.
        assertEquals(1002, started.requestCode);
        assertEquals(1, started.intent.getIntExtra("maxImageNum", 0));

        // the picker: existing jpg/png files only, newest first; the cap stops a second choice
        MultiPhotoChooserActivity chooser = Robolectric.buildActivity(MultiPhotoChooserActivity.class, started.intent).setup().get();
        GridView grid = chooser.findViewById(R.id.atom_browser_gridview);
        // Only existing jpg or png files are listed, newest first, so a then b, and the txt and
        // the missing file are left out.
        assertEquals(2, grid.getAdapter().getCount());
        grid.getAdapter().getView(0, null, grid).performClick();
        // The second click goes over the cap of one and is refused with a toast, while the button
        // still counts one.
        grid.getAdapter().getView(1, null, grid).performClick();
        assertEquals("最多只能选择1张图片", ShadowToast.getTextOfLatestToast());
        Button sure = chooser.findViewById(R.id.atom_browser_btn_sure);
        assertEquals("确定(1)", sure.getText().toString());
        sure.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        Intent result = shadowOf(chooser).getResultIntent();
        assertEquals(Collections.singletonList(a.getPath()), result.getStringArrayListExtra("selectedList"));

        // The picker's result is fed back under 1002; the answer comes from another thread, hence
        // await.
        activityResult(1002, Activity.RESULT_OK, result);
        JSONObject r = await(id);
        assertOk(r);
        // Each chosen path is answered as a hylocalresource: id.
        assertEquals(JSON.parseArray("[" + q("hylocalresource:" + a.getPath()) + "]"), r.getJSONObject("data").getJSONArray("localIds"));
    }

    @Test
    public void chooseImageV1AnswersLocalImgsWithExifAndCancelAnswers20501() throws Exception {
        provider();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        File a = file("a.jpg", new byte[]{1});
        String id = send("chooseImage.v1", "{\"sourceType\":[\"album\"]}");
        // Taking the started intent here leaves the queue empty for the calls after it.
        assertNotNull(shadowOf(activity).getNextStartedActivityForResult());
        activityResult(1002, Activity.RESULT_OK, new Intent().putStringArrayListExtra("selectedList",
                new ArrayList<String>(Collections.singletonList(a.getPath()))));
        JSONObject img = await(id).getJSONObject("data").getJSONArray("localImgs").getJSONObject(0);
        // The v1 handler answers localImgs with //imghy ids; a one-byte file has no EXIF data, so
        // the angle is 0 and createDatetime is "-1".
        assertEquals("//imghy" + a.getPath(), img.getString("id"));
        assertEquals(0, img.getIntValue("angle"));
        assertEquals("-1", img.getJSONObject("exif").getString("createDatetime"));
        assertTrue(hy.getHyPageStatusSet().isEmpty());

        // album cancelled
        id = send("chooseImage", "{\"sourceType\":[\"album\"]}");
        // A cancelled album result is answered as 20501 under the call's id.
        activityResult(1002, Activity.RESULT_CANCELED, null);
        assertEquals(id, lastId());
        assertError(20501, await(id));

        // no sourceType: the camera/album dialog; its cancel button
        id = send("chooseImage", "{}");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertError(20501, await(id));
        assertTrue(hy.getHyPageStatusSet().isEmpty());
    }

    @Test
    public void chooseImageFromCameraAnswersTheNewPhoto() throws Exception {
        FakeProvider db = provider();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        File given = file("given.jpg", new byte[]{1});
        String id = send("chooseImage", "{\"sourceType\":[\"camera\"],\"localIds\":[" + q("hylocalresource:" + given.getPath()) + "]}");
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The camera intent asks for 1001 and gets an output URI naming a new row in the media
        // table.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
        assertEquals(1001, started.requestCode);
        Uri out = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("media", out.getAuthority());

        // the camera app writes the photo behind the row it was given
        File photo = file("photo.jpg", new byte[]{2});
        // Plays the camera app: the row it was given now points at the photo file.
        db.db.execSQL("UPDATE media SET _data=? WHERE _id=?", new Object[]{photo.getPath(), out.getLastPathSegment()});
        activityResult(1001, Activity.RESULT_OK, null);
        JSONArray ids = await(id).getJSONObject("data").getJSONArray("localIds");
        // The answer keeps the localIds sent with the request first, then appends the new photo.
        assertEquals(Arrays.asList("hylocalresource:" + given.getPath(), "hylocalresource:" + photo.getPath()), ids);
        // The new photo is also handed to the media scanner.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(photo.getPath()));

        // a cancelled shot answers 20501 and drops the empty MediaStore row
        id = send("chooseImage", "{\"sourceType\":[\"camera\"]}");
        activityResult(1001, Activity.RESULT_CANCELED, null);
        assertError(20501, await(id));
        // The cancelled shot's row is deleted, so only the first shot's row remains.
        assertEquals(1, db.count("SELECT count(*) FROM media"));
    }

    @Test
    public void chooseImageLimitsAnswerAndLeaveNoListener() throws Exception {
        File a = file("a.jpg", new byte[]{1});
        // count 0 gives 10004; count 1 with one localId already given leaves no room and gives
        // 20502.
        assertError(10004, call("chooseImage", "{\"count\":0}"));
        assertError(20502, call("chooseImage", "{\"count\":1,\"localIds\":[" + q("hylocalresource:" + a.getPath()) + "]}"));
        // A localId whose file does not exist gives 20506; a thumbnail quality of 101 gives 10002.
        assertError(20506, call("chooseImage", "{\"localIds\":[\"hylocalresource:/no/such.jpg\"]}"));
        assertError(10002, call("chooseImage", "{\"thumbnail\":{\"quality\":\"101\"}}"));
        // These checks fail before any screen opens, so no page status is left behind.
        assertTrue(hy.getHyPageStatusSet().isEmpty());
    }

    // ---------- preview ----------

    @Test
    public void previewImageOpensThePreviewAtTheCurrentImage() {
        // Both id forms are stripped to plain paths, and current is matched among urls.
        assertOk(call("previewImage", "{\"current\":\"hylocalresource:/p/b.jpg\",\"urls\":[\"//imghy/p/a.jpg\",\"hylocalresource:/p/b.jpg\"]}"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImgPreviewActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("/p/b.jpg", started.getStringExtra("current"));
        assertEquals(Arrays.asList("/p/a.jpg", "/p/b.jpg"), started.getStringArrayListExtra("urls"));

        ImgPreviewActivity preview = Robolectric.buildActivity(ImgPreviewActivity.class, started).setup().get();
        // The current image is the second of two, so the indicator reads 2/2.
        assertEquals("2/2", ((TextView) preview.findViewById(R.id.atom_browser_txIndicator)).getText().toString());

        // Without urls the call is refused with 20509.
        assertError(20509, call("previewImage", "{\"current\":\"x\"}"));
    }

    // ---------- save image ----------

    @Test
    public void downloadImageSavesBase64AndServerIdAndAnswersTheLocalId() throws Exception {
        // The base64 data decodes to "img" and is saved under HyPhoto in the hy folder; localId is
        // //imghy followed by that path.
        JSONObject r = call("downloadImage", "{\"base64DataString\":" + q(Base64.encodeToString("img".getBytes(), Base64.NO_WRAP)) + "}");
        String path = r.getJSONObject("data").getString("localId").substring("//imghy".length());
        assertTrue(path.startsWith(new File(PathUtil.getInstance().getHyPath(), "HyPhoto").getPath()));
        assertEquals("img", new String(Files.readAllBytes(new File(path).toPath())));

        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody("remote-img"));
        server.enqueue(new MockResponse().setResponseCode(404));
        // Port 0 binds any free port on the loopback address; responses are served in the order
        // they were queued.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        try {
            String id = send("downloadImage", "{\"serverId\":" + q(server.url("/i.jpg").toString()) + "}");
            path = await(id).getJSONObject("data").getString("localId").substring("//imghy".length());
            assertEquals("remote-img", new String(Files.readAllBytes(new File(path).toPath())));
            // The second queued response is a 404, which the plugin answers as 20510.
            assertError(20510, await(send("downloadImage", "{\"serverId\":" + q(server.url("/none").toString()) + "}")));
        } finally {
            server.shutdown();
        }
        // With neither base64 data nor serverId the call gives 10003.
        assertError(10003, call("downloadImage", "{}"));
    }

    // ---------- upload ----------

    @Test
    public void uploadImageV1PostsMultipartAndAnswersTheBody() throws Exception {
        // The % in the name checks that the path is decoded exactly once on the way to the file.
        File img = file("up%1.jpg", "pixels".getBytes());
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody("{\"url\":\"u\"}"));
        server.enqueue(new MockResponse().setResponseCode(500));
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        try {
            // the page URL-encodes the id: "%" arrives as "%25" and must be decoded once only
            String localId = "hylocalresource:" + img.getPath().replace("%", "%25");
            String data = "{\"localId\":" + q(localId) + ",\"serverAddress\":" + q(server.url("/up").toString())
                    + ",\"serverParams\":{\"k\":\"v\"},\"fileKey\":\"pic\"}";
            JSONObject r = await(send("uploadImage.v1", data));
            assertOk(r);
            assertEquals("{\"url\":\"u\"}", r.getJSONObject("data").getString("responseData"));
            RecordedRequest req = server.takeRequest();
            assertEquals("POST", req.getMethod());
            String body = req.getBody().readUtf8();
            assertTrue(body, body.contains("name=\"k\"") && body.contains("v"));
            // The form fields come from serverParams, and the file part is named by fileKey and
            // keeps the file's own name.
            assertTrue(body, body.contains("name=\"pic\"; filename=\"up%1.jpg\"") && body.contains("pixels"));

            // The second queued response is a 500, answered as errcode 1; a missing file is
            // answered the same way.
            assertError(1, await(send("uploadImage.v1", data)));
            assertError(1, await(send("uploadImage.v1", "{\"localId\":\"hylocalresource:/no/such.jpg\",\"serverAddress\":"
                    + q(server.url("/up").toString()) + "}")));
        } finally {
            server.shutdown();
        }
    }

    // ---------- scheme ----------

    @Test
    public void schemeGoesToTheDispatcherOrStandaloneAppAndSchemeForResultAnswersExtras() {
        final List<String> sent = new ArrayList<String>();
        // The dispatcher records each URL; for-result calls are recorded with their request code
        // first.
        SchemeDispatcherControler.getInstance().setHySchemeDispatcher(new IHySchemeDispatcher() {
            public void sendScheme(Context context, String url) {
                sent.add(url);
            }

            public void sendSchemeForResult(Context context, String url, int requestCode) {
                sent.add(requestCode + " " + url);
            }
        });
        // Schemes listed here are opened directly with a VIEW-style intent instead of going to the
        // dispatcher.
        SchemeDispatcherControler.getInstance().setHyStandaloneScheme(new IHyStandaloneScheme() {
            public List<String> getSchemeList() {
                return Collections.singletonList("weixin");
            }
        });
        assertOk(call("scheme", "{\"scheme\":\"qunardragonfly://hy?url=a\"}"));
        assertOk(call("business.openScheme", "{\"scheme\":\"qunardragonfly://hy?url=b\"}"));
        String id = send("schemeForResult", "{\"scheme\":\"qunardragonfly://hy?url=c\"}");
        // schemeForResult uses request code 16, the code its result is matched on.
        assertEquals(Arrays.asList("qunardragonfly://hy?url=a", "qunardragonfly://hy?url=b", "16 qunardragonfly://hy?url=c"), sent);
        activityResult(16, Activity.RESULT_OK, new Intent().putExtra("city", "bj"));
        assertEquals(id, lastId());
        // Each extra of the result intent comes back as a field of the answer's data.
        assertEquals("bj", last().getJSONObject("responseData").getJSONObject("data").getString("city"));

        assertOk(call("scheme", "{\"scheme\":\"weixin://dl\"}"));
        assertEquals(Uri.parse("weixin://dl"), shadowOf(activity).getNextStartedActivity().getData());
        // A call without a scheme gives 10004.
        assertError(10004, call("scheme", "{}"));
    }

    // ---------- share ----------

    @Test
    public void shareCompletesFromThePageAndHandsToTheShareHandlerOrSystemChooser() {
        final List<String> shared = new ArrayList<String>();
        // The handler claims a single share type, fails calls that carry shareInfos and succeeds
        // the others.
        ShareControler.getInstance().setShare(new IShare() {
            public Collection<String> getShareTypeList() {
                return Collections.singletonList("QQ");
            }

            public void share(Context c, String handlerName, Bitmap bitmap, String json, IShareCallback callback) {
                shared.add(json);
                if (json.contains("shareInfos")) {
                    callback.fail("{\"shareType\":\"all\"}");
                } else {
                    callback.success("{\"shareType\":\"QQ\"}");
                }
            }
        });
        // An unlisted type and a listed type whose app is not installed both give -1, and the
        // handler is never called.
        assertError(-1, call("share.shareToPlatform", "{\"shareType\":\"SinaWeibo\"}"));
        assertError(-1, call("share.shareToPlatform", "{\"shareType\":\"QQ\"}"));
        assertTrue(shared.isEmpty());

        // With the package installed, the same call reaches the handler.
        installPackage("com.tencent.mobileqq");
        JSONObject r = call("share.shareToPlatform", "{\"shareType\":\"QQ\"}");
        assertEquals("QQ", r.getJSONObject("data").getString("shareType"));
        JSONObject json = JSON.parseObject(shared.get(0));
        assertEquals(PAGE, json.getString("linkUrl"));
        // The plugin fills in missing fields before handing over: linkUrl from the page, text from
        // the title.
        assertEquals(json.getString("title"), json.getString("text"));

        r = call("share.share", "{\"shareInfos\":[{\"shareType\":\"QQ\",\"title\":\"T\"}]}");
        // The handler's fail callback is answered as 20103; each shareInfos entry is filled in the
        // same way.
        assertError(20103, r);
        json = JSON.parseObject(shared.get(1)).getJSONArray("shareInfos").getJSONObject(0);
        assertEquals(PAGE, json.getString("linkUrl"));
        assertEquals("T", json.getString("text"));

        // no share handler set by the host: the system chooser
        ShareControler.getInstance().setShare(null);
        // With no handler, the title and link are joined by a space into the text of a chooser
        // intent.
        assertOk(call("share.shareToPlatform", "{\"shareType\":\"QQ\",\"title\":\"T\",\"linkUrl\":\"http://127.0.0.1/x\"}"));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("T http://127.0.0.1/x", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    private void installPackage(String pkg) {
        // A minimal package entry, enough for the package manager to report the app as installed.
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    // ---------- tool ----------

    @Test
    public void checkPermissionReportsNotificationsAndOpenPrefsOpensSettings() {
        // Notifications are on by default in the test environment; turning them off must flip the
        // answer.
        assertTrue(call("tool.checkPermission", "{\"type\":\"notification\"}").getJSONObject("data").getBooleanValue("notification"));
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        assertFalse(call("tool.checkPermission", "{\"type\":\"notification\"}").getJSONObject("data").getBooleanValue("notification"));
        // Only the notification type is accepted; camera gives 10004.
        assertError(10004, call("tool.checkPermission", "{\"type\":\"camera\"}"));

        // With isShowDialog false, the notification settings open at once for this app's package.
        assertOk(call("tool.openPrefs", "{\"type\":\"notification\",\"isShowDialog\":false}"));
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", settings.getAction());
        assertEquals(app.getPackageName(), settings.getStringExtra("android.provider.extra.APP_PACKAGE"));

        // By default a dialog comes first, and only its positive button opens the settings.
        assertOk(call("tool.openPrefs", "{\"type\":\"notification\"}"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
    }

    // ---------- screenshot ----------

    /** "screenshot" is served by the registered ScreenshotObserverPlugin. */
    @Test
    public void screenshotWritesThePngAndAnswersItsPath() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String path = call("screenshot", "{}").getJSONObject("data").getString("path");
        // The file name carries an eight-digit date and a six-digit time, e.g.
        // Screenshot_20240101-120000.png.
        assertTrue(path, path.matches(".*/Screenshot_\\d{8}-\\d{6}\\.png"));
        byte[] png = Files.readAllBytes(new File(path).toPath());
        // Bytes 1 to 3 of any PNG signature read "PNG".
        assertEquals("PNG", new String(png, 1, 3));

        // a file where the Screenshots folder should be: the PNG can't be written, so an error
        File shots = new File(path).getParentFile();
        // The file and its folder are deleted and a plain file takes the folder's name, so the
        // next PNG cannot be written and the call gives 10005.
        assertTrue(new File(path).delete() && shots.delete() && shots.createNewFile());
        assertError(10005, call("screenshot", "{}"));
    }
}
