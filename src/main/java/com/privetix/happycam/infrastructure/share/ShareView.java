/*
 * Custom view that shows a grid of share buttons built from the ShareManager's enabled platforms,
 * and shares the work set through setWork when one is tapped. The constructor reads the optional
 * shareTextColor attribute, then runs initData, inflates the layout, injects the child views and
 * finally wires the grid in afterView. That order matters because the adapter needs the color and
 * afterView needs the injected views. Taps on works still uploading show a warning instead of
 * sharing.
 */
package com.privetix.happycam.infrastructure.share;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.privetix.happycam.R;
import com.privetix.happycam.application.App;
import com.privetix.happycam.domain.Work;
import com.privetix.happycam.infrastructure.base.UIHelper;
import com.privetix.happycam.presentation.IView;

import java.util.ArrayList;
import java.util.List;

/**
 * 分享控件
 */
public class ShareView extends FrameLayout implements IView {

	private ShareManager shareManager = ShareManager.getInstance();
	private App app = App.getApp();
	private Work mWork;
	/**
	 * Filled once in initData; its order is the grid order, and the adapter holds this same list.
	 */
	private final List<ShareData> SHAREDATAS = new ArrayList<ShareData>();
	private MyAdapter myAdapter;
	private ColorStateList textColor;
	private GridView shareGridView;
	private TextView shareLabel;
	public View backGround;
	public LinearLayout shareBox;

	public ShareView(Context context) {
		this(context, null);
	}

