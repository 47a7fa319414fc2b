/*
 * RecyclerView adapter over the inherited radio list, with the selection kept as an adapter
 * position. A row shows as selected only in CHOICE_MODE_SINGLE. Every change of selection calls
 * notifyItemChanged on both the old and the new position, so both rows rebind their indicator. The
 * owner's Callbacks work in both directions: they receive the radio picked through selectIndex,
 * and they supply the id to mark when the choice mode changes. Lookups by radio id scan the list
 * in order and compare ids as int.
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

import com.ralsaren.bluetooth.messenger.R;
import com.ralsaren.bluetooth.messenger.model.dao.Radio;
import com.ralsaren.bluetooth.messenger.view.misc.resizers.ViewResizer;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Contact list adapter: one row a radio with its name and number, and an optional single-choice
 * selection tracked by adapter position.
 */
public class TMSRadioListAdapter extends AbstractRadioListAdapter<TMSRadioListAdapter.ViewHolder>
{
    /**
     * Holds one of ListView's CHOICE_MODE constants and starts as CHOICE_MODE_NONE. isSelected
     * reports a selection only in CHOICE_MODE_SINGLE.
     */
    private int            mChoiceMode;
    @NonNull
    private final Callbacks mCallbacks;
    /**
     * Adapter position of the selected row, or -1 for none. It is updated in every choice mode but
     * only shown in single mode.
     */
    private int _selectedPosition;


    public TMSRadioListAdapter(@NonNull Context context, @NonNull List<Radio> objects, @NonNull final Callbacks callbacks) {
        super(context, objects);
        _selectedPosition = -1;
        mChoiceMode = ListView.CHOICE_MODE_NONE;
        mCallbacks = callbacks;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // attachToRoot is false because RecyclerView adds the row itself. Passing parent still
        // lets the layout's own layout params apply.
        return new TMSRadioListAdapter.ViewHolder(mLayoutInflater.inflate(R.layout.chat_contactlist_cell, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position)
    {
        if (holder.container != null)
        {
            // Odd positions are activated and even ones are not, so the layout can stripe
            // alternating rows. For example, rows 1, 3 and 5 are activated.
            holder.container.setActivated(position % 2 == 1);
        }

        final Radio radio = mRadiosList.get(position);
        boolean selected = isSelected(position);

        if (holder.mRadioIdView != null)
        {
            holder.mRadioIdView.setText(mContext.getString(R.string.format_radio_id, String.valueOf(radio.getId())));
            holder.itemView.setSelected(selected);
        }

        if (holder.mRadioNameView != null)
        {
            holder.mRadioNameView.setText(radio.getDisplayName());
        }

        if (holder.mIndicator != null)
        {
            holder.mIndicator.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
        }
    }

    public void setChoiceMode(int choiceMode)
    {
        if (mChoiceMode != choiceMode)
        {
            mChoiceMode = choiceMode;
            // When the mode changes, the selected row is reloaded from the callbacks and redrawn.
            // A null id leaves the stored position as it was.
            updateRadioIdRow(mCallbacks.getSelectedRadioId());
        }
    }

    public boolean isSelected(int position)
    {
        return mChoiceMode == ListView.CHOICE_MODE_SINGLE && position == _selectedPosition;
    }

    /**
     * Selects the row and hands its radio to the callbacks.
     */
    public void selectIndex(int position)
    {
        // Positions outside the list are ignored, -1 included. Otherwise the old row is notified
        // before the position moves, so it rebinds without its indicator, and then the new row is
        // notified.
        if (position >= 0 && position < mRadiosList.size())
        {
            notifyItemChanged(_selectedPosition);
            _selectedPosition = position;
            notifyItemChanged(_selectedPosition);
            mCallbacks.onRadioSelected(mRadiosList.get(position));
        }
    }

    /**
     * Marks the radio's row as the selected one.
     */
    public void updateRadio(@Nullable Radio radio)
    {
        updateRadio(radio, true);
    }

    /**
     * Puts the given copy of a radio in the place of the listed one with the same id and redraws
     * its row, marking it selected when asked.
     */
    public void updateRadio(@Nullable Radio radio, boolean select)
    {
        // The match is by id, not by identity, so a new copy of a listed radio replaces the old
        // object. A radio that is not in the list, or is null, changes nothing.
        Integer index = findIndexOfRadio(radio);
        if (index != null)
        {
            mRadiosList.set(index, radio);
            updateRadioIdRow((int) radio.getId(), select);
        }
    }

    public void updateRadioIdRow(@Nullable Integer radioId)
    {
        if (radioId != null)
        {
            updateRadioIdRow(radioId, true);
        }
    }

    public void updateRadioIdRow(int radioId, boolean select)
    {
        Integer index = findIndexOfRadioId(radioId);
        if (index != null)
        {
            // With select false, only the matching row redraws and the stored selection stays
            // where it was.
            if (select)
            {
                notifyItemChanged(_selectedPosition);
                _selectedPosition = index;
            }
            notifyItemChanged(index);
        }
    }

    /**
     * Sorts the rows; the selection follows its radio.
     */
    public void sort(@Nullable Comparator<Radio> comparator)
    {
        if (comparator != null)
        {
            // The selected radio is remembered rather than its position, because sorting moves
            // rows. For example, if the radio at position 0 sorts to position 4, the selection
            // becomes 4. If nothing valid was selected, it becomes -1.
            Radio selected = _selectedPosition >= 0 && _selectedPosition < mRadiosList.size() ? mRadiosList.get(_selectedPosition) : null;
            Collections.sort(mRadiosList, comparator);
            Integer index = findIndexOfRadio(selected);
            _selectedPosition = index != null ? index : -1;
            // Any row may have moved, so every row is rebound.
            notifyDataSetChanged();
        }
    }

    @Nullable
    public Integer findIndexOfRadio(@Nullable Radio radio)
    {
        return radio != null ? findIndexOfRadioId((int) radio.getId()) : null;
    }

    @Nullable
    public Integer findIndexOfRadioId(int radioId)
    {
        // Returns the first row whose id, narrowed to int, equals radioId, or null when no row
        // matches.
        for (int i = 0; i < mRadiosList.size(); i++)
        {
            if ((int) mRadiosList.get(i).getId() == radioId)
            {
                return i;
            }
        }
        return null;
    }

    @Nullable
    public Radio getRadioByRadioId(int radioId)
    {
        Integer index = findIndexOfRadioId(radioId);
        return index != null ? mRadiosList.get(index) : null;
    }

    /**
     * Looks up the three child views once, when the row is created. Any of them may be absent from
     * the inflated layout, which is why binding checks each one for null. ViewResizer is attached
     * to the whole row at this point.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder
    {
        @Nullable
        TextView mRadioIdView;

        @Nullable
        TextView mRadioNameView;

        @Nullable
        ImageView mIndicator;

        View container;

        public ViewHolder(View container)
        {
            super(container);
            this.container = container;
            mRadioIdView = (TextView) container.findViewById(R.id.message_radio_id);
            mRadioNameView = (TextView) container.findViewById(R.id.message_radio_name);
            mIndicator = (ImageView) container.findViewById(R.id.message_indicator);
            ViewResizer.attach(container);
        }
    }

    /**
     * onRadioSelected receives the radio picked through selectIndex. getSelectedRadioId supplies
     * the id to mark when the choice mode changes, or null for none.
     */
    public interface Callbacks
    {
        void onRadioSelected(Radio radio);

        Integer getSelectedRadioId();
    }
}
