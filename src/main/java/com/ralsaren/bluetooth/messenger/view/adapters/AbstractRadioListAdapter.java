/*
 * Base RecyclerView adapter that shows a caller-supplied list of Radio objects and reports each
 * single add or removal to the attached view with the matching notify call. Subclasses supply the
 * view holders and the binding. They share the context, an inflater built from it, two short date
 * and time formatters, and the local display name, which is read from preferences once at
 * construction.
 */
package com.ralsaren.bluetooth.messenger.view.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;

import com.ralsaren.bluetooth.messenger.model.dao.Radio;
import com.ralsaren.bluetooth.messenger.preferences.Preferences;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

abstract public class AbstractRadioListAdapter<T extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<T>
{
    /**
     * Dates follow the device's default locale, while times are fixed to US formatting, so time
     * text keeps one layout whatever the device language.
     */
    protected static final DateFormat FORMAT_DATE = SimpleDateFormat.getDateInstance(DateFormat.SHORT);
    protected static final DateFormat FORMAT_TIME = SimpleDateFormat.getTimeInstance(DateFormat.SHORT, Locale.US);

    protected final Context mContext;
    protected final LayoutInflater mLayoutInflater;
    protected final List<Radio> mRadiosList;
    protected final String  mLocalDisplayName;


    public AbstractRadioListAdapter(Context context, List<Radio> objects)
    {
        super();
        mContext = context;
        mLayoutInflater = LayoutInflater.from(context);
        // The list is stored by reference, so edits made to it outside this adapter reach the view
        // only if the caller sends its own notify call.
        mRadiosList = objects;
        // Read once here, so a later change to the display name is not shown until a new adapter
        // is built.
        mLocalDisplayName = Preferences.getUserDisplayName(context);
    }

    @Override
    public int getItemCount()
    {
        return mRadiosList.size();
    }

    public Radio get(int position)
    {
        return mRadiosList.get(position);
    }

    public void remove(Radio radio)
    {
        // indexOf compares with Radio.equals; a radio not in the list gives -1 and nothing is
        // removed or notified.
        int position = mRadiosList.indexOf(radio);

        if (position >= 0)
        {
            remove(position);
        }
    }

    public Radio remove(int position)
    {
        Radio item = null;

        // A position at or past the end returns null and sends no notification.
        if (position < mRadiosList.size())
        {
            item = mRadiosList.remove(position);
            notifyItemRemoved(position);
        }

        return item;
    }

    public void insert(Radio radio)
    {
        mRadiosList.add(radio);
        // Items are always appended, so the new row's position is the last index, size minus one.
        notifyItemInserted(mRadiosList.size() - 1);
    }

}
