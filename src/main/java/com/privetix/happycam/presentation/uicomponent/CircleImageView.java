/*
 * ImageView that draws its image clipped to a circle and can load that image from a URL through
 * Universal Image Loader.
 */
package com.privetix.happycam.presentation.uicomponent;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 圆形头像
 */
public class CircleImageView extends ImageView {
	private Path clipPath = new Path();

	public CircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setUrl(String url) {
		// ImageLoader.getInstance must have been configured with init before this call.
		ImageLoader.getInstance().displayImage(url, this);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		clipPath.reset();
		// The path is rebuilt on each draw from the current size; a 100x80 view gets a circle of
		// radius 40 centred at (50, 40).
		clipPath.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
		// Clipping comes before super.onDraw so the image itself is drawn inside the circle.
		canvas.clipPath(clipPath);
		super.onDraw(canvas);
	}
}
