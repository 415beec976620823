/*
 * Lazily created singleton that opens the SMS composer with a greeting and the work's share link
 * prefilled as the message body.
 */
package com.privetix.happycam.infrastructure.share;

import android.app.Activity;
import android.content.Intent;

import com.privetix.happycam.domain.Work;

public class MessageShare {
	private static MessageShare _instance;
	public static MessageShare getInstance(){
		if(_instance==null){
			_instance = new MessageShare();
		}
		return _instance;
	}
	
	public  void share(Activity activity,Work work){
		String smsBody = String.format("新年到，我拍了段视频给您拜年啦，快来看看吧！%s", work.getShareUrl());
		Intent sendIntent = new Intent(Intent.ACTION_VIEW);    
		// The sms_body extra together with the mms-sms type is what prefills the composer's text.
		sendIntent.putExtra("sms_body", smsBody);   
		sendIntent.setType("vnd.android-dir/mms-sms");
		activity.startActivity(sendIntent);
	}
}
