/*
 * A three-part action bar view. The constructor inflates a fixed layout, then reads styled
 * attributes to hide the left or center box or replace their contents with a layout, set the title
 * text and fill the right box. Clicks on the back button go to an IActionBackCallBack registered
 * through setOnActionBackCallBack; with none registered, clicks do nothing. Afterwards callers can
 * show or hide boxes, swap box contents by layout id or View, and change the back icon and title.
 * Each content setter clears its box before adding, so a box holds only the content set last.
 */
package com.privetix.happycam.presentation.uicomponent;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.privetix.happycam.R;

public class HappyCamActionBar extends FrameLayout{

	private FrameLayout leftBox;
	private ImageButton backView;
	
	private FrameLayout centerBox;
	private TextView titleLabel;
	
	private FrameLayout rightBox;
	
	/**
	 * Stays null until setOnActionBackCallBack is called; the click listener checks for null when
	 * each click happens.
	 */
	private IActionBackCallBack mIActionBackCallBack;
	
	public HappyCamActionBar(Context context) {
		this(context, null);
	}
	
	public HappyCamActionBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public HappyCamActionBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// This has to run first, because the findViewById calls below look up ids inside the
		// inflated layout.
		this.inflate(context, R.layout.actionbar_layout, this);
		// Every attribute is copied into a local before recycle is called, since a TypedArray must
		// not be read after it is recycled.
		TypedArray a = context.obtainStyledAttributes(attrs,R.styleable.HappyCamActionBar,defStyle,0);
		boolean hideLeft = a.getBoolean(R.styleable.HappyCamActionBar_hideLeft, false);
		// A resource id of 0 means the attribute was not given, and the box keeps its inflated
		// contents.
		int layoutLeft = a.getResourceId(R.styleable.HappyCamActionBar_layoutLeft, 0);
		String titleTop = a.getString(R.styleable.HappyCamActionBar_titleTop);
		boolean hideCenter = a.getBoolean(R.styleable.HappyCamActionBar_hideCenter, false);
		int layoutCenter = a.getResourceId(R.styleable.HappyCamActionBar_layoutCenter, 0);
		int layoutRight = a.getResourceId(R.styleable.HappyCamActionBar_layoutRight, 0);
		a.recycle();
		
		/** 建立左边部分 */
		leftBox = (FrameLayout)findViewById(R.id.boxLeft);
		backView = (ImageButton)findViewById(R.id.backView);
		// hideLeft takes precedence, so layoutLeft is ignored and never inflated when the left box
		// is hidden.
		if(hideLeft){
			this.hideLeft();
		}else{
			if(layoutLeft != 0){
				this.setLeftView(layoutLeft);
			}
		}
		/** 建立中间部分 */
		titleLabel = (TextView)findViewById(R.id.titleLabel);
		centerBox = (FrameLayout)findViewById(R.id.boxCenter);
		
		if(hideCenter){
			this.hideCenter();
		}else{
			if(layoutCenter != 0){
				this.setCenterView(layoutCenter);
			}
			
		}
		// The title is applied whether or not the center box is hidden or replaced.
		titleLabel.setText(titleTop);
		/** 建立右边部分 */
		rightBox = (FrameLayout)findViewById(R.id.boxRight);
		if(layoutRight != 0){
			this.setRightView(layoutRight);
		}
		
		// The listener is installed once and reads the callback field only at click time, so a
		// callback registered after construction still takes effect.
		this.backView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(mIActionBackCallBack != null){
					mIActionBackCallBack.onBack();
				}
			}
		});
	}
	
	public void setOnActionBackCallBack(IActionBackCallBack pIActionBackCallBack){
		this.mIActionBackCallBack = pIActionBackCallBack;
	}
	
	public void hideLeft(){
		leftBox.setVisibility(View.GONE);
	}
	
	public void showLeft(){
		leftBox.setVisibility(View.VISIBLE);
	}
	
	public void hideCenter() {
		this.centerBox.setVisibility(View.GONE);
	}
	
	public void showCenter() {
		this.centerBox.setVisibility(View.VISIBLE);
	}
	
	public void setLeftDefaultDrawable(Drawable drawable){
		backView.setImageDrawable(drawable);
	}
	
	public void setDefaultTitle(String str){
		titleLabel.setText(str);
	}
	
	/**
	 * View.inflate with a non-null root attaches the new views, so the View returned is leftBox
	 * itself, not the inflated child; the same holds for the center and right variants.
	 */
	public View setLeftView(int layoutID){
		leftBox.removeAllViews();
		return this.inflate(getContext(), layoutID, leftBox);
	}
	
	public void setLeftView(View view){
		leftBox.removeAllViews();
		leftBox.addView(view);
	}
	
	public View setCenterView(int layoutID){
		centerBox.removeAllViews();
		return this.inflate(getContext(), layoutID, centerBox);
	}
	
	public void setCenterView(View view){
		centerBox.removeAllViews();
		centerBox.addView(view);
	}
	
	public View setRightView(int layoutID){
		rightBox.removeAllViews();
		return this.inflate(getContext(), layoutID, rightBox);
	}

	public void setRightView(View view){
		rightBox.removeAllViews();
		rightBox.addView(view);
	}
	/**
	 * Same as setRightView(View), but the caller's layout params are applied inside the right box.
	 */
	public void setRightView(View view, FrameLayout.LayoutParams lp) {
		rightBox.removeAllViews();
		rightBox.addView(view, lp);
	}

	public static interface IActionBackCallBack{
		public void onBack();
	}
}
