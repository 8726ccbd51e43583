/*
 * A chat row view that inflates the chat_item layout into itself and binds to a MessageBean
 * through setData. A bean flagged as time shows only a formatted timestamp line. Any other bean
 * shows a bubble, aligned right when its admin id is 0 and left otherwise, plus a progress or
 * resend indicator chosen by its status. Both resend buttons pass clicks to the listener of
 * whichever bean is bound at click time. Because a row may be rebound, setData resets the
 * alignment rules and indicators it toggles.
 */
package com.sydelix.lcm.customerserviceprovider.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sydelix.lcm.customerserviceprovider.beans.MessageBean;
import com.sydelix.lcm.customerserviceprovider.utils.Res;

import java.util.Calendar;
import java.util.Date;

public class ChatItem extends LinearLayout {
    private ImageView leftImageView, rightImageView;
    private TextView msgTextView;
    private View msgContainer;
    private MessageBean messageBean;
    private ProgressBar leftPb;
    private ProgressBar rightPb;
    private View mainContent;
    private Context mContext;
    private ImageView leftResend;
    /**
     * Recomputed on each bubble bind and read by the status switch to pick which info container to
     * show.
     */
    private boolean isMe = false;
    private ImageView rightResend;
    private TextView time;
    private View leftInfoContainer;
    private View rightInfoContainer;


    public ChatItem(Context context) {
        super(context);
        initView(context);
    }

