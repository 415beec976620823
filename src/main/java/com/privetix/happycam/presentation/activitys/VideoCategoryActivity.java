/*
 * Shows a refreshable grid of videos for one game, with the title, game id and zone link taken
 * from the launching intent. Shortly after the views are set up, and on each swipe-to-refresh,
 * queryVideo posts the game id to the "gameAsset" action. A response with code 0 is parsed by
 * VideoItemHelper into the adapter. The same response may replace zoneUrl, which the grid's footer
 * opens when tapped. Item taps go to VideoItemHelper.onItemClick.
 */
package com.privetix.happycam.presentation.activitys;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;

import com.privetix.happycam.R;
import com.privetix.happycam.infrastructure.base.NetClient;
import com.privetix.happycam.infrastructure.base.UIHelper;
import com.privetix.happycam.infrastructure.utils.NetUtil;
import com.privetix.happycam.infrastructure.utils.StringUtil;
import com.privetix.happycam.presentation.uicomponent.VideoItemAdapter;
import com.privetix.happycam.presentation.uicomponent.VideoItemHelper;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoCategoryActivity extends BaseActivity {
    private GridViewWithHeaderAndFooter videoGridView;
    private SwipeRefreshLayout videoGridViewRefresh;
    private String title;//标题
    private String category;//游戏的id
    private String zoneUrl;//指向游戏专区
    /**
     * Latest parsed list, replaced whole by each successful query and given to the adapter.
     */
    private List<Map<String, String>> mVideoDatas;
    private VideoItemAdapter videoAdapter;

    /**
     * Intent extra keys; a launcher must use these exact strings, or the matching field stays
     * null.
     */
    private final String TITLE = "title";
    private final String CATEGORY = "category";
    private final String ZONE_URL = "zoneUrl";

    @Override
    public int getLayoutView() {
        return R.layout.activity_video_category;
    }

    @Override
    public void initData() {
        Bundle extra = getIntent().getExtras();
        // With no extras, title, category and zoneUrl all stay null, and category must be set
        // before queryVideo runs.
        if (extra == null) {
            return;
        }

        if (extra.containsKey(TITLE)) {
            title = extra.getString(TITLE);
        }
        if (extra.containsKey(CATEGORY)) {
            category = extra.getString(CATEGORY);
        }
        if (extra.containsKey(ZONE_URL)) {
            zoneUrl = extra.getString(ZONE_URL);
        }

    }

    @Override
    public void onInjectView(View containerView) {
        videoGridViewRefresh = (SwipeRefreshLayout) findViewById(R.id.videoGridViewRefresh);
        videoGridView = (GridViewWithHeaderAndFooter) findViewById(R.id.videoGridView);

        /**给videoGridView添加一个footer*/
        View footer = LayoutInflater.from(this).inflate(R.layout.plaza_video_footer, null);
        // When zoneUrl is empty or null, the footer falls back to a fixed portal address. A
        // zoneUrl from the last successful query takes precedence over the intent value.
        footer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (StringUtil.isEmptyOrNull(zoneUrl)) {
                    NetUtil.openUrl("http://m.videoportal.example/");
                } else {
                    NetUtil.openUrl(zoneUrl);

                }


            }
        });
        videoGridView.addFooterView(footer);
    }

    @Override
    public void afterView() {
        // initData has already run, so title holds the intent's value or null.
        actionBar.setDefaultTitle(title);

        videoGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                VideoItemHelper.onItemClick(parent, view, position, id);
            }
        });

        videoGridViewRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                queryVideo();
            }
        });


        // The first load is posted 500 later on the main thread, not run at once, so the grid gets
        // a short delay before the refresh spinner shows.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                queryVideo();
            }
        }, 500);
    }


    /**
     * 请求游戏专区视频列表
     */
    private void queryVideo() {
        // The spinner is switched on for both the first load and manual refreshes, and each
        // response path below switches it off.
        videoGridViewRefresh.setRefreshing(true);

        RequestParams params = new RequestParams();
        // category must be a decimal integer string: "42" sends gameid 42.
        params.put("gameid", Integer.parseInt(category));

        NetClient.post(this, "?action=gameAsset", params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // The spinner stops before parsing, so it is cleared even when the JSON turns out
                // to be bad.
                videoGridViewRefresh.setRefreshing(false);
                // The body is decoded with the platform's default charset.
                String responseBodyStr = new String(responseBody);

                try {
                    JSONObject jso = new JSONObject(responseBodyStr);
                    if (jso.getInt("code") == 0) {
                        JSONObject jsoData = jso.getJSONObject("data");
                        mVideoDatas = VideoItemHelper.parseVideoItems(jsoData);
                        // The adapter is built only on the first successful response; later ones
                        // swap its data and notify, so scroll state and footer stay in place.
                        if (videoAdapter == null) {
                            videoAdapter = new VideoItemAdapter(VideoCategoryActivity.this, true);
                            videoAdapter.setVideoDatas(mVideoDatas);
                            videoGridView.setAdapter(videoAdapter);
                        } else {
                            videoAdapter.setVideoDatas(mVideoDatas);
                            videoAdapter.notifyDataSetChanged();
                        }
                        // zoneUrl is only overwritten when the response carries it; otherwise the
                        // earlier value is kept.
                        if (jsoData.has("zoneUrl")) {
                            zoneUrl = jsoData.getString("zoneUrl");
                        }
                    } else {
                        // A nonzero code shows the server's "msg" and leaves the grid as it was.
                        UIHelper.showTopWornMessage(VideoCategoryActivity.this, jso.getString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Any missing key or malformed body ends up here with a generic server-error
                    // tip; nothing is shown from partial data.
                    UIHelper.showTopWornMessage(VideoCategoryActivity.this, "服务器出错！");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // A transport or HTTP failure also stops the spinner and keeps the old grid, so
                // the user can swipe to retry.
                videoGridViewRefresh.setRefreshing(false);
                error.printStackTrace();
                UIHelper.showTopWornMessage(VideoCategoryActivity.this, "服务器连接失败！");
            }
        });
    }

}
