/*
 * Draws a bar chart from a list of MyChart entries, one bar per entry, with a label strip under
 * the bars, a dashed target line and one bar that can be highlighted. setData stores the data,
 * colours and flags and requests layout. onMeasure then derives the bar width, grid step height,
 * value per step and a total width wide enough for every bar plus half a view. onDraw paints
 * everything through drawAxisText using those fields. onTouchEvent maps a tap to a bar slot,
 * updates the shared focus point focaseX/focaseY, notifies the OnBarTouchListener and redraws;
 * setData must run before layout, because onMeasure takes its height from the value passed there.
 */
package com.fendaza.myview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.OverScroller;

import com.fendaza.model.MyChart;

import java.util.List;

public class MyBarChartView extends View
{
    private static final String TAG = "MyBarChartView";

    private int viewWidth;
    private int viewHeight;
    private Path mPath;
    /**
     * Defaults, replaced by slots 0 to 5 of the array passed to setData when that array has at
     * least eight entries.
     */
    private int BAR_CHART_BG_COLOR = Color.parseColor("#fc8020");
    private int BAR_CHART_BAR_NORMAL_COLOR = Color.parseColor("#ec6700");
    private int BAR_CHART_BAR_PRESS_COLOR = Color.parseColor("#fcc020");

    private int BAR_CHART_BAR_TEXT_NORMAL_COLOR = Color.parseColor("#ababab");
    private int BAR_CHART_BAR_TEXT_PRESS_COLOR = Color.parseColor("#484848");
    private int BAR_CHART_BAR_TEXT_BG_COLOR = Color.parseColor("#f5f4f9");

    /**
     * Colours for the upper y2 segment in stacked mode; setData overrides them from slots 6 and 7
     * only when isStack is set.
     */
    private int BAR_CHART_BAR_STACK_NORMAL_COLOR = Color.parseColor("#17a8fb");
    private int BAR_CHART_BAR_STACK_PRESS_COLOR = Color.parseColor("#0c71c4");

    private int[] BAR_CHART_COLOR = new int[7];

    private float spaceX; //每小格距离，计算出来的
    /**
     * Pixel height of one grid step, viewHeight / MAX_Y_COUNT, computed in integer arithmetic in
     * onMeasure.
     */
    private float spaceY;

    private int count;
    /**
     * MAX_X_COUNT is how many bars span one view width and is overwritten by setData's barCount;
     * MAX_Y_COUNT is the number of grid steps that maxY covers.
     */
    private int MAX_X_COUNT = 10;
    private int MAX_Y_COUNT = 12;

    private Paint mBarChartPaint;
    private Paint mBarChartPaint2;
    private Paint linePaint;
    private Paint pointPaint;
    private float left, top, right, bottom; //刻度线范围
    /**
     * Data units per grid step, at least 1; bar heights are value / indexY * spaceY.
     */
    private int indexY;

    private int barMargin = 6; //条形之间的间隔
    private int chartMarginTop = 20;
    private int sizeWidth;
    /**
     * Taken from setData rather than from the measure spec, and fixes the measured height.
     */
    private int sizeHeight;
    private int resultWidth = 0;
    private TextPaint mTextPaint;
    private float textSignSize;
    private float thickLineWidth;

    /**
     * Focus point in view pixels that picks the highlighted bar: focaseX is the left edge of the
     * touched slot and focaseY is the touch y; onMeasure resets focaseX to the last bar.
     */
    private float focaseX = 0.0f;
    private float focaseY = 0.0f;

    private int targetValue = 10000; //目标步数
    private int maxY = 0;

    private Paint mTextBgPaint;

    private List<MyChart> chartDataList;
    /**
     * isStack splits each bar into a y segment with a y2 segment on top; isSmall labels only every
     * fourth bar.
     */
    private boolean isStack = false;
    private boolean isSmall = false;
    private boolean isShowValue = false; //是否显示具体数值，默认不显示

    private OverScroller mScroller = null;

    public MyBarChartView(Context context)
    {
        super(context);
        mScroller = new OverScroller(context);
        initPaint();
    }

