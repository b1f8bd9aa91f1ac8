package com.lantalio.hy.debug.fragment;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists the recorded lines of one type: 0 log lines, 1 the page's messages (DebugPlugin). The
 * lines are kept in memory for the life of the process, the newest last, at most MAX_LINES each.
 */
public class DebugInfoActivity extends DebugBaseActivity {
    public static final int TYPE_LOG = 0;
    public static final int TYPE_MESSAGE = 1;
    private static final int MAX_LINES = 500;

    private static String[] sTitles = {"日志信息", "前端消息"};
    private static final List<List<String>> sInfos = Arrays.<List<String>>asList(new ArrayList<String>(), new ArrayList<String>());

    public static void setTitle(int type, String title) {
        sTitles[type] = title;
    }

    /**
     * Called from any thread.
     */
    public static synchronized void addInfo(int type, String line) {
        List<String> list = sInfos.get(type);
        list.add(line);
        if (list.size() > MAX_LINES) {
            list.remove(0);
        }
    }

    private static synchronized List<String> getInfos(int type) {
        return new ArrayList<String>(sInfos.get(type));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int type = getIntent().getIntExtra("type", TYPE_LOG) == TYPE_MESSAGE ? TYPE_MESSAGE : TYPE_LOG;
        setTitleText(sTitles[type]);
        ListView listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, getInfos(type)));
        rootLinear.addView(listView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        setContentView(rootLinear);
    }
}
