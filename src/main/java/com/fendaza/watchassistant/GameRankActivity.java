/*
 * Shows a live ranking of the players in one game. onCreate reads the game id and phase from the
 * launching intent and sets a title for that phase. It then starts a background thread that
 * fetches the player list over HTTP, parses it into GameUser objects and posts the result to the
 * main-thread handler as message 100. The payload is null when the reply is empty, Count is zero,
 * RetCode is nonzero or parsing fails. The handler either installs a GameRankAdapter and swaps the
 * progress view for the list, or shows the error view. The adapter reads the shared status field
 * to decide what each row shows.
 */
package com.fendaza.watchassistant;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fendaza.myview.TranslucentBarsMethod;
import com.fendaza.until.HttpChannel;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class GameRankActivity extends Activity {

    private TextView mErrorView;
    private LinearLayout mProgressContainer;
    private ListView mDataList;
    private LinearLayout game_userlist_l;
    private ImageView game_userlist_reback;
    private TextView mTitle;
    private DisplayImageOptions options;
    /**
     * Game phase from the GameStatus extra, using the GameUser state numbering. It is read by both
     * the title logic and the adapter. Its default of 1 makes rows show no step or score column.
     */
    private int status = 1;

    /**
     * Created in a field initializer on the main thread, so handleMessage runs on the UI thread
     * and may touch views that the fetch thread must not.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 100:
                    @SuppressWarnings("unchecked")
                    ArrayList<GameUser> list = (ArrayList<GameUser>) msg.obj;
                    // A null list and an empty list are treated the same way: the progress view is
                    // hidden and the error view is shown instead of the list.
                    if (list != null && list.size() > 0) {
                        GameRankAdapter ga = new GameRankAdapter();
                        ga.setList(list);
                        mDataList.setAdapter(ga);
                        mDataList.setVisibility(View.VISIBLE);
                        mProgressContainer.setVisibility(View.INVISIBLE);
                    } else {
                        mProgressContainer.setVisibility(View.INVISIBLE);
                        mErrorView.setVisibility(View.VISIBLE);
                    }
                    break;
                case 101:
                    break;
            }
        }
    };


    @Override
    public void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.game_userlist);

        game_userlist_l = (LinearLayout) findViewById(R.id.game_userlist_l);
        TranslucentBarsMethod.initSystemBar(this, game_userlist_l, R.color.titlebgcolor);
        game_userlist_reback = (ImageView) findViewById(R.id.game_userlist_reback);
        game_userlist_reback.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Shared by every row's avatar load. Memory and disk caching avoid refetching while the
        // list scrolls, and RGB_565 uses two bytes per pixel instead of four.
        options = new DisplayImageOptions.Builder()
                .cacheInMemory(true).cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();

        mProgressContainer = (LinearLayout) findViewById(R.id.progress_container);
        mDataList = (ListView) findViewById(R.id.ranklist_view);
        mTitle = (TextView) findViewById(R.id.title);

        Bundle bundle = getIntent().getExtras();
        status = bundle.getInt("GameStatus");
        final long gameid = bundle.getLong("GameId");
        // The phase picks the title: 1 is enrollment, 2 is knockout, 3 to 5 are the points round,
        // and 6 or 7 is the final. Any other value, such as 8, keeps the title from the layout.
        if (status == 1) {
            mTitle.setText("实时排行榜-报名");
        } else if (status == 2) {
            mTitle.setText("实时排行榜-淘汰赛");
        } else if (status >= 3 && status <= 5) {
            mTitle.setText("实时排行榜-积分赛");
        } else if (status == 6 || status == 7) {
            mTitle.setText("实时排行榜-决赛");
        }

        // Looked up before the fetch thread starts, so the handler always finds this field set
        // when a result arrives.
        mErrorView = (TextView) findViewById(R.id.error);

        // The request runs off the main thread because Android does not allow network access on
        // the UI thread. Results come back only through the handler.
        new Thread() {
            public void run() {
                HttpChannel httpChannel = HttpChannel.getInstance();
                String url;
                url = "http://wx.service.example/game.do?method=getuseringame" + "&gameid="
                        + gameid;

                String res = httpChannel.get(url, null);
                Log.d("game", "url " + url + " res" + res);

                // A missing or empty body is reported the same way as an empty ranking.
                if (res == null || res.isEmpty()) {
                    Message msg = new Message();
                    msg.what = 100;
                    msg.obj = null;
                    handler.sendMessage(msg);
                    return;
                }

                JSONObject json;
                try {
                    json = new JSONObject(res);
                    if (json.has("RetCode")) {
                        int retcode = json.getInt("RetCode");
                        if (retcode == 0) {
                            // Count guards the array read: when it is zero, no data array is
                            // parsed at all.
                            int gamecount = json.getInt("Count");
                            if (gamecount != 0) {
                                JSONArray array = json.getJSONArray("data");
                                ArrayList<GameUser> gamelist = new ArrayList<GameUser>();
                                GameUser gu;
                                // The strict getters throw on any row that lacks UserId,
                                // finalScore, FirstStep, Nickname or HeadImgUrl. The whole list is
                                // then dropped and control goes to the catch branch.
                                for (int i = 0; i < array.length(); i++) {
                                    gu = new GameUser();
                                    JSONObject item = array.getJSONObject(i);
                                    gu.ffUserId = item.getLong("UserId");
                                    gu.finalScore = item.getInt("finalScore");
                                    gu.firstStep = item.getLong("FirstStep");
                                    gu.nickName = item.getString("Nickname");
                                    gu.headImgUrl = item.getString("HeadImgUrl");
                                    gamelist.add(gu);
                                }
                                Message msg = new Message();
                                msg.what = 100;
                                msg.obj = gamelist;
                                handler.sendMessage(msg);
                            } else {
                                Message msg = new Message();
                                msg.what = 100;
                                msg.obj = null;
                                handler.sendMessage(msg);
                            }
                        } else {
                            Message msg = new Message();
                            msg.what = 100;
                            msg.obj = null;
                            handler.sendMessage(msg);
                        }
                    }

                } catch (JSONException e1) {
                    Log.d("rank", " province rank json error " + e1);
                    e1.printStackTrace();
                    // sendEmptyMessage leaves obj null, so the handler shows the error view.
                    handler.sendEmptyMessage(100);
                }

            }
        }.start();

    }


    /**
     * Renders the fetched list as ranked rows, with medal icons for the top three places and a
     * rank number for everyone else.
     */
    class GameRankAdapter extends BaseAdapter {

        ArrayList<GameUser> list;

        void setList(ArrayList<GameUser> inlist) {
            list = inlist;
        }

        public int getCount() {
            int res = list != null ? list.size() : 0;
            // Caps the row count at 120. For example, a list of 150 players shows only its first
            // 120 entries.
            res = res > 120 ? 120 : res;
            return res;
        }

        public Object getItem(int position) {
            return list != null ? list.get(position) : null;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Rows are recycled through convertView, so both award views and meview get their
         * visibility set on every call rather than relying on the inflated defaults.
         */
        public View getView(int position, View convertView, ViewGroup parent) {

            LayoutInflater layoutInfalter = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (convertView == null) {
                convertView = layoutInfalter.inflate(
                        R.layout.game_enroll_item, null);
            }

            ImageView awardimage = (ImageView) convertView.findViewById(R.id.awardimage);
            TextView awardtext = (TextView) convertView.findViewById(R.id.awardtext);
            // Positions 0 to 2 get the first, second and third medal. Ranks are one-based, so
            // position 3 shows the text 4.
            if (position >= 0 && position <= 2) {
                awardimage.setVisibility(View.VISIBLE);
                if (position == 0) {
                    awardimage.setImageResource(R.drawable.icon_1st_90x100);
                } else if (position == 1) {
                    awardimage.setImageResource(R.drawable.icon_2nd_90x100);
                } else if (position == 2) {
                    awardimage.setImageResource(R.drawable.icon_3rnd_90x100);
                }
                awardtext.setVisibility(View.INVISIBLE);
            } else {
                awardtext.setVisibility(View.VISIBLE);
                awardtext.setText("" + (position + 1));
                awardimage.setVisibility(View.INVISIBLE);
            }

            GameUser user = list.get(position);
            TextView nickname = (TextView) convertView.findViewById(R.id.nickname);
            nickname.setText(user.nickName);
            ImageView header = (ImageView) convertView.findViewById(R.id.header_img);
            // The default avatar is set first, so a recycled row never keeps the previous user's
            // picture while the network image loads or when the URL is empty.
            header.setImageResource(R.drawable.default_sex_male);  //默认头像
            // 显示网络头像
            ImageLoader imageLoader = ImageLoader.getInstance();
            if (imageLoader != null && user.headImgUrl != null && !user.headImgUrl.isEmpty()) {
                imageLoader.displayImage(user.headImgUrl, header,
                        options);
            }

            // In status 1 (enrollment) the step column is left untouched. Later phases show the
            // container and mark the row whose ffUserId matches the bound user.
            if (status > 1) {
                LinearLayout step_container = (LinearLayout) convertView.findViewById(R.id.step_container);
                step_container.setVisibility(View.VISIBLE);
                TextView stepsview = (TextView) convertView.findViewById(R.id.steps_or_score);
                ImageView meview = (ImageView) convertView.findViewById(R.id.meview);
                if (user.ffUserId == User.getBindFFUserId(GameRankActivity.this)) {
                    meview.setVisibility(View.VISIBLE);
                } else {
                    meview.setVisibility(View.GONE);
                }
                // Knockout and final phases show firstStep with a steps unit, while phases 3 to 5
                // show finalScore with a points unit. Status 8 shows the container but sets no
                // text.
                if (status == 2) {
                    stepsview.setText(user.firstStep + "步");
                } else if (status >= 3 && status <= 5) {
                    stepsview.setText(user.finalScore + "分");
                } else if (status == 6 || status == 7) {
                    stepsview.setText(user.firstStep + "步");
                }
            }
            return convertView;
        }
    }
}
