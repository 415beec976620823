/*
 * Shows two switchable pages: a pull-to-refresh grid of videos fetched from the server, and a
 * fixed grid of ten video categories that open VideoCategoryActivity. initData builds the category
 * list and the refresh timer. onInjectView finds the views, puts a user icon in the action bar and
 * adds a clickable footer to the video grid. afterView wires the click and refresh listeners.
 * querydata fills the video grid and records zoneUrl and the refresh time. The two tab handlers
 * swap visibility through the shared currentPage, and onResume re-fetches stale videos while the
 * video page is showing.
 */
package com.privetix.happycam.presentation.activitys;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.privetix.happycam.R;
import com.privetix.happycam.domain.Setting;
import com.privetix.happycam.infrastructure.base.NetClient;
import com.privetix.happycam.infrastructure.base.UIHelper;
import com.privetix.happycam.infrastructure.update.UpdateHelper;
import com.privetix.happycam.infrastructure.utils.Dimension;
import com.privetix.happycam.infrastructure.utils.NetUtil;
import com.privetix.happycam.infrastructure.utils.StringUtil;
import com.privetix.happycam.infrastructure.utils.TimeoutChecker;
import com.privetix.happycam.presentation.uicomponent.VideoItemAdapter;
import com.privetix.happycam.presentation.uicomponent.VideoItemHelper;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class PlazaActivity extends BaseActivity {
    private static final int PAGE_NEWYEAR = 0;
    private static final int PAGE_MORE = 1;

    /**
     * Page size, sent as the "rows" parameter on every video query.
     */
    private static final int ROWS = 10;
    /**
     * In milliseconds: 15 * 60 * 1000 = 900,000.
     */
    private final int REFRESH_VIDEO_TIMEOUT = 15 * 60 * 1000;

    private SwipeRefreshLayout videoGridViewRefresh;
    private GridViewWithHeaderAndFooter mVideoGridView;

    /**
     * Replaced as a whole on each successful query; it stays null until the first one succeeds.
     */
    private List<Map<String, String>> mNewYearData;
    private GridView mMoreVideoGridView;
    /**
     * Each map holds "title" (String), "category" (Integer) and "thumb" (drawable resource id).
     * The list is built once in initData and read by CategoryAdapter and the category click
     * handler.
     */
    private List<Map<String, Object>> mMoreData;
    private VideoItemAdapter videoAdapter;

    /**
     * Stays null until a response carries "zoneUrl"; the footer falls back to a fixed site while
     * it is empty.
     */
    private String zoneUrl;

    /**
     * Starts on the video page, so the first onResume can trigger a fetch and the category grid is
     * hidden in afterView.
     */
    private int currentPage = PAGE_NEWYEAR;
    /**
     * Reset only after a response with code 0, so a failed or rejected query does not postpone the
     * next automatic retry.
     */
    private TimeoutChecker timeoutChecker;

    private ImageView moreCategoryView;
    private ImageView newyearView;

    private ImageView userIcon;

    @Override
    public int getLayoutView() {
        return R.layout.activity_plaza;
    }

    @Override
    public void initData() {
        // The video list is re-fetched at most once per 15 minutes when the page is shown again or
        // the activity is resumed.
        timeoutChecker = new TimeoutChecker(REFRESH_VIDEO_TIMEOUT);
        // The order of these adds is the order of the cells in the category grid.
        mMoreData = new ArrayList<Map<String, Object>>();
        Map<String, Object> temp = new HashMap<String, Object>();
        temp.put("title", "手机游戏");
        temp.put("category", 52350);
        // The resource id is stored as an Integer; CategoryAdapter.getView turns it back into an
        // int with toString and parseInt.
        temp.put("thumb", R.drawable.category_phone);
        mMoreData.add(temp);

        temp = new HashMap<String, Object>();
        temp.put("title", "PC游戏");
        temp.put("category", 10);
        temp.put("thumb", R.drawable.category_pc);
        mMoreData.add(temp);

        temp = new HashMap<String, Object>();
        temp.put("title", "主播联萌");
        temp.put("category", 802);
        temp.put("thumb", R.drawable.category_voice);
        mMoreData.add(temp);

        temp = new HashMap<String, Object>();
        temp.put("title", "潮舞");
        temp.put("category", 803);
        temp.put("thumb", R.drawable.category_dance);
        mMoreData.add(temp);


        temp = new HashMap<String, Object>();
        temp.put("title", "街头实拍");
        temp.put("category", 756);
        temp.put("thumb", R.drawable.category_shoot);
        mMoreData.add(temp);

        temp = new HashMap<String, Object>();
        temp.put("title", "萌宠");
        temp.put("category", 752);
        temp.put("thumb", R.drawable.category_dog);
        mMoreData.add(temp);

        temp = new HashMap<String, Object>();
        temp.put("title", "脱口秀");
        temp.put("category", 804);
        temp.put("thumb", R.drawable.category_mouse);
        mMoreData.add(temp);

        temp = new HashMap<String, Object>();
        temp.put("title", "综合娱乐");
        temp.put("category", 809);
        temp.put("thumb", R.drawable.category_common);
        mMoreData.add(temp);

        temp = new HashMap<String, Object>();
        temp.put("title", "同人原创");
        temp.put("category", 703);
        temp.put("thumb", R.drawable.category_orig);
        mMoreData.add(temp);

        temp = new HashMap<String, Object>();
        temp.put("title", "手绘");
        temp.put("category", 701);
        temp.put("thumb", R.drawable.category_draw);
        mMoreData.add(temp);
    }

    @Override
    public void onInjectView(View view) {
        videoGridViewRefresh = (SwipeRefreshLayout) findViewById(R.id.videoGridViewRefresh);
        mVideoGridView = (GridViewWithHeaderAndFooter) findViewById(R.id.videoGridView);
        mMoreVideoGridView = (GridView) findViewById(R.id.moreVideoGridView);


        moreCategoryView = (ImageView) findViewById(R.id.moreCategoryView);
        newyearView = (ImageView) findViewById(R.id.newyearView);

        // Built in code as a 30dp square and placed on the right of the action bar; its picture is
        // set in onResume.
        userIcon = new ImageView(this);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(Dimension.dp(30, this), Dimension.dp(30, this));
        userIcon.setScaleType(ImageView.ScaleType.CENTER);
        actionBar.setRightView(userIcon, params);

        // Inflated without a parent and attached only as the grid footer.
        View footer = LayoutInflater.from(this).inflate(R.layout.plaza_video_footer, null);
        footer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Until a query has supplied zoneUrl, the footer opens the default site.
                if (StringUtil.isEmptyOrNull(zoneUrl)) {
                    NetUtil.openUrl("http://m.privetix.com/");
                } else {
                    NetUtil.openUrl(zoneUrl);
                }
            }
        });

        // Added here, before querydata ever gives the grid an adapter.
        mVideoGridView.addFooterView(footer);
    }

    @Override
    public void afterView() {
        // Hidden because currentPage starts on the video page.
        mMoreVideoGridView.setVisibility(View.INVISIBLE);
        mVideoGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                VideoItemHelper.onItemClick(parent, view, position, id);
            }

        });
        userIcon.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                Intent intent = new Intent(PlazaActivity.this, PersonalActivity.class);
                startActivity(intent);
            }
        });

        videoGridViewRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A manual pull always queries, whether or not the 15-minute timeout has passed.
                querydata();
            }
        });

        mMoreVideoGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // The item is one of the mMoreData maps. Its Integer category is sent as a String
                // extra, so the receiving activity must read it as a string.
                @SuppressWarnings("unchecked")
                Map<String, Object> data = (Map<String, Object>) parent.getItemAtPosition(position);
                Intent intent = new Intent(PlazaActivity.this, VideoCategoryActivity.class);
                intent.putExtra("title", data.get("title").toString());
                intent.putExtra("category", data.get("category").toString());
                startActivity(intent);
            }

        });

        UpdateHelper.check(this, true);
    }

    /**
     * Shows the spinner and posts action gameAsset with gameid and rows. Both callbacks clear the
     * spinner. A code of 0 replaces the grid data, zoneUrl and the refresh time. Any other code
     * shows the server's "msg", and parse or connection errors show a fixed message.
     */
    private void querydata() {
        videoGridViewRefresh.setRefreshing(true);
        RequestParams params = new RequestParams();
        params.put("gameid", 5100);
        params.put("rows", ROWS);
        NetClient.post(this, "?action=gameAsset", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] header, byte[] responseBytes) {
                // Cleared before parsing, so the spinner also stops when the JSON later throws.
                videoGridViewRefresh.setRefreshing(false);
                // Decodes with the platform default charset.
                String response = new String(responseBytes);
                try {
                    JSONObject jso = new JSONObject(response);
                    if (jso.getInt("code") == 0) {
                        JSONObject jsoData = jso.getJSONObject("data");
                        mNewYearData = VideoItemHelper.parseVideoItems(jsoData);
                        // The adapter is created on the first successful response, so the grid has
                        // no adapter until data arrives. Later responses only swap the list and
                        // notify.
                        if (videoAdapter == null) {
                            videoAdapter = new VideoItemAdapter(PlazaActivity.this, true);
                            videoAdapter.setVideoDatas(mNewYearData);
                            mVideoGridView.setAdapter(videoAdapter);
                        } else {
                            videoAdapter.setVideoDatas(mNewYearData);
                            videoAdapter.notifyDataSetChanged();
                        }
                        if (jsoData.has("zoneUrl")) {
                            zoneUrl = jsoData.getString("zoneUrl");
                            zoneUrl = NetUtil.fixUrl(zoneUrl);
                            // "#class" is appended after NetUtil.fixUrl, so the footer opens the
                            // fixed URL with that fragment.
                            zoneUrl = zoneUrl + "#class";
                        }
                        timeoutChecker.updateLastUpdateTime();
                    } else {
                        UIHelper.showTopWornMessage(PlazaActivity.this, jso.getString("msg"));
                    }

                } catch (JSONException e) {
                    // Covers a malformed body and a missing "code", "data" or "msg" key.
                    e.printStackTrace();
                    UIHelper.showTopWornMessage(PlazaActivity.this, "服务器出错！");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBytes,
                                  Throwable error) {
                error.printStackTrace();
                UIHelper.showTopWornMessage(PlazaActivity.this, "服务器连接失败！");
                videoGridViewRefresh.setRefreshing(false);
            }
        });
    }

    /**
     * Used by onResume to limit auto-refresh to the video page.
     */
    private boolean isShowNewYear() {
        return currentPage == PAGE_NEWYEAR;
    }

    /**
     * Its (View) signature fits the android:onClick attribute of a layout.
     */
    public void onStartCam(View view) {
        Intent intent = new Intent(this, CameraActivity.class);
        startActivity(intent);
    }

    /**
     * Does nothing if the video page is already showing. Switching back re-queries only when the
     * last successful fetch is older than the timeout.
     */
    public void onShowNewYearVideo(View view) {
        if (currentPage != PAGE_NEWYEAR) {
            mMoreVideoGridView.setVisibility(View.INVISIBLE);
            videoGridViewRefresh.setVisibility(View.VISIBLE);
            moreCategoryView.setImageResource(R.drawable.more_video_category_unselected);
            newyearView.setImageResource(R.drawable.fu_selected);
            currentPage = PAGE_NEWYEAR;
            if (timeoutChecker.isTimeout()) {
                querydata();
            }
        }
    }

    public void onShowMoreCategoryVideo(View view) {
        if (currentPage != PAGE_MORE) {
            // Stops the spinner of a query that may still be running; that query's callback still
            // updates the hidden video grid.
            videoGridViewRefresh.setRefreshing(false);
            mMoreVideoGridView.setVisibility(View.VISIBLE);
            videoGridViewRefresh.setVisibility(View.INVISIBLE);
            moreCategoryView.setImageResource(R.drawable.more_video_category_selected);
            newyearView.setImageResource(R.drawable.fu_unselected);
            currentPage = PAGE_MORE;
            // Built on the first visit only, since mMoreData never changes after initData.
            if (categoryAdapter == null) {
                categoryAdapter = new CategoryAdapter(this);
                categoryAdapter.setDatas(mMoreData);
                mMoreVideoGridView.setAdapter(categoryAdapter);
            }
        }
    }

    private CategoryAdapter categoryAdapter;

    /**
     * Renders the fixed category maps as label plus thumbnail cells. setDatas must be called
     * before the adapter is attached, because getCount reads categoryDatas.
     */
    private class CategoryAdapter extends BaseAdapter {
        private Context context;
        private List<Map<String, Object>> categoryDatas;

        public CategoryAdapter(Context context) {
            this.context = context;
        }

        public void setDatas(List<Map<String, Object>> pDatas) {
            categoryDatas = pDatas;
        }

        @Override
        public int getCount() {
            return categoryDatas.size();
        }

        @Override
        public Object getItem(int position) {
            return categoryDatas.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id; the click handler uses the position and ignores the
            // id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View videoItem;
            ViewHolder viewHolder;

            // Inflates and caches the two child views only for a new cell; a recycled cell reuses
            // the holder stored in its tag.
            if (convertView == null) {
                videoItem = LayoutInflater.from(context).inflate(R.layout.video_category_item, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.textLabel = (TextView) videoItem.findViewById(R.id.textLabel);
                viewHolder.image = (ImageView) videoItem.findViewById(R.id.categoryThumb);
                videoItem.setTag(viewHolder);
            } else {
                videoItem = convertView;
                viewHolder = (ViewHolder) videoItem.getTag();
            }

            @SuppressWarnings("unchecked")
            Map<String, Object> dataMap = (Map<String, Object>) getItem(position);
            viewHolder.textLabel.setText((String) dataMap.get("title"));
            // "thumb" holds an Integer, so toString then parseInt recovers the drawable id.
            viewHolder.image.setImageResource(Integer.parseInt(dataMap.get("thumb").toString()));
            return videoItem;
        }

        private class ViewHolder {
            TextView textLabel;
            ImageView image;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The action-bar icon swaps between two images depending on Setting.checkHaveWorkTip, and
        // is re-checked on every resume.
        boolean haveWorkTip = Setting.getInstance().checkHaveWorkTip(this);
        if (haveWorkTip) {
            userIcon.setImageResource(R.drawable.actionbar_user_logined);
        } else {
            userIcon.setImageResource(R.drawable.actionbar_user_unlogin);
        }
        // Auto-refresh runs only while the video page is showing and the data is stale. The fetch
        // is posted 1000 ms later on a Handler created on the thread that runs onResume.
        if (isShowNewYear()) {
            if (timeoutChecker.isTimeout()) {
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        querydata();
                    }
                }, 1000);
            }
        }
    }
}
