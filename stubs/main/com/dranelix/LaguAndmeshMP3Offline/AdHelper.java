// Stand-in for the ad service, which is not rebuilt here: it loads and shows no ad, and leaves
// the screen's ad area empty so that the screen runs without it.
package com.dranelix.LaguAndmeshMP3Offline;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

final class AdHelper
{
    private AdHelper()
    {
    }

    static void loadContentAd(Activity activity, LinearLayout adLayout)
    {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    static void refresh()
    {
    }
}
