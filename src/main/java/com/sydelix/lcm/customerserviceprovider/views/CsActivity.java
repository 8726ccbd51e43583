/*
 * Shows a customer-service chat as a pull-based list. An initial history page loads in onCreate,
 * older pages load on swipe-to-refresh, and newer messages arrive through a five-second poll that
 * runs only between onResume and onPause. The history, poll and send paths all merge server
 * messages into the single list mbList: they skip ids already in it, insert time-marker rows where
 * messages are more than ten minutes apart, and pass the list to the adapter. Sending adds a local
 * placeholder row at once and posts the text with the id of the last server message. On reply the
 * placeholder is swapped for the returned messages, or it is marked failed and given a resend
 * action.
 */
package com.sydelix.lcm.customerserviceprovider.views;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.sydelix.lcm.customerserviceprovider.CSLog;
import com.sydelix.lcm.customerserviceprovider.CustomerServiceProvider;
import com.sydelix.lcm.customerserviceprovider.beans.MessageBean;
import com.sydelix.lcm.customerserviceprovider.net.CsJsonObjectRequest;
import com.sydelix.lcm.customerserviceprovider.net.VolleyManager;
import com.sydelix.lcm.customerserviceprovider.utils.Res;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CsActivity extends Activity {
    private final String TAG = "CsActivity";

    /**
     * Status set on a row while its send request is pending; processSendError sets 2 for a failed
     * send.
     */
    private final int SENDING_STATUS = 1;//正在发送
    /**
     * Delay and period of the poll task scheduled in onResume, in milliseconds as Timer.schedule
     * takes them.
     */
    private final long FETCH_PERIOD = 5000L;//每5秒钟读取一次新消息
    /**
     * Offset sent with each history request in fetchBefore; fetchAfter sends Integer.MAX_VALUE in
     * this place.
     */
    private final int FETCH_NUMBER = -10;//查询消息条数
    /**
     * Gap above which a time-marker row goes between two messages (600). It is compared directly
     * with differences of getTimeStamp values.
     */
    private final long DELTA_TIME_IN_SECONDS = 10 * 60;//每隔十分钟显示一次时间


    private ListView lv;
    private ChatListViewAdapter chatListViewAdapter;


    private EditText contentEditText;
    private TextView sendTv;

    /**
     * The one list the adapter shows, passed to it by reference. It holds server messages, time
     * markers (isTime) and local sends (isOffline), in display order. Changes reach the screen
     * only through dataChange.
     */
    private List<MessageBean> mbList = new ArrayList<MessageBean>();

    /**
     * Poll timer, null while paused. A cancelled Timer accepts no new tasks, so onPause drops it
     * and onResume builds a new one.
     */
    private Timer timer;
    private SwipeRefreshLayout swipeLayout;
    /**
     * Base URL from the launching intent's "domain" extra. fetchBefore, fetchAfter and
     * doSendMessage put it in front of their request paths.
     */
    private String domain;
    /**
     * Same object as this, used for resource lookups inside the anonymous listeners.
     */
    private Activity mActivity;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Strings, layouts and view ids are all looked up by name through Res.
        setTitle(Res.getString(this, "customer_service"));
        mActivity = this;
        domain = getIntent().getStringExtra("domain");
        setContentView(Res.getLayout(this, "cs_main"));


        lv = (ListView) findViewById(Res.getId(this, "chatListview"));
        contentEditText = (EditText) findViewById(Res.getId(this, "content"));


        // The adapter has no list until the first dataChange; until then getCount returns 0.
        chatListViewAdapter = new ChatListViewAdapter(this);
        lv.setAdapter(chatListViewAdapter);

        swipeLayout = (SwipeRefreshLayout) findViewById(Res.getId(this, "swipe_refresh"));
        swipeLayout.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_green_light,
                android.R.color.holo_blue_bright, android.R.color.holo_orange_light);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // Older history is requested from the id of the top row. With an empty list there
                // is no anchor, so the spinner is stopped at once.
                if (mbList != null && mbList.size() > 0) {
                    int position = mbList.get(0).getId();
                    fetchBefore(position);
                } else {
                    CSLog.e(TAG, "no position.");
                    swipeLayout.setRefreshing(false);
                }
            }
        });

        // 首次获取消息
        fetchBefore(Long.MAX_VALUE);

        // 点击发送事件
        sendTv = (TextView) findViewById(Res.getId(this, "send"));
        sendTv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String content = contentEditText.getText().toString();


                // trim drops every character up to and including the space character, so text made
                // only of spaces or line breaks is refused here with a toast and kept in the
                // field.
                if (TextUtils.isEmpty(content.trim())) {
                    Toast.makeText(CsActivity.this, Res.getString(mActivity, "cs_msg_error_empty_content"), Toast.LENGTH_SHORT).show();

                } else if (TextUtils.isEmpty(content) == false) {

                    if (TextUtils.isEmpty(content.replaceAll("\\n", ""))) {
                        Toast.makeText(CsActivity.this, Res.getString(mActivity, "cs_msg_error_empty_content"), Toast.LENGTH_SHORT).show();

                    } else {
                        // The field is cleared after sendMsg, which already holds the text in its
                        // placeholder row.
                        sendMsg(content);
                        contentEditText.setText("");
                    }
                } else {
                    Toast.makeText(CsActivity.this, Res.getString(mActivity, "cs_msg_error_empty_content"), Toast.LENGTH_SHORT).show();
                }

            }
        });

    }

    /******************
     * 数据变化监听
     *
     * @param mbList
     */
    private void dataChange(List<MessageBean> mbList) {
        // The adapter receives the same list reference each time. notifyDataSetChanged makes the
        // ListView redraw, and every caller also gets the refresh spinner stopped.
        chatListViewAdapter.setDataList(mbList);
        chatListViewAdapter.notifyDataSetChanged();
        swipeLayout.setRefreshing(false);
    }

    /*******************
     * 增加时间提示
     *
     * @param list
     * @return
     */
    private List<MessageBean> addTimeToMessageList(List<MessageBean> list) {
        // Works in two passes. The first records each index j whose message is more than 600 after
        // the message before it; the second inserts a marker with message j's timestamp before it.
        // Example with timestamps 100, 200, 1000: only 200→1000 exceeds 600, so index 2 is
        // recorded and the result is 100, 200, marker(1000), 1000. A null input, or one that needs
        // no marker, is returned as the same object.
        List<Map<String, Long>> indexList = new ArrayList<Map<String, Long>>();
        if (null != list) {
            int size = list.size();

            LinkedList<MessageBean> mbLinkedList = new LinkedList<MessageBean>(list);
            for (int i = 0; i < size; i++) {
                MessageBean mb = mbLinkedList.get(i);
                // Marker and local rows are never used as the earlier row of a compared pair.
                if (mb.isTime() || mb.isOffline()) {
                    continue;
                }
                int j = i + 1;
                if (j < size) {
                    MessageBean mb1 = mbLinkedList.get(j);
                    // When the next row is already a marker, i is set to j+1 and the loop
                    // increment adds one more. Comparison then starts again two rows after that
                    // marker.
                    if (mb1.isTime()) {
                        // is a time
                        i = j + 1;
                    } else {
                        long delta = mbLinkedList.get(j).getTimeStamp() - mbLinkedList.get(i).getTimeStamp();
                        CSLog.d(TAG, "add a time. delta: " + delta);
                        if (delta > DELTA_TIME_IN_SECONDS) {
                            Map<String, Long> map = new HashMap<String, Long>();
                            map.put("index", (long) j);
                            map.put("timeStamp", mbLinkedList.get(j).getTimeStamp());
                            indexList.add(map);
                        }
                    }
                }
            }

            if (indexList.size() > 0) {
                // Indices were recorded against the list before any insertion, so each inserted
                // marker shifts the later targets by one, and count adds that shift. With recorded
                // indices 2 and 5, markers go in at 2 and then at 6.
                int count = 0;
                for (int i = 0; i < indexList.size(); i++) {
                    Map<String, Long> map = indexList.get(i);
                    mbLinkedList.add((int) (map.get("index") + count), new MessageBean(true, map.get("timeStamp")));
                    count++;
                }
                // A new ArrayList is returned only when at least one marker was added.
                list = new ArrayList<MessageBean>(mbLinkedList);
            }
        }
        return list;
    }

    private void fetchBefore(long position) {
        // The first load passes Long.MAX_VALUE and a refresh passes the id of the top row.
        final String params = "?position=" + position + "&offset=" + FETCH_NUMBER;
        final String api = domain + "/cs/list" + params;


        CSLog.d(TAG, "api: " + api);
        VolleyManager.getInstance(this).onRunHttp(new CsJsonObjectRequest(
                Request.Method.GET,
                api,
                new JSONObject(),
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        CSLog.d(TAG, response.toString());
                        JSONArray ja = response.optJSONArray("chatList");
                        int size = null == ja ? 0 : ja.length();
                        if (null != ja && size > 0) {

                            // 向前一次性增加的mb list
                            List<MessageBean> mbListIncrease = new ArrayList<>();
                            // The array is walked from the end and each item is inserted at 0, so
                            // the server order is kept. Entries that fail to parse, or that another
                            // request has already brought into the list, are skipped.
                            for (int i = size - 1; i >= 0; i--) {
                                try {
                                    JSONObject jo = ja.getJSONObject(i);
                                    MessageBean mb = MessageBean.fromJSON(jo);
                                    if (null != mb && !isShown(mb)) {
                                        mbListIncrease.add(0, mb);
                                    }
                                } catch (JSONException e) {
                                    CSLog.e(TAG, "generate MessageBean error.", e);
                                }
                            }

                            if (mbListIncrease.size() > 0) {
                                // Markers are added only inside the new batch, and none is placed
                                // where the batch meets the old top row. timeStampCount is the
                                // number of markers added.
                                List<MessageBean> processedListIncrease = addTimeToMessageList(mbListIncrease);
                                int timeStampCount = processedListIncrease.size() - mbListIncrease.size();
                                mbList.addAll(0, processedListIncrease);
                                dataChange(mbList);

                                // Messages and markers were put in front of the rows on screen.
                                // Moving the selection down by their total keeps the previously
                                // visible top row in place. For example, with first visible 0,
                                // eight messages and two markers, the selection becomes 10.
                                int index = lv.getFirstVisiblePosition();
                                lv.setSelectionFromTop(index + mbListIncrease.size() + timeStampCount, 0);
                            }
                        } else {
                            // no message found
                            Toast.makeText(CsActivity.this, Res.getString(mActivity, "cs_msg_error_no_history"), Toast.LENGTH_LONG).show();
                            // A missing or empty chatList shows the no-history toast, on the first
                            // load as well as on a refresh.
                            swipeLayout.setRefreshing(false);
                        }
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        CSLog.e(TAG, error.toString());
                        // On a network error the list is left unchanged and only the spinner
                        // stops.
                        swipeLayout.setRefreshing(false);
                    }
                }));
    }

    /******************
     * 基站和客户端之间采用拉模式，客户端主动获取最新消息
     *
     * @param position
     */
    private void fetchAfter(long position) {
        // position is the id of the newest server row, or Integer.MAX_VALUE when the list has none
        // (see getLastPosition).
        final String params = "?position=" + position + "&offset=" + Integer.MAX_VALUE;
        final String api = domain + "/cs/list" + params;


        CSLog.d(TAG, "api: " + api);
        VolleyManager.getInstance(this).onRunHttp(new CsJsonObjectRequest(
                Request.Method.GET,
                api,
                new JSONObject(),
                new Response.Listener<JSONObject>() {

                    @Override
                    @TargetApi(Build.VERSION_CODES.FROYO)
                    public void onResponse(JSONObject response) {
                        CSLog.d(TAG, response.toString());
                        JSONArray ja = response.optJSONArray("chatList");
                        int size = null == ja ? 0 : ja.length();
                        if (null != ja && size > 0) {
                            List<MessageBean> mbListIncrease = new ArrayList<>();
                            // Kept in server order and appended. isShown drops messages that a
                            // send reply has already added.
                            for (int i = 0; i < size; i++) {
                                try {
                                    JSONObject jo = ja.getJSONObject(i);
                                    MessageBean mb = MessageBean.fromJSON(jo);
                                    if (null != mb && !isShown(mb)) {
                                        mbListIncrease.add(mb);
                                    }
                                } catch (JSONException e) {
                                    CSLog.e(TAG, "generate MessageBean error.", e);
                                }
                            }

                            if (mbListIncrease.size() > 0) {
                                if (mbList != null && mbList.size() > 0) {
                                    // A marker is inserted between the current last row and the
                                    // new batch when the gap exceeds ten minutes. The marker takes
                                    // the timestamp of the first (oldest) fetched message.
                                    MessageBean lastMb = mbList.get(mbList.size() - 1);
                                    // lastMb can be any row type, including a pending or failed
                                    // local send at the end.
                                    MessageBean firstMb = mbListIncrease.get(0);
                                    long delta = firstMb.getTimeStamp() - lastMb.getTimeStamp();
                                    CSLog.d(TAG, "add a time. delta: " + delta);
                                    // 如果新拉下来的记录和上一个消息的间隔达到设定的时间间隔，就插入一个时间
                                    if (delta > DELTA_TIME_IN_SECONDS) {
                                        mbList.add(new MessageBean(true, firstMb.getTimeStamp()));
                                    }
                                }
                                // 显示时间判断
                                mbList.addAll(addTimeToMessageList(mbListIncrease));

                                dataChange(mbList);
                                // After each non-empty poll the list scrolls to its last row.
                                lv.smoothScrollToPosition(chatListViewAdapter.getCount() - 1);
                            }

                        } else {
                            // no message found
                            CSLog.d(TAG, "no new message.");
                        }
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Poll errors are only logged; the next tick sends a new request.
                        CSLog.e(TAG, error.toString());
                    }
                }));
    }

    /*****************************
     * 发送消息
     *
     * @param msgContent
     */
    @TargetApi(Build.VERSION_CODES.FROYO)
    private void sendMsg(final String msgContent) {
        // insert delay msgBean
        final MessageBean tmb = new MessageBean();
        // The placeholder is flagged offline, so getLastPosition and isShown skip it.
        tmb.setChatType(0);
        tmb.setIsOffline(true);//是离线消息
        tmb.setContent(msgContent);
        tmb.setStatus(SENDING_STATUS);
        mbList.add(tmb);
        dataChange(mbList);
        lv.smoothScrollToPosition(mbList.size());// mbList.size()是已有消息后滑动到增加的最后那个消息
        // The position is read after the placeholder is added. Being offline, the placeholder is
        // skipped, so the id of the last server row is sent.
        doSendMessage(getLastPosition(), msgContent, tmb);
    }

    /**********************
     * 重新发送消息
     *
     * @param mb
     */
    @TargetApi(Build.VERSION_CODES.FROYO)
    private void resendMsg(final MessageBean mb) {

        // remove msgBean with error
        mbList.remove(mb);
        // The failed row is moved to the end with the sending status and then sent again. The
        // position is taken from the server rows present at that moment.
        mb.setStatus(SENDING_STATUS);
        mbList.add(mb);
        dataChange(mbList);
        lv.smoothScrollToPosition(mbList.size());// mbList.size()是已有消息后滑动到增加的最后那个消息
        doSendMessage(getLastPosition(), mb.getContent(), mb);
    }

    /********************
     * 发送
     *
     * @param tmb
     * @param position 发送的position
     * @param msgContent
     */
    private void doSendMessage(long position, final String msgContent, final MessageBean tmb) {
        // The reply is read like a list reply: its chatList holds the messages after position,
        // which the code treats as including the one just sent.
        final String query = "?position=" + position;
        String api = domain + "/cs/ask" + query;
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("content", msgContent);
        // Request body is the JSON object {"content": text}.
        JSONObject jsonParams = new JSONObject(params);

        VolleyManager.getInstance(this).onRunHttp(new CsJsonObjectRequest(
                Request.Method.POST,//消息上传
                api,
                jsonParams,//携带的内容是json形式，内容要上传
                new Response.Listener<JSONObject>() {

                    @Override
                    @TargetApi(Build.VERSION_CODES.FROYO)
                    public void onResponse(JSONObject response) {
                        CSLog.d(TAG, response.toString());
                        JSONArray ja = response.optJSONArray("chatList");
                        int size = null == ja ? 0 : ja.length();
                        if (null != ja && size > 0) {
                            List<MessageBean> mbListIncrease = new ArrayList<>();
                            for (int i = 0; i < size; i++) {
                                try {
                                    JSONObject jo = ja.getJSONObject(i);
                                    MessageBean mb = MessageBean.fromJSON(jo);
                                    if (null != mb && !isShown(mb)) {
                                        mbListIncrease.add(mb);
                                    }
                                } catch (JSONException e) {
                                    CSLog.e(TAG, "generate MessageBean error.", e);
                                }
                            }

                            if (mbListIncrease.size() > 0) {
                                // The placeholder is removed before the join check so the gap is
                                // measured against the last real row. If the placeholder was the
                                // only row, the list is empty after removal, get(-1) throws, and
                                // the catch below skips the marker.
                                if (mbList != null && mbList.size() > 0) {
                                    mbList.remove(tmb);
                                    try {
                                        MessageBean lastMb = mbList.get(mbList.size() - 1);
                                        MessageBean firstMb = mbListIncrease.get(0);
                                        long delta = firstMb.getTimeStamp() - lastMb.getTimeStamp();
                                        CSLog.d(TAG, "add a time. delta: " + delta);
                                        if (delta > DELTA_TIME_IN_SECONDS) {
                                            mbList.add(new MessageBean(true, firstMb.getTimeStamp()));
                                        }
                                    } catch (IndexOutOfBoundsException e) {
                                        CSLog.w(TAG, "Exception caused by first message sent, do not display timestamp", e);
                                    }
                                }
                                // 显示时间判断
                                mbList.addAll(addTimeToMessageList(mbListIncrease));
                                dataChange(mbList);
                                // setSelection jumps to the bottom row without the animation used
                                // elsewhere.
                                lv.setSelection(chatListViewAdapter.getCount() - 1);// ListView实现定位到底部
                            } else {
                                // A poll has already shown every returned message, the sent one too.
                                mbList.remove(tmb);
                                dataChange(mbList);
                            }
                        } else {
                            // error occurred
                            Toast.makeText(CsActivity.this, Res.getString(mActivity, "cs_msg_error_send_error"), Toast.LENGTH_LONG).show();
                            // A reply with no chatList, or an empty one, counts as a failed send.
                            processSendError(tmb);
                        }

                    }

                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        CSLog.e(TAG, error.toString());
                        // A network error also leaves the row in the failed state.
                        processSendError(tmb);
                    }
                }));
    }


    /******************
     * 发送错误处理（重新增加带Error状态的Message）
     *
     * @param tmb
     */
    @TargetApi(Build.VERSION_CODES.FROYO)
    private void processSendError(final MessageBean tmb) {
        // remove msgBean with delay, then insert msgBean with error
        mbList.remove(tmb);
        // Status 2 marks the row failed. The listener set on the bean calls resendMsg with this
        // same bean.
        tmb.setStatus(2);
        tmb.setOnResendClickedListener(new MessageBean.OnResendClickedListener() {

            @Override
            public void onResendClicked() {
                resendMsg(tmb);
            }
        });

        // The failed row is put back at the end of the list, after anything that arrived while it
        // was pending.
        mbList.add(tmb);
        dataChange(mbList);
        lv.smoothScrollToPosition(mbList.size());
    }


    private int getLastPosition() {
        // Walks back from the end to the newest row that is neither local nor a marker. Example:
        // rows [id 7, marker, local send] give 7. Integer.MAX_VALUE is returned when no such row
        // exists.
        int lastPosition = Integer.MAX_VALUE;
        if (mbList != null) {
            int size = mbList.size();
            if (size > 0) {
                for (int i = size - 1; i >= 0; i--) {
                    MessageBean mb = mbList.get(i);
                    // 去掉离线消息和给客户展示的时间
                    if (!mb.isOffline() && !mb.isTime()) {
                        lastPosition = mb.getId();
                        break;
                    }
                }
            }
        }
        return lastPosition;
    }

    /**
     * Whether a server message with the same id is in the list already, brought by an earlier poll,
     * send reply or history page that used the same position.
     */
    private boolean isShown(MessageBean mb) {
        // Linear scan, run once for each incoming message. Local and marker rows are ignored, so
        // only server ids are matched.
        for (MessageBean shown : mbList) {
            if (!shown.isOffline() && !shown.isTime() && shown.getId() == mb.getId()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Renders the rows of mbList as ChatItem views.
     */
    class ChatListViewAdapter extends BaseAdapter {
        private Context context;
        private List<MessageBean> dataList;

        public ChatListViewAdapter(final Context context) {
            this.context = context;
        }

        public void setDataList(final List<MessageBean> dataList) {
            this.dataList = dataList;
        }

        @Override
        public int getCount() {
            return null == dataList ? 0 : dataList.size();
        }

        @Override
        public Object getItem(final int position) {
            return null;
        }

        @Override
        public long getItemId(final int position) {
            // The row id comes from the bean, so marker and local rows report whatever getId holds
            // for them.
            return dataList.get(position).getId();
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            // Only ChatItem views are ever created here, so a recycled convertView can be cast
            // back to ChatItem.
            View v = convertView;
            if (v == null) {
                v = new ChatItem(context);
            }
            ((ChatItem) v).setData(dataList.get(position));
            return v;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(final int position) {
            // Every row is disabled, so the list takes no clicks or selection on its rows.
            return false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (timer == null) {
            // Timer(true) runs its thread as a daemon, so that thread does not keep the process
            // alive.
            timer = new Timer(true);
        }
        // Fixed-delay schedule: the first poll runs five seconds after resume, then five seconds
        // after each run.
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                // This runs on the timer thread; the list is read and changed on the UI thread only.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // The position is read when each tick runs, so every poll starts after the
                        // newest server row present at that moment.
                        fetchAfter(getLastPosition());
                    }
                });
            }
        }, FETCH_PERIOD, FETCH_PERIOD);

        // The resume is forwarded only when both the provider and its lifecycle listener exist.
        if (CustomerServiceProvider.getInstance(this) != null && CustomerServiceProvider.getInstance(this).getLifeCycleListener() != null) {
            CustomerServiceProvider.getInstance(this).getLifeCycleListener().onResume(this);
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancelling stops polling while paused, and the null makes onResume create a fresh timer.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        // The pause is forwarded under the same provider and listener check as in onResume.
        if (CustomerServiceProvider.getInstance(this) != null && CustomerServiceProvider.getInstance(this).getLifeCycleListener() != null) {
            CustomerServiceProvider.getInstance(this).getLifeCycleListener().onPause(this);
        }
    }
}
