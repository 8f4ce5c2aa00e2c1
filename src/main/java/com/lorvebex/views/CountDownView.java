/*
 * Draws a vertical countdown gauge: a rounded bar ending in a round bulb at the bottom, with a red
 * fill whose top edge moves down as time passes, and the seconds left written in the bulb. start()
 * stores the total and remaining seconds and posts a Runnable on the view's own message queue.
 * Each second it takes one from remainTime and redraws. When it finds remainTime at 0, it calls
 * the listener once and stops the chain. stop() cancels the chain and drops the listener, and
 * running tracks whether a chain is active.
 */
package com.lorvebex.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.support.libs.util.CommonUtils;

public class CountDownView extends View {
    private Context context;
    /**
     * Set by onSizeChanged. Both are 0 until the view is laid out, so anything drawn before that
     * is empty.
     */
    private int viewWidth;
    private int viewHeight;

    private RectF rect;
    private Paint paint;
    private PaintFlagsDrawFilter drawFilter;
    private int strokeWidth;
    /**
     * Inset of the inner and progress shapes inside the outer outline, 2dp.
     */
    private int padding;
    /**
     * Height of the seconds text baseline above the bottom edge, 7dp.
     */
    private int textMargin;

    private int totalTime = 30;//倒计时总时间 秒
    private int remainTime = 30;
    private CountDownListener countListener;
    private boolean running;
    private int outerColor = Color.parseColor("#aa2488bd");
    private int innerColor = Color.parseColor("#aa012b41");
    private int progressColor = Color.parseColor("#f5234d");

    public interface CountDownListener{
        void timeRunOut();
    }

    public CountDownView(Context context) {
        super(context);
        init(context);
    }

    public CountDownView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CountDownView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;
    }

    private void init(Context context) {
        // Draw filter that turns on anti-aliasing and bitmap filtering for every draw on the
        // canvas in onDraw.
        drawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        this.context = context;
        strokeWidth = CommonUtils.dpToPx(7.0f, getResources());

        paint = new Paint();
        paint.setAntiAlias(true); //设置画笔抗锯齿
        paint.setStrokeWidth(strokeWidth + 4); //设置画笔宽度
        paint.setTextSize(CommonUtils.dpToPx(9.0f, getResources()));
        paint.setAntiAlias(true);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(Color.BLUE);
        rect = new RectF();
        padding = CommonUtils.dpToPx(2.0f, getResources());

        textMargin = CommonUtils.dpToPx(7.0f, getResources());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.setDrawFilter(drawFilter);
        // The bar covers the middle half of the width, from the top down to the bulb centre. With
        // width 40 and height 200, the bar spans x 10 to 30 and y 0 to 180, and the bulb is
        // centred at (20, 180) with radius 20.
        rect.set(viewWidth / 4, 0, viewWidth / 4 * 3, viewHeight - viewWidth / 2);
        paint.setColor(outerColor);
        canvas.drawRoundRect(rect, viewWidth / 2, viewWidth / 2, paint);
        canvas.drawCircle(viewWidth / 2, viewHeight - viewWidth / 2,
                viewWidth / 2, paint);

        // The inner shape is the outer bar inset by padding on the top, left and right sides.
        rect.set(viewWidth / 4 + padding, 0 + padding, viewWidth / 4 * 3 - padding,
                viewHeight - viewWidth / 2);
        paint.setColor(innerColor);
        canvas.drawRoundRect(rect, (viewWidth - padding) / 2, (viewWidth - padding) / 2, paint);

        // progress bar top moves down as the elapsed time grows
        rect.set(viewWidth / 4 + padding, padding +(viewHeight - 5 - viewWidth)*(totalTime - remainTime)
                        /(totalTime == 0 ? 100 : totalTime),
                viewWidth / 4 * 3 - padding + 1, viewHeight - viewWidth / 2);
        // The fill's top is padding + (height - 5 - width) * elapsed / total, in integer math.
        // With height 200, width 40, total 30 and 20 left, that is 2 + 155 * 10 / 30 = 53. When
        // time runs out it reaches 157. A totalTime of 0 divides by 100 instead, so there is no
        // division by zero.
        paint.setColor(progressColor);
        canvas.drawRoundRect(rect, (viewWidth - padding) / 2, (viewWidth - padding) / 2, paint);
        // The bulb fill is drawn smaller than the outer circle by padding + 1, so the outline
        // still shows around it.
        canvas.drawCircle(viewWidth / 2, viewHeight - viewWidth / 2,
                viewWidth / 2 - padding - 1, paint);

        //text
        paint.setColor(Color.WHITE);
        // Negative values show as 0. The text is centred horizontally because the paint uses
        // Align.CENTER.
        canvas.drawText(String.valueOf(remainTime > 0 ? remainTime : 0), viewWidth / 2, viewHeight - textMargin, paint);
    }

    /**
     * remainTime may be lower than totalTime, which resumes a partly used countdown with the fill
     * already part-way down. invalidate() draws the new state at once, before the first tick.
     */
    public void start(int totalTime, int remainTime) {
        this.totalTime = totalTime;
        this.remainTime = remainTime;
        invalidate();
        // The first tick is posted a second later. A chain still pending from an earlier start is
        // dropped first, so time never drops twice as fast.
        removeCallbacks(tickRunnable);
        postDelayed(tickRunnable, 1000);
        running = true;
    }

    private Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            // A run that finds time left takes one second off and schedules the next run. Starting
            // from 3, runs at 1s, 2s and 3s bring it to 0, and the run at 4s calls timeRunOut.
            if (remainTime > 0) {
                remainTime--;
                invalidate();
                postDelayed(tickRunnable, 1000);
            }else{
                //结束
                if (countListener != null) {
                    countListener.timeRunOut();
                }
                // No new post is made on this path, so the chain ends here.
                removeCallbacks(tickRunnable);
                running = false;
            }
        }
    };

    public void setCountListener(CountDownListener countListener) {
        this.countListener = countListener;
    }

    /**
     * Seconds left. Callers can pass this back into start() to resume.
     */
    public int getRemainTime() {
        return remainTime;
    }

    /**
     * This clears the listener too, so a stopped view never reports timeRunOut.
     */
    public void stop() {
        removeCallbacks(tickRunnable);
        countListener = null;
        running = false;
    }

    /**
     * True from start() until time runs out or stop() is called.
     */
    public boolean isRunning(){
        return running;
    }
}
