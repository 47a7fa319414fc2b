/*
 * Shows one chat conversation as a RecyclerView, drawing incoming and outgoing TextMessages with
 * two different row layouts. getItemViewType chooses the layout from the message's outgoing flag,
 * onCreateViewHolder inflates the matching holder, and onBindViewHolder fills it and reports any
 * unread message to a DataChangeListener. Outgoing rows also show a send-status label whose text
 * and color depend on the status code, or on group mode when that is set. update finds a message
 * already in the list by request id and asks the view to rebind that row.
 */
package com.ralsaren.bluetooth.messenger.view.adapters;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.ralsaren.bluetooth.messenger.R;
import com.ralsaren.bluetooth.messenger.model.dao.TextMessage;
import com.ralsaren.bluetooth.messenger.model.util.DatabaseContstants;
import com.ralsaren.bluetooth.messenger.view.misc.resizers.ViewResizer;

import java.util.List;

import org.slf4j.LoggerFactory;

public class TMSChatAdapter extends AbstractTextMessageAdapter<RecyclerView.ViewHolder>
{

    /**
     * View type codes returned by getItemViewType and checked again in onCreateViewHolder and
     * onBindViewHolder.
     */
    private final static int TYPE_IN = 1;
    private final static int TYPE_OUT = 2;

    private DataChangeListener mDataChangeListener;
    /**
     * When true, outgoing status labels always show the group sending text in green and ignore the
     * per-message status code.
     */
    private boolean isGroupChat = false;

    public TMSChatAdapter(Context context, List<TextMessage> objects,DataChangeListener listener)
    {
        super(context, objects);
        mDataChangeListener = listener;
    }

    /**
     * Takes effect only for rows bound after the call; rows already on screen keep their label
     * until they are rebound.
     */
    public void isGroupChat(boolean groupChat) {
        isGroupChat = groupChat;
    }

    @Override public int getItemViewType(int position) {
        TextMessage data = get(position);
        // Outgoing messages map to TYPE_OUT and all others to TYPE_IN.
        return data.getIsOutgoing() ? TYPE_OUT : TYPE_IN;
    }

    @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        switch (viewType) {
            case TYPE_IN:
                View view = mLayoutInflater.inflate(R.layout.chat_message_cell_income_layout, parent, false);
                holder = new ViewHolderIn(view);
                break;
            // Any view type other than TYPE_IN gets the outgoing layout, matching the default
            // branch in onBindViewHolder.
            default:
                View view2 = mLayoutInflater.inflate(R.layout.chat_message_cell_outcome_layout, parent, false);
                holder = new ViewHolderOut(view2);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        TextMessage textMessage = get(position);
        switch (holder.getItemViewType()) {
            case TYPE_IN:
                bindViewHolderIn(textMessage, holder, position);
                break;
            default:
                bindViewHolderOut(textMessage, holder, position);
                break;
        }
        // Runs on every bind, so an unread message is reported again each time its row is rebound,
        // for example after scrolling, until its read flag changes.
        if (textMessage !=null && !textMessage.getRead() && mDataChangeListener != null) {
            mDataChangeListener.onMessageUnReaded(textMessage);
        }
    }

    private void bindViewHolderIn(TextMessage textMessage, RecyclerView.ViewHolder viewHolder,int position) {
        if (textMessage !=null) {
            ViewHolderIn holder = (ViewHolderIn) viewHolder;
            holder.mNameView.setText(textMessage.getDialogName());
            // Elapsed milliseconds divided by 3,600,000 gives whole hours with truncation, so the
            // date shows only from 25 hours on; at 24.9 hours the quotient is 24 and the time is
            // shown.
            if (((System.currentTimeMillis() - textMessage.getDate().getTime())/(1000*60*60)) > 24) {
                holder.mDateView.setText(FORMAT_DATE.format(textMessage.getDate()));
            } else {
                holder.mDateView.setText(FORMAT_TIME.format(textMessage.getDate()));
            }
            holder.mTextView.setText(textMessage.getText());
        }
    }