	public ShareView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ShareView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// The styled attributes are read before initData because the adapter created there takes
		// textColor.
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ShareView, defStyle, 0);
		textColor = typedArray.getColorStateList(R.styleable.ShareView_shareTextColor);
		typedArray.recycle();
		initData();
		// Inflating with this as root attaches the layout directly under this frame.
		View view = inflate(context, getLayoutView(), this);
		onInjectView(view);
		afterView();
	}

	@Override
	public int getLayoutView() {
		return R.layout.share_view;
	}

	@Override
	public void initData() {
		// Each check tests one bit of the mask, so only enabled platforms get a button, in the
		// order SMS, WeChat friend, WeChat moments, QQ, Qzone, Sina Weibo, Tencent Weibo. With the
		// default mask of 191 all seven appear.
		if ((shareManager.getAvailableSharePlatform() & ShareManager.PLATFORM_MESSAGE) == ShareManager.PLATFORM_MESSAGE) {
			SHAREDATAS.add(new ShareData(ShareManager.PLATFORM_MESSAGE, R.drawable.share_msg,
					getResources().getString(R.string.message)));
		}
		if ((shareManager.getAvailableSharePlatform() & ShareManager.PLATFORM_WEIXIN_FANS) == ShareManager.PLATFORM_WEIXIN_FANS) {
			SHAREDATAS.add(new ShareData(ShareManager.PLATFORM_WEIXIN_FANS, R.drawable.share_wechat,
					getResources().getString(R.string.weixinFriends)));
		}

		if ((shareManager.getAvailableSharePlatform() & ShareManager.PLATFORM_WEIXIN_CIRCLE) == ShareManager.PLATFORM_WEIXIN_CIRCLE) {
			SHAREDATAS.add(new ShareData(ShareManager.PLATFORM_WEIXIN_CIRCLE, R.drawable.share_wechat_friend,
					getResources().getString(R.string.weixinZone)));
		}

		if ((shareManager.getAvailableSharePlatform() & ShareManager.PLATFORM_QQ) == ShareManager.PLATFORM_QQ) {
			SHAREDATAS.add(new ShareData(ShareManager.PLATFORM_QQ, R.drawable.share_qq, getResources().getString(
					R.string.qqFriends)));
		}

		if ((shareManager.getAvailableSharePlatform() & ShareManager.PLATFORM_TENGXUN_ZONE) == ShareManager.PLATFORM_TENGXUN_ZONE) {
			SHAREDATAS.add(new ShareData(ShareManager.PLATFORM_TENGXUN_ZONE, R.drawable.share_qq_zone, getResources()
					.getString(R.string.qqZone)));
		}

		if ((shareManager.getAvailableSharePlatform() & ShareManager.PLATFORM_XINLANG_WEIBO) == ShareManager.PLATFORM_XINLANG_WEIBO) {
			SHAREDATAS.add(new ShareData(ShareManager.PLATFORM_XINLANG_WEIBO, R.drawable.share_xina_weibo,
					getResources().getString(R.string.sinaWeibo)));
		}

		if ((shareManager.getAvailableSharePlatform() & ShareManager.PLATFORM_TENGXUN_WEIBO) == ShareManager.PLATFORM_TENGXUN_WEIBO) {
			SHAREDATAS.add(new ShareData(ShareManager.PLATFORM_TENGXUN_WEIBO, R.drawable.share_qq_weibo, getResources()
					.getString(R.string.tencentWeibo)));
		}
		// Created here, before the views exist, and given its data later in afterView.
		myAdapter = new MyAdapter(getContext(), textColor);
	}

	@Override
	public void onInjectView(View view) {
		shareGridView = (GridView) view.findViewById(R.id.shareGridView);
		shareLabel = (TextView) view.findViewById(R.id.shareLabel);
		backGround = view.findViewById(R.id.backGround);
		shareBox = (LinearLayout) view.findViewById(R.id.shareBox);

	}

	@Override
	public void afterView() {
		shareBox.setBackgroundColor(getResources().getColor(R.color.white));
		// Passes the list by reference, so the adapter sees exactly what initData collected.
		myAdapter.setShareDatas(SHAREDATAS);
		shareGridView.setAdapter(myAdapter);
		shareGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			// Works in states 5 and 6 are still uploading, so the tap only warns; mWork must have
			// been set through setWork beforehand.
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// 作品处于状态6或5时尚未上传完成，不能分享
				if (mWork.getState() == 6 || mWork.getState() == 5) {
					UIHelper.showTopWornMessage(app.getCurrentActivity(),
							ShareView.this.getResources().getString(R.string.shareAfterUpload));
				} else {
					// The position indexes the same list in grid order, so the tapped item's
					// platform flag goes to ShareManager, which needs a current activity to act.
					ShareData shareData = (ShareData) myAdapter.getItem(position);
					shareManager.share(shareData.sharePlatForm, mWork);
				}
			}
		});
		// textColor is null when the attribute is absent, leaving the layout's own label color.
		if (textColor != null)
			shareLabel.setTextColor(textColor);
	}

	/**
	 * Stores the work that every later tap shares; it can be replaced at any time.
	 */
	public void setWork(Work work) {
		this.mWork = work;
	}

	/**
	 * Feeds the grid from the shared list; getCount and getItem assume setShareDatas ran first.
	 */
	private class MyAdapter extends BaseAdapter {

		private List<ShareData> shareDatas;
		private LayoutInflater mInflater;
		private ColorStateList textColor;

		public MyAdapter(Context context, ColorStateList textColor) {
			this.textColor = textColor;
			this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public void setShareDatas(List<ShareData> shareDatas) {
			this.shareDatas = shareDatas;
		}

		@Override
		public int getCount() {
			return shareDatas.size();
		}

		@Override
		public Object getItem(int position) {
			return shareDatas.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			TextView textLabel;
			ImageView imageView;
			// New rows are inflated once and keep their text and icon views in a ViewHolder tag;
			// recycled rows reuse them without lookups.
			if (convertView == null) {
				view = mInflater.inflate(R.layout.share_view_item, parent, false);
				ViewHolder vh = new ViewHolder();
				textLabel = (TextView) view.findViewById(R.id.textLabel);
				vh.textLabel = textLabel;
				imageView = (ImageView) view.findViewById(R.id.shareIcon);
				vh.imageView = imageView;
				view.setTag(vh);
			} else {

				view = convertView;
				textLabel = ((ViewHolder) view.getTag()).textLabel;
				imageView = ((ViewHolder) view.getTag()).imageView;
			}
			ShareData shareData = (ShareData) getItem(position);
			// Applied only when set; otherwise the item layout's own color stays.
			if (textColor != null)
				textLabel.setTextColor(textColor);
			textLabel.setText(shareData.title);
			imageView.setImageResource(shareData.iconOn);
			return view;
		}

		private class ViewHolder {
			public TextView textLabel;
			public ImageView imageView;
		};
	}

	/**
	 * One button: its platform flag, icon resource and label.
	 */
	private class ShareData {
		int sharePlatForm;
		int iconOn;
		String title;

		public ShareData(int sharePlatform, int iconOn, String title) {
			this.sharePlatForm = sharePlatform;
			this.iconOn = iconOn;
			this.title = title;
		}
	}

}
