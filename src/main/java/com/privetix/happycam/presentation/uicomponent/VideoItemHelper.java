/*
 * Static helpers for video lists. parseVideoItems turns a JSON response into the string maps that
 * VideoItemAdapter displays and the click handlers read. A tap opens the item's link through
 * NetUtil. A long press shows a full-screen popup with play and share choices. Share builds a Work
 * from the same map and shows a ShareView in a second popup at the bottom, which is stored in
 * AppData.
 */
package com.privetix.happycam.presentation.uicomponent;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.privetix.happycam.R;
import com.privetix.happycam.domain.Work;
import com.privetix.happycam.infrastructure.AppData;
import com.privetix.happycam.infrastructure.share.ShareView;
import com.privetix.happycam.infrastructure.utils.NetUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoItemHelper {

    /**
     * Ignores a null item; otherwise the map's "link" value is opened.
     */
    public static void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
        Map map = (Map) adapter.getItemAtPosition(position);
        if (map != null) {
            playUrl(map.get("link").toString());
        }
    }

    /**
     * The AdapterView overload delegates here; this form can also be called with any view as the
     * anchor.
     */
    public static void onItemLongClick(final View parent, final Map<String, String> pMap) {

        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.video_share_or_play, null);
        TextView playLabel = (TextView) v.findViewById(R.id.playLabel);
        TextView shareLabel = (TextView) v.findViewById(R.id.shareLabel);
        View backGround = v.findViewById(R.id.backGround);
        // Covers the whole window. A tap on backGround, outside the labels, dismisses it.
        final PopupWindow popupwin = new PopupWindow(v, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        popupwin.setFocusable(true);
        popupwin.setOutsideTouchable(true);
        popupwin.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
        playLabel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each choice dismisses the chooser first, so only one popup is on screen at a
                // time.
                popupwin.dismiss();
                playUrl(pMap.get("link").toString());
            }
        });
        shareLabel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                popupwin.dismiss();
                final ShareView sv = new ShareView(parent.getContext());
                Work work = new Work();
                work.setTitle(pMap.get("title"));
                work.setThumbPath(pMap.get("thumb"));
                // Prefers "shareUrl", present only when the JSON item had shortUrl, and falls back
                // to "link".
                if (pMap.containsKey("shareUrl")) {
                    work.setShareUrl(pMap.get("shareUrl"));
                } else {
                    work.setShareUrl(pMap.get("link"));
                }
                sv.setWork(work);
                final PopupWindow popupwin2 = new PopupWindow(sv, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                popupwin2.setFocusable(true);
                popupwin2.setOutsideTouchable(true);
                popupwin2.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
                // AppData keeps only the latest share popup; each share overwrites it.
                AppData.getInstance().popupWin = popupwin2;
                sv.backGround.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popupwin2.dismiss();
                    }
                });
            }
        });

        backGround.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                popupwin.dismiss();
            }
        });
    }

    public static boolean onItemLongClick(final AdapterView<?> parent, View view, int position, long id) {
        // Returns false for a null item so the long click is not consumed, and true once the popup
        // is shown.
        final Map<String, String> map = (Map<String, String>) parent.getItemAtPosition(position);
        if (map == null) {
            return false;
        }
        onItemLongClick(parent, map);
        return true;
    }

    public static void playUrl(String url) {
        NetUtil.openUrl(url);
    }

    public static List<Map<String, String>> parseVideoItems(JSONObject videoData) throws JSONException {
        List<Map<String, String>> list = new ArrayList<Map<String, String>>();
        // A total of zero or less returns an empty list without reading "asset". A missing "total"
        // throws JSONException.
        if (videoData.getInt("total") <= 0) {
            return list;
        }
        Map map;
        JSONObject jso;
        JSONArray videos = videoData.getJSONArray("asset");
        for (int i = 0; i < videos.length(); i++) {
            // Each element must be a JSONObject. Every key read with getString is required, and
            // one missing key aborts the whole parse; only shortUrl is optional.
            jso = (JSONObject) videos.get(i);
            map = new HashMap();
            map.put("thumb", jso.getString("thumbFileName"));
            map.put("title", jso.getString("title"));
            map.put("nickname", jso.getString("nickname"));
            if (jso.has("shortUrl")) {
                map.put("shareUrl", jso.getString("shortUrl"));
            }
            map.put("link", jso.getString("url"));
            // The JSON "click" count is stored as text under "renqi", which the adapter shows in
            // renqiLabel.
            map.put("renqi", jso.getString("click"));
            list.add(map);
        }
        return list;
    }
}
