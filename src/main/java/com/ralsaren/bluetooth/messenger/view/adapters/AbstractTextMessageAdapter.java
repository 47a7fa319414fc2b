/*
 * Base RecyclerView adapter for a caller-owned list of TextMessage objects, used by TMSChatAdapter
 * and TMSChatListAdapter. It keeps the list and the view in step for single-item adds and removals
 * by calling the matching notify method after each change. Subclasses inflate and bind rows using
 * the shared context, inflater, short date and time formatters, and the local display name, which
 * is read from preferences once in the constructor.
 */
package com.ralsaren.bluetooth.messenger.view.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;

import com.ralsaren.bluetooth.messenger.model.dao.TextMessage;
import com.ralsaren.bluetooth.messenger.preferences.Preferences;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

abstract public class AbstractTextMessageAdapter<T extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<T>
{
    protected static final DateFormat FORMAT_DATE = SimpleDateFormat.getDateInstance(DateFormat.SHORT);
    /**
     * The time formatter is fixed to the US locale, while the date formatter uses the device
     * default.
     */
    protected static final DateFormat FORMAT_TIME = SimpleDateFormat.getTimeInstance(DateFormat.SHORT, Locale.US);

    protected final Context          mContext;
    protected final LayoutInflater   mLayoutInflater;
    protected final List<TextMessage> mTextMessages;
    protected final String            mLocalDisplayName;


    public AbstractTextMessageAdapter(Context context, List<TextMessage> objects)
    {
        super();
        mContext = context;
        mLayoutInflater = LayoutInflater.from(context);
        // The list is kept by reference, not copied; subclasses read and search this same list.
        mTextMessages = objects;
        // This name is fetched only here, so every row built by this adapter shows the value it
        // had at construction.
        mLocalDisplayName = Preferences.getUserDisplayName(context);
    }

    @Override
    public int getItemCount()
    {
        return mTextMessages.size();
    }

    public TextMessage get(int position)
    {
        return mTextMessages.get(position);
    }

    public void remove(TextMessage textMessage)
    {
        // indexOf relies on TextMessage.equals; a message not in the list gives -1 and the call
        // does nothing.
        int position = mTextMessages.indexOf(textMessage);

        if (position >= 0)
        {
            remove(position);
        }
    }

    public TextMessage remove(int position)
    {
        TextMessage item = null;

        // Only the upper bound is tested: a position equal to or beyond size returns null and
        // leaves the view untouched.
        if (position < mTextMessages.size())
        {
            item = mTextMessages.remove(position);
            notifyItemRemoved(position);
        }

        return item;
    }

    public void insert(TextMessage textMessage)
    {
        mTextMessages.add(textMessage);
        // The message goes to the end of the list, so the inserted position is size minus one,
        // e.g. 4 after growing to five items.
        notifyItemInserted(mTextMessages.size() - 1);
    }

}
