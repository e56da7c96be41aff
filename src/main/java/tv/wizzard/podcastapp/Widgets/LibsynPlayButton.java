package tv.wizzard.podcastapp.Widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageButton;
import android.widget.ImageView;

import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.R;

/**
 * Image button that draws a circular progress ring with elapsed and total time, and can optionally
 * be dragged around the ring to scrub.
 */
@SuppressWarnings({"FieldCanBeLocal", "UnusedDeclaration"})
public class LibsynPlayButton extends ImageButton {

    private static final String TAG = LibsynPlayButton.class.getSimpleName();
    private Context mContext;
    private int angle = 0;
    private int startAngle = 270;
    private int mProgress;
    private int progressPercent;
    private int maxProgress = 0;
    // Set by setAngle so the setProgress call it triggers does not convert back to an angle and
    // recurse.
    private boolean CALLED_FROM_ANGLE = false;
    private RectF rect = new RectF();
    // A no-op default listener, so callbacks can be invoked without null checks until a real
    // listener is set.
    private OnPlayButtonChangeListener mListener = new OnPlayButtonChangeListener() {
        @Override public void onTouchDown(LibsynPlayButton playButton) { }
        @Override public void onTouchUp(LibsynPlayButton playButton) { }
        @Override public void onProgressChanged(LibsynPlayButton playButton, int progress, boolean fromUser) { }
        @Override public void onStartTrackingTouch(LibsynPlayButton playButton) { }
        @Override public void onStopTrackingTouch(LibsynPlayButton playButton) { }
    };
    private int width;
    private int height;
    private int barWidth;
    private float cx;
    private float cy;
    private float radius;
    private float left;
    private float top;
    private float right;
    private float bottom;
    private float startPointX;
    private float startPointY;
    private float markPointX;
    private float markPointY;
    private float touchDownX;
    private float touchDownY;
    private boolean touchMoved;
    private long touchDownTime;
    private Paint circleColor = new Paint();
    private Paint innerColor = new Paint();
    private Paint circleRing = new Paint();
    private boolean mScrubEnabled;
    private boolean mScrubDrawingDisabled;

    public LibsynPlayButton(Context context) {
        super(context);

        circleColor.setColor(LibsynApp.getContext().getResources().getColor(R.color.accent));
        innerColor.setColor(Color.BLACK);
        circleRing.setColor(Color.parseColor("#A6FFFFFF"));

        circleColor.setAntiAlias(true);
        innerColor.setAntiAlias(true);
        circleRing.setAntiAlias(true);

        circleColor.setStrokeWidth(5);
        innerColor.setStrokeWidth(5);
        circleRing.setStrokeWidth(5);

        circleColor.setStyle(Paint.Style.STROKE);
        innerColor.setStyle(Paint.Style.STROKE);

        touchMoved = false;

        mContext = context;

        setScaleType();

    }

    public LibsynPlayButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        circleColor.setColor(LibsynApp.getContext().getResources().getColor(R.color.accent));
        innerColor.setColor(Color.BLACK);
        circleRing.setColor(Color.parseColor("#A6FFFFFF"));

        circleColor.setAntiAlias(true);
        innerColor.setAntiAlias(true);
        circleRing.setAntiAlias(true);

        circleColor.setStrokeWidth(5);
        innerColor.setStrokeWidth(5);
        circleRing.setStrokeWidth(5);

        circleColor.setStyle(Paint.Style.STROKE);
        innerColor.setStyle(Paint.Style.STROKE);

        touchMoved = false;

        mContext = context;

