/* Stand-in for the TourGuide library's TourGuide (not served by any registry): one step of a
 * tour (a tooltip set up with playLater on its target view), or, after playInSequence, the player
 * of a Sequence: it dims the activity with an overlay on its decor view, leaves the target clear,
 * shows the step's tooltip beside the target, goes to the next step on a tap on the overlay and
 * removes the overlay after the last step. */
package tourguide.tourguide;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TourGuide {
    protected final Activity mActivity;
    private ToolTip mToolTip;
    private View mTarget;
    private Sequence mSequence;
    private int mStep;
    private OverlayView mOverlayView;

    public TourGuide(Activity activity) {
        mActivity = activity;
    }

    public static TourGuide init(Activity activity) {
        return new TourGuide(activity);
    }

    public TourGuide setToolTip(ToolTip toolTip) {
        mToolTip = toolTip;
        return this;
    }

    /** Makes this guide a step whose tooltip points at view once a sequence plays it. */
    public TourGuide playLater(View view) {
        mTarget = view;
        return this;
    }

    public TourGuide playInSequence(Sequence sequence) {
        if (mOverlayView == null && sequence.mSteps.length > 0) {
            mSequence = sequence;
            mStep = 0;
            mOverlayView = new OverlayView();
            ((ViewGroup) mActivity.getWindow().getDecorView()).addView(mOverlayView,
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            if (sequence.mOverlay.mEnterAnimation != null) {
                mOverlayView.startAnimation(sequence.mOverlay.mEnterAnimation);
            }
            mOverlayView.showStep();
        }
        return this;
    }

    /** True while a sequence played by this guide is on screen. */
    public boolean isSequenceShowing() {
        return mOverlayView != null;
    }

    private class OverlayView extends FrameLayout implements View.OnClickListener {
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path mPath = new Path();
        private final Rect mRect = new Rect();
        private final float mDensity = getResources().getDisplayMetrics().density;

        OverlayView() {
            super(mActivity);
            setWillNotDraw(false);
            setOnClickListener(this);
        }

        private TourGuide step() {
            return mSequence.mSteps[mStep];
        }

        private void addText(LinearLayout tip, String text, int color, float size, boolean bold) {
            if (text != null) {
                TextView view = new TextView(getContext());
                view.setText(text);
                view.setTextColor(color);
                view.setTextSize(size);
                view.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
                tip.addView(view);
            }
        }

        void showStep() {
            removeAllViews();
            ToolTip toolTip = step().mToolTip;
            if (toolTip != null) {
                int bg = toolTip.mBackgroundColor;
                int luma = (Color.red(bg) * 299 + Color.green(bg) * 587 + Color.blue(bg) * 114) / 1000;
                int text = Color.alpha(bg) > 128 && luma > 150 ? Color.BLACK : Color.WHITE;
                LinearLayout tip = new LinearLayout(getContext());
                tip.setOrientation(LinearLayout.VERTICAL);
                int pad = (int) (12 * mDensity);
                tip.setPadding(pad, pad, pad, pad);
                tip.setBackgroundColor(bg);
                addText(tip, toolTip.mTitle, text, 18, true);
                addText(tip, toolTip.mDescription, text, 14, false);
                addView(tip, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            }
            requestLayout();
            invalidate();
        }

        /** The step's target in this view's coordinates (empty without a target). */
        private void targetRect() {
            View target = step().mTarget;
            if (target == null) {
                mRect.setEmpty();
                return;
            }
            int[] t = new int[2];
            int[] me = new int[2];
            target.getLocationInWindow(t);
            getLocationInWindow(me);
            mRect.set(t[0] - me[0], t[1] - me[1], t[0] - me[0] + target.getWidth(), t[1] - me[1] + target.getHeight());
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            if (getChildCount() == 0) {
                return;
            }
            targetRect();
            View tip = getChildAt(0);
            int w = tip.getMeasuredWidth();
            int h = tip.getMeasuredHeight();
            int gravity = step().mToolTip.mGravity;
            int x = mRect.centerX() - w / 2;
            int y = mRect.centerY() - h / 2;
            switch (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
                case Gravity.LEFT: x = mRect.left - w; break;
                case Gravity.RIGHT: x = mRect.right; break;
            }
            switch (gravity & Gravity.VERTICAL_GRAVITY_MASK) {
                case Gravity.TOP: y = mRect.top - h; break;
                case Gravity.BOTTOM: y = mRect.bottom; break;
            }
            x = Math.max(0, Math.min(x, getWidth() - w));
            y = Math.max(0, Math.min(y, getHeight() - h));
            tip.layout(x, y, x + w, y + h);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            targetRect();
            Overlay overlay = mSequence.mOverlay;
            mPath.reset();
            mPath.setFillType(Path.FillType.EVEN_ODD);
            mPath.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
            if (overlay.mStyle == Overlay.Style.Circle) {
                mPath.addCircle(mRect.exactCenterX(), mRect.exactCenterY(), Math.max(mRect.width(), mRect.height()) / 2f, Path.Direction.CW);
            } else {
                mPath.addRect(new RectF(mRect), Path.Direction.CW);
            }
            mPaint.setColor(overlay.mBackgroundColor);
            canvas.drawPath(mPath, mPaint);
            if (mSequence.mPointer != null && !mRect.isEmpty()) {
                mPaint.setColor(0xB0FFFFFF);
                canvas.drawCircle(mRect.exactCenterX(), mRect.exactCenterY(), 10 * mDensity, mPaint);
            }
        }

        @Override
        public void onClick(View v) {
            if (mOverlayView != this) {
                return;
            }
            if (mStep + 1 < mSequence.mSteps.length) {
                mStep++;
                showStep();
                return;
            }
            // After the last step: the overlay leaves at once; with an exit animation it keeps
            // drawing the last step as a disappearing view until the animation ends.
            mOverlayView = null;
            if (mSequence.mOverlay.mExitAnimation != null) {
                startAnimation(mSequence.mOverlay.mExitAnimation);
            }
            ((ViewGroup) getParent()).removeView(this);
        }
    }
}