    public MyBarChartView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mScroller = new OverScroller(context);
        initPaint();
    }

    public MyBarChartView(Context context, AttributeSet attrs,
                          int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        mScroller = new OverScroller(context);
        initPaint();
    }

    /**
     * The scroll-related overrides below only log and defer to View; mScroller is read only for
     * logging.
     */
    @Override
    protected int computeHorizontalScrollOffset()
    {
        Log.d(TAG, "==== computeHorizontalScrollOffset ====");
        return super.computeHorizontalScrollOffset();
    }


    @Override
    public void computeScroll()
    {
        Log.d(TAG, "==== computeScroll ====");
        Log.d(TAG, "scrollX:" + mScroller.getCurrX());
        super.computeScroll();
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX,
                                  boolean clampedY)
    {
        Log.d(TAG, "==== onOverScrolled ====");
        Log.d(TAG, "scrollX:" + scrollX + "  scrollY:" + scrollY + "  clampedX:" + clampedX + "  clampedY" + clampedY);
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
    }

    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX,
                                   int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX,
                                   int maxOverScrollY, boolean isTouchEvent)
    {
        Log.d(TAG, "==== overScrollBy ====");
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY,
                scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY,
                isTouchEvent);
    }

    private OnBarTouchListener mOnBarTouchListener;

    /**
     * Receives the touched bar's index and an x pixel value equal to the slot's left edge plus
     * spaceX, e.g. 315 for bar 2 when spaceX is 101 and barMargin is 6.
     */
    public interface OnBarTouchListener
    {
        public void onTouch(int index, int top);
    }

    public void setOnBarTouchListener(
            OnBarTouchListener onBarTouchListener)
    {
        this.mOnBarTouchListener = onBarTouchListener;
    }

    @Override
    public void scrollTo(int x, int y)
    {
        Log.d(TAG, "scrollTo,x:" + x + "  y:" + y);
        super.scrollTo(x, y);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt)
    {
        super.onScrollChanged(l, t, oldl, oldt);

        Log.d(TAG, "==== onScrollChanged ====");
    }

    /**
     * Only ACTION_UP acts, and the other actions just log; returning true for every action,
     * ACTION_DOWN included, is what keeps the rest of the gesture coming to this view.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        float x;
        float y;

        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                Log.d(TAG, "==== ACTION_DOWN ====");
                break;
            case MotionEvent.ACTION_MOVE:
                Log.d(TAG, "==== ACTION_MOVE ====");
                x = event.getX();
                y = event.getY();
                Log.d(TAG, "x:" + x + "  y:" + y);
                break;
            case MotionEvent.ACTION_UP:
                Log.d(TAG, "==== ACTION_UP ====");
                x = event.getX();
                y = event.getY();

                // Each slot is spaceX + barMargin wide, with the margin first; for spaceX 101 and
                // barMargin 6, x = 250 gives focase 36 and position 2.34, so bar 2 with focaseX
                // 214.
                float focase = x % (spaceX + barMargin);
                float position = x / (spaceX + barMargin);
                focaseX = x - focase;
                // ascent is negative and larger in magnitude than descent, so textHeight is
                // negative and bar_y lies four text heights above bottom; this must match bar_y in
                // drawAxisText.
                float textHeight = mTextPaint.descent() + mTextPaint.ascent();
                float bar_y = (int) (bottom + 4 * textHeight);
                if (chartDataList != null)
                {
                    // A tap past the last slot returns without a redraw, after focaseX has already
                    // moved.
                    if (position >= chartDataList.size()) break;
                    int y1 = chartDataList.get((int) position).y;
                    // Bar top in pixels, using the same formula drawAxisText uses for the total y
                    // + y2.
                    float currentY = bar_y - (chartDataList.get((int) position).y2 + y1) / indexY * spaceY;

                    // focaseX and focaseY are stored before the hit tests, so any later redraw
                    // uses them even when this tap does not trigger one.
                    focaseY = y;
                    Log.d(TAG, "x:" + x + "  y:" + y + "  focase:" + focase + "  focaseX:" + focaseX + "  focaseY:" + focaseY + "  currentY:" + currentY);
                    // focase below barMargin means the tap fell in the gap before the bar.
                    if (focase < barMargin)
                    {
                        Log.d(TAG, "not in barMargin");

                    }
                    else if (focase >= barMargin && focase <= barMargin + spaceX)
                    {
                        // A hit needs the tap at or below the bar top (a larger y), which includes
                        // the label strip under the bar.
                        if (focaseY >= currentY)
                        {
                            Log.d(TAG, "in barChart ");

                            // The listener is called only when one has been registered.
                            if (mOnBarTouchListener != null)
                            {
                                mOnBarTouchListener.onTouch((int) position, (int) (focaseX + spaceX));
                            }
                            // Redraw so that drawAxisText paints the bar at focaseX in press
                            // colours.
                            this.postInvalidate();
                        }
                    }

                    Log.d(TAG, "x:" + x + "  y:" + y);

                }

                break;
            case MotionEvent.ACTION_CANCEL:
                Log.d(TAG, "==== ACTION_CANCEL ====");
                x = event.getX();
                y = event.getY();
                Log.d(TAG, "x:" + x + "  y:" + y);
                break;

        }
        return true;
    }


    /**
     * Paints are created once per instance; the bar and text colours are set per bar in
     * drawAxisText, which also gives pointPaint its dash effect.
     */
    private void initPaint()
    {
        // 创建画笔
        mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG | Paint.LINEAR_TEXT_FLAG);
        mTextBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG | Paint.LINEAR_TEXT_FLAG);
        mTextBgPaint.setColor(BAR_CHART_BAR_TEXT_BG_COLOR);

        mBarChartPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        mBarChartPaint2 = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);

        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setColor(Color.WHITE);
        pointPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        pointPaint.setStyle(Paint.Style.STROKE);
        pointPaint.setColor(Color.WHITE);
        mPath = new Path();

    }

    /**
     * Stores the data and style settings, then calls requestLayout so onMeasure recomputes count,
     * scale and width. A colour array with fewer than eight entries is still kept but leaves the
     * current colours as they are.
     */
    public void setData(List<MyChart> chartDataList, int[] color, boolean isShowValue, boolean isStack, boolean isSmall, int targetValue, int barCount, int sizeHeight)
    {
        Log.d(TAG, "==== setData ====");
        if (chartDataList != null)
        {
            chartDataList.size();
        }
        this.chartDataList = chartDataList;
        BAR_CHART_COLOR = color;
        this.isShowValue = isShowValue;
        this.isStack = isStack;
        this.targetValue = targetValue;
        this.MAX_X_COUNT = barCount;
        this.sizeHeight = sizeHeight;
        this.isSmall = isSmall;
        if (BAR_CHART_COLOR.length >= 8)
        {
            BAR_CHART_BG_COLOR = BAR_CHART_COLOR[0];
            BAR_CHART_BAR_NORMAL_COLOR = BAR_CHART_COLOR[1];
            BAR_CHART_BAR_PRESS_COLOR = BAR_CHART_COLOR[2];
            BAR_CHART_BAR_TEXT_NORMAL_COLOR = BAR_CHART_COLOR[3];
            BAR_CHART_BAR_TEXT_PRESS_COLOR = BAR_CHART_COLOR[4];
            BAR_CHART_BAR_TEXT_BG_COLOR = BAR_CHART_COLOR[5];
            if (isStack)
            {
                BAR_CHART_BAR_STACK_NORMAL_COLOR = BAR_CHART_COLOR[6];
                BAR_CHART_BAR_STACK_PRESS_COLOR = BAR_CHART_COLOR[7];
            }
        }

        this.requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        Log.d(TAG, "==== omMeasure ====");
        Log.d(TAG, "widthMeasureSpec:" + widthMeasureSpec + "  heightMeasureSpec:" + heightMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        sizeWidth = MeasureSpec.getSize(widthMeasureSpec);

        viewWidth = sizeWidth;
        // Plot height is three quarters of sizeHeight minus chartMarginTop; e.g. sizeHeight 800
        // gives 580.
        viewHeight = sizeHeight * 3 / 4 - chartMarginTop;

        // count and maxY are recomputed from the current chartDataList on each pass.
        if (chartDataList != null)
        {
            count = chartDataList.size();
        } else
        {
            count = 0;
        }
        // maxY is taken from y alone; an empty list or all-zero values fall back to 12.
        maxY = 0;
        for (int i = 0; i < count; i++)
        {
            if (maxY < chartDataList.get(i).y)
            {
                maxY = chartDataList.get(i).y;
            }
        }

        if (maxY == 0)
        {
            maxY = 12;
        }

        // Example: maxY 12000 gives indexY 1000, so a value of 10000 rises 10 steps of spaceY; the
        // max with 1 keeps the later divisions by indexY off zero when maxY is under 12.
        indexY = Math.max(1, maxY / MAX_Y_COUNT);
        spaceY = viewHeight / MAX_Y_COUNT;
        // 计算出每一格的宽和高
        spaceX = (viewWidth - (MAX_X_COUNT + 1) * barMargin) / MAX_X_COUNT;


        Log.d(TAG, "count:" + count);

        // Room for every slot plus half a view width of trailing space; with spaceX 101 and 24
        // bars, 107 * 24 + 540 = 3108.
        resultWidth = (int) ((spaceX + barMargin) * count) + viewWidth / 2;

        Log.d(TAG, " sizeWidth:" + sizeWidth + "  sizeHeight:" + sizeHeight + "  resultWidth:" + resultWidth + "  widthMode:" + widthMode + "  heightMode:" + heightMode);

        left = 0;
        top = sizeHeight / 8;
        right = resultWidth;
        bottom = sizeHeight;

        Log.d(TAG, "left:" + left + "  top:" + top + "  right:" + right + "  bottom:" + bottom + "  count:" + count + "  spaceX:" + spaceX + " spaceY:" + spaceY);

        textSignSize = spaceX / 3;
        thickLineWidth = (spaceX / 2);

        Log.d(TAG, "textSignSizew:" + textSignSize + "  thickLineWidth:" + thickLineWidth);

        // A short data set still fills the whole width given by the parent.
        if (resultWidth < sizeWidth)
        {
            resultWidth = sizeWidth;
        }

        /*in case:total 0 ,max Y is null
        * when every data is zero,set max y default 12,change focase y to maxY default
        * */
        focaseX = resultWidth - sizeWidth / 2 - spaceX;
        // focaseX, set just above, lands on the last bar: 3108 - 540 - 101 = 2467, which is that
        // bar's left edge 6 + 23 * 107; focaseY is set to maxY, the value drawAxisText compares
        // each bar top against.
        focaseY = maxY;

        mTextPaint.setTextSize(textSignSize);
        mTextPaint.setTextAlign(Paint.Align.CENTER);

        // The view is measured at resultWidth, which can exceed the parent's width.
        setMeasuredDimension(resultWidth, sizeHeight);
    }

    public float getSpaceX()
    {
        return spaceX;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {

        Log.d(TAG, "==== onSizeChanged ====");
        Log.d(TAG, " w:" + w + "  h:" + h);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        Log.d(TAG, "==== onDraw ====");
        // Fills the background; drawAxisText then draws the target line, label strip, labels and
        // bars.
        canvas.drawColor(BAR_CHART_BG_COLOR);

        //draw Text
        drawAxisText(canvas);
    }

    private void drawXY(Canvas canvas)
    {
        Log.d(TAG, " ==== drawXY ====");
        canvas.save();
        linePaint.setTextSize(thickLineWidth);
        pointPaint.setTextSize(thickLineWidth);
        Log.d(TAG, "left:" + left + "  top:" + top + "  right:" + right + "  bottom:" + bottom + "  count:" + count + "  spaceX:" + spaceX + " spaceY:" + spaceY);
        mPath.moveTo(left, bottom - spaceX);
        mPath.lineTo(right, bottom - spaceX);

        // 将前面的绘制内容显示在屏幕上
        canvas.drawPath(mPath, linePaint);
        canvas.restore();
    }

    private void drawChart(Canvas canvas)
    {
        canvas.save();
        int maxY;
        maxY = 0;

        float x = barMargin;
        float y = bottom;

        for (int i = 0; i < count; i++)
        {
            if (maxY < chartDataList.get(i).y)
            {
                maxY = chartDataList.get(i).y;
            }
        }
        int yindex = maxY / MAX_Y_COUNT;

        for (int j = 0; j < count; j++)
        {
            canvas.drawRect(x, y - chartDataList.get(j).y / yindex * spaceY, x + spaceX, y, mBarChartPaint);
            x = x + spaceX + barMargin;
        }

        canvas.restore();

    }

    private void drawAxisText(Canvas canvas)
    {
        Log.d(TAG, "==== drawAxisText ===");
        canvas.save();
        float x = 0f;
        float y = bottom;

        float textHeight = mTextPaint.descent() + mTextPaint.ascent();
        // Label baseline sits one text height above bottom, inside the strip.
        int baseY = (int) (y + textHeight);

        float bar_x = barMargin;
        float bar_y = (int) (bottom + 4 * textHeight);

        // Target line height in grid steps: targetValue 10000 with indexY 1000 puts it 10 steps
        // above bar_y.
        int targetline = targetValue / indexY;
        //draw steps line
        Path path = new Path();
        path.moveTo(left, bar_y - spaceY * targetline);
        path.lineTo(right, bar_y - spaceY * targetline);
        // Dashes of 10 px with 5 px gaps, phase 1.
        float array[] = {10.0f, 5.0f};
        PathEffect effects = new DashPathEffect(array, 1);
        pointPaint.setPathEffect(effects);
        canvas.drawPath(path, pointPaint);


//        下面的文字背景框
        if (right < sizeWidth)
        {
            right = sizeWidth;
        }
        // The strip between bar_y and bottom holds the x labels; right was raised just above to at
        // least sizeWidth, so the strip spans the whole view.
        canvas.drawRect(0.0f, bar_y, right, bottom, mTextBgPaint);

        for (int j = 0; j < count; j++)
        {
            // Label x is the middle of slot j, (j + 0.5) * (spaceX + barMargin): e.g. 53.5 then
            // 160.5 for a slot width of 107, which is half a margin left of each bar centre.
            x = x + spaceX + barMargin;

            if (j == 0)
            {
                x = x / 2;
            }
            boolean isSelect = false;
            // A bar is selected when its left edge lies within focaseX to focaseX + spaceX and its
            // top is at or above focaseY; with focaseX 214 that is bar 2 at bar_x 220. The paints
            // are reset for every bar, so only that bar keeps press colours.
            if ((bar_x >= focaseX && bar_x <= focaseX + spaceX) && ((bar_y - (chartDataList.get(j).y + chartDataList.get(j).y2) / indexY * spaceY) <= focaseY))
            {
                isSelect = true;
                Log.d(TAG, "draw is select");
                mBarChartPaint.setColor(BAR_CHART_BAR_PRESS_COLOR);
                mBarChartPaint2.setColor(BAR_CHART_BAR_STACK_PRESS_COLOR);
                mTextPaint.setColor(BAR_CHART_BAR_TEXT_PRESS_COLOR);
            } else
            {
                mBarChartPaint.setColor(BAR_CHART_BAR_NORMAL_COLOR);
                mBarChartPaint2.setColor(BAR_CHART_BAR_STACK_NORMAL_COLOR);
                mTextPaint.setColor(BAR_CHART_BAR_TEXT_NORMAL_COLOR);

            }
            //上面的刻度
            if (isSmall == true)
            {
                // Labels go on indices 0, 4, 8 and so on.
                if (j % 4 == 0)
                {
                    canvas.drawText(chartDataList.get(j).x, x, baseY, mTextPaint);
                }
            } else
            {
                canvas.drawText(chartDataList.get(j).x, x, baseY, mTextPaint);
            }

            //画柱状图
            if (isStack == false)
            {
                // Unstacked: one rectangle for the total y + y2.
                canvas.drawRect(bar_x, bar_y - (chartDataList.get(j).y + chartDataList.get(j).y2) / indexY * spaceY, bar_x + spaceX, bar_y, mBarChartPaint);
                if (isShowValue)
                {
                    if (isSelect == true)
                    {
                        // textHeight is negative, so the value is drawn just above the bar top.
                        canvas.drawText(String.valueOf(chartDataList.get(j).y + chartDataList.get(j).y2), x, bar_y - (chartDataList.get(j).y + chartDataList.get(j).y2) / indexY * spaceY + textHeight, mTextPaint);
                    }
                }
            } else
            {
                // Stacked: y fills from bar_y up to y1 in mBarChartPaint, and y2 sits above it
                // from y1 up to y2 in mBarChartPaint2; y / indexY is integer division, so y 2500
                // with indexY 1000 gives 2 steps.
                float y1 = bar_y - chartDataList.get(j).y / indexY * spaceY;
                float y2 = y1 - chartDataList.get(j).y2 / indexY * spaceY;
                Log.d(TAG, "deep:" + chartDataList.get(j).y2 + "  light:" + chartDataList.get(j).y + " y1:" + y1 + "  y2:" + y2);
                canvas.drawRect(bar_x, y1, bar_x + spaceX, bar_y, mBarChartPaint);
                canvas.drawRect(bar_x, y2, bar_x + spaceX, y1, mBarChartPaint2);
                if (isShowValue)
                {
                    if (isSelect == true)
                    {
                        canvas.drawText(String.valueOf(chartDataList.get(j).y + chartDataList.get(j).y2), x, y2 + textHeight, mTextPaint);
                    }
                }
            }
            // Move to the next slot, in step with the label x above.
            bar_x = bar_x + spaceX + barMargin;
        }

        canvas.restore();

    }

}