    private void initView(final Context context) {

        this.mContext = context;

        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflating with this as the root attaches the layout's views directly to this
        // LinearLayout, so the findViewById calls below can find them.
        inflater.inflate(Res.getLayout(context, "chat_item"), this);

        leftImageView = (ImageView) findViewById(Res.getId(context, "left_arvatar"));
        rightImageView = (ImageView) findViewById(Res.getId(context, "right_arvatar"));
        msgTextView = (TextView) findViewById(Res.getId(context, "msg_textview"));
        leftPb = (ProgressBar) findViewById(Res.getId(context, "leftPb"));
        rightPb = (ProgressBar) findViewById(Res.getId(context, "rightPb"));
        msgContainer = findViewById(Res.getId(context, "msg_container"));
        leftResend = (ImageView) findViewById(Res.getId(context, "leftResend"));
        rightResend = (ImageView) findViewById(Res.getId(context, "rightResend"));
        leftInfoContainer = findViewById(Res.getId(context, "leftInfoContainer"));
        rightInfoContainer = findViewById(Res.getId(context, "rightInfoContainer"));
        mainContent = findViewById(Res.getId(context, "mainContent"));
        time = (TextView) findViewById(Res.getId(context, "time"));

        // The listener reads the messageBean field when clicked, not at setup, so it follows later
        // setData calls.
        rightResend.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (messageBean != null) {
                    if (messageBean.getOnResendClickedListener() != null) {
                        messageBean.getOnResendClickedListener().onResendClicked();
                    }
                }
            }
        });
        leftResend.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (messageBean != null) {
                    if (messageBean.getOnResendClickedListener() != null) {
                        messageBean.getOnResendClickedListener().onResendClicked();
                    }
                }
            }
        });

    }

    /**
     * The bean must not be null, because it is dereferenced immediately.
     */
    public void setData(MessageBean messageBean) {
        this.messageBean = messageBean;
        if (messageBean.isTime()) {
            // Timestamp rows hide the whole message area, so nothing from a previous bubble bind
            // shows through.
            mainContent.setVisibility(View.GONE);
            time.setVisibility(View.VISIBLE);
            String finalTime = "";
            // The calendar is read for the current time first and then reused for the message
            // time, so these four values must be taken before setTime.
            Calendar calendar = Calendar.getInstance();
            int nowMonth = calendar.get(Calendar.MONTH) + 1;
            int nowDay = calendar.get(Calendar.DAY_OF_MONTH);
            int nowHour = calendar.get(Calendar.HOUR_OF_DAY);
            int nowMinute = calendar.get(Calendar.MINUTE);
            // The timestamp is in seconds and is scaled to milliseconds for Date.
            calendar.setTime(new Date(messageBean.getTimeStamp() * 1000L));
            int month = calendar.get(Calendar.MONTH) + 1;
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);
            // Each field is zero-padded to two digits; for example, month 3, day 7 and 9:05 give
            // 03/07 09:05.
            String strMonth = month >= 10 ? "" + month : "0" + month;
            String strDay = day >= 10 ? "" + day : "0" + day;
            String strHour = hour >= 10 ? "" + hour : "0" + hour;
            String strMinute = minute >= 10 ? "" + minute : "0" + minute;
            finalTime = strMonth + "/" + strDay + " " + strHour + ":" + strMinute;
            // When the month and day match the current ones, only the time is shown, for example
            // 09:05. The year is not compared.
            if (nowMonth == month && nowDay == day) {
                finalTime = strHour + ":" + strMinute;
            }
            // A one-day gap within the same month, such as today the 8th and the message on the
            // 7th, adds the localized yesterday string before the time. A message from the last
            // day of a month seen on the 1st keeps the full month/day format.
            if (nowMonth == month && (nowDay - day == 1)) {
                finalTime = getResources().getString(Res.getString(mContext, "yesterday")) + strHour + ":" + strMinute;
            }
            time.setText(finalTime);


        } else {
            mainContent.setVisibility(View.VISIBLE);
            time.setVisibility(View.GONE);

            // The cast requires msg_container's parent in the layout to be a RelativeLayout.
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) msgContainer.getLayoutParams();
            // changing the background resets the padding, so keep it to restore afterwards
            int paddingBottom = msgTextView.getPaddingBottom();
            int paddingTop = msgTextView.getPaddingTop();
            int paddingLeft = msgTextView.getPaddingLeft();
            int paddingRight = msgTextView.getPaddingRight();
            // Admin id 0 puts the bubble on the right with my_msg_bg. The left avatar is made
            // INVISIBLE, so it still takes up its space.
            if (0 == messageBean.getAdminId()) {
                leftImageView.setVisibility(View.INVISIBLE);
                rightImageView.setVisibility(View.VISIBLE);
                msgTextView.setBackgroundResource(Res.getDrawable(mContext, "my_msg_bg"));
                // 0 removes a rule. The opposite side is cleared because a rebound view may still
                // carry it.
                lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
                lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                msgContainer.setLayoutParams(lp);
                isMe = true;

            } else {
                rightImageView.setVisibility(View.INVISIBLE);
                leftImageView.setVisibility(View.VISIBLE);
                msgTextView.setBackgroundResource(Res.getDrawable(mContext, "other_msg_bg"));
                lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                msgContainer.setLayoutParams(lp);
                isMe = false;
            }
            msgTextView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);

            // Status 0 hides both info containers, 1 shows a progress bar and 2 shows a resend
            // button. Any other value leaves them as the previous bind set them. The indicator
            // sits on the side opposite the bubble, so right-aligned bubbles use the left
            // container.
            switch (messageBean.getStatus()) {
                case 0:
                    leftInfoContainer.setVisibility(View.GONE);
                    rightInfoContainer.setVisibility(View.GONE);
                    break;
                case 1:
                    if (isMe) {
                        leftInfoContainer.setVisibility(View.VISIBLE);
                        rightInfoContainer.setVisibility(View.GONE);
                        leftResend.setVisibility(View.INVISIBLE);
                        leftPb.setVisibility(View.VISIBLE);
                    } else {
                        leftInfoContainer.setVisibility(View.GONE);
                        rightInfoContainer.setVisibility(View.VISIBLE);
                        rightResend.setVisibility(View.INVISIBLE);
                        rightPb.setVisibility(View.VISIBLE);
                    }
                    break;
                case 2:
                    if (isMe) {
                        leftInfoContainer.setVisibility(View.VISIBLE);
                        rightInfoContainer.setVisibility(View.GONE);
                        leftResend.setVisibility(View.VISIBLE);
                        leftPb.setVisibility(View.INVISIBLE);
                    } else {
                        leftInfoContainer.setVisibility(View.GONE);
                        rightInfoContainer.setVisibility(View.VISIBLE);
                        rightResend.setVisibility(View.VISIBLE);
                        rightPb.setVisibility(View.INVISIBLE);
                    }
                    break;
                default:
                    break;

            }
            // The text is set on every bubble bind, after the background and padding are settled.
            msgTextView.setText(messageBean.getContent());
        }


    }

    public MessageBean getMessageBean() {
        return messageBean;
    }
}
