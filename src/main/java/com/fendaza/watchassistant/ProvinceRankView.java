/*
 * Draws a bar chart of daily province activity levels. setList swaps in the data and clears the
 * cached bar rectangles, so the next onDraw rebuilds them. Each draw paints a gray strip along the
 * bottom, then one red bar per province whose height scales with its level on a 0 to 100 range.
 * The province name is drawn in the strip and the level number at the top of each bar. All sizes
 * come from dp values converted in init.
 */
package com.fendaza.watchassistant;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.fendaza.until.Utils;

import java.util.ArrayList;

public class ProvinceRankView extends View {

	private Paint rankPaint;
	private Paint cityBgPaint;
	private Paint activeTextPaint;
	private Paint cityTextPaint;

	private int bottomHeight = 0;
	private int topHeight = 0;
	private int itemMargin = 0;
	private float textHeight = 0;
	/**
	 * Bar rectangles cached across draws; they are rebuilt only when the list is null or empty.
	 */
	ArrayList<RectF> rankRectList;
	ArrayList<ProvinceDayRank> provinceshowlist;
	/**
	 * Sized on the first draw from the view's size at that time and reused afterward.
	 */
	private RectF cityBgRectF;
	
	public void setList(ArrayList<ProvinceDayRank> provinceshowlist)
	{
		this.provinceshowlist=provinceshowlist;
		// Clearing the cache makes the next onDraw lay out bars for the new list.
		if(rankRectList!=null)
			rankRectList.clear();
	}

	public ProvinceRankView(Context context) {
		super(context);
		init();
	}

	public ProvinceRankView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ProvinceRankView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public void init() {
		rankPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		rankPaint.setColor(Color.rgb(220, 60, 26));
		rankPaint.setStrokeWidth(1);
		rankPaint.setStyle(Paint.Style.FILL);

		cityBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		cityBgPaint.setColor(Color.rgb(238, 238, 238));
		cityBgPaint.setStrokeWidth(1);
		cityBgPaint.setStyle(Paint.Style.FILL);
		cityBgPaint.setTextSize(Utils.dip2px(getContext(), 8));
		
		activeTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		activeTextPaint.setColor(Color.GRAY);
		activeTextPaint.setStrokeWidth(1);
		activeTextPaint.setStyle(Paint.Style.FILL);
		activeTextPaint.setTextSize(Utils.dip2px(getContext(), 8));

		cityTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		cityTextPaint.setColor(Color.GRAY);
		cityTextPaint.setStrokeWidth(1);
		cityTextPaint.setStyle(Paint.Style.FILL);
		cityTextPaint.setTextSize(Utils.dip2px(getContext(), 9));
		
		bottomHeight = Utils.dip2px(getContext(), 20);
		topHeight = Utils.dip2px(getContext(), 15);
		itemMargin = Utils.dip2px(getContext(), 5);
		
		Paint.FontMetrics fontMetrics=cityTextPaint.getFontMetrics();
		float fTop = fontMetrics.top;
		float fBottom = fontMetrics.bottom;
		// Full line height from font top to bottom, truncated to whole pixels; it is used to
		// centre province names inside the bottom strip.
		textHeight = (int) (fBottom - fTop);
	}

	@Override
	public void onDraw(Canvas canvas) {
		int width = getWidth();
		int height = getHeight();
		Log.d("province", " width "+ width + " height "+ height);
		if(cityBgRectF==null)
			cityBgRectF= new RectF(0,  height - bottomHeight, width, height);
		canvas.drawRect(cityBgRectF, cityBgPaint);
		
		// The gray strip is drawn even with no data, so an empty chart still shows its baseline
		// area.
		if(provinceshowlist==null || provinceshowlist.size()==0)
		{
			Log.d("province", " provinceshowlist == null || provinceshowlist.size()==0 ");
			return;
		}
		Log.d("province", " provinceshowlist size:" + provinceshowlist.size());
		// Splits the width into equal bars with itemMargin gaps. For example, a width of 300 px, a
		// margin of 10 px and 3 items give bars of (300-20)/3 ≈ 93.3 px starting every 103.3 px.
		float averageW=(float)(width-itemMargin*(provinceshowlist.size()-1))/(float)provinceshowlist.size();
		// Pixels per level unit. For example, a height of 200 with a 40 bottom and a 30 top gives
		// 1.3, so level 60 spans from 30+40*1.3 = 82 down to 30+130 = 160, which is where the
		// strip begins.
		float averageH=(float)(height - bottomHeight - topHeight)/100f;
		if(rankRectList==null ||rankRectList.size()==0)
		{
			rankRectList=new ArrayList<RectF>();
			for(int i=0;i<provinceshowlist.size();i++)
			{
				ProvinceDayRank rank=provinceshowlist.get(i);
				long level=rank.getActiveLevel();
				RectF rect = new RectF(i*(itemMargin+averageW), topHeight + (100L-level) * averageH,
						i*(itemMargin+averageW) + averageW, topHeight + 100f * averageH);
				Log.d("game", " rect.left " + rect.left+ " top " + rect.top 
							+ " right " + rect.right + " bottom "+ rect.bottom+ " active level "+ rank.getActiveLevel());
				rankRectList.add(rect);
			}
		}
		if(rankRectList !=null && rankRectList.size()>0)
		{
			for(int i=0;i<rankRectList.size();i++)
			{
				RectF rect = rankRectList.get(i);
				canvas.drawRect(rect, rankPaint);
			}
			
		}
		
		for(int i=0;i<provinceshowlist.size();i++)
		{
		    ProvinceDayRank rank=provinceshowlist.get(i);
		    Log.d("province", "provinceName:"+rank.getProvinceName()+"  provinceId:"+rank.getProvinceId());
		    // The baseline sits halfway through the leftover strip space below the text height,
		    // using integer division, so names appear vertically centred in the strip.
		    canvas.drawText(rank.getProvinceName(), i*(itemMargin+averageW),(int)height-((int)bottomHeight-(int)textHeight)/2, cityTextPaint);
		    long level=rank.getActiveLevel();
		    String text = new StringBuilder(String.valueOf(level)).toString();
			Log.d("province", " x "+i*(itemMargin+averageW) + " y "+(topHeight + (100L - level) * averageH));
		    // The level number uses the bar's top edge as its baseline, so it sits just above the
		    // red bar.
		    canvas.drawText(text,i*(itemMargin+averageW),topHeight + (100L - level) * averageH,activeTextPaint);
		}

	}
}
