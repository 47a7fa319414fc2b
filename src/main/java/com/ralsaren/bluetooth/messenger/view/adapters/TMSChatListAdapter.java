/*
 * Lists conversations, one row per TextMessage, and tracks which row is selected. onBindViewHolder
 * fills whatever views the row layout has, marks the row at _selectedPosition in single-choice
 * mode, and gives unselected rows a click handler that moves the selection and reports the dialog
 * id through Callbacks. setChoiceMode and updateRadioIdRow resync the selection from the id the
 * callbacks hold, using findIndexOfRadioId to map an id to a row. Each bound row also queries the
 * database for its dialog's message count.
 */
package com.ralsaren.bluetooth.messenger.view.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.ralsaren.bluetooth.messenger.R;
import com.ralsaren.bluetooth.messenger.model.dao.TextMessage;
import com.ralsaren.bluetooth.messenger.model.util.DatabaseContstants;
import com.ralsaren.bluetooth.messenger.model.util.DatabaseHelper;
import com.ralsaren.bluetooth.messenger.view.misc.resizers.ViewResizer;

import java.util.List;

public class TMSChatListAdapter extends AbstractTextMessageAdapter<TMSChatListAdapter.ViewHolder>
{
    /**
     * Starts as ListView.CHOICE_MODE_NONE; only CHOICE_MODE_SINGLE makes onBindViewHolder mark a
     * row selected.
     */
    private int            mChoiceMode;
    @NonNull
    private final Callbacks mCallbacks;
    /**
     * Adapter position of the selected row, or -1 while no row has been chosen.
     */
    private int _selectedPosition;


    public TMSChatListAdapter(@NonNull Context context, @NonNull List<TextMessage> objects, @NonNull final Callbacks callbacks) {
        super(context, objects);
        _selectedPosition=-1;
        mChoiceMode = ListView.CHOICE_MODE_NONE;
        mCallbacks = callbacks;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        ViewHolder viewHolder = new TMSChatListAdapter.ViewHolder(mLayoutInflater.inflate(R.layout.chat_contactlist_cell, parent, false));
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position)
    {
        if (holder.container != null)
        {
            // Odd positions are activated and even ones are not, so rows alternate, e.g. position
            // 3 activated and 4 not.
            holder.container.setActivated(position % 2 == 1);
        }


        final TextMessage textMessage = mTextMessages.get(position);
        boolean selected = false;
        // Outside single-choice mode no row counts as selected, even when _selectedPosition is
        // set.
        if (mChoiceMode == ListView.CHOICE_MODE_SINGLE) {
            selected = position == _selectedPosition;
        }


        if (holder.mRadioIdView != null)
        {
            holder.mRadioIdView.setText(mContext.getString(R.string.format_radio_id, textMessage.getDialogName()));
            // Selection state is applied only when the row layout has a radio id view.
            holder.itemView.setSelected(selected);
        }

        if (holder.mCountView !=null ) {
            // Each bind loads the dialog's full message list from the database just to take its
            // size.
            holder.mCountView.setText(countItems((int) textMessage.getDialogId())+"");
        }

        if (holder.mIndicator !=null ) {
            holder.mIndicator.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
        }

        if (holder.mDateView != null)
        {
            // Whole hours are truncated, so the date appears only from 25 elapsed hours; at 24.5
            // hours the quotient is 24 and the time is shown.
            if (((System.currentTimeMillis() - textMessage.getDate().getTime())/(1000*60*60)) > 24) {
                holder.mDateView.setText(FORMAT_DATE.format(textMessage.getDate()));
            } else {
                holder.mDateView.setText(FORMAT_TIME.format(textMessage.getDate()));
            }
        }

        if (holder.mRadioNameView != null)
        {
            // Rows sent from this phone prefix the local user's display name to the text.
            if (textMessage.getSenderType() == DatabaseContstants.TYPE_LOCAL) {
                holder.mRadioNameView.setText(mContext.getString(R.string.format_text_message_sender, mLocalDisplayName, textMessage.getText()));
            } else {
                holder.mRadioNameView.setText(textMessage.getText());
            }
        }
        // Only unselected rows are clickable; the selected row's listener is removed so clicking
        // it again does nothing.
        if(!selected){
            holder.itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // The old row is refreshed first to clear its marking, then the new one; at -1
                    // the first call has no row to refresh.
                    notifyItemChanged(_selectedPosition);
                    // Reads the holder's current adapter position, not the bound position, so the
                    // stored index stays right if rows shifted after binding.
                    _selectedPosition = holder.getAdapterPosition();
                    notifyItemChanged(_selectedPosition);
                    mCallbacks.onRadioIdSelected((int) textMessage.getDialogId());

                }
            });
        }else {
            holder.itemView.setOnClickListener(null);
        }
    }

    public int getSelectedPosition()
    {
        return _selectedPosition;
    }

    public void setChoiceMode(int choiceMode)
    {
        if (mChoiceMode != choiceMode)
        {
            mChoiceMode = choiceMode;
            // After a mode change, the selection is rebuilt from the id the owner currently
            // reports.
            updateRadioIdRow(mCallbacks.getSelectedRadioId());
        }
    }

    /**
     * A null id, or an id with no matching row, leaves the selection unchanged.
     */
    public void updateRadioIdRow(@Nullable Integer radioId)
    {
        if (radioId != null)
        {
            Integer index = findIndexOfRadioId(radioId);
            if (index != null)
            {
                // Refreshes the old row first to clear its highlight, then the new one.
                notifyItemChanged(_selectedPosition);
                _selectedPosition = index;
                notifyItemChanged(index);
            }
        }
    }

    @Nullable
    public Integer findIndexOfRadioId(Integer selectedRadioId)
    {
        Integer result = null;

        if (selectedRadioId != null)
        {
            for (int i = 0; i < mTextMessages.size(); i++)
            {
                TextMessage item = mTextMessages.get(i);


                // The Integer is unboxed for the comparison, and the first row with that dialog id
                // wins, e.g. ids [7, 3, 7] with 7 gives index 0.
                if (selectedRadioId == (int) item.getDialogId())
                {
                    result = i;
                    break;
                }
            }
        }


        return result;
    }

    /**
     * Counts by fetching the dialog's whole message list through DatabaseHelper and returning its
     * size.
     */
    private int countItems(int dialogId) {
        List<TextMessage> items = DatabaseHelper.get(mContext).getTextMessageList(dialogId);
        return items.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder
    {
        @Bind(R.id.message_radio_id)
        @Nullable
        TextView mRadioIdView;

        @Bind(R.id.message_date)
        @Nullable
        TextView mDateView;

        @Bind(R.id.message_radio_name)
        @Nullable
        TextView mRadioNameView;

        @Bind(R.id.message_indicator)
        @Nullable
        ImageView mIndicator;

        @Bind(R.id.message_count)
        @Nullable
        TextView mCountView;

        @Bind(R.id.message_count_ico)
        @Nullable
        ImageView mCounterIcoView;

        /**
         * Root view of the row, kept so onBindViewHolder can set the alternating activated state
         * on it.
         */
        View container;

        public ViewHolder(View container)
        {
            super(container);
            this.container = container;
            ButterKnife.bind(this, container);
            ViewResizer.attach(container);
        }


    }

    /**
     * Lets the owner supply the selected radio id and hear about row clicks, which report the
     * row's dialog id as an int.
     */
    public interface Callbacks
    {
        @Nullable
        Integer getSelectedRadioId();

        void onRadioIdSelected(int radioId);
    }



}
