package com.dranelix.LaguAndmeshMP3Offline;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * What a user does on the player screen: taps and long presses on rows, the row's menu, the
 * options menu, and what the screen shows.
 */
final class Screen
{
    final AppHost host;
    final Audio613044 activity;

    Screen(AppHost host, Audio613044 activity)
    {
        this.host = host;
        this.activity = activity;
    }

    View row(int position)
    {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // scrollToPosition only asks for a scroll. Measuring and laying out at the list's current
        // size binds the row, so findViewHolderForAdapterPosition finds it.
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    void tapRow(int position)
    {
        row(position).performClick();
        host.settle();
    }

    /**
     * Long-presses the row and returns the titles of its menu, which stays open.
     */
    List<String> openRowMenu(int position)
    {
        row(position).performLongClick();
        // The condition is already true, so pumping stops at once and the long press's dialog
        // stays open.
        host.pumpUntil(() -> true);
        // The row menu must be a framework AlertDialog, or this cast fails.
        ListAdapter adapter = ((android.app.AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView().getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            titles.add(adapter.getItem(i).toString());
        }
        return titles;
    }

    void chooseFromRowMenu(int position, String title)
    {
        pickFromRowMenu(position, title);
        host.settle();
    }

    /**
     * Chooses from the row's menu and lets the app take only its first step.
     */
    void pickFromRowMenu(int position, String title)
    {
        int index = openRowMenu(position).indexOf(title);
        // indexOf gives -1 for a missing title. Failing here names the title instead of clicking a
        // wrong item.
        if (index < 0) {
            throw new AssertionError("No " + title + " in the menu of row " + position);
        }
        // The click goes by position, so the titles' order must match the adapter's.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(index);
        host.pumpUntil(() -> true);
    }

    void click(int id)
    {
        activity.findViewById(id).performClick();
        host.settle();
    }

    void chooseOption(int id)
    {
        shadowOf(activity).clickMenuItem(id);
        host.settle();
    }

    String text(int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