        setScaleType();

    }

    public LibsynPlayButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        circleColor.setColor(LibsynApp.getContext().getResources().getColor(R.color.accent));
        innerColor.setColor(Color.BLACK);
        circleRing.setColor(Color.parseColor("#A6FFFFFF"));

        circleColor.setAntiAlias(true);
        innerColor.setAntiAlias(true);
        circleRing.setAntiAlias(true);

        circleColor.setStrokeWidth(5);
        innerColor.setStrokeWidth(5);
        circleRing.setStrokeWidth(5);

        circleColor.setStyle(Paint.Style.STROKE);
        innerColor.setStyle(Paint.Style.STROKE);

        touchMoved = false;

        mContext = context;

        setScaleType();

    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public LibsynPlayButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        circleColor.setColor(LibsynApp.getContext().getResources().getColor(R.color.accent));
        innerColor.setColor(Color.BLACK);
        circleRing.setColor(Color.parseColor("#A6FFFFFF"));

        circleColor.setAntiAlias(true);
        innerColor.setAntiAlias(true);
        circleRing.setAntiAlias(true);

        circleColor.setStrokeWidth(5);
        innerColor.setStrokeWidth(5);
        circleRing.setStrokeWidth(5);

        circleColor.setStyle(Paint.Style.STROKE);
        innerColor.setStyle(Paint.Style.STROKE);

        touchMoved = false;

        mContext = context;

        setScaleType();

    }

    private void setScaleType() {
        setScaleType(ImageView.ScaleType.FIT_CENTER);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The first thing that happen is that we call the superclass
        // implementation of onMeasure. The reason for that is that measuring
        // can be quite a complex process and calling the super method is a
        // convenient way to get most of this complexity handled.

        width = this.getMeasuredWidth()
                ;       // Get View Width
        height = this.getMeasuredHeight();     // Get View Height

        // Use the smaller of the measured dimensions so the circle fits the view
        int size = (width > height) ? height : width;
        // The ring is a tenth of the smaller side: for a 200 x 300 view, size is 200, barWidth 20
        // and radius 80.
        barWidth = size / 10;

        circleColor.setStrokeWidth(barWidth);

        // Define sizes and positions (width and height) :
        cx = width / 2;
        cy = height / 2;
        // Keeps the stroke inside the view, because a stroke is centred on its path.
        radius = (size / 2) - barWidth;

        left = cx - radius;
        right = cx + radius;
        top = cy - radius;
        bottom = cy + radius;

        startPointX = cx;
        // Zero progress sits at the top of the circle, matching the 270 degree start angle in
        // onDraw.
        startPointY = cy - radius;

        markPointX = startPointX;
        markPointY = startPointY;

        rect.set(left, top, right, bottom);

        // Insets the icon by 28% of size on each side (56 px for size 200) so it sits inside the
        // ring.
        setPadding(size * 7 / 25, size * 7 / 25, size * 7 / 25, size * 7 / 25);

    }

    @Override
    protected void onDraw(Canvas canvas) {

        if (mScrubDrawingDisabled) {
            super.onDraw(canvas);
        }
        else {
            // Both circles use the same radius; the black inner stroke is drawn over the
            // translucent ring.
            canvas.drawCircle(cx, cy, radius - barWidth / 2, circleRing);
            canvas.drawCircle(cx, cy, radius - barWidth / 2, innerColor);
            canvas.drawArc(rect, startAngle, angle, false, circleColor);

            super.onDraw(canvas);

            Paint drawText = new Paint();
            drawText.setColor(Color.BLACK);
            drawText.setAntiAlias(true);
            // The time label scales with the circle: radius 80 gives 10 px text placed 56 px below
            // centre.
            drawText.setTextSize(radius / 8);

            int maxProgress = getMaxProgress();
            String durationString;
            // An unknown or zero duration shows "--:--" instead of 0:00.
            if (maxProgress > 0) {
                durationString = DateUtils.formatElapsedTime(maxProgress);
            }
            else {
                durationString = "--:--";
            }

            String textToDraw = DateUtils.formatElapsedTime(getProgress()) + " of " + durationString;
            float xPos = (canvas.getWidth() / 2);
            float yPos = (canvas.getHeight() / 2);

            xPos -= (drawText.measureText(textToDraw) / 2);
            yPos += ((7 * radius) / 10);
            canvas.drawText(textToDraw, (int)xPos, (int)yPos, drawText);

        }

    }

    public int getAngle() {
        return angle;
    }

    public void setAngle(int angle) {
        this.angle = angle;
        // Angle is converted to tenths of a percent: 90 degrees gives 250, and with a max of 400
        // the progress is 100.
        float permille = ((float) this.angle / 360 * 1000);
        float progress = (permille / 1000 * getMaxProgress());
        setProgressPercent(Math.round(permille));
        CALLED_FROM_ANGLE = true;
        setProgress(Math.round(progress));
        CALLED_FROM_ANGLE = false;
    }

    /**
     * Set the object that will be notified of changes to the play button state.
     *
     * @param l object to be notified of play button state changes.
     */
    public void setOnPlayButtonChangeListener(OnPlayButtonChangeListener l) {
        mListener = l;
    }

    /**
     * Interface for a callback to be invoked when the play button state changes.
     */
    public interface OnPlayButtonChangeListener {

        /**
         * Notification that the play button has begun a touch gesture.
         *
         * @param playButton play button that is being touched.
         */
        public void onTouchDown(LibsynPlayButton playButton);

        /**
         * Notification that the play button has ended a touch gesture.
         *
         * @param playButton play button that was being touched.
         */
        public void onTouchUp(LibsynPlayButton playButton);

        /**
         * Notification that the play button progress has changed.
         * This includes changes that were initiated by the user through a touch gesture as
         * well as changes that were initiated programmatically.
         *
         * @param playButton play button whose progress has changed.
         * @param progress   current play button progress.
         * @param fromUser   {@code true} if the change was initiated by the user.
         */
        public void onProgressChanged(LibsynPlayButton playButton, int progress, boolean fromUser);

        /**
         * Notification that the user has started a touch gesture.
         *
         * @param playButton play button that was being touched.
         */
        public void onStartTrackingTouch(LibsynPlayButton playButton);

        /**
         * Notification that the user has finished a touch gesture.
         *
         * @param playButton The play button that was being touched.
         */
        public void onStopTrackingTouch(LibsynPlayButton playButton);
    }

    public OnPlayButtonChangeListener getSeekBarChangeListener() {
        return mListener;
    }

    public int getMaxProgress() {
        return maxProgress;
    }

    public void setMaxProgress(int maxProgress) {
        this.maxProgress = maxProgress;
    }

    public synchronized int getProgress() {
        return mProgress;
    }

    // Progress set in code is mapped to tenths of a percent and then to degrees using integer
    // division: 100 of 400 gives 250 and 90 degrees.
    public void setProgress(int progress) {
        if (mProgress != progress) {
            mProgress = progress;
            if (!CALLED_FROM_ANGLE) {
                int newPercent = maxProgress > 0 ? (mProgress * 1000) / maxProgress : 0;
                int newAngle = (newPercent * 360) / 1000;
                // setAngle calls back into setProgress with a rounded value, which can differ from
                // the requested one; the following assignment puts back the exact value.
                setAngle(newAngle);
                setProgressPercent(newPercent);
                mProgress = progress;
            }
            // The listener is always told fromUser is true, even when the change came from code.
            mListener.onProgressChanged(LibsynPlayButton.this,
                    getProgress(), true);
            CALLED_FROM_ANGLE = false;
            invalidate();
        }
    }

    public synchronized void setMax(int max) {
        maxProgress = max;
    }

    public int getProgressPercent() {
        return progressPercent;
    }

    public void setProgressPercent(int progressPercent) {
        this.progressPercent = progressPercent;
    }

    public void setRingBackgroundColor(int color) {
        circleRing.setColor(color);
    }

    public void setBackGroundColor(int color) {
        innerColor.setColor(color);
    }

    public void setProgressColor(int color) {
        circleColor.setColor(color);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        boolean ret = true;

        // When scrubbing is off, ordinary button handling applies, so clicks work normally.
        if (!mScrubEnabled) {
            ret = super.onTouchEvent(event);
        }
        else {
            float x = event.getX();
            float y = event.getY();
            boolean up = false;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touchDownX = x;
                    touchDownY = y;
                    touchMoved = false;
                    mListener.onTouchDown(LibsynPlayButton.this);
                    touchDownTime = System.currentTimeMillis();
                    break;

                case MotionEvent.ACTION_UP:
                    up = true;
                    mListener.onTouchUp(LibsynPlayButton.this);
                    if (touchMoved) {
                        moved(x, y, up);
                        mListener.onStopTrackingTouch(LibsynPlayButton.this);
                    }
                    else {
                        // A touch that never passed the drag threshold counts as a tap on the
                        // button.
                        super.performClick();
                    }
                    break;

                case MotionEvent.ACTION_CANCEL:
                    // A parent took the gesture: end it as a release would, without a click.
                    mListener.onTouchUp(LibsynPlayButton.this);
                    if (touchMoved) {
                        mListener.onStopTrackingTouch(LibsynPlayButton.this);
                    }
                    break;

                case MotionEvent.ACTION_MOVE:
                    // Getting the distance between the touch-down point and
                    // where the finger is now
                    double distance = Math.sqrt(Math.pow((x - touchDownX), 2)
                            + Math.pow((y - touchDownY), 2));
                    // A drag starts only after the finger has moved more than 50 px and 250 ms
                    // have passed since touch down, so taps and small jitters do not seek.
                    if (distance > 50 &&
                            System.currentTimeMillis() - touchDownTime > 250) {
                        if (!touchMoved) {
                            touchMoved = true;
                            mListener.onStartTrackingTouch(LibsynPlayButton.this);
                        }
                        moved(x, y, up);
                    }
                    break;
            }

        }

        return ret;
    }

    private void moved(float x, float y, boolean up) {

        // Setting the current point (where the finger is now on the view)
        markPointX = (float) (cx + radius
                * Math.cos(Math.atan2(x - cx, cy - y) - Math.PI / 2));
        markPointY = (float) (cy + radius
                * Math.sin(Math.atan2(x - cx, cy - y) - Math.PI / 2));

        // Variable that will save the angle from the starting point to
        // the current point

        float angle = (float) ((float) (Math.toDegrees(Math.atan2(x - cx, cy - y)) + 360.0) % 360.0);
        if (angle < 0) {
            angle += 2 * Math.PI;
        }

        setAngle(Math.round(angle));

        // This will call the onDraw() method
        invalidate();

    }

    @SuppressWarnings("UnusedDeclaration")
    public void setScrubEnabled(boolean scrubEnabled) {
        //If progress drawing is disabled don't let anyone try to enable scrub.
        if (!mScrubDrawingDisabled || !scrubEnabled) {
            mScrubEnabled = scrubEnabled;
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    public void disableProgressDrawing() {
        setScrubEnabled(false);
        // Scrubbing is turned off before the flag is set, because afterwards setScrubEnabled would
        // still accept false but the order keeps the two in step.
        mScrubDrawingDisabled = true;
    }

}
