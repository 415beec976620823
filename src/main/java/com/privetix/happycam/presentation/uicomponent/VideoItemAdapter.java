/*
 * Adapter that shows a list of string maps as video tiles. The maps use the keys thumb, renqi,
 * nickname and title, as built by VideoItemHelper.parseVideoItems. getView inflates a row only
 * when none is recycled and keeps its child views in a ViewHolder tag. It sizes the thumbnail box
 * from the screen width and asks the shared ImageLoader to fill the thumbnail, revealing it when
 * loading completes. setVideoDatas must be called before the list asks for rows.
 */
package com.privetix.happycam.presentation.uicomponent;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.privetix.happycam.R;
import com.privetix.happycam.infrastructure.utils.SystemUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.List;
import java.util.Map;

public class VideoItemAdapter extends BaseAdapter {

    private List<Map<String, String>> videoData;
    private boolean showNickname;
    private Context context;
    /**
     * Static, so every adapter instance uses the same loader.
     */
    private static ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Memory caching lets thumbnails that scroll back into view come from memory.
     */
    private DisplayImageOptions options;

    public VideoItemAdapter(Context pContext, boolean pShowNickname) {
        context = pContext;
        showNickname = pShowNickname;
        DisplayImageOptions.Builder displayImageOptionsB = new DisplayImageOptions.Builder();
        displayImageOptionsB.cacheInMemory(true);
        options=displayImageOptionsB.build();        
    }

    public void setVideoDatas(List<Map<String, String>> pVideoDatas) {
        videoData = pVideoDatas;
    }

    @Override
    public int getCount() {
        // Reads the list directly, so with no list set this dereferences null.
        return videoData.size();
    }

    @Override
    public Object getItem(int position) {
        return videoData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the position as the id, so ids are not stable when the data changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v;
        ViewHolder holder;
        if (convertView == null) {
        	v = LayoutInflater.from(context).inflate(R.layout.video_item, parent, false);
            holder = new ViewHolder();
            holder.imageBox = (FrameLayout) v.findViewById(R.id.imageBox);
            holder.videoThumb = (ImageView) v.findViewById(R.id.videoThumb);
            holder.renqiLabel = (TextView) v.findViewById(R.id.renqiLabel);
            holder.titleLabel = (TextView) v.findViewById(R.id.titleLabel);
            holder.nicknameLabel = (TextView) v.findViewById(R.id.nicknameLabel);
            v.setTag(holder);
            // The nickname is hidden once, at inflation. That is enough because showNickname is
            // fixed per adapter and recycled rows keep it.
            if (!showNickname) {
                holder.nicknameLabel.setVisibility(View.GONE);
            }
            // Each tile takes half of 95% of the screen width, with height at a 211:284 ratio in
            // integer math. For width 1080: 1080*95/100 = 1026, /2 = 513, and 513*211/284 = 381.
            int w = SystemUtil.getSystemWidth();
            int itemW = w * 95 / 100 / 2;
            int itemH = itemW * 211 / 284;
            holder.imageBox.setLayoutParams(new LinearLayout.LayoutParams(itemW, itemH));
        } else {
        	v = convertView;
            holder = (ViewHolder) v.getTag();
            // Hides the recycled row's thumbnail, so the previous item's picture stays hidden
            // until the new one finishes loading.
            holder.videoThumb.setVisibility(View.INVISIBLE);
        }
        Map map = (Map) getItem(position);
        imageLoader.displayImage((String) map.get("thumb"), holder.videoThumb, options, new ImageLoadingListener() {
			
			@Override
			public void onLoadingStarted(String imageUri, View view) {}
			
			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {}
			
			@Override
			public void onLoadingComplete(String imageUri, View view,Bitmap loadedImage) {
				// Only a completed load reveals the thumbnail. On failure or cancel a recycled
				// row's thumbnail stays hidden.
				holder.videoThumb.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onLoadingCancelled(String imageUri, View view) {}
		});
        holder.renqiLabel.setText((String) map.get("renqi"));
        holder.nicknameLabel.setText((String) map.get("nickname"));
        holder.titleLabel.setText((String) map.get("title"));
        return v;
    }

    private class ViewHolder {
        FrameLayout imageBox;
        ImageView videoThumb;
        TextView renqiLabel;
        TextView titleLabel;
        TextView nicknameLabel;
    }
}
