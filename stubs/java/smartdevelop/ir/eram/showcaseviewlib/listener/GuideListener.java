// Stand-in for the GuideView showcase library's listener.GuideListener (mreram/ShowCaseView): small
// working stand-in.
package smartdevelop.ir.eram.showcaseviewlib.listener;

import android.view.View;

public interface GuideListener {
    void onDismiss(View view);
}
