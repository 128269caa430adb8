/*
 * Reads four text fields and, on click, turns them into a Search bean by filling a JsonObject and
 * letting Gson map it, then passes the bean to PlayBackActivity.onVideoFileSearch. init must run
 * before initData, because initData writes to mDateEt, which init looks up. Values are only
 * trimmed here, so empty strings reach the activity unchanged.
 */
package com.galravio.bysk.view;

import android.view.View;
import android.widget.EditText;

import com.galravio.bysk.PlayBackActivity;
import com.galravio.bysk.R;
import com.galravio.bysk.bean.Search;
import com.galravio.bysk.interfas.BasePager;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 回放文件查询: 日期, 开始时间, 结束时间, 通道, 查询按钮把Search交给PlayBackActivity
 */
public class SearchViewPager extends BasePager {

    private PlayBackActivity mActivity;
    private View mView;
    private EditText mDateEt, mStartTimeEt, mEndTimeEt, mChannelEt;

    public SearchViewPager(PlayBackActivity activity) {
        mActivity = activity;
        mView = View.inflate(activity, R.layout.pager_search, null);
    }

    @Override
    public void init() {
        mDateEt = mView.findViewById(R.id.et_search_date);
        mStartTimeEt = mView.findViewById(R.id.et_search_start_time);
        mEndTimeEt = mView.findViewById(R.id.et_search_end_time);
        mChannelEt = mView.findViewById(R.id.et_search_channel);
        mView.findViewById(R.id.btn_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 与H5查询相同, 由Gson生成Search(time: yyyy-MM-dd, startTime/endTime: HH:mm)
                JsonObject json = new JsonObject();
                json.addProperty("time", mDateEt.getText().toString().trim());
                json.addProperty("startTime", mStartTimeEt.getText().toString().trim());
                json.addProperty("endTime", mEndTimeEt.getText().toString().trim());
                // Gson fills a field only when the key matches its name or serialized name, so
                // this key's casing has to line up with Search.
                json.addProperty("ChannelSelection", mChannelEt.getText().toString().trim());
                // A new Gson is used on each click; fromJson on a JsonObject fills the bean from
                // the tree without parsing text.
                mActivity.onVideoFileSearch(new Gson().fromJson(json, Search.class));
            }
        });
    }

    @Override
    public void initData() {
        // 默认查询今天全天
        mDateEt.setText(new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date()));
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public View getView() {
        return mView;
    }
}
