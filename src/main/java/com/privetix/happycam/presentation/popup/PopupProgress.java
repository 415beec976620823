/*
 * Provides an overlay with an optional progress bar and an optional text label. Each setter first
 * stores its value in a field and then applies it to the child view if that view exists.
 * afterView, called from the constructor, replays the stored values, so the bar starts visible and
 * the label starts hidden.
 */
package com.privetix.happycam.presentation.popup;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.privetix.happycam.R;

public class PopupProgress extends FrameLayout {
    
    ProgressBar progressbar;
    TextView textView;
    ViewGroup topContent;
	private String text;
	/**
	 * Defaults to true, so afterView shows the bar unless setShowProgressBar(false) is called
	 * later.
	 */
	private boolean isShowProgressBar = true;

    public PopupProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        View view = inflate(context, R.layout.dialog_progress,	this);  
		injectView(view);
        afterView();
    }

	private void injectView(View hasViews) {
        textView = (TextView) hasViews.findViewById(R.id.textLabel);
        topContent = (ViewGroup) hasViews.findViewById(R.id.topContent);
        progressbar = (ProgressBar) hasViews.findViewById(R.id.progressbar);
	}

	public void setBackroundTransparent(){
        // The colour value zero has alpha zero, so the background becomes fully transparent.
        topContent.setBackgroundColor(0x0000000);
    }

	public void setText(String progressText) {
		this.text = progressText;
		if(textView != null){
			// A null or empty text hides the label entirely with GONE, so it takes up no space.
			if(progressText != null && !progressText.isEmpty()){
				textView.setVisibility(View.VISIBLE);	
			}else{
				textView.setVisibility(View.GONE);
			}
			// setText runs after the visibility change; a null value just clears the label.
			textView.setText(progressText);
		}
	}

	public void setShowProgressBar(boolean showFlag) {
		this.isShowProgressBar = showFlag;
		if(progressbar != null){
			if(showFlag){
				progressbar.setVisibility(View.VISIBLE);
			}else{
				progressbar.setVisibility(View.GONE);
			}
		}
	}

	private void afterView() {
		setShowProgressBar(isShowProgressBar);
		setText(text);
	}
}
