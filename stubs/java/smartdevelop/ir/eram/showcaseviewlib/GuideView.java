// Stand-in for the GuideView showcase library's GuideView (mreram/ShowCaseView): a small working
// overlay. show() dims the activity's window and shows the message next to the target view; a tap
// (as the dismiss type says) removes it and calls the listener's onDismiss(target).
package smartdevelop.ir.eram.showcaseviewlib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import smartdevelop.ir.eram.showcaseviewlib.config.DismissType;
import smartdevelop.ir.eram.showcaseviewlib.config.Gravity;
import smartdevelop.ir.eram.showcaseviewlib.listener.GuideListener;

public class GuideView extends FrameLayout {
    private final View target;
    private final TextView message;
    private final DismissType dismissType;
    private final Gravity gravity;
    private final GuideListener listener;

    private GuideView(Context context, Builder b) {
        super(context);
        target = b.targetView;
        dismissType = b.dismissType != null ? b.dismissType : DismissType.anywhere;
        gravity = b.gravity != null ? b.gravity : Gravity.auto;
        listener = b.listener;
        // The whole overlay is dimmed evenly in this stub, unlike the library's GuideView, which
        // cuts the target's area out of the dim layer and draws an indicator line from the target
        // to the message.
        setBackgroundColor(0x99000000);
        setClickable(true);
        int pad = dp(12);
        message = new TextView(context);
        message.setText(b.contentText);
        message.setTextSize(TypedValue.COMPLEX_UNIT_SP, b.contentTextSize);
        message.setTextColor(Color.BLACK);
        message.setBackgroundColor(Color.WHITE);
        message.setPadding(pad, pad, pad, pad);
        message.setMaxWidth(dp(320));
        addView(message, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void show() {
        ViewGroup decor = (ViewGroup) ((Activity) getContext()).getWindow().getDecorView();
        // The overlay appears at once here, whereas the library fades it in.
        decor.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void dismiss() {
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        if (listener != null) {
            listener.onDismiss(target);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int w = message.getMeasuredWidth();
        int h = message.getMeasuredHeight();
        int x = (getWidth() - w) / 2;
        int y = (getHeight() - h) / 2;
        if (gravity == Gravity.auto && target != null) {
            int[] t = targetPosition();
            x = Math.max(0, Math.min(getWidth() - w, t[0] + target.getWidth() / 2 - w / 2));
            boolean below = t[1] + target.getHeight() / 2 < getHeight() / 2;
            y = below ? t[1] + target.getHeight() + dp(8) : t[1] - h - dp(8);
            y = Math.max(0, Math.min(getHeight() - h, y));
        }
        message.layout(x, y, x + w, y + h);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            float x = event.getX();
            float y = event.getY();
            boolean onMessage = x >= message.getLeft() && x < message.getRight() && y >= message.getTop() && y < message.getBottom();
            boolean onTarget = false;
            if (target != null) {
                int[] t = targetPosition();
                onTarget = x >= t[0] && x < t[0] + target.getWidth() && y >= t[1] && y < t[1] + target.getHeight();
            }
            if (dismissType == DismissType.anywhere
                    || dismissType == DismissType.outside && !onMessage
                    || dismissType == DismissType.targetView && onTarget) {
                // In this stub a dismissal only removes the overlay, whereas in the library a
                // targetView dismissal also performs a click on the target view.
                dismiss();
            }
        }
        return true;
    }

    /** The target's top-left corner in this view's coordinates. */
    private int[] targetPosition() {
        int[] t = new int[2];
        int[] me = new int[2];
        target.getLocationInWindow(t);
        getLocationInWindow(me);
        return new int[]{t[0] - me[0], t[1] - me[1]};
    }

    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density);
    }

    public static class Builder {
        private final Context context;
        private View targetView;
        private String contentText;
        private float contentTextSize = 14;
        private DismissType dismissType;
        private Gravity gravity;
        private GuideListener listener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTargetView(View view) {
            this.targetView = view;
            return this;
        }

        public Builder setContentText(String text) {
            this.contentText = text;
            return this;
        }

        public Builder setContentTextSize(int sizeSp) {
            this.contentTextSize = sizeSp;
            return this;
        }

        public Builder setDismissType(DismissType type) {
            this.dismissType = type;
            return this;
        }

        public Builder setGravity(Gravity gravity) {
            this.gravity = gravity;
            return this;
        }

        public Builder setGuideListener(GuideListener listener) {
            this.listener = listener;
            return this;
        }

        public GuideView build() {
            return new GuideView(context, this);
        }
    }
}
