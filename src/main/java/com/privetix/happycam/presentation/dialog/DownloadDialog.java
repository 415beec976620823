/*
 * Shows a download inside a popup dialog and fetches a URL over HTTP. The response bytes are
 * written to savePath, and the view's labels and progress bar follow the request's callbacks. The
 * static download method builds the view, wraps it in a DialogEx and starts the request. It stores
 * both the dialog and the request handle on the view, so the close proxy and the OK button can
 * reach them later. A CLOSE from the dialog cancels the running request before the caller's
 * handler runs. The OK button reports YES and dismisses unless the caller's handler asks to stay.
 */
package com.privetix.happycam.presentation.dialog;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.privetix.happycam.R;
import com.privetix.happycam.infrastructure.base.NetClient;
import com.privetix.happycam.infrastructure.base.UIHelper;
import com.privetix.happycam.infrastructure.utils.FileUtil;
import com.privetix.happycam.infrastructure.utils.MathUtil;
import com.privetix.happycam.infrastructure.utils.StringUtil;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;

import java.io.File;

import org.apache.http.Header;

public class DownloadDialog extends LinearLayout{
    TextView downloadPercentTxt;
    TextView downloadStateLabel;
    Button dialog_ok;
    ProgressBar downloadProgressBar;
    TextView downloadNameLabel;
	DialogEx dialog;
	RequestHandle requestHandle;

    
	/**
	 * The constructor inflates the layout into this view, looks up the child views and only then
	 * wires the OK button, because afterView needs dialog_ok to be set.
	 */
	public DownloadDialog(Context context, AttributeSet attrs) {
		super(context, attrs);
        View view = inflate(getContext(),	R.layout.download_dialog,	this);  
		injectView(view);
        afterView();
	}

    private void injectView(View hasViews) {
        downloadPercentTxt = (TextView) hasViews.findViewById(R.id.downloadPercentTxt);
        downloadStateLabel = (TextView) hasViews.findViewById(R.id.downloadStateLabel);
        downloadNameLabel = (TextView) hasViews.findViewById(R.id.downloadNameLabel);
        dialog_ok = (Button) hasViews.findViewById(R.id.dialog_ok);
        downloadProgressBar = (ProgressBar) hasViews.findViewById(R.id.downloadProgressBar);
    }
    

    public static void download(Context context, String name, String url, final String savePath, RequestParams params, String btnLabel, boolean disableClickButtonOnDownloading, final DialogEx.ICloseHandler pICloseHandler) {
    	final DownloadDialog dd = new DownloadDialog(context, null);
    	// On success the button is enabled again, so passing true here only blocks the button
    	// until the download completes.
    	dd.dialog_ok.setEnabled(!disableClickButtonOnDownloading);
    	if (!StringUtil.isEmptyOrNull(btnLabel)) {
    		dd.dialog_ok.setText(btnLabel);
    	}
    	if (StringUtil.isEmptyOrNull(name)) {
    		dd.downloadNameLabel.setVisibility(View.GONE);
    	} else {
    		dd.downloadNameLabel.setText(name);
    	}
    	// The dialog has to exist before the close handler is set on it and before any click,
    	// because the OK listener reads dd.dialog when it runs.
    	dd.dialog = UIHelper.popupViewDialog(dd, false, true, null);
    	DialogEx.ICloseHandler closeHandlerProxy = new DialogEx.ICloseHandler() {
    		public boolean onClose(DialogEx.CloseButton pCloseButton) {
    			// Only CLOSE cancels the request; the YES sent by the OK button leaves a running
    			// request alone.
    			if (pCloseButton.equals(DialogEx.CloseButton.CLOSE) && dd.requestHandle != null) {
    	    		dd.requestHandle.cancel(true);
    			}
    			// pICloseHandler is called without a null check, so callers must pass one; its
    			// boolean answer is handed straight back to the dialog.
    			return pICloseHandler.onClose(pCloseButton);
    		}
		};
    	dd.dialog.setOnCloseHandler(closeHandlerProxy);
    	dd.requestHandle = NetClient.getAbsoluteUrl(context, url, params, new AsyncHttpResponseHandler() {
    	    @Override
    	    public void onFailure(int statusCode, Header[] headers, byte[] responseBytes, Throwable e) {
    			// After a failure the OK button stays disabled, so the dialog can only be left
    			// through its close path.
    			dd.dialog_ok.setEnabled(false);
    			dd.downloadStateLabel.setText("下载失败");
	    	}
    	    
    	    @Override
    	    public void onSuccess(int statusCode, Header[] headers, byte[] responseBytes) {
    	    	File file = new File(savePath);
    	    	// The whole response is held in memory as one byte array and written in a single
    	    	// call once the request has succeeded.
    	    	FileUtil.saveFile(responseBytes, file);
	    		dd.dialog_ok.setEnabled(true);
    			dd.downloadStateLabel.setText("下载成功");
    			// Converts the byte count to megabytes; for example 5,242,880 bytes is 5,242,880 /
    			// 1024 / 1024 = 5.0, shown as "5.0M/5.0M".
    			float totalM = MathUtil.round((responseBytes.length / 1024f / 1024f), 1);
    			dd.downloadPercentTxt.setText(String.format("%sM/%sM", totalM, totalM));
    			dd.downloadProgressBar.setProgress(100);
    	    }
    	    
    	    @Override
    	    public void onProgress(int bytesWritten, int totalSize) {
    	        super.onProgress(bytesWritten, totalSize);
    	        // This guard also keeps the percentage below from dividing by zero.
    	        if (totalSize <= 0) {
    	        	return; // unknown length: onSuccess fills in the size
    	        }
    			float currentM =MathUtil.round((bytesWritten / 1024f / 1024f), 1);
    			float totalM = MathUtil.round((totalSize / 1024f / 1024f), 1);
    			dd.downloadPercentTxt.setText(String.format("%sM/%sM", currentM, totalM));
    			// The product is computed in long so that bytesWritten * 100 cannot overflow int
    			// on large files; for example 3,000,000 of 12,000,000 bytes gives 25.
    			dd.downloadProgressBar.setProgress((int) (bytesWritten * 100L / totalSize));
    	    }
    	    
    	    @Override
    	    public void onStart() {
    	        super.onStart();
    	        dd.downloadStateLabel.setText("下载中");
    	    }
	    });
    }
    
    void afterView()    {  
		dialog_ok.setOnClickListener(new View.OnClickListener() {						
			@Override
			public void onClick(View v) {	
				boolean stayFlag = false;
				// This relies on download having set dialog first; a view created any other way
				// has a null dialog when clicked.
				if (dialog.mICloseHandler != null) {
					stayFlag = dialog.mICloseHandler.onClose(DialogEx.CloseButton.YES);
				}
				// A handler that returns true keeps the dialog open, for example to let the user
				// retry.
				if (!stayFlag) {
					dialog.dismiss();
				}
			}
		});
    }
}
