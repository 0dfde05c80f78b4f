/*
 * Shows the history of one contest, whose players are ranked by steps, as a single list whose rows
 * depend on the selected stage, chosen from a drop-down menu under the title. The game id and the
 * stage reached come from the launching intent, and the stage kept in gamestatus drives which menu
 * entries are enabled and highlighted, which request loadfordata sends on a background thread and
 * which result the handler accepts. Each response is parsed by one of the get methods into a user
 * list or grouped round data and posted back with a result code. The handler binds it to
 * StepAdapter, PkAdapter or FinalsAdapter on the UI thread, or shows the error view when the
 * parsed result is null.
 */
package com.fendaza.watchassistant;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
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
import android.widget.PopupWindow;
import android.widget.TextView;

import com.fendaza.myview.TranslucentBarsMethod;
import com.fendaza.until.HttpChannel;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Suppresses the lint warning about the anonymous Handler subclass kept in the handler field,
 * which holds an implicit reference to this activity.
 */
@SuppressLint("HandlerLeak")
public class GameHistoryActivity extends Activity {

    private ImageView game_history_reback;
    private LinearLayout game_history;
    /**
     * Game whose history is shown. It is read from the intent with default 0 and appended to every
     * request URL.
     */
    private long gameid;
    /**
     * Currently selected stage. It starts as the stage the game had reached and then follows menu
     * choices. loadfordata reads it to choose the request, and handleMessage compares it with each
     * result's arg1 to drop results of stages the user has since left.
     */
    private int gamestatus;
    /**
     * Drop-down stage menu inflated from game_popup. showPopupWindow toggles it under the title.
     */
    private View mPopupWindowView;
    private PopupWindow popupWindow;
    private TextView mTitle;
    /**
     * Progress, list and error views share one area: a load shows the progress container, and a
     * result replaces it with either the list or the error text.
     */
    LinearLayout mProgressContainer;
    TextView status;
    ListView mDataList;
    TextView mErrorView;
    /**
     * Image options shared by all three adapters when loading avatars.
     */
    DisplayImageOptions options;

