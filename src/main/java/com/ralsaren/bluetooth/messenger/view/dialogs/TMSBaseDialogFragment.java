/*
 * Builds a dialog fragment whose title, message and up to three buttons come from a Bundle that
 * the nested Builder fills and then attaches as the fragment's arguments. Listeners are never held
 * as objects. The Builder records only a reference string: "activity", or "fragment:" followed by
 * a fragment tag. Each event then resolves that string again through findListenerByTag, against
 * the current host activity or the fragment manager. In order, onCreateView binds the views and
 * readArguments applies the arguments, onStart installs the key handler, and onCancel and
 * onDismiss dispatch to whatever listener the stored reference resolves to at that moment.
 */
package com.ralsaren.bluetooth.messenger.view.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ralsaren.bluetooth.messenger.R;

public class TMSBaseDialogFragment extends AppCompatDialogFragment {
	private static final String ARG_THEME = "theme";
	private static final String ARG_ICON = "icon";
	private static final String ARG_INVERSE_BACKGROUND = "inverseBackground";
	private static final String ARG_TITLE = "title";
	private static final String ARG_MESSAGE = "message";
	private static final String ARG_POSITIVE_BUTTON = "positive";
	private static final String ARG_NEGATIVE_BUTTON = "negative";
	private static final String ARG_NEUTRAL_BUTTON = "neutral";
	private static final String ARG_TYPED_WAIT = "waiting";

	private static final String ARG_POSITIVE_BUTTON_LISTENER = "positiveListener";
	private static final String ARG_NEGATIVE_BUTTON_LISTENER = "negativeListener";
	private static final String ARG_NEUTRAL_BUTTON_LISTENER = "neutralListener";
	private static final String ARG_CANCEL_LISTENER = "cancelListener";
	private static final String ARG_DISMISS_LISTENER = "dismissListener";
	private static final String ARG_STATE_LISTENER = "stateListener";
	private static final String ARG_KEY_LISTENER = "keyListener";

	private static final String TAG_FRAGMENT = "fragment:";
	private static final String TAG_ACTIVITY = "activity";

	/**
	 * A three-state flag. VALUE_NULL means "never set", so the Builder can tell an explicit false
	 * apart from no choice at all.
	 */
	protected static final int VALUE_NULL = 0;
	protected static final int VALUE_TRUE = 1;
	protected static final int VALUE_FALSE = 2;

	/**
	 * Collects every option into the single mArguments Bundle. Each setter returns the builder so
	 * calls can be chained, and create() hands the Bundle over unchanged.
	 */
	public static class Builder<T extends TMSBaseDialogFragment.Builder> {		
		protected final Context mContext;
		protected final Bundle mArguments = new Bundle();
		protected int mCancelable = VALUE_NULL;		

		public Builder(Context context) {
			this(context, 0);
		}

		public Builder(Context context, int theme) {
			// The context is used only to resolve string resource ids in the int overloads, which
			// turn them into text at once.
			mContext = context.getApplicationContext();
			// The one-argument constructor passes 0 here. create() hands that value to setStyle,
			// which then keeps DialogFragment's default theme.
			mArguments.putInt(ARG_THEME, theme);			
		}

		public TMSBaseDialogFragment create() {
			TMSBaseDialogFragment newOneDialog = new TMSBaseDialogFragment();
			// The window title is suppressed because the inflated layout shows its own title view.
			newOneDialog.setStyle(DialogFragment.STYLE_NO_TITLE, mArguments.getInt(ARG_THEME));			
			newOneDialog.setArguments(mArguments);
			// The fragment's cancelable flag is touched only if the Builder's setCancelable was
			// called. For example, setCancelable(false) stores 2, which is not 0, and 2 == 1 is
			// false, so setCancelable(false) is applied.
			if (mCancelable != VALUE_NULL) {
				newOneDialog.setCancelable(mCancelable == VALUE_TRUE);
			}	
			return newOneDialog;
		}

		/**
		 * Each show call builds a new fragment instance from the same Bundle.
		 */
		public void show(FragmentManager manager, String tag) {
			create().show(manager, tag);
		}

		public void show(FragmentTransaction transaction, String tag) {
			create().show(transaction, tag);
		}

		public Builder setCancelable(boolean cancelable) {
			mCancelable = cancelable ? VALUE_TRUE : VALUE_FALSE;
			return this;
		}

		public Builder setIcon(int icon) {
	    	mArguments.putInt(ARG_ICON, icon);    
	    	return this;
	    }	

