/*
 * Keeps views of one class under a root view sized for the user's font size setting, both when the
 * root is attached and whenever the setting changes. On attach it walks the root's view tree,
 * applies the stored scale to each matching view and remembers that view. It then subscribes to
 * font size change events on the event bus and reapplies the new scale to the remembered views. On
 * detach the subscription ends and the list is cleared, so a later attach starts fresh.
 */
package com.ralsaren.bluetooth.messenger.view.misc.resizers;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.ralsaren.bluetooth.messenger.R;
import com.ralsaren.bluetooth.messenger.eventbus.RxBus;
import com.ralsaren.bluetooth.messenger.eventbus.events.FontSizeChangedEvent;
import com.ralsaren.bluetooth.messenger.preferences.Preferences;
import com.ralsaren.bluetooth.messenger.view.misc.LayoutTraverser;

import java.util.ArrayList;
import java.util.List;

import rx.Subscription;
import rx.functions.Action1;
import rx.functions.Func1;

public abstract class ViewResizer<T> implements View.OnAttachStateChangeListener {
    private final Class<T> mClass;
    private final List<T> mViewList;
    private Subscription mSubscription;
    private final int fontSizeRegular;
    private final int fontSizeLarge;
    
    public ViewResizer(Context context, Class<T> clazz) {
        mClass = clazz;
        mViewList = new ArrayList<>();
        // The two scale values come from string resources and are parsed once; a non-numeric
        // string makes Integer.valueOf throw here.
        fontSizeRegular = Integer.valueOf(context.getResources().getString(R.string.font_size_regular));
        fontSizeLarge = Integer.valueOf(context.getResources().getString(R.string.font_size_large));
    }

    @Override
    public void onViewAttachedToWindow(View v) {
        final int currentFontSize = Preferences.getTextScale(v.getContext());

        // The root must be a ViewGroup, because the cast below fails otherwise.
        LayoutTraverser.build(new LayoutTraverser.ClassTypeProcessor<T>(mClass) {
            @Override
            public void process(T view) {
                updateTextViewFontSize(view,currentFontSize);
                mViewList.add(view);
            }
        }).traverse((ViewGroup) v);

        // The subscription is kept so that detach can end it; detach relies on attach having run
        // first.
        mSubscription =
                RxBus.get()
                        .getObservable()
                        .filter(new Func1<Object, Boolean>() {
                            @Override
                            public Boolean call(Object o) {
                                return o instanceof FontSizeChangedEvent;
                            }
                        })
                        .cast(FontSizeChangedEvent.class)
                        .subscribe(new Action1<FontSizeChangedEvent>() {
                            @Override
                            public void call(FontSizeChangedEvent fontSizeChangedEvent) {
                                int selectedTextScaleValue = fontSizeChangedEvent.getScaleFactor();
                                for (T view : mViewList) {
                                    updateTextViewFontSize(view, selectedTextScaleValue);
                                }
                            }
                        });
    }

    private void updateTextViewFontSize(T view, int currentFontSize) {
        // A scale equal to neither resource value matches no branch, so the views keep their
        // current sizes.
        if (currentFontSize == fontSizeRegular) {
            onResizedToRegular(view);
        } else if (currentFontSize == fontSizeLarge) {
            onResizedToLarge(view);
        }
    }

    @Override
    public void onViewDetachedFromWindow(View v) {
        mSubscription.unsubscribe();
        mViewList.clear();
    }

    /**
     * All five resizers listen on the same root. They must be added before the root is attached,
     * since adding a listener does not replay an attach that has already happened.
     */
    public static void attach(View rootView) {
        rootView.addOnAttachStateChangeListener(new TextViewResizer(rootView.getContext()));
        rootView.addOnAttachStateChangeListener(new ToolbarResizer(rootView.getContext()));
        rootView.addOnAttachStateChangeListener(new BarButtonResizer(rootView.getContext()));
        rootView.addOnAttachStateChangeListener(new BarResizer(rootView.getContext()));
        rootView.addOnAttachStateChangeListener(new EditTextSizeChager(rootView.getContext()));
    }

    protected abstract void onResizedToRegular(T view);
    protected abstract void onResizedToLarge(T view);
}