    /**
     * Toggles the stage menu, showing it anchored under the title one pixel to the right or
     * dismissing it if it is already shown. Each menu entry calls this first, so choosing an entry
     * also closes the menu.
     */
    private void showPopupWindow() {
        Log.d("PopupMenu", "popupWindow:" + popupWindow.isShowing());
        if (!popupWindow.isShowing()) {
            popupWindow.showAsDropDown(mTitle,1,0);
        } else {
            popupWindow.dismiss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.game_history);

        game_history = (LinearLayout) findViewById(R.id.game_history);
        TranslucentBarsMethod.initSystemBar(this, game_history,
                R.color.titlebgcolor);

        game_history_reback = (ImageView) findViewById(R.id.game_history_reback);
        game_history_reback.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                GameHistoryActivity.this.finish();
            }
        });

        // Both extras default to 0 when absent. With stage 0 every menu entry except enroll stays
        // disabled, none is highlighted, and loadfordata's switch makes no request.
        gameid = getIntent().getLongExtra("gameid", 0);
        gamestatus = getIntent().getIntExtra("gamestate", 0);
        Log.d("game"," status " + gamestatus);

        mPopupWindowView = LayoutInflater.from(this).inflate(R.layout.game_popup, null);
        popupWindow = new PopupWindow(mPopupWindowView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // A focusable, outside-touchable popup with a background drawable is dismissed by a tap
        // outside it or by the back key, so the menu never has to be closed explicitly.
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());

        // Avatars are cached in memory and on disk and decoded as RGB_565, two bytes per pixel
        // instead of four for ARGB_8888, which halves bitmap memory but drops alpha.
        options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();

        // Menu entries for stages the game has not reached yet are greyed out and disabled
        TextView enrollmenu = (TextView) mPopupWindowView.findViewById(R.id.enroll_menu);
        // The enroll entry is never disabled, so it is always reachable. Like every entry, it
        // updates the status label even when the stage is unchanged, but it only reloads when the
        // stage differs.
        enrollmenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                showPopupWindow();
                status.setText(getString(R.string.contestant));
                if (gamestatus != 1) {
                    gamestatus = 1;
                    loadfordata();
                    // The thread started by loadfordata posts its result to the handler, which
                    // runs on the UI thread only after this click returns. Hiding the list and
                    // showing progress after the call therefore cannot overwrite the result.
                    mDataList.setVisibility(View.INVISIBLE);
                    mProgressContainer.setVisibility(View.VISIBLE);
                }
            }
        });

        TextView  eliminatemenu = (TextView) mPopupWindowView.findViewById(R.id.eliminate_menu);
        eliminatemenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                showPopupWindow();
                status.setText(getString(R.string.finalists));
                if (gamestatus != 2) {
                    gamestatus = 2;
                    loadfordata();
                    mDataList.setVisibility(View.INVISIBLE);
                    mProgressContainer.setVisibility(View.VISIBLE);
                }
            }
        });

        // Entries are enabled or disabled by comparing with the initial stage only. Starting at
        // stage 4, enroll through the second round stay enabled while the third round, semifinal
        // and final are greyed out, and later menu choices do not change this.
        if (gamestatus < 2) {
            eliminatemenu.setTextColor(0xffc6c6c6);
            eliminatemenu.setEnabled(false);
        }

        TextView pkfirstmenu = (TextView) mPopupWindowView.findViewById(R.id.pk_first_menu);
        pkfirstmenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopupWindow();
                status.setText(getString(R.string.integral_first_round));
                // Stages 3, 4 and 5 are the three point rounds. Each fetches the same list, and
                // loadfordata picks a different round from it.
                if (gamestatus != 3) {
                    gamestatus = 3;
                    loadfordata();
                    mDataList.setVisibility(View.INVISIBLE);
                    mProgressContainer.setVisibility(View.VISIBLE);
                }
            }
        });
        if (gamestatus < 3) {
            pkfirstmenu.setTextColor(0xffc6c6c6);
            pkfirstmenu.setEnabled(false);
        }

        TextView pksecondmenu = (TextView) mPopupWindowView.findViewById(R.id.pk_second_menu);
        pksecondmenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopupWindow();
                status.setText(getString(R.string.integral_match_second_round));
                if (gamestatus != 4) {
                    gamestatus = 4;
                    loadfordata();
                    mDataList.setVisibility(View.INVISIBLE);
                    mProgressContainer.setVisibility(View.VISIBLE);
                }
            }
        });

        if (gamestatus < 4) {
            pksecondmenu.setTextColor(0xffc6c6c6);
            pksecondmenu.setEnabled(false);
        }

        TextView pkthirdmenu = (TextView) mPopupWindowView.findViewById(R.id.pk_third_menu);
        pkthirdmenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopupWindow();
                status.setText(getString(R.string.third_round_championship));
                if (gamestatus != 5) {
                    gamestatus = 5;
                    loadfordata();
                    mDataList.setVisibility(View.INVISIBLE);
                    mProgressContainer.setVisibility(View.VISIBLE);
                }
            }
        });

        if (gamestatus < 5) {
            pkthirdmenu.setTextColor(0xffc6c6c6);
            pkthirdmenu.setEnabled(false);
        }

        TextView  semfinal_menu = (TextView) mPopupWindowView.findViewById(R.id.semfinal_menu);
        semfinal_menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                showPopupWindow();
                status.setText(getString(R.string.semi_finals));
                if (gamestatus != 6) {
                    gamestatus = 6;
                    loadfordata();
                    mDataList.setVisibility(View.INVISIBLE);
                    mProgressContainer.setVisibility(View.VISIBLE);
                }
            }
        });

        if (gamestatus < 6) {
            semfinal_menu.setTextColor(0xffc6c6c6);
            semfinal_menu.setEnabled(false);
        }

        TextView final_menu = (TextView) mPopupWindowView.findViewById(R.id.final_menu);
        final_menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                showPopupWindow();
                status.setText(getString(R.string.finals));
                // Stages 7 and 8 both mean the final and load the same data, so neither reloads
                // when the other is current. Choosing this entry from any other stage always sets
                // 8.
                if (gamestatus != 8 && gamestatus != 7) {
                    gamestatus = 8;
                    loadfordata();
                    mDataList.setVisibility(View.INVISIBLE);
                    mProgressContainer.setVisibility(View.VISIBLE);
                }
            }
        });

        // The final entry is enabled from stage 7 on, since 7 and 8 both count as the final.
        if (gamestatus < 7) {
            final_menu.setTextColor(0xffc6c6c6);
            final_menu.setEnabled(false);
        }

        // mTitle, status, mDataList and mProgressContainer are assigned only here, after the menu
        // listeners that use them. This works because those listeners and showPopupWindow run only
        // on later clicks.
        mTitle = (TextView) findViewById(R.id.title);
        mTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                showPopupWindow();
            }
        });

        mProgressContainer = (LinearLayout) findViewById(R.id.progress_container);
        mDataList = (ListView) findViewById(R.id.ranklist_view);
        mErrorView = (TextView) findViewById(R.id.error);
        status = (TextView) findViewById(R.id.game_status);

        // Highlight the menu entry of the current stage
        switch (gamestatus) {
            case 1:
                enrollmenu.setTextColor(0xffdb3d1a);
                status.setText(getString(R.string.contestant));
                break;
            case 2:
                eliminatemenu.setTextColor(0xffdb3d1a);
                status.setText(getString(R.string.finalists));
                break;
            case 3:
                pkfirstmenu.setTextColor(0xffdb3d1a);
                status.setText(getString(R.string.integral_first_round));
                break;
            case 4:
                pksecondmenu.setTextColor(0xffdb3d1a);
                status.setText(getString(R.string.integral_match_second_round));
                break;
            case 5:
                pkthirdmenu.setTextColor(0xffdb3d1a);
                status.setText(getString(R.string.third_round_championship));
                break;
            case 6:
                status.setText(getString(R.string.semi_finals));
                semfinal_menu.setTextColor(0xffdb3d1a);
                break;
            // Stages 7 and 8 get the same label and the same highlighted entry.
            case 7:
                status.setText(getString(R.string.finals));
                final_menu.setTextColor(0xffdb3d1a);
                break;
            case 8:
                status.setText(getString(R.string.finals));
                final_menu.setTextColor(0xffdb3d1a);
                break;

            // Any other value, including the default 0, highlights nothing and leaves the status
            // text as the layout sets it.
            default:
                break;
        }

        // Initial load for the stage from the intent. The list is shown only when the handler
        // receives the matching result.
        loadfordata();
    }

    /**
     * Created during construction on the UI thread, so it binds to the main looper and
     * handleMessage may touch views. Result codes are 101 for one point round, 102 for final
     * awards, 103 for the semifinal, 104 for the eliminate list and 105 for the enroll list.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Drops results whose stage differs from the one now selected. A slow stage 3 reply
            // arriving after the user chose stage 6 is ignored, and only the stage 6 reply is
            // shown.
            if (msg.arg1 != gamestatus) return;
            if (msg.what == 101) {
                GamePkItem item = (GamePkItem) msg.obj;
                // A null object means the request returned nothing, RetCode was missing or
                // nonzero, parsing failed early or, for point rounds, the round index was absent.
                // In each case the error view replaces the progress indicator.
                if (item != null) {
                    PkAdapter adapter = new PkAdapter();
                    adapter.setPkItem(item);
                    mDataList.setAdapter(adapter);
                    mDataList.setVisibility(View.VISIBLE);
                    mProgressContainer.setVisibility(View.INVISIBLE);
                } else {
                    mProgressContainer.setVisibility(View.INVISIBLE);
                    mErrorView.setVisibility(View.VISIBLE);
                }
            } else if (msg.what == 102) {
                ArrayList<GameUser> item = (ArrayList<GameUser>) msg.obj;
                if (item != null) {
                    // Each result gets a new adapter, and setting it on the list replaces the
                    // previous stage's rows.
                    StepAdapter adapter = new StepAdapter();
                    adapter.setUserList(item);
                    mDataList.setAdapter(adapter);
                    mDataList.setVisibility(View.VISIBLE);
                    mProgressContainer.setVisibility(View.INVISIBLE);
                } else {
                    mProgressContainer.setVisibility(View.INVISIBLE);
                    mErrorView.setVisibility(View.VISIBLE);
                }
            }else if (msg.what == 103) {
                GameFinalsItem item = (GameFinalsItem) msg.obj;
                if (item != null) {
                    FinalsAdapter adapter = new FinalsAdapter();
                    adapter.setFinalsItem(item);
                    mDataList.setAdapter(adapter);
                    mDataList.setVisibility(View.VISIBLE);
                    mProgressContainer.setVisibility(View.INVISIBLE);
                } else {
                    mProgressContainer.setVisibility(View.INVISIBLE);
                    mErrorView.setVisibility(View.VISIBLE);
                }
            }else if (msg.what == 104) {
                // Eliminate results use the same row layout as final results, with steps shown.
                ArrayList<GameUser> item = (ArrayList<GameUser>) msg.obj;
                if (item != null) {
                    StepAdapter adapter = new StepAdapter();
                    adapter.setUserList(item);
                    mDataList.setAdapter(adapter);
                    mDataList.setVisibility(View.VISIBLE);
                    mProgressContainer.setVisibility(View.INVISIBLE);
                } else {
                    mProgressContainer.setVisibility(View.INVISIBLE);
                    mErrorView.setVisibility(View.VISIBLE);
                }
            }else if (msg.what == 105) {
                ArrayList<GameUser> item = (ArrayList<GameUser>) msg.obj;
                if (item != null) {
                    StepAdapter adapter = new StepAdapter();
                    // Enroll results hide the step count in each row. hideStep is called before
                    // the adapter is attached so that the first rows built already see it.
                    adapter.hideStep();
                    adapter.setUserList(item);
                    mDataList.setAdapter(adapter);
                    mDataList.setVisibility(View.VISIBLE);
                    mProgressContainer.setVisibility(View.INVISIBLE);
                } else {
                    mProgressContainer.setVisibility(View.INVISIBLE);
                    mErrorView.setVisibility(View.VISIBLE);
                }
            }
        }
    };

    /**
     * Fetches the data of the current stage on a new thread and posts it to handler with the
     * matching result code. gamestatus is read when the thread is started, and a result for a
     * stage that is no longer current is dropped.
     */
    private void loadfordata() {
        mErrorView.setVisibility(View.GONE);
        // Copy of the stage taken on the UI thread, so the URL, the parser and the arg1 tag all
        // refer to the same stage even if a click changes gamestatus while the request runs.
        final int stage = gamestatus;
        // Runs the HTTP call and JSON parsing off the UI thread. Each call starts a new thread, so
        // requests for different stages may be in flight at once, and the arg1 check sorts them
        // out.
        new Thread () {
            public void run(){
                Log.d("game"," thread status " + stage );
                switch (stage) {
                    case 1:
                    {
                        String url = "http://api.example/game.do?method=getenrolluser&gameid=" + gameid;
                        // A null list from a failed request or parse is still posted, so the
                        // handler can show the error view.
                        ArrayList<GameUser> list = getenroll(url);

                        // In the message, what selects the adapter in the handler, obj carries the
                        // parsed data and arg1 carries the stage for the staleness check.
                        android.os.Message m = new android.os.Message();
                        m.obj = list;
                        m.what = 105;
                        m.arg1 = stage;
                        handler.sendMessage(m);
                    }
                    break;
                    case 2:
                    {
                        String url = "http://api.example/game.do?method=eliminatelist&gameid=" + gameid;
                        Log.d("game","url: " + url);
                        ArrayList<GameUser> list = getEliminate(url);
                        Message m = new Message();
                        m.obj = list;
                        m.what = 104;
                        m.arg1 = stage;
                        handler.sendMessage(m);
                    }
                    break;
                    case 3:
                    {
                        // Stages 3, 4 and 5 send the same request and pass round index 0, 1 or 2,
                        // so stage 4 shows the second entry of itemlist.
                        String url = "http://api.example/game.do?method=pkuserlist&gameid=" + gameid + "&gamestate=1";
                        GamePkItem item = getPkItem(url,0);

                        android.os.Message m = new android.os.Message();
                        m.obj = item;
                        m.what = 101;
                        m.arg1 = stage;
                        handler.sendMessage(m);
                    }
                    break;
                    case 4:
                    {
                        String url = "http://api.example/game.do?method=pkuserlist&gameid=" + gameid + "&gamestate=1";
                        GamePkItem item = getPkItem(url,1);

                        android.os.Message m = new android.os.Message();
                        m.obj = item;
                        m.what = 101;
                        m.arg1 = stage;
                        handler.sendMessage(m);
                    }
                    break;
                    case 5:
                    {
                        String url = "http://api.example/game.do?method=pkuserlist&gameid=" + gameid + "&gamestate=1";
                        GamePkItem item = getPkItem(url,2);

                        android.os.Message m = new android.os.Message();
                        m.obj = item;
                        m.what = 101;
                        m.arg1 = stage;
                        handler.sendMessage(m);
                    }
                    break;
                    case 6:
                    {
                        // Semifinal data comes as a GameFinalsItem and is posted with code 103 for
                        // FinalsAdapter.
                        String url = "http://api.example/game.do?method=semifinaluserlist&gameid=" + gameid + "&gamestate=1";
                        GameFinalsItem item = getFinalsItem(url);

                        android.os.Message m = new android.os.Message();
                        m.obj = item;
                        m.what = 103;
                        m.arg1 = stage;
                        handler.sendMessage(m);
                    }
                    break;
                    // Both final stages fetch the award list for this game, passing the id
                    // returned by User.getBindFFUserId.
                    case 7:
                    case 8:
                    {
                        String url = "http://api.example/game.do?method=getgameaward&ffuserid=" + User.getBindFFUserId(GameHistoryActivity.this) + "&gameid=" + gameid;
                        ArrayList<GameUser> list = getFinal(url);

                        android.os.Message m = new android.os.Message();
                        m.obj = list;
                        m.what = 102;
                        m.arg1 = stage;
                        handler.sendMessage(m);
                    }
                    break;

                    // Stage values outside 1 to 8 make no request and post nothing, so no result
                    // reaches the handler.
                    default:
                        break;
                }
            }
        }.start();
    }

    /**
     * Lays out semifinal data as groups made of a header row followed by two user rows, reading
     * the GameFinalsItem set by setFinalsItem.
     */
    class FinalsAdapter extends BaseAdapter {

        void setFinalsItem(GameFinalsItem item) {
            this.item = item;
        }

        GameFinalsItem item;

        @Override
        public int getCount() {
            // Fixed at nine rows, three groups of three rows each, regardless of how many groups
            // or users the item holds. getView indexes the group lists directly from the position.
            return 9;
        }

        @Override
        public Object getItem(int position) {
            // Rows are built from positions alone, so no item object is exposed.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled row when one is given and inflates pk_user_item only otherwise.
            // Each branch below sets the visibility of both header and content, so a reused row
            // does not keep its previous mode.
            LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if(convertView==null)
            {
                convertView = inflater.inflate(R.layout.pk_user_item, null);
            }

            LinearLayout groupHeader = (LinearLayout) convertView.findViewById(R.id.group_header);
            LinearLayout content = (LinearLayout) convertView.findViewById(R.id.content);

            // Each group takes three rows: a header followed by two users
            if (position % 3 == 0) {
                groupHeader.setVisibility(View.VISIBLE);
                content.setVisibility(View.GONE);
                // Headers sit at positions 0, 3 and 6 for groups 1, 2 and 3, and the label shows
                // the one-based group number.
                int index = position / 3;
                ImageView indication = (ImageView) convertView.findViewById(R.id.group_indication);
                TextView groupIndex = (TextView) convertView.findViewById(R.id.group_index);
                groupIndex.setText("第" + (index + 1) + "组");

                // Colored dot per group index. Indexes above 3 keep whatever image the row already
                // had.
                switch (index) {
                    case 0:
                        indication.setImageResource(R.drawable.point_blue);
                        break;
                    case 1:
                        indication.setImageResource(R.drawable.point_green);
                        break;
                    case 2:
                        indication.setImageResource(R.drawable.point_orange);
                        break;
                    case 3:
                        indication.setImageResource(R.drawable.point_purple);
                        break;
                    default:
                        break;
                }
            } else {
                groupHeader.setVisibility(View.GONE);
                content.setVisibility(View.VISIBLE);

                ArrayList<GameFinalsItemGroup> grouplist = item.getGroupList();

                // For position 5, index is 1 and offset is 5%3-1 = 1, so the row shows the second
                // user of the second group. Offset is only ever 0 or 1 here, since multiples of 3
                // are headers.
                int index = position / 3;
                int offset = position % 3;
                offset --;

                GameFinalsItemGroup group = grouplist.get(index);
                ArrayList<GameFinals> pklist = group.getFinalsList();
                GameFinals pk = pklist.get(offset);

                TextView nickName = (TextView) convertView.findViewById(R.id.nick_name);
                nickName.setText(pk.getNickName());

                TextView steps = (TextView) convertView.findViewById(R.id.steps);
                steps.setText(pk.getSteps() + getString(R.string.step));

                TextView jifen = (TextView) convertView.findViewById(R.id.jifen);
                // Semifinal rows show no score, only steps.
                jifen.setVisibility(View.GONE);

                ImageView header = (ImageView) convertView.findViewById(R.id.header_img);
                // The default avatar is set first, so a recycled row never shows the previous
                // user's picture while the new one loads or when this user has no URL.
                header.setImageResource(R.drawable.default_sex_male);
                ImageLoader imageLoader = ImageLoader.getInstance();
                // Only a non-empty URL is requested. The image loader fills the view with the
                // shared options.
                if (imageLoader != null && pk.getHeadImgUrl()!= null && !pk.getHeadImgUrl().isEmpty()) {
                    imageLoader.displayImage(pk.getHeadImgUrl(), header, options);
                }
            }

            return convertView;
        }
    }

    /**
     * Lays out one point round as up to four groups, each made of a header row and three user
     * rows, with steps and score for each user.
     */
    class PkAdapter extends BaseAdapter {

        void setPkItem(GamePkItem item) {
            this.item = item;
        }

        GamePkItem item;

        @Override
        public int getCount() {
            // Up to four groups of a header plus three users, at most 16 rows. Rows for missing
            // users are left empty.
            return Math.min(4, item.getGrouplist().size()) * 4;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if(convertView==null)
            {
                convertView = inflater.inflate(R.layout.pk_user_item, null);
            }

            LinearLayout groupHeader = (LinearLayout) convertView.findViewById(R.id.group_header);
            LinearLayout content = (LinearLayout) convertView.findViewById(R.id.content);

            // Each group takes four rows: a header followed by three users
            if (position % 4 == 0) {
                groupHeader.setVisibility(View.VISIBLE);
                content.setVisibility(View.GONE);
                // Headers fall at positions 0, 4, 8 and 12, so index runs from 0 to 3 and every
                // group has a colored dot.
                int index = position / 4;
                ImageView indication = (ImageView) convertView.findViewById(R.id.group_indication);
                TextView groupIndex = (TextView) convertView.findViewById(R.id.group_index);
                groupIndex.setText("第" + (index + 1) + "组");

                switch (index) {
                    case 0:
                        indication.setImageResource(R.drawable.point_blue);
                        break;
                    case 1:
                        indication.setImageResource(R.drawable.point_green);
                        break;
                    case 2:
                        indication.setImageResource(R.drawable.point_orange);
                        break;
                    case 3:
                        indication.setImageResource(R.drawable.point_purple);
                        break;
                    default:
                        break;
                }
            } else {
                groupHeader.setVisibility(View.GONE);
                content.setVisibility(View.VISIBLE);

                ArrayList<GamePkGroup> grouplist = item.getGrouplist();

                // For position 6, index is 1 and offset is 6%4-1 = 1, so the row shows the second
                // user of the second group.
                int index = position / 4;
                int offset = position % 4;
                offset --;

                GamePkGroup group = grouplist.get(index);
                ArrayList<GamePk> pklist = group.getPklist();
                // Groups with fewer than three users leave their trailing rows blank. With two
                // users, offset 2 hides the content and returns the row early, while getCount
                // still counts it.
                if (offset >= pklist.size()) {
                    content.setVisibility(View.GONE);
                    return convertView;
                }
                GamePk pk = pklist.get(offset);

                TextView nickName = (TextView) convertView.findViewById(R.id.nick_name);
                nickName.setText(pk.getNickName());

                TextView steps = (TextView) convertView.findViewById(R.id.steps);
                steps.setText(pk.getSteps() + getString(R.string.step));

                TextView jifen = (TextView) convertView.findViewById(R.id.jifen);
                // Score followed by the points suffix. Unlike the semifinal rows, these rows show
                // the points field.
                jifen.setText(pk.getScore() + getString(R.string.integral));

                ImageView header = (ImageView) convertView.findViewById(R.id.header_img);
                header.setImageResource(R.drawable.default_sex_male);
                ImageLoader imageLoader = ImageLoader.getInstance();
                if (imageLoader != null && pk.getHeadImgUrl() != null && !pk.getHeadImgUrl().isEmpty()) {
                    imageLoader.displayImage(pk.getHeadImgUrl(), header, options);
                }
            }

            return convertView;
        }
    }

    /**
     * Ranked list of GameUser rows used for enroll, eliminate and final results, in the order the
     * server returned them, with the list position serving as the rank.
     */
    class StepAdapter extends BaseAdapter {

        /**
         * Set only for enroll results, and once set it stays for the adapter's life.
         */
        private boolean hideStep = false;

        public void hideStep(){
            hideStep = true;
        }

        void setUserList(ArrayList<GameUser> userlist) {
            this.userlist = userlist;
        }

        ArrayList<GameUser> userlist;

        /**
         * One row per user. The list must be set before the adapter is attached, which the handler
         * does.
         */
        @Override
        public int getCount() { return userlist.size(); }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if(convertView==null)
            {
                convertView = inflater.inflate(R.layout.game_enroll_item, null);
            }

            // The first three places get a medal icon, the rest show their rank number
            ImageView awardimage = (ImageView) convertView.findViewById(R.id.awardimage);
            TextView awardtext = (TextView) convertView.findViewById(R.id.awardtext);
            // Positions 0 to 2 get the first, second and third medal icons with the number hidden.
            // From position 3 on, the text shows position plus one, so position 3 reads 4.
            if (position >= 0 && position <= 2) {
                awardtext.setVisibility(View.INVISIBLE);
                awardimage.setVisibility(View.VISIBLE);
                if (position == 0) {
                    awardimage.setImageResource(R.drawable.icon_1st_90x100);
                } else if (position == 1) {
                    awardimage.setImageResource(R.drawable.icon_2nd_90x100);
                } else if (position == 2) {
                    awardimage.setImageResource(R.drawable.icon_3rnd_90x100);
                }
                awardtext.setVisibility(View.INVISIBLE);
                awardimage.setVisibility(View.VISIBLE);
            } else {
                awardtext.setVisibility(View.VISIBLE);
                awardimage.setVisibility(View.INVISIBLE);
                awardtext.setText("" + (position + 1));
            }

            GameUser user = userlist.get(position);

            TextView nickname = (TextView) convertView.findViewById(R.id.nickname);
            nickname.setText(user.nickName);

            ImageView header = (ImageView) convertView.findViewById(R.id.header_img);
            header.setImageResource(R.drawable.default_sex_male);
            ImageLoader imageLoader = ImageLoader.getInstance();
            if (imageLoader != null && user.headImgUrl!= null && !user.headImgUrl.isEmpty()) {
                imageLoader.displayImage(user.headImgUrl, header, options);
            }

            LinearLayout step_container = (LinearLayout) convertView.findViewById(R.id.step_container);
            // step_container is always made visible; only the text inside it is hidden for enroll
            // rows.
            step_container.setVisibility(View.VISIBLE);

            TextView stepsview = (TextView) convertView.findViewById(R.id.steps_or_score);

            ImageView meview = (ImageView) convertView.findViewById(R.id.meview);
            // Marks the row whose ffUserId matches the id returned by User.getBindFFUserId.
            if (user.ffUserId == User.getBindFFUserId(GameHistoryActivity.this)) {
                meview.setVisibility(View.VISIBLE);
            } else {
                meview.setVisibility(View.GONE);
            }

            // Enroll rows hide the steps. Other rows show firstStep, which for final results holds
            // the Steps field parsed in getFinal.
            if (hideStep == true) {
                stepsview.setVisibility(View.GONE);
            }else  {
                stepsview.setText("" + user.firstStep + getString(R.string.step));
            }

            return convertView;
        }
    }

    /**
     * Fetches the enroll list through HttpChannel and parses the data array into GameUser entries.
     * Returns null if the response is null or empty, lacks RetCode, has a nonzero RetCode, or
     * fails to parse before the list is created. A parse error inside the loop returns the users
     * read before it.
     */
    ArrayList<GameUser> getenroll(String url){
        ArrayList<GameUser> list = null;
        HttpChannel httpChannel = HttpChannel.getInstance();
        String result = httpChannel.get(url, null);
        if (result != null && !result.isEmpty()) {
            try {
                JSONObject json = new JSONObject(result);
                if (json.has("RetCode")) {
                    int code = json.getInt("RetCode");
                    if (code == 0) {
                        // Each entry is read with the UserId, finalScore, FirstStep, Nickname and
                        // HeadImgUrl keys. A missing key throws JSONException and ends the loop.
                        JSONArray array = json.getJSONArray("data");
                        list = new ArrayList<GameUser>();
                        for (int i = 0; i < array.length(); i++) {
                            GameUser gu = new GameUser();
                            JSONObject obj = array.getJSONObject(i);
                            gu.ffUserId = obj.getLong("UserId");
                            gu.finalScore = obj.getInt("finalScore");
                            gu.firstStep = obj.getLong("FirstStep");
                            gu.nickName = obj.getString("Nickname");
                            gu.headImgUrl = obj.getString("HeadImgUrl");
                            list.add(gu);
                        }
                    }
                }
            } catch (JSONException e) {
                Log.d("rank"," province rank json error " + e);
                e.printStackTrace();
            }
        }

        return list;
    }

    /**
     * Uses the same parsing and keys as getenroll, with the same null and partial results. It is
     * reached only for stage 2, and its result is posted with code 104.
     */
    ArrayList<GameUser> getEliminate(String url){
        ArrayList<GameUser> list = null;

        HttpChannel httpChannel = HttpChannel.getInstance();
        String result = httpChannel.get(url, null);
        Log.d("game","getEliminate: " + url);
        if (result != null && !result.isEmpty()) {
            try {
                JSONObject json = new JSONObject(result);
                if (json.has("RetCode")) {
                    int code = json.getInt("RetCode");
                    if (code == 0) {
                        JSONArray array = json.getJSONArray("data");
                        list = new ArrayList<GameUser>();
                        for (int i = 0; i < array.length(); i++) {
                            GameUser gu = new GameUser();
                            JSONObject obj = array.getJSONObject(i);
                            gu.ffUserId = obj.getLong("UserId");
                            gu.finalScore = obj.getInt("finalScore");
                            gu.firstStep = obj.getLong("FirstStep");
                            gu.nickName = obj.getString("Nickname");
                            gu.headImgUrl = obj.getString("HeadImgUrl");

                            list.add(gu);
                        }
                    }
                }
            } catch (JSONException e) {
                Log.d("rank"," province rank json error " + e);
                e.printStackTrace();
            }
        }

        return list;
    }

    /**
     * Parses the award list for the final, storing Steps in firstStep and Id in ffUserId and
     * leaving finalScore unset. Null and partial results follow the same rules as getenroll.
     */
    ArrayList<GameUser> getFinal(String url){
        ArrayList<GameUser> list = null;
        HttpChannel httpChannel = HttpChannel.getInstance();
        String result = httpChannel.get(url, null);
        if (result != null && !result.isEmpty()) {
            try {
                JSONObject json = new JSONObject(result);
                if (json.has("RetCode")) {
                    int code = json.getInt("RetCode");
                    if (code == 0) {
                        JSONArray array = json.getJSONArray("data");
                        list = new ArrayList<GameUser>();
                        for (int i = 0; i < array.length(); i++) {
                            GameUser ga = new GameUser();
                            JSONObject obj = array.getJSONObject(i);
                            ga.firstStep = obj.getLong("Steps");
                            ga.nickName = obj.getString("Nickname");
                            ga.headImgUrl = obj.getString("HeadImgUrl");
                            ga.ffUserId = obj.getLong("Id");
                            list.add(ga);
                        }
                    }
                }
            } catch (JSONException e) {
                Log.d("rank"," province rank json error " + e);
                e.printStackTrace();
            }
        }

        return list;
    }

    // Returns the last item of the list, or null on failure
    GameFinalsItem getFinalsItem (String url){
        GameFinalsItem itemlist = null;
        HttpChannel httpChannel = HttpChannel.getInstance();
        String result = httpChannel.get(url, null);
        if (result != null && !result.isEmpty()) {
            try {
                JSONObject json = new JSONObject(result);
                if (json.has("RetCode")) {
                    int code = json.getInt("RetCode");
                    if (code == 0) {
                        // Every itemlist entry is parsed fully, including all its groups and
                        // users, but only the last is kept, so with two entries the second is
                        // returned. An empty itemlist returns null.
                        JSONArray itemarray = json.getJSONArray("itemlist");
                        for (int i = 0; i < itemarray.length(); i++) {
                            JSONObject obj = itemarray.getJSONObject(i);
                            GameFinalsItem item = new GameFinalsItem();
                            item.setStartTime(obj.getLong("startTime"));
                            item.setEndTime(obj.getLong("endTime"));
                            item.setDescription(obj.getString("description"));

                            JSONArray grouplist = obj.getJSONArray("grouplist");
                            for (int j = 0; j < grouplist.length(); j++) {
                                JSONObject groupobj = grouplist.getJSONObject(j);
                                GameFinalsItemGroup group = new GameFinalsItemGroup();
                                group.setDescription(groupobj.getString("description"));
                                group.setId(groupobj.getLong("GroupId"));

                                JSONArray userlist = groupobj.getJSONArray("userlist");
                                for (int k = 0; k < userlist.length(); k++) {
                                    JSONObject userobj = userlist.getJSONObject(k);
                                    GameFinals gp = new GameFinals();
                                    gp.setNickName(userobj.getString("Nickname"));
                                    gp.setSteps(userobj.getLong("Steps"));
                                    // TodaySteps goes into the total-steps field, which
                                    // FinalsAdapter does not display.
                                    gp.setTotalSteps(userobj.getLong("TodaySteps"));
                                    gp.setHeadImgUrl(userobj.getString("HeadImgUrl"));

                                    group.addGameFinals(gp);
                                }
                                item.addGroup(group);
                            }

                            // Assigned only after the entry's groups are complete, so a parse
                            // error inside an entry returns the previous complete entry, or null
                            // if it was the first.
                            itemlist = item;
                        }
                    }
                }
            } catch (JSONException e) {
                Log.d("rank"," province rank json error " + e);
                e.printStackTrace();
            }
        } else {
            itemlist = null;
        }

        return itemlist;
    }

    // Returns the round at the given index of the item list, or null if it is missing
    GamePkItem getPkItem (String url, int index) {
        GamePkItem item = null;
        HttpChannel httpChannel = HttpChannel.getInstance();
        String result = httpChannel.get(url, null);
        if (result != null && !result.isEmpty()) {
            try {
                JSONObject json = new JSONObject(result);
                if (json.has("RetCode")) {
                    int code = json.getInt("RetCode");
                    if (code == 0) {
                        JSONArray itemarray = json.getJSONArray("itemlist");
                        for (int i = 0; i < itemarray.length(); i++) {
                            // Only the entry at index is parsed. The others are skipped unread,
                            // and the loop ends once that entry is built. An index past the end
                            // leaves item null, which the handler shows as an error.
                            if (i != index) {
                                continue;
                            }
                            JSONObject obj = itemarray.getJSONObject(i);
                            // item is assigned before its groups are filled, so a parse error
                            // inside this entry returns it with the groups read so far.
                            item = new GamePkItem();
                            item.setStartTime(obj.getLong("startTime"));
                            item.setEndTime(obj.getLong("endTime"));
                            item.setDescription(obj.getString("description"));

                            JSONArray grouplist = obj.getJSONArray("grouplist");
                            for (int j = 0; j < grouplist.length(); j++) {
                                JSONObject groupobj = grouplist.getJSONObject(j);
                                GamePkGroup group = new GamePkGroup();
                                // Groups keep the server's order, which PkAdapter uses for the
                                // group number and the dot color.
                                group.setGroupName(groupobj.getString("GroupName"));
                                group.setId(groupobj.getLong("GroupId"));

                                JSONArray userlist = groupobj.getJSONArray("userlist");
                                for (int k = 0; k < userlist.length(); k++) {
                                    JSONObject userobj = userlist.getJSONObject(k);
                                    GamePk gp = new GamePk();
                                    gp.setNickName(userobj.getString("Nickname"));
                                    gp.setSteps(userobj.getLong("Steps"));
                                    gp.setScore(userobj.getInt("Score"));
                                    gp.setHeadImgUrl(userobj.getString("HeadImgUrl"));

                                    group.addGamePk(gp);
                                }
                                item.addPkGroup(group);
                            }
                            break;
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            item = null;
        }

        return item;
    }
}
