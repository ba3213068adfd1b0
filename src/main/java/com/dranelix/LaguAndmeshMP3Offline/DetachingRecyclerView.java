/*
 * A RecyclerView that clears its adapter whenever it is detached from its window, so a detached
 * list no longer references that adapter.
 */
package com.dranelix.LaguAndmeshMP3Offline;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView
{
   public DetachingRecyclerView(final Context context)
   {
      super(context);
   }

   public DetachingRecyclerView(final Context context, final AttributeSet attrs)
   {
      super(context, attrs);
   }

   public DetachingRecyclerView(final Context context, final AttributeSet attrs, final int defStyle)
   {
      super(context, attrs, defStyle);
   }

   @Override
   public void onDetachedFromWindow()
   {
      super.onDetachedFromWindow();
      // Passing true also removes and recycles the item views already shown.
      swapAdapter(null, true);
   }
}
