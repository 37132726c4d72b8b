// Stand-in for the ad manager: puts a plain placeholder banner where an ad would show, loads no ad.
package com.a.d;

import android.app.Activity;
import android.graphics.Color;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AdManager {

    public static AdManager getInstance(Activity activity) {
        return new AdManager();
    }

    /** One placeholder banner in the container, however often it is called. */
    public void mini(LinearLayout container, int which) {
        if (container.getChildCount() == 0) {
            TextView banner = new TextView(container.getContext());
            banner.setText("Ad");
            banner.setTextColor(Color.BLACK);
            banner.setBackgroundColor(Color.LTGRAY);
            container.addView(banner, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onUserInteraction(int count, int seconds) {
    }
}
