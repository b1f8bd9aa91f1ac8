/*
 * Robolectric tests of the UI event log. The QAVLog singleton keeps records as a string in which
 * each record is preceded by "|" and its fields are joined by "*", starting with a number. The
 * tests feed it directly, through QavListListener for list clicks, through WatchMan for page
 * changes, and through QAV.upload, which takes the records once there are enough and writes them
 * to the "QAV" log tag. QAV.UELOG_UPLOAD_COUNT is static: setUp sets it nonzero so recording is
 * on, and tearDown sets it back to 0.
 */
package com.lantalio.qav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.lantalio.qav.core.WatchMan;
import com.lantalio.qav.uelog.QAVLog;
import com.lantalio.qav.uelog.QavListListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/**
 * The UI event log: QAVLog records, list clicks through QavListListener, page changes through
 * WatchMan, and QAV's upload, which writes the records to the log.
 */
@RunWith(RobolectricTestRunner.class)
public class QavTest {

    /**
     * Two distinct activity classes, so WatchMan's records carry different page names.
     */
    public static class FirstActivity extends Activity {
    }

    public static class SecondActivity extends Activity {
    }

    private Activity activity;
    private QAVLog log;

    @Before
    public void setUp() {
        // Must be nonzero for anything to be recorded, as the end of the first test shows with 0.
        QAV.UELOG_UPLOAD_COUNT = 100;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        log = QAVLog.getInstance(activity.getApplication());
        // pop clears what earlier tests left in the singleton log.
        log.pop();
    }

    @After
    public void tearDown() {
        QAV.UELOG_UPLOAD_COUNT = 0;
    }

    /** The stored records, without the leading "|"; pop() clears them. */
    private String[] popRecords() {
        // pop puts a "|" before each record; dropping the first character keeps split from
        // producing an empty first element, e.g. "|1*start*new|2*to*Home" gives two records.
        // Callers use it only when at least one record is stored.
        return log.pop().substring(1).split("\\|");
    }

    @Test
    public void startClickAndPageChangeAreRecordedAndPopClearsThem() {
        Button button = new Button(activity);
        button.setText("Go");

        log.start();
        log.log("Go", "click", button);
        log.logIntent("Home", "Detail", "1", "2");
        assertEquals(3, log.getCount());
        String[] records = popRecords();

        assertEquals(3, records.length);
        assertTrue(records[0], records[0].matches("\\d+\\*start\\*new"));
        // The limit of -1 keeps empty fields, so the empty third field of a button click is still
        // present as click[2].
        String[] click = records[1].split("\\*", -1);
        assertEquals("click:Button", click[1]);
        assertEquals("", click[2]);
        assertEquals("Activity:Button", click[3]);
        assertEquals("Go", click[4]);
        assertTrue(records[2], records[2].matches("\\d+\\*to\\*Home\\*Detail\\*1\\*2"));
        assertEquals("", log.pop());
        assertEquals(0, log.getCount());
        // replace swaps the separator characters "*", "|", ":", "&" and the newline for full-width
        // forms, so logged text cannot split a record or field.
        assertEquals("a＊b｜c：d＆e、Ｎf", QAVLog.replace("a*b|c:d&e\nf"));

        // nothing is recorded while the upload count is 0
        QAV.UELOG_UPLOAD_COUNT = 0;
        log.start();
        assertEquals("", log.pop());
    }

    @Test
    public void listClickIsRecordedBeforeTheListsOwnListenerRuns() {
        ListView list = new ListView(activity);
        list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, new String[]{"a", "b"}));
        // Measure and layout make the ListView create its row views; without them getChildAt(1)
        // would have no row to click.
        list.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // A one-element array lets the anonymous listener hand a value back to the test.
        final int[] countSeenByListener = {-1};
        QavListListener.setOnItemClickListener(list, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                countSeenByListener[0] = log.getCount();
            }
        });

        list.performItemClick(list.getChildAt(1), 1, 1);

        // A count of 1 inside the app's own listener shows that the wrapper records the click
        // before delegating to it.
        assertEquals(1, countSeenByListener[0]);
        String[] click = popRecords()[0].split("\\*", -1);
        assertEquals("onItemClick:TextView", click[1]);
        // For a list click the third field holds the position and the fifth holds the row's text.
        assertEquals("1", click[2]);
        assertEquals("b", click[4]);
    }

    @Test
    public void watchManRecordsThePageChangeBetweenTwoActivities() {
        Application app = activity.getApplication();
        // WatchMan is registered after setUp's activity already exists, so only the two activities
        // below are seen; idling the main looper after each start runs any work posted to its
        // handler before the next start.
        app.registerActivityLifecycleCallbacks(new WatchMan(new Handler(Looper.getMainLooper()), null));

        Robolectric.buildActivity(FirstActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        Robolectric.buildActivity(SecondActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();

        String[] records = popRecords();
        assertEquals(2, records.length);
        String[] first = records[0].split("\\*", -1);
        String[] second = records[1].split("\\*", -1);
        assertEquals("to", first[1]);
        // The first page has no predecessor, so its previous-page field is the string "null".
        assertEquals("null", first[2]);
        assertEquals("FirstActivity", first[3]);
        assertEquals("FirstActivity", second[2]);
        assertEquals("SecondActivity", second[3]);
        // the page ids are the pages' creation times, passed on from one record to the next
        assertTrue(first[5], first[5].matches("\\d+"));
        assertEquals(first[5], second[4]);
        assertTrue(second[5], second[5].matches("\\d+"));
    }

    @Test
    public void uploadTakesTheRecordsOnceThereAreEnoughOrWhenForcedAndLogsThem() {
        // A threshold of 2: upload(false) keeps a single record, takes two, and upload(true) takes
        // even one.
        QAV.UELOG_UPLOAD_COUNT = 2;
        QAV qav = QAV.make(activity);

        log.start();
        qav.upload(false);
        assertEquals(1, log.getCount());
        log.start();
        qav.upload(false);
        assertEquals(0, log.getCount());
        log.start();
        qav.upload(true);
        assertEquals(0, log.getCount());

        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("QAV");
        // The last "QAV" log line is the forced upload of the single start record, in pop's
        // "|"-prefixed format.
        assertTrue(logs.get(logs.size() - 1).msg.matches("upload \\|\\d+\\*start\\*new"));
    }
}
