/*
 * Static about screen: initView sets the layout and a titled action bar whose back area closes the
 * screen, and no data or events are loaded.
 */
package com.dalrevio.giinii.ui;

import com.dalrevio.giinii.R;
import com.dalrevio.giinii.base.BaseActivity;

/**
 * AboutActivity Description:关于我们
 */
public class AboutActivity extends BaseActivity {

    @Override
    public void initView() {
        setContentView(R.layout.activity_about);
        configActionBar(getString(R.string.about));
    }

    @Override
    public void initData() {
    }

    @Override
    public void initEvent() {

    }

}
