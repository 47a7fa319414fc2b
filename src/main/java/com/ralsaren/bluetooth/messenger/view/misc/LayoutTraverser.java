/*
 * Walks a view hierarchy recursively. Each child is handed to the processor before its own
 * children, and the root group itself is never handed over. ClassTypeProcessor narrows that stream
 * to a single view type and casts each view for its typed process method.
 */
package com.ralsaren.bluetooth.messenger.view.misc;

import android.view.View;
import android.view.ViewGroup;

/**
 * Visits every view below a group, depth first, handing each to a processor.
 */
public class LayoutTraverser {

    private final Processor mProcessor;

    private LayoutTraverser(Processor processor) {
        mProcessor = processor;
    }

    public static LayoutTraverser build(Processor processor) {
        return new LayoutTraverser(processor);
    }

    /**
     * Recursion depth equals the depth of the hierarchy. getChildCount is read again on every pass
     * of the loop, so a processor that adds or removes children of the group being walked changes
     * which children are visited.
     */
    public void traverse(ViewGroup root) {
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            mProcessor.process(child);
            if (child instanceof ViewGroup) {
                traverse((ViewGroup) child);
            }
        }
    }

    public interface Processor {
        void process(View view);
    }

    /**
     * Hands on only the views of one class (and its subclasses).
     */
    public abstract static class ClassTypeProcessor<T> implements Processor {
        private final Class<T> mClass;

        public ClassTypeProcessor(Class<T> clazz) {
            mClass = clazz;
        }

        /**
         * Final, so subclasses only ever receive views that pass the isInstance check. For
         * example, with TextView.class a Button also qualifies, since it extends TextView.
         */
        @Override
        public final void process(View view) {
            if (mClass.isInstance(view)) {
                process(mClass.cast(view));
            }
        }

        public abstract void process(T view);
    }
}