		public Builder setInverseBackgroundForced(boolean useInverseBackground) {
	        mArguments.putInt(ARG_INVERSE_BACKGROUND, useInverseBackground ? VALUE_TRUE : VALUE_FALSE);  
	        return this;
	    }	

		public Builder setTitle(CharSequence title) {
	    	mArguments.putCharSequence(ARG_TITLE, title);     	      
	        return this;
	    }	

		public Builder setTitle(int textId) {
	    	mArguments.putCharSequence(ARG_TITLE, mContext.getText(textId));     	      
	        return this;
	    }	

		public Builder setMessage(CharSequence message) {
	    	mArguments.putCharSequence(ARG_MESSAGE, message);     	      
	        return this;
	    }	

		public Builder setMessage(int textId) {
	    	return setMessage(mContext.getText(textId));     	      
	    }	

		public Builder setWaiting(boolean value) {
			mArguments.putBoolean(ARG_TYPED_WAIT, value);
			return this;
		}

		/**
		 * Only an activity can be the state listener, so the stored reference is always
		 * "activity".
		 */
		public <T extends Activity & FragmentDialogStateListener> Builder setStateListener(T listener) {
			putArgument(ARG_STATE_LISTENER, listener);
			return this;
		}

		/**
		 * The intersection bound makes the listener both a Fragment and an OnClickListener. That
		 * lets the later lookup find it by tag and pass the class check.
		 */
		public <T extends Fragment & OnClickListener> Builder setNegativeButton(CharSequence textButton, T listener) {
	    	mArguments.putCharSequence(ARG_NEGATIVE_BUTTON, textButton);    	
	    	putArgument(ARG_NEGATIVE_BUTTON_LISTENER, listener);
	    	return this;
	    }

		public <T extends Fragment & OnClickListener> Builder setNegativeButton(int textButtonId, T listener) {
			return setNegativeButton(mContext.getText(textButtonId), listener);	    	
	    }

		public <T extends Activity & OnClickListener> Builder setNegativeButton(CharSequence textButton, T listener) {
	    	mArguments.putCharSequence(ARG_NEGATIVE_BUTTON, textButton);    	
	    	putArgument(ARG_NEGATIVE_BUTTON_LISTENER, listener);
	    	return this;
	    }

		public <T extends Activity & OnClickListener> Builder setNegativeButton(int textButtonId, T listener) {
			return setNegativeButton(mContext.getText(textButtonId), listener);	    	
	    }

		/**
		 * Text-only overloads show the button without recording a listener, so a click resolves to
		 * null and does nothing unless a listener reference for that button was stored by another
		 * call.
		 */
		public Builder setNegativeButton(CharSequence textButton) {
	    	mArguments.putCharSequence(ARG_NEGATIVE_BUTTON, textButton);    	 		
	    	return this;
	    }

		public Builder setNegativeButton(int textButtonId) {
			return setNegativeButton(mContext.getText(textButtonId));	    	
	    }	

		public <T extends Fragment & OnClickListener> Builder setNeutralButton(CharSequence textButton, T listener) {
	    	mArguments.putCharSequence(ARG_NEUTRAL_BUTTON, textButton);    	
	    	putArgument(ARG_NEUTRAL_BUTTON_LISTENER, listener);
	    	return this;
	    }

		public <T extends Fragment & OnClickListener> Builder setNeutralButton(int textButtonId, T listener) {
			return setNeutralButton(mContext.getText(textButtonId), listener);	    	
	    }	

		public <T extends Activity & OnClickListener> Builder setNeutralButton(CharSequence textButton, T listener) {
	    	mArguments.putCharSequence(ARG_NEUTRAL_BUTTON, textButton);    	
	    	putArgument(ARG_NEUTRAL_BUTTON_LISTENER, listener);
	    	return this;
	    }	

		public <T extends Activity & OnClickListener> Builder setNeutralButton(int textButtonId, T listener) {
			return setNeutralButton(mContext.getText(textButtonId), listener);	    	
	    }	

		public Builder setNeutralButton(CharSequence textButton) {
	    	mArguments.putCharSequence(ARG_NEUTRAL_BUTTON, textButton);    	 		
	    	return this;
	    }

		public Builder setNeutralButton(int textButtonId) {
			return setNeutralButton(mContext.getText(textButtonId));	    	
	    }	

		public <T extends Fragment & OnClickListener> Builder setPositiveButton(CharSequence textButton, T listener) {
	    	mArguments.putCharSequence(ARG_POSITIVE_BUTTON, textButton);    	
	    	putArgument(ARG_POSITIVE_BUTTON_LISTENER, listener);
	    	return this;
	    }

