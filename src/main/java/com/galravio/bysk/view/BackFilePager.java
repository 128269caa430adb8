/*
 * Wraps a ListView built in code, whose adapter reads mFiles. updateData swaps that list and
 * notifies the adapter. init must run before the view is shown so the adapter and click handler
 * are attached. Row clicks look up the same list by position and forward the entry to whichever of
 * the two host activity types created the pager; any other activity type ignores the click.
 */
package com.galravio.bysk.view;

import android.app.Activity;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galravio.bysk.MainActivity;
import com.galravio.bysk.PlayBackActivity;
import com.galravio.bysk.R;
import com.galravio.bysk.bean.BackFile;
import com.galravio.bysk.interfas.BasePager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 回放文件列表, 点击文件由所在的Activity(MainActivity或PlayBackActivity)请求播放
 */
public class BackFilePager extends BasePager {

    private Activity mActivity;
    private ListView mListView;
    private List<BackFile.ListFile> mFiles = new ArrayList<>();
    /**
     * The start time is formatted with its date and the end with mTimeFormat as time only, so a
     * row reads 'yyyy-MM-dd HH:mm:ss - HH:mm:ss'.
     */
    private SimpleDateFormat mDayFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
    private SimpleDateFormat mTimeFormat = new SimpleDateFormat("HH:mm:ss", Locale.CHINA);

    private BaseAdapter mAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return mFiles.size();
        }

        @Override
        public Object getItem(int position) {
            return mFiles.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A row is inflated only when no recycled view is offered. Every field is set below,
            // so a reused row never keeps the previous file's text.
            if (convertView == null) {
                convertView = View.inflate(mActivity, R.layout.item_back_file, null);
            }
            BackFile.ListFile file = mFiles.get(position);
            // begintime/endtime 为毫秒, filesize 为字节
            ((TextView) convertView.findViewById(R.id.tv_back_file_channel)).setText(mActivity.getString(R.string.back_file_channel, file.channel));
            ((TextView) convertView.findViewById(R.id.tv_back_file_time)).setText(mDayFormat.format(new Date(file.begintime)) + " - " + mTimeFormat.format(new Date(file.endtime)));
            ((TextView) convertView.findViewById(R.id.tv_back_file_size)).setText(Formatter.formatFileSize(mActivity, file.filesize));
            return convertView;
        }
    };

    public BackFilePager(Activity activity) {
        mActivity = activity;
        mListView = new ListView(activity);
    }

    @Override
    public void init() {
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes the list the adapter is showing, which is the current mFiles
                // because updateData notifies right after replacing it.
                BackFile.ListFile file = mFiles.get(position);
                if (mActivity instanceof MainActivity) {
                    ((MainActivity) mActivity).requestBackFile(file);
                } else if (mActivity instanceof PlayBackActivity) {
                    ((PlayBackActivity) mActivity).requestBackFile(file);
                }
            }
        });
    }

    // 显示查询到的回放文件
    public void updateData(List<BackFile.ListFile> files) {
        // The reference is kept rather than copied, so callers must pass a non-null list. Later
        // changes the caller makes to it show after the next notify.
        mFiles = files;
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void initData() {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public View getView() {
        return mListView;
    }
}