    private void bindViewHolderOut(TextMessage textMessage, RecyclerView.ViewHolder viewHolder,int position) {
        if (textMessage !=null) {
            ViewHolderOut holder = (ViewHolderOut) viewHolder;
            // Outgoing rows always show the local user's display name, not the dialog name used on
            // incoming rows.
            holder.mNameView.setText(mLocalDisplayName);
            if (((System.currentTimeMillis() - textMessage.getDate().getTime())/(1000*60*60)) > 24) {
                // Same 24-hour cut as incoming rows, but with a trailing comma, so the date reads
                // before the status text.
                holder.mDateView.setText(String.format("%1$s,",FORMAT_DATE.format(textMessage.getDate())));
            } else {
                holder.mDateView.setText(String.format("%1$s,",FORMAT_TIME.format(textMessage.getDate())));
            }
            holder.mTextView.setText(textMessage.getText());
            setMessageStatus(holder.mStatusView,textMessage.getSendStatus());
        }
    }

    /**
     * Sets the label text and color from the status code. Codes with no case, including any not
     * listed here, leave the text empty and pass 0 as the color.
     */
    private void setMessageStatus(TextView textView, int statusCode) {
        if (textView !=null) {
            String statusText = "";
            int colorRes = 0;
            if (isGroupChat) {
                statusText = mContext.getString(R.string.sending_group);
                colorRes = getColorByResId(R.color.message_status_green);
            } else {
                switch (statusCode)
                {
                    case DatabaseContstants.MSG_ATTEMPTED:
                        statusText = mContext.getString(R.string.sending);
                        colorRes = getColorByResId(R.color.message_status_red);
                        break;
                    case DatabaseContstants.MSG_DELIVERED:
                        statusText = mContext.getString(R.string.delivered);
                        colorRes = getColorByResId(R.color.message_status_green);
                        break;
                    case DatabaseContstants.MSG_ERROR:
                        statusText = mContext.getString(R.string.error_sending);
                        colorRes = getColorByResId(R.color.disabled_grey);
                        break;
                    // Other status codes, including MSG_SENT, leave empty text and color 0.
                    default:
                        break;
                }
            }
            textView.setText(statusText);
            textView.setTextColor(colorRes);
        }
    }

    /**
     * From API 23 (M) the Context getColor method is used; older devices fall back to the
     * Resources call.
     */
    private int getColorByResId(int colorRes) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                    mContext.getColor(colorRes)
                    : mContext.getResources().getColor(colorRes);
    }

    /**
     * Asks the view to redraw the row of a message already in the list. The list entry itself is
     * not replaced, so only changes made to that same object appear.
     */
    public void update(TextMessage textMessage) {
        LoggerFactory.getLogger(TMSChatAdapter.class).debug(" finding = "+textMessage.getRequestId());
        // The search starts at the newest end of the list, since appended messages are the ones
        // most likely to be updated.
        int pos = mTextMessages.size() - 1;
        for (int i = pos; i >= 0; i--) {
            TextMessage message = mTextMessages.get(i);
            // Request ids are compared as int values; the first match from the end is refreshed,
            // and if none matches nothing is notified.
            if (message.getRequestId().intValue() == textMessage.getRequestId().intValue()) {
                LoggerFactory.getLogger(TMSChatAdapter.class).debug(" finded = "+i);
                pos = i;
                notifyItemChanged(pos);
                break;
            }
        }
    }

    /**
     * Holder for outgoing rows; ButterKnife fills the four fields, including the status label,
     * from the container view.
     */
    public static class ViewHolderOut extends RecyclerView.ViewHolder {

        @Bind(R.id.message_radio_name)
        TextView mNameView;

        @Bind(R.id.message_date)
        TextView mDateView;
        @Bind(R.id.message_text)
        TextView mTextView;

        @Bind(R.id.message_status_text)
        TextView mStatusView;

        public ViewHolderOut(View container)
        {
            super(container);
            ButterKnife.bind(this, container);
            ViewResizer.attach(container);
        }

    }

    /**
     * Holder for incoming rows; it has no status field, so bindViewHolderIn sets only name, date
     * and text.
     */
    public static class ViewHolderIn extends RecyclerView.ViewHolder {

        @Bind(R.id.message_radio_name)
        TextView mNameView;

        @Bind(R.id.message_date)
        TextView mDateView;

        @Bind(R.id.message_text)
        TextView mTextView;

        public ViewHolderIn(View container)
        {
            super(container);
            ButterKnife.bind(this, container);
            ViewResizer.attach(container);
        }

    }

    /**
     * Tells the owner that a bound message is still unread; TMSChatAdapter calls it from
     * onBindViewHolder.
     */
    public interface DataChangeListener {
        void onMessageUnReaded(TextMessage textMessage);
    }

}
