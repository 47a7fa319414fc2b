/*
 * Inflates a toolbar row with an add button, a hidden radio-contact button and two sort buttons,
 * and tracks the chosen sort (name or date) and its direction. At construction the saved sort type
 * and direction are read from Preferences and shown on the buttons. Each tap on a sort button sets
 * the type, flips the direction, updates the button states and writes the choice back to
 * Preferences, and only then calls the caller's listener, so that listener already sees the new
 * value from getSortingType(). The selected button marks the active sort, and its activated flag
 * marks the direction; initState and switchState keep that flag as the inverse of isAsc.
 */
package com.ralsaren.bluetooth.messenger.view.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.ralsaren.bluetooth.messenger.R;
import com.ralsaren.bluetooth.messenger.preferences.Preferences;

import org.slf4j.LoggerFactory;

public class TMSActionBar extends RelativeLayout {
    private static int STATE_DISACTIVE = 0;
    private static int STATE_ACTIVE = 1;
    private ImageButton mBtnAdd;
    private ImageButton mBtnRadioContact;
    private ImageButton mBtnSortByAlphabet;
    private ImageButton mBtnSortByDate;
    /**
     * Starts as NAME but is replaced in init by the stored type, and becomes null when the stored
     * id matches no constant.
     */
    private SORTING_TYPE mSortingType = SORTING_TYPE.NAME;
    private Context mContext;

    public TMSActionBar(Context context) {
        super(context);
        init(context, null, 0);
    }

