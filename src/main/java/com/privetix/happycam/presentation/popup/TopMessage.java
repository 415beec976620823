/*
 * Shows a message banner in one of three styles. Each setter chooses a background colour from
 * resources and sets the text. setTip and setWorn use the same background resource and differ only
 * in the text colour they set. setError never touches the text colour, so the text keeps the
 * layout's colour or whichever colour an earlier setTip or setWorn call left.
 */
package com.privetix.happycam.presentation.popup;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.privetix.happycam.R;

public class TopMessage extends FrameLayout {
    
    TextView messageLabel;
    ViewGroup container;
    
    public TopMessage(Context context, AttributeSet attrs) {
        super(context, attrs);
        View view = inflate(context, R.layout.top_message,	this);  
		injectView(view);
    }

	private void injectView(View hasViews) {
        messageLabel = (TextView) hasViews.findViewById(R.id.messageLabel);
        container = (ViewGroup) hasViews.findViewById(R.id.container);
	}
	
	
	
	public void setTip(String message) {
		this.container.setBackgroundColor(getResources().getColor(R.color.top_message_worn));
		this.messageLabel.setText(message);
		this.messageLabel.setTextColor(0xff70b314);
	}

	public void setError(String message) {
		this.container.setBackgroundColor(getResources().getColor(R.color.top_message_error));
		this.messageLabel.setText(message);
	}

	public void setWorn(String message) {
		this.container.setBackgroundColor(getResources().getColor(R.color.top_message_worn));
		this.messageLabel.setText(message);
		this.messageLabel.setTextColor(0xffdc3d12);
	}
}
