package com.ralsaren.bluetooth.messenger.utils;

import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.widget.EdgeEffect;

import org.slf4j.LoggerFactory;

import java.lang.reflect.Field;

/**
 * Tints the overscroll glow of a list.
 */
public class EdgeEffectUtils {

    private EdgeEffectUtils() {
    }

    /**
     * RecyclerView makes its edge effects lazily and keeps them private, so they are reached by
     * reflection once they exist; a list that has not scrolled yet has none to tint.
     */
    public static void themeRecyclerView(FragmentActivity activity, RecyclerView recyclerView, int colorRes) {
        // EdgeEffect.setColor exists only from Lollipop, so older devices are left untinted.
        if (activity == null || recyclerView == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        int color = ContextCompat.getColor(activity, colorRes);
        for (String name : new String[]{"mTopGlow", "mBottomGlow", "mLeftGlow", "mRightGlow"}) {
            try {
                Field field = RecyclerView.class.getDeclaredField(name);
                field.setAccessible(true);
                Object glow = field.get(recyclerView);
                // The field holds either an EdgeEffect or a wrapper that keeps one in mEdgeEffect.
                if (glow instanceof EdgeEffect) {
                    ((EdgeEffect) glow).setColor(color);
                } else if (glow != null) {
                    Field edgeEffect = glow.getClass().getDeclaredField("mEdgeEffect");
                    edgeEffect.setAccessible(true);
                    ((EdgeEffect) edgeEffect.get(glow)).setColor(color);
                }
            } catch (Exception e) {
                // A missing field or denied access only skips that edge; the others are still
                // tried.
                LoggerFactory.getLogger(EdgeEffectUtils.class).debug("", e);
            }
        }
    }
}
