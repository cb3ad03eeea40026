/*
 * Helpers that drive the player activity as a user would. launch() builds it from the launcher
 * intent and settles the host; list() lays the recycler out so its rows exist. row(),
 * contextMenu() and entry() then find a row and its long-press menu entries. Each action ends with
 * host.settle() so queued work finishes before the test asserts.
 */
package com.ixlerel.dev16586.app790736;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * Drives the player screen as a user would: launch from the launcher intent, tap and long-press
 * rows, read what it shows.
 */
final class Ui {

    private Ui() {
    }

    /**
     * setup() takes the activity through create, start and resume, and settle() then runs what
     * those posted.
     */
    static ActivityController<Audioplayer_1592341547_3a0336e4ca> launch(Host host) {
        final Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        final ActivityController<Audioplayer_1592341547_3a0336e4ca> controller =
                Robolectric.buildActivity(Audioplayer_1592341547_3a0336e4ca.class, launch).setup();
        host.settle();
        return controller;
    }

    /**
     * Measures and lays out the list at exactly 1080 by 20000 pixels, so the tall height lets rows
     * get views without scrolling. It is called again on each use so later changes to the list
     * show up.
     */
    static RecyclerView list(Audioplayer_1592341547_3a0336e4ca activity) {
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        return list;
    }

    /**
     * Reads the titles of the laid-out child rows in child order.
     */
    static List<String> rowTitles(Audioplayer_1592341547_3a0336e4ca activity) {
        final RecyclerView list = list(activity);
        final List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(text(list.getChildAt(i), R.id.row_title));
        }
        return titles;
    }

    static View row(Audioplayer_1592341547_3a0336e4ca activity, int index) {
        // findViewHolderForAdapterPosition returns null for a position without a laid-out row, and
        // reading itemView then throws.
        return list(activity).findViewHolderForAdapterPosition(index).itemView;
    }

    static void tapRow(Host host, Audioplayer_1592341547_3a0336e4ca activity, int index) {
        row(activity, index).performClick();
        host.settle();
    }

    /**
     * The row's long-press menu, as the window builds it.
     */
    static ContextMenuBuilder contextMenu(Audioplayer_1592341547_3a0336e4ca activity, int index) {
        // createContextMenu on the row fills the builder through the row's own context-menu
        // handling, as a long press would.
        final ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(activity, index).createContextMenu(menu);
        return menu;
    }

    static List<Integer> groups(ContextMenuBuilder menu) {
        final List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }

    /**
     * The entry of the given group in the row's long-press menu.
     */
    static MenuItem entry(Audioplayer_1592341547_3a0336e4ca activity, int index, int group) {
        final ContextMenuBuilder menu = contextMenu(activity, index);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        // The error lists the groups that were offered, to show what the row's menu held instead.
        throw new AssertionError("no entry of group " + group + " for row " + index + ": " + groups(menu));
    }

    /**
     * Picks the entry of the given group from the row's long-press menu.
     */
    static void longPressPick(Host host, Audioplayer_1592341547_3a0336e4ca activity, int index, int group) {
        // Hands the entry straight to onContextItemSelected without showing the menu; settle()
        // runs the work the choice starts.
        activity.onContextItemSelected(entry(activity, index, group));
        host.settle();
    }

    /**
     * The view under id must be a TextView, or the cast fails.
     */
    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
