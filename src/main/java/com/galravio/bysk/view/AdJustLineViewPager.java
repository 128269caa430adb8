/*
 * Inflates an adjustment layout holding four arrow images and a setting button, and forwards their
 * clicks to one callback as numeric codes. The constructor inflates the view, and init() finds the
 * five controls and gives them the same click handler. The handler maps the clicked view's id to a
 * code and passes it to the registered OnSettingOnClickListener. A listener must be set before the
 * first click, because the handler calls it without checking for null.
 */
package com.galravio.bysk.view;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.galravio.bysk.R;
import com.galravio.bysk.interfas.BasePager;

public class AdJustLineViewPager extends BasePager{
	
	
	private View mView;

	private ImageView mIvLeft;

	private ImageView mIvRight;

	private ImageView mIvUp;

	private ImageView mIvDown;

	private OnSettingOnClickListener onSettingOnClickListener;

	private Button mSettingBtn;

	public void setOnSettingOnClickListener(
			OnSettingOnClickListener onSettingOnClickListener) {
		this.onSettingOnClickListener = onSettingOnClickListener;
	}

	/**
	 * Shared by all five controls, so adding a control means adding both a case here and a
	 * setOnClickListener call in init().
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Codes sent to the listener: 1 left, 2 right, 3 up, 4 down, 5 setting_btn; any other id
			// sends 0.
			int type = 0;
			switch (v.getId()) {
			case R.id.iv_left:
				type = 1;
				break;
			case R.id.iv_right:
				type = 2;
				break;

			case R.id.iv_up:
				type = 3;
				break;

			case R.id.iv_down:
				type = 4;
				break;

			case R.id.setting_btn:
				type = 5;
		
				break;
			default:
				break;
			}
			// Called even when no case matched, so the listener can receive 0.
			onSettingOnClickListener.nextOnClickListener(type);
		}

	};
	private Context mContext;

	public AdJustLineViewPager(Context context) {
		mContext = context;
		// Inflated with a null root, so the view has no parent until the pager host adds the view
		// returned by getView().
		mView = View.inflate(context, R.layout.viewpager_adjustline, null);
	}

	@Override
	public void init() {

		mIvLeft = mView.findViewById(R.id.iv_left);
		mIvRight = mView.findViewById(R.id.iv_right);
		mIvUp = mView.findViewById(R.id.iv_up);
		mIvDown = mView.findViewById(R.id.iv_down);

		mSettingBtn = mView.findViewById(R.id.setting_btn);

		mIvLeft.setOnClickListener(onClickListener);
		mIvRight.setOnClickListener(onClickListener);
		mIvUp.setOnClickListener(onClickListener);
		mIvDown.setOnClickListener(onClickListener);
		mSettingBtn.setOnClickListener(onClickListener);
	}

	@Override
	public View getView() {
		return mView;
	}

	@Override
	public void initData() {
	}

	@Override
	public void onDestroy() {

	}

	/**
	 * Receives the code chosen in onClick for every click.
	 */
	public static interface OnSettingOnClickListener {
		public void nextOnClickListener(int type);
	}
}