		public <T extends Fragment & OnClickListener> Builder setPositiveButton(int textButtonId, T listener) {
			return setPositiveButton(mContext.getText(textButtonId), listener);	    	
	    }	

		public <T extends Activity & OnClickListener> Builder setPositiveButton(CharSequence textButton, T listener) {
	    	mArguments.putCharSequence(ARG_POSITIVE_BUTTON, textButton);    	
	    	putArgument(ARG_POSITIVE_BUTTON_LISTENER, listener);
	    	return this;
	    }	

		public <T extends Activity & OnClickListener> Builder setPositiveButton(int textButtonId, T listener) {
			return setPositiveButton(mContext.getText(textButtonId), listener);	    	
	    }	

		public Builder setPositiveButton(CharSequence textButton) {
	    	mArguments.putCharSequence(ARG_POSITIVE_BUTTON, textButton);    	 		
	    	return this;
	    }

		public Builder setPositiveButton(int textButtonId) {
			return setPositiveButton(mContext.getText(textButtonId));	    	
	    }	

		public <T extends Fragment & OnCancelListener> Builder setOnCancelListener(T listener) {
			putArgument(ARG_CANCEL_LISTENER, listener);
	        return this;
	    }

		public <T extends Activity & OnCancelListener> Builder setOnCancelListener(T listener) {
			putArgument(ARG_CANCEL_LISTENER, listener);
	        return this;
	    }

		public <T extends Fragment & OnDismissListener> Builder setOnDismissListener(T listener) {
			putArgument(ARG_DISMISS_LISTENER, listener);
	        return this;
	    }

		public <T extends Activity & OnDismissListener> Builder setOnDismissListener(T listener) {
			putArgument(ARG_DISMISS_LISTENER, listener);
	        return this;
	    }

		public <T extends Fragment & OnKeyListener> Builder setOnKeyListener(T listener) {
			putArgument(ARG_KEY_LISTENER, listener);
	        return this;
	    }

		public <T extends Activity & OnKeyListener> Builder setOnKeyListener(T listener) {
			putArgument(ARG_KEY_LISTENER, listener);
	        return this;
	    }

		// Listeners are stored as a reference: "fragment:<tag>" or "activity"
		private void putArgument(String argName, Fragment fragment) {
			// A fragment without a tag could not be found again through findFragmentByTag, so
			// nothing is recorded. For example, a fragment tagged "chat" is stored as
			// "fragment:chat".
			if (fragment == null || fragment.getTag() == null) return;
			mArguments.putString(argName, TAG_FRAGMENT + fragment.getTag());
		}

		private void putArgument(String argName, Activity activity) {
			if (activity == null) return;
			// Only the marker is kept. The actual listener is whatever getActivity() returns when
			// the event fires.
			mArguments.putString(argName, TAG_ACTIVITY);
		}
	}

	/**
	 * These views are bound in onCreateView and stay null before then, which is why
	 * setWaitingState and disableView check for null.
	 */
	protected Button mBtnCancel;
	protected Button mBtnOk;
	protected Button mBtnNeutral;
	protected TextView mTitleView;
	protected TextView mMessageView;
	protected FrameLayout mFrameContainerView;

	/**
	 * Resolved once in readArguments and kept. Unlike the other listeners, it is not looked up
	 * again for each event.
	 */
	protected FragmentDialogStateListener mStateListener;

	/**
	 * A plain-text copy of the message. setWaitingState changes the view's text but leaves this
	 * field untouched.
	 */
	protected String mMessageText;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// attachToRoot is false because the fragment attaches the returned view itself.
		View view = inflater.inflate(R.layout.custom_dialog_textable, container, false);
		mTitleView = (TextView) view.findViewById(R.id.title);
		mMessageView = (TextView) view.findViewById(R.id.text);

