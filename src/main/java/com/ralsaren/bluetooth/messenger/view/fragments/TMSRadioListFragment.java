/*
 * Shows the radios in a RecyclerView, tracks which radio is selected, and passes user actions to
 * the hosting activity through Callbacks. onViewCreated creates TMSRadioListPresenter, attaches it
 * and asks it to load. The presenter then calls the View methods (showRadioList,
 * onTextMessageAdded, onRadioDeleted and others), which build or update TMSRadioListAdapter. The
 * selected radio is kept in mSelectedRadio and survives recreation through the instance-state
 * bundle. onAttach requires an activity that implements Callbacks, and setActivateOnItemClick must
 * be called before the list loads.
 */
package com.ralsaren.bluetooth.messenger.view.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.PointF;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.ralsaren.bluetooth.messenger.R;
import com.ralsaren.bluetooth.messenger.model.comparators.RadioListDateComparator;
import com.ralsaren.bluetooth.messenger.model.comparators.RadioListNameComparator;
import com.ralsaren.bluetooth.messenger.model.dao.Radio;
import com.ralsaren.bluetooth.messenger.model.dao.TextMessage;
import com.ralsaren.bluetooth.messenger.model.util.DatabaseHelper;
import com.ralsaren.bluetooth.messenger.presenter.TMSRadioListPresenter;
import com.ralsaren.bluetooth.messenger.utils.EdgeEffectUtils;
import com.ralsaren.bluetooth.messenger.utils.RecyclerItemMotionListener;
import com.ralsaren.bluetooth.messenger.view.activities.TMSChatListActivity;
import com.ralsaren.bluetooth.messenger.view.adapters.TMSRadioListAdapter;
import com.ralsaren.bluetooth.messenger.view.misc.resizers.ViewResizer;
import com.ralsaren.bluetooth.messenger.view.views.TMSActionBar;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TMSRadioListFragment extends Fragment implements TMSRadioListPresenter.View
{

    /**
     * Bundle keys. The radio is restored in onActivityCreated and the position in onCreateView.
     */
    private static final String EXTRA_SELECTED_RADIO = "EXTRA_SELECTED_RADIO";
    private static final String EXTRA_SELECTED_POSITION = "EXTRA_SELECTED_RADIO_POS";

    /**
     * Read back in onCreateView and written out in onSaveInstanceState.
     */
    private int _selectedPosition = 0;

    private TMSRadioListAdapter mRadioListAdapter;

     @Bind(R.id.textViewEmptyText) TextView mTextViewEmptyText;
     @Bind(R.id.recyclerView1) RecyclerView mRecyclerView1;
     @Bind(R.id.actionbar) TMSActionBar mTmsActionBar;

    private Callbacks mCallbacks;
    private TMSRadioListPresenter mTMSRadioListPresenter;

    /**
     * Controls the adapter's choice mode. It also decides whether a restored or first-loaded
     * selection notifies the activity, and whether deletions and insertions select a row
     * automatically.
     */
    private boolean mActivateOnItemClick = false;

    /**
     * The adapter reports a chosen row through onRadioSelected, which stores it and notifies both
     * activity and adapter. getSelectedRadioId returns 0 when nothing is selected, and the id is
     * narrowed from long to int.
     */
    private TMSRadioListAdapter.Callbacks mFragmentCallbacks = new TMSRadioListAdapter.Callbacks()
    {
        @Override public void onRadioSelected(Radio radio) {
            setSelectedRadioId(radio, true);
        }

        @Override public Integer getSelectedRadioId() {
            return mSelectedRadio != null? (int) mSelectedRadio.getId() : 0;
        }
    };

    private Radio mSelectedRadio;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_section_list, container, false);
        ButterKnife.bind(this, rootView);

        // Smooth scrolling works out its distance from a fixed row height and the tracked scroll
        // offset, not from laid-out child views.
        mRecyclerView1.setLayoutManager(new LinearLayoutManager(getActivity()){
            @Override
            public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
                LinearSmoothScroller smoothScroller = new LinearSmoothScroller(getContext()) {
                    @Override public PointF computeScrollVectorForPosition(int targetPosition) {
                        // Only a vertical component is returned. The sign of yDelta gives the
                        // direction: positive scrolls down, negative scrolls up.
                        int yDelta = calculateCurrentDistanceToPosition(targetPosition);
                        return new PointF(0, yDelta);
                    }
                    protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                        // LinearSmoothScroller reads this as milliseconds per pixel. At density 2,
                        // 100 dp is 200 px, so the result is 0.5 ms per pixel, which is 100 dp per
                        // 100 ms on any screen.
                        return 100f / TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, displayMetrics);
                    }

                    private int calculateCurrentDistanceToPosition(int targetPosition) {
                        // Example: rows 72 px high, target 5, currentScrollY 100. targetScrollY is
                        // 360 and the distance is 260 px downward. getDimension returns pixels and
                        // the cast truncates.
                        int targetScrollY = targetPosition *
                                (int)getResources().getDimension(R.dimen.chat_list_cell_height);

                        return targetScrollY - currentScrollY;
                    }

                };

                smoothScroller.setTargetPosition(position);
                startSmoothScroll(smoothScroller);
            }
        });

        // handle click event on items
        mRecyclerView1.addOnItemTouchListener(new RecyclerItemMotionListener(getActivity(),
                new RecyclerItemMotionListener.OnItemMotionEventListener() {

                    // A click on a row that is already selected is ignored. Only other rows go
                    // through selectIndex.
                    @Override public void onItemClick(View view, final int position) {
                        boolean isSelected = mRadioListAdapter.isSelected(position);

                        if(!isSelected) {
                            mRadioListAdapter.selectIndex(position);
                        }
                    }

                    // A long press asks the activity to open the edit dialog for that row's radio.
                    @Override public void onItemLongClick(View view, final int position) {
                        if(mRadioListAdapter != null) {
                            mCallbacks.onShowEditRadioListDialog(mRadioListAdapter.get(position));
                        }
                    }
                }));

        mRecyclerView1.setHasFixedSize(false);
        // A new view's list starts at the top.
        currentScrollY = 0;
        mRecyclerView1.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Recolours the overscroll edge effect on every scroll-state change.
                EdgeEffectUtils.themeRecyclerView(getActivity(), mRecyclerView1, R.color.chat_app_white);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // A sum of deltas, reset only when the view is made, so it can drift from the
                // true offset when the adapter is replaced.
                currentScrollY += dy;
            }
        });

        // The plus button asks the activity to show the add-contact dialog.
        mTmsActionBar.setPlusOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                mCallbacks.onShowAddContactDialog();
            }
        });

        // Both sort buttons re-sort with whatever sorting type the action bar reports at the time
        // of the click.
        mTmsActionBar.setSortAphaOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                org.slf4j.LoggerFactory.getLogger(TMSChatListActivity.class).debug("mTmsActionBar.Alphabet clicked");
                sortListBySelectedComparator();
            }
        });

        mTmsActionBar.setSortDateOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                org.slf4j.LoggerFactory.getLogger(TMSChatListActivity.class).debug("mTmsActionBar.Date clicked");
                sortListBySelectedComparator();
            }
        });

        ViewResizer.attach(rootView);

        // Only the position is restored here. The radio is restored later, in onActivityCreated.
        if(savedInstanceState != null) {
            _selectedPosition = savedInstanceState.getInt(EXTRA_SELECTED_POSITION);
        }

        return rootView;
    }

    /**
     * Pixel offset of the list from the top. The custom smooth scroller uses it to turn a target
     * position into a distance.
     */
    int currentScrollY = 0;

    /**
     * The radio is written only when one is selected, which is why onActivityCreated checks
     * containsKey first.
     */
    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mSelectedRadio != null) {
            outState.putSerializable(EXTRA_SELECTED_RADIO, mSelectedRadio);
        }
        outState.putInt(EXTRA_SELECTED_POSITION, _selectedPosition);
    }

    @Override public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // With mActivateOnItemClick false, the restored radio is only stored, and neither the
        // activity nor the adapter is told.
        if(savedInstanceState != null && savedInstanceState.containsKey(EXTRA_SELECTED_RADIO)) {
            setSelectedRadioId((Radio) savedInstanceState.getSerializable(EXTRA_SELECTED_RADIO), mActivateOnItemClick);
        }
    }

    public void setActivateOnItemClick(boolean activateOnItemClick) {
        mActivateOnItemClick = activateOnItemClick;
    }


    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A new presenter is created for each view. onDestroyView detaches it, so the two calls
        // stay paired.
        mTMSRadioListPresenter = new TMSRadioListPresenter(getActivity(), this);
        mTMSRadioListPresenter.attach();
        mTMSRadioListPresenter.loadRadiosList();
     }

    @Override public void onDestroyView() {
        mTMSRadioListPresenter.detach();
        super.onDestroyView();
    }


    /**
     * Rebinds every row. It does nothing until showRadioList has created the adapter.
     */
    public void updateAdapter() {
        if(mRadioListAdapter != null) {
            mRadioListAdapter.notifyDataSetChanged();
        }
    }

    @Override public void onAttach(Context context) {
        super.onAttach(context);
        final Activity activity = getActivity();
        // Fails immediately when the host does not implement Callbacks. It checks getActivity(),
        // not the context argument.
        if (!(activity instanceof Callbacks)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }
        mCallbacks = (Callbacks) activity;
    }



    @Override
    public void onStop() {
        super.onStop();
        org.slf4j.LoggerFactory.getLogger(TMSChatListFragment.class).debug("onStop");


    }

    @Override public void onPause() {
        super.onPause();
        org.slf4j.LoggerFactory.getLogger(TMSChatListFragment.class).debug("onPause");

        mTMSRadioListPresenter.detachRadio();
    }



    @Override public void onDetach() {
        // Cleared here, which is why several methods check mCallbacks before calling it.
        mCallbacks = null;
        super.onDetach();
    }

    /**
     * Each load replaces the adapter. Order: build it and pass it the current selection, attach
     * it, sort and scroll to the selection, toggle the empty text, pick radiosList.get(0) if
     * nothing is selected yet, and finally notify the activity.
     */
    @Override public void showRadioList(List<Radio> radiosList) {
        mRadioListAdapter = new TMSRadioListAdapter(getActivity(), radiosList, mFragmentCallbacks);
        // Single choice means rows stay highlighted when chosen; none means they do not. The value
        // comes from setActivateOnItemClick, which must be called before the list loads to take
        // effect.
        mRadioListAdapter.setChoiceMode(mActivateOnItemClick? AbsListView.CHOICE_MODE_SINGLE : AbsListView.CHOICE_MODE_NONE);
        mRadioListAdapter.updateRadio(mSelectedRadio);

        mRecyclerView1.setAdapter(mRadioListAdapter);

        sortListBySelectedComparator();
        updateEmptyTextVisibility();

        // A first radio is chosen only when there is no selection and the list is not empty. It
        // notifies the activity only if mActivateOnItemClick is set.
        if(mSelectedRadio == null && !radiosList.isEmpty()) {
            setSelectedRadioId(radiosList.get(0), mActivateOnItemClick);
            scrollToIndex(0);
        }

        mCallbacks.onRadioListLoaded(radiosList);
    }

    /**
     * Sets the soft input state to hidden when the list has rows, and does nothing on an empty
     * list.
     */
    private void showInput() {
        if(mRecyclerView1.getAdapter().getItemCount() > 0) {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
    }

    /**
     * Sorts the adapter, looks up where the selected radio ended up, refreshes that row as
     * selected and scrolls to it. It does nothing before the adapter exists.
     */
    private void sortListBySelectedComparator() {
        if(mRadioListAdapter != null) {
            mRadioListAdapter.sort(getSelectedComparator());

            Integer selectedIndex = mRadioListAdapter.findIndexOfRadio(mSelectedRadio);

            if(mSelectedRadio != null)
                mRadioListAdapter.updateRadioIdRow((int)mSelectedRadio.getId(), true);

            if (selectedIndex != null) {
                mRecyclerView1.smoothScrollToPosition(selectedIndex);
            }
        }
    }


    /**
     * Removes the row, reselects the first row when single choice is on, notifies the activity,
     * then updates the empty text, which may also fire onRadioListEmpty.
     */
    @Override public void onRadioDeleted(Radio radio) {
        org.slf4j.LoggerFactory.getLogger(TMSRadioListFragment.class).debug("Deleting");
        if(mRadioListAdapter != null) {
            mRadioListAdapter.remove(radio);
        }

        if(mActivateOnItemClick && mRadioListAdapter != null && mRadioListAdapter.getItemCount() > 0) {
            // Selects the first row after a deletion that leaves any.
            mRadioListAdapter.selectIndex(0);
        }

        if(mCallbacks != null) {
            mCallbacks.onRadioDeleted(radio);
        }

        updateEmptyTextVisibility();
    }

    /**
     * Shows either the list or the empty text. onRadioListEmpty fires on every call that finds
     * zero rows, so it can repeat.
     */
    private void updateEmptyTextVisibility() {
        if(mRadioListAdapter == null) {
            return;
        }
        if(mRadioListAdapter.getItemCount() > 0) {
            mRecyclerView1.setVisibility(View.VISIBLE);
            mTextViewEmptyText.setVisibility(View.GONE);
        }
        else {
            mRecyclerView1.setVisibility(View.GONE);
            mTextViewEmptyText.setVisibility(View.VISIBLE);
            if(mCallbacks != null) {
                mCallbacks.onRadioListEmpty();
            }
        }
    }

    @Override public void showTextMessageList(List<TextMessage> textMessageList) {

    }

    /**
     * Example message: "IOException:\nsocket closed". A null message appears as the text "null"
     * through string concatenation.
     */
    @Override public void showThrowable(Throwable throwable) {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.error)
                .setMessage(throwable.getClass().getSimpleName() + ":\n" + throwable.getMessage())
                .setNeutralButton(android.R.string.ok, null)
                .create().show();
    }

    /**
     * A message for a radio already listed is appended to that radio's message list. Otherwise the
     * radio is fetched by id, inserted as a new row and selected if it is the only row. In both
     * cases the radio is then saved through the presenter and its row refreshed.
     */
    @Override public void onTextMessageAdded(TextMessage textMessage) {
        if(textMessage != null && mRadioListAdapter != null) {
            org.slf4j.LoggerFactory.getLogger(TMSRadioListFragment.class).debug(textMessage.getDialogName());

            Radio radio;
            // The long id is narrowed to int for the adapter lookup.
            long radioId = textMessage.getRadioId();
            radio = mRadioListAdapter.getRadioByRadioId((int) radioId);
            if(radio != null) {
                List<TextMessage> textMessagesList = radio.getTextMessageList();

                textMessagesList.add(textMessage);
            }
            else {
                radio = mTMSRadioListPresenter.getRadioById((int)radioId);

                if(mRadioListAdapter != null) {
                    mRadioListAdapter.insert(radio);
                    mRadioListAdapter.updateRadioIdRow(getRadioId(radio), false);

                    // Selects automatically only when the insert turned an empty list into one
                    // row.
                    if (mActivateOnItemClick && mRadioListAdapter.getItemCount() == 1)
                        mRadioListAdapter.selectIndex(0);

                    updateEmptyTextVisibility();
                }
            }

            mTMSRadioListPresenter.updateRadio(radio);
            mRadioListAdapter.updateRadio(radio, false);
        }
    }


    @Override public void onTextMessageDeleted(TextMessage textMessage) {
    }

    /**
     * Writes the message and its radio straight to DatabaseHelper on the caller's thread, then
     * refreshes that radio's row.
     */
    @Override public void onTextStatusUpdate(TextMessage textMessage) {
        if(textMessage != null) {
            org.slf4j.LoggerFactory.getLogger(TMSRadioListFragment.class).debug("update isRead " + textMessage.getRead());

            DatabaseHelper.get(getActivity()).update(textMessage);

            DatabaseHelper.get(getActivity()).updateRadioById(textMessage.getRadioId());

            long radioId = textMessage.getRadioId();

            if(mRadioListAdapter != null) {
                mRadioListAdapter.updateRadioIdRow((int) radioId, false);
            }
        }
    }

    @Override public void onTextMesagesLoading() {
        org.slf4j.LoggerFactory.getLogger(TMSRadioListFragment.class).debug("Starting loading data");
    }


    /**
     * The radio, which may be null, is always stored. The activity and adapter hear of it only
     * when notifyCallbacks is true.
     */
    public void setSelectedRadioId(Radio radio, boolean notifyCallbacks) {
        mSelectedRadio = radio;

        if(notifyCallbacks) {
            if (mCallbacks != null) {
                mCallbacks.onRadioIdSelected(radio);
            }

            if(mRadioListAdapter != null) { // set item as selected
                mRadioListAdapter.updateRadio(radio);
            }
        }
    }

    public void scrollToIndex(int index) {
        mRecyclerView1.smoothScrollToPosition(index);
    }

    /**
     * A null radio is looked up as id -1. Nothing happens if the radio is not found or the list is
     * not set up yet.
     */
    public void scrollToRadio(Radio radio) {
        if (mRadioListAdapter != null && mRecyclerView1 != null) {
            Integer index = mRadioListAdapter.findIndexOfRadioId(getRadioId(radio));
            if(index != null) {
                scrollToIndex(index);
            }
        }
    }

    /**
     * Maps the action bar's sorting type to a comparator, using Collections.reverseOrder for
     * descending order. Returns null when the action bar is absent or the type is neither DATE nor
     * NAME.
     */
    private Comparator<Radio> getSelectedComparator() {
        if(mTmsActionBar != null) {
            TMSActionBar.SORTING_TYPE selectedType = mTmsActionBar.getSortingType();
            org.slf4j.LoggerFactory.getLogger(TMSRadioListFragment.class).debug("Sorting type = " + selectedType + " isAsc = " + selectedType.isAsc());

            switch (selectedType) {
                case DATE:
                    return selectedType.isAsc() ? new RadioListDateComparator() : Collections.reverseOrder(new RadioListDateComparator());
                case NAME:
                    return selectedType.isAsc() ? new RadioListNameComparator() : Collections.reverseOrder(new RadioListNameComparator());
            }
        }
        return null;
    }

    /**
     * Does nothing before the list has loaded. It saves the radio through the presenter, adds and
     * refreshes its row, scrolls to it and updates the empty text.
     */
    public void addRadio(Radio radio) {
        if(mRadioListAdapter != null) {
            mTMSRadioListPresenter.insertRadio(radio);

            mRadioListAdapter.insert(radio);
            mRadioListAdapter.updateRadioIdRow(getRadioId(radio));

            Integer index = mRadioListAdapter.findIndexOfRadioId(getRadioId(radio));
            if (index != null) {
                mRecyclerView1.smoothScrollToPosition(index);
            }
            updateEmptyTextVisibility();
            // Sets the selection directly, without the callbacks that setSelectedRadioId would
            // send.
            if(mActivateOnItemClick)
                mSelectedRadio = radio;
        }
    }

    public void editRadio() {
    }


    /**
     * Returns null before onViewCreated has created the presenter.
     */
    @Nullable public Radio getRadioById(int id) {
        return mTMSRadioListPresenter != null? mTMSRadioListPresenter.getRadioById(id) : null;
    }

    /**
     * -1 stands for a null radio.
     */
    private int getRadioId(Radio radio) {
        return radio != null? (int)radio.getId() : -1;
    }


    /**
     * Deletion goes through the presenter. The row is removed in onRadioDeleted, not here.
     */
    public void deleteRadio(Radio radio) {
        mTMSRadioListPresenter.deleteRadio(radio);
    }

    /**
     * Saves the radio, refreshes its row and re-sorts, so a changed name or date moves the row.
     */
    public void updateRadio(Radio radio) {
        mTMSRadioListPresenter.updateRadio(radio);
        if(mRadioListAdapter != null) {
            mRadioListAdapter.updateRadio(radio, false);

            sortListBySelectedComparator();
        }

    }

    /**
     * Null until a radio is selected, restored or added while single choice is on.
     */
    @Nullable public Radio getSelectedRadio() {
            return mSelectedRadio;
    }

    /**
     * A callback interface that all activities containing this fragment must
     * implement. This mechanism allows activities to be notified of item
     * selections.
     */
    public interface Callbacks {

        /**
         * Sent by setSelectedRadioId when notifyCallbacks is true, including for a null radio.
         */
        void onRadioIdSelected(@Nullable Radio radio);

        void onRadioDeleted(Radio radio);

        void onShowEditRadioListDialog(@Nullable Radio radio);

        void onShowAddContactDialog();

        /**
         * Called at the end of showRadioList, after the adapter is attached and any first
         * selection is made.
         */
        void onRadioListLoaded(List<Radio> radiosList);

        /**
         * Called each time the empty-text check finds no rows while an activity is attached.
         */
        void onRadioListEmpty();
    }
}