    public TMSActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public TMSActionBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public TMSActionBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs, defStyleAttr);
    }

    /**
     * All constructors funnel here; attributeSet and defStyle are accepted but not read.
     */
    private void init(Context context, AttributeSet attributeSet, int defStyle) {
        mContext = context;
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.chat_actionbar_layout, this);
        mBtnAdd = (ImageButton) findViewById(R.id.chat_actionbar_sort_plus);
        mBtnSortByAlphabet = (ImageButton) findViewById(R.id.chat_actionbar_sort_alphabet);
        mBtnSortByDate = (ImageButton) findViewById(R.id.chat_actionbar_sort_date);
        mBtnRadioContact = (ImageButton) findViewById(R.id.chat_actionbar_sort_radiocontact);

        // Hidden from the start; a click listener can still be attached, but the button stays
        // invisible unless made visible again.
        mBtnRadioContact.setVisibility(View.GONE);

        int savedType = Preferences.getRadioContactsSortType(context);
        // fromId returns null for an unknown stored id; no direction is then restored, and
        // initState leaves both sort buttons as they are.
        mSortingType = SORTING_TYPE.fromId(savedType);
        if (mSortingType != null) {
            // isAsc lives on the enum constant itself, so this value is shared by every holder of
            // SORTING_TYPE.NAME or DATE in the process, not kept per action bar.
            mSortingType.isAsc = Preferences.isRadioContactsSortAsc(context);
        }
        // The null check keeps the log line from dereferencing an unknown type.
        LoggerFactory.getLogger(TMSActionBar.class).debug("Sorting init = " + mSortingType + " isAsc = " + (mSortingType != null && mSortingType.isAsc()));
        initState();
    }

    public void setPlusOnClickListener(View.OnClickListener clickListener) {
        if (mBtnAdd != null) {
            mBtnAdd.setOnClickListener(clickListener);
        }
    }

    public void setRadioContactOnClickListener(View.OnClickListener clickListener) {
        if (mBtnRadioContact != null) {
            mBtnRadioContact.setOnClickListener(clickListener);
        }
    }

    /**
     * Wraps the caller's listener: the type is set to NAME and toggled before the caller runs. A
     * tap on the already selected button flips the direction; a tap coming from DATE makes NAME
     * current, with a direction based on the alphabet button's last activated flag.
     */
    public void setSortAphaOnClickListener(final View.OnClickListener clickListener) {
        if (mBtnSortByAlphabet != null) {
            mBtnSortByAlphabet.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    mSortingType = SORTING_TYPE.NAME;
                    switchState(true);
                    clickListener.onClick(v);
                }
            });
        }
    }

    /**
     * Same as the alphabet handler but for DATE; clickListener must be non-null, because it is
     * called without a check.
     */
    public void setSortDateOnClickListener(final View.OnClickListener clickListener) {
        if (mBtnSortByDate != null) {
            mBtnSortByDate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mSortingType = SORTING_TYPE.DATE;
                    switchState(true);
                    clickListener.onClick(v);
                }
            });
        }
    }

    /**
     * Paints the restored state without saving it: the stored type's button is selected, and
     * activated means descending (activated = !isAsc). The other button is left untouched, and a
     * null type changes nothing.
     */
    private void initState() {
        if (mSortingType != null) {
            switch (mSortingType) {
                case NAME:
                    mBtnSortByAlphabet.setSelected(true);
                    mBtnSortByAlphabet.setActivated(!mSortingType.isAsc);
                    break;
                case DATE:
                    mBtnSortByDate.setSelected(true);
                    mBtnSortByDate.setActivated(!mSortingType.isAsc);
                    break;
            }
        }
    }

    /**
     * Toggles the direction for the current type. Trace for NAME with the alphabet button selected
     * and not activated (ascending): isActive reads false, the button becomes activated, and isAsc
     * takes the old value, false, so the sort is now descending. A second tap reads true, clears
     * activated and sets isAsc back to true.
     */
    private void switchState(boolean withSave) {
        if (mSortingType != null) {
            boolean isActive = false;
            switch (mSortingType) {
                case NAME:
                    // Switching from DATE first deselects the date button; the toggle then applies
                    // to whatever activated flag the alphabet button was last left with.
                    mBtnSortByDate.setSelected(false);
                    isActive = mBtnSortByAlphabet.isActivated();
                    boolean isSelected = mBtnSortByAlphabet.isSelected();
                    if (!isSelected) {
                        mBtnSortByAlphabet.setSelected(true);
                    }
                    mBtnSortByAlphabet.setActivated(!isActive);
                    break;
                case DATE:
                    mBtnSortByAlphabet.setSelected(false);
                    isActive = mBtnSortByDate.isActivated();
                    isSelected = mBtnSortByDate.isSelected();
                    if (!isSelected) {
                        mBtnSortByDate.setSelected(true);
                    }
                    mBtnSortByDate.setActivated(!isActive);
                    break;
            }
            // isAsc takes the activated flag from before the toggle, which is the inverse of the
            // flag after it.
            mSortingType.isAsc = isActive;
            // Both click handlers pass true, so each tap is persisted; false would update only the
            // buttons and the enum.
            if (withSave) {
                Preferences.putRadioContactsSortType(mContext, mSortingType.id);
                Preferences.putRadioContactsSortAsc(mContext, mSortingType.isAsc);
                LoggerFactory.getLogger(TMSActionBar.class).debug("Sorting save = " + mSortingType + " isAsc = " + mSortingType.isAsc);
            }
        }
    }

    private void setButtonDrawableByIndex(ImageButton button, int index) {
        Drawable drawable = button.getDrawable();
        if (drawable instanceof LayerDrawable) {
            LayerDrawable layerDrawable = (LayerDrawable) button.getDrawable();
            button.setImageDrawable(layerDrawable.getDrawable(index));
        }
    }

    /**
     * Sets the type and direction on the enum constant only; the buttons and Preferences are not
     * updated, and type must be non-null.
     */
    public void setSortingType(SORTING_TYPE type, boolean isAsc) {
        mSortingType = type;
        mSortingType.isAsc = isAsc;
    }

    public SORTING_TYPE getSortingType() {
        return mSortingType;
    }

    /**
     * Each constant carries the numeric id stored in Preferences (DATE 0, NAME 1) and a mutable
     * direction flag.
     */
    public enum SORTING_TYPE {
        DATE(0),
        NAME(1);

        private int id;
        private boolean isAsc;

        SORTING_TYPE(int id) {
            this.id = id;
        }

        /**
         * Linear search over the constants; any other id, for example 2, gives null rather than a
         * default.
         */
        public static SORTING_TYPE fromId(int id) {
            for (SORTING_TYPE type : values()) {
                if (type.id == id) {
                    return type;
                }
            }
            return null;
        }

        void setType(boolean isAsc) {
            this.isAsc = isAsc;
        }

        public boolean isAsc() {
            return isAsc;
        }
    }
}