		mBtnOk = (Button) view.findViewById(R.id.btn_ok);
		mBtnCancel = (Button) view.findViewById(R.id.btn_cancel);
		mBtnNeutral = (Button) view.findViewById(R.id.btn_neutral);
		mFrameContainerView = (FrameLayout) view.findViewById(R.id.container);
		// This must run after every findViewById above, because the steps inside it write into
		// those views.
		readArguments();
		return view;
	}
	protected void readArguments() {
		// INVISIBLE hides the OK and Cancel buttons but keeps their space. setPositiveButton and
		// setNegativeButton make them VISIBLE only when text was supplied.
		mBtnOk.setVisibility(View.INVISIBLE);
		mBtnCancel.setVisibility(View.INVISIBLE);
		setTitle();
		setMessage();
		setPositiveButton();
		setNegativeButton();
		setNeutralButton();
		// This runs after setMessage, so the waiting text replaces the message. At this point the
		// view has not been laid out, so setWaitingState sees a width and height of 0 and does not
		// fix the size.
		isWaitingType();
		setStateListener();
		// onDialogShowed fires while the view is being created, which is before onStart.
		if (mStateListener != null) {
			mStateListener.onDialogShowed(this);
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// The state listener is notified first, then the dismiss listener. Both are called only if
		// present.
		super.onDismiss(dialog);
		if (mStateListener != null) {
			mStateListener.onDialogDismissed(this);
		}
		// The reference is resolved at dismiss time. If the tagged fragment is gone or the
		// activity does not implement the interface, the result is null and the call is skipped.
		OnDismissListener dismissListener = findListenerByTag(OnDismissListener.class, ARG_DISMISS_LISTENER);
		if (dismissListener != null) {
			dismissListener.onDismiss(this);
		}

	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		// Resolved at cancel time, in the same way as the dismiss listener.
		OnCancelListener listener = findListenerByTag(OnCancelListener.class, ARG_CANCEL_LISTENER);
		if (listener != null) {
			listener.onCancel(this);
		}
	}

	private void setStateListener() {
		FragmentDialogStateListener listener = findListenerByTag(FragmentDialogStateListener.class, ARG_STATE_LISTENER);
		if (listener != null) {
			mStateListener = listener;
		}
	}

	private void setPositiveButton() {
		Bundle args = getArguments();
		// Assumes arguments exist, which holds for fragments made by Builder.create(). A fragment
		// built another way has null arguments here.
		CharSequence textPositiveButton = args.getCharSequence(ARG_POSITIVE_BUTTON);
		if (textPositiveButton != null) {
			mBtnOk.setVisibility(View.VISIBLE);
			mBtnOk.setText(textPositiveButton);
			mBtnOk.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onPositiveButtonClick();
				}
			});
		}
	}
	/**
	 * Protected so subclasses can override it. The listener is looked up on every click, not
	 * cached.
	 */
	protected void onPositiveButtonClick() {
		OnClickListener listener = findListenerByTag(OnClickListener.class, ARG_POSITIVE_BUTTON_LISTENER);
		if (listener != null) {
			listener.onClickPositive(this);
		}
	}

	private void setTitle() {
		Bundle args = getArguments();
		CharSequence textTitle = args.getCharSequence(ARG_TITLE);
		if (textTitle != null) {
			mTitleView.setText(textTitle);
		}
	}

	private void setMessage() {
		Bundle args = getArguments();
		CharSequence textMessage = args.getCharSequence(ARG_MESSAGE);
		if (textMessage != null) {
			setAndSaveMessageText(textMessage);
		}
	}

	protected void setAndSaveMessageText(CharSequence text) {
		mMessageView.setText(text);
		// toString drops any styling spans, so mMessageText holds only the plain characters.
		mMessageText = text.toString();
	}

	private void setNegativeButton() {
		Bundle args = getArguments();
		CharSequence textNegativeButton = args.getCharSequence(ARG_NEGATIVE_BUTTON);
		if (textNegativeButton != null) {
			mBtnCancel.setVisibility(View.VISIBLE);
			mBtnCancel.setText(textNegativeButton);
			mBtnCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onNegativeButtonClick();
				}
			});
		}
	}

	protected void onNegativeButtonClick() {
		OnClickListener listener = findListenerByTag(OnClickListener.class, ARG_NEGATIVE_BUTTON_LISTENER);
		if (listener != null) {
			listener.onClickNegative(this);
		}
	}

	private void setNeutralButton() {
		// Unlike the other two, the neutral button takes no space unless its text was supplied.
		CharSequence textNeutralButton = getArguments().getCharSequence(ARG_NEUTRAL_BUTTON);
		if (textNeutralButton != null) {
			mBtnNeutral.setVisibility(View.VISIBLE);
			mBtnNeutral.setText(textNeutralButton);
			mBtnNeutral.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The neutral lookup is inline, so unlike the positive and negative buttons it
					// has no overridable hook.
					OnClickListener listener = findListenerByTag(OnClickListener.class, ARG_NEUTRAL_BUTTON_LISTENER);
					if (listener != null) {
						listener.onClickNeutral(TMSBaseDialogFragment.this);
					}
				}
			});
		}
	}

	private void isWaitingType() {
		Bundle args = getArguments();
		// getBoolean returns false when the key is absent, so a dialog shows its message unless
		// setWaiting(true) was called.
		boolean isWaiting = args.getBoolean(ARG_TYPED_WAIT);
		if (isWaiting) {
			setWaitingState();
		}
	}

	// Resolves a listener reference stored by the Builder to the host activity or a tagged fragment
	private <T> T findListenerByTag(Class<T> c, String tagName) {
		T listener = null;
		Bundle args = getArguments();
		// For example, "fragment:chat" skips the 9 characters of "fragment:" and looks up the tag
		// "chat". A string that matches neither form leaves the listener null.
		String tagKey = args.getString(tagName);
		if (tagKey != null) {
			if (TAG_ACTIVITY.equals(tagKey)) {
				listener = findListener(c, getActivity());
			} else
			if (tagKey.startsWith(TAG_FRAGMENT)) {
				// The target fragment must be registered in the same FragmentManager that this
				// dialog was added to, or the lookup returns null.
				listener = findListener(c, getFragmentManager().findFragmentByTag(tagKey.substring(TAG_FRAGMENT.length())));
			}
		}
		return listener;
	}

	private <T> T findListener(Class<T> c, Object object) {
		if (object != null) {
			// isInstance guards the unchecked cast. A null object or one of the wrong type yields
			// null instead of a ClassCastException.
			if (c.isInstance(object)) {
				return (T) object;
			}
		}
		return null;
	}

	@Override
	public void onStart() {
		super.onStart();
		// getDialog() returns null when the fragment is used without a dialog window. The handler
		// is installed here because the dialog exists by onStart.
		if (getDialog() != null) {
			getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					OnKeyListener listener = findListenerByTag(OnKeyListener.class, ARG_KEY_LISTENER);
					// With no listener this returns false, so the dialog's default key handling,
					// such as back to cancel, still runs.
					return listener != null && listener.onKey(TMSBaseDialogFragment.this, keyCode, event);
				}
			});
		}
	}

	/**
	 * Takes a snapshot of the message view's size before swapping in the waiting text, so the
	 * dialog does not resize. The size is fixed only once the view has a measured size above zero.
	 * Only the OK button is disabled, so Cancel stays usable.
	 */
	public void setWaitingState() {
		if (mMessageView != null) {
			int width = mMessageView.getWidth();
			int height = mMessageView.getHeight();
			mMessageView.setText(R.string.waiting_status);
			if (width > 0 && height > 0) {
				mMessageView.setWidth(width);
				mMessageView.setHeight(height);
			}
		}
		disableView(mBtnOk);
	}

	/**
	 * Neither this nor enableButtons touches the neutral button.
	 */
	public void disableButtons() {
		disableView(mBtnOk);
		disableView(mBtnCancel);
	}

	public void enableButtons() {
		enableView(mBtnOk);
		enableView(mBtnCancel);
	}
	protected void disableView(View view) {
		if (view != null) {
			view.setEnabled(false);
			view.setClickable(false);
			// Half alpha is the visual cue for the disabled state. enableView restores full
			// opacity along with enabled and clickable.
			view.setAlpha(0.5f);
		}
	}

	protected void enableView(View view) {
		if (view != null) {
			view.setEnabled(true);
			view.setClickable(true);
			view.setAlpha(1f);
		}
	}

	/**
	 * Implemented by the host activity. It receives the dialog once its view is created and again
	 * on dismissal.
	 */
	public static interface FragmentDialogStateListener {
		void onDialogShowed(DialogFragment dialog);
		void onDialogDismissed(DialogFragment dialog);
	}

	/**
	 * One interface covers all three buttons. An implementer registered for a single button still
	 * has to provide all three methods.
	 */
	public static interface OnClickListener {
		void onClickPositive(TMSBaseDialogFragment dialog);
		void onClickNegative(TMSBaseDialogFragment dialog);
		void onClickNeutral(TMSBaseDialogFragment dialog);
	}

	public static interface OnDismissListener {
		void onDismiss(TMSBaseDialogFragment dialog);
	}

	public static interface OnCancelListener {
		void onCancel(TMSBaseDialogFragment dialog);
	}

	public static interface OnKeyListener {
	    boolean onKey(TMSBaseDialogFragment dialog, int keyCode, KeyEvent event);
	}


}
