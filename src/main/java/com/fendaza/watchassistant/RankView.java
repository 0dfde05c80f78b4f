/*
 * Draws a line chart of a user's daily rank as a percentile inside a fixed grid. setRankList turns
 * each UserDayRank into a date label and a percent label, and clears the cached points so the next
 * onDraw rebuilds them from the current size; the view is not invalidated there. onDraw lazily
 * builds and caches the grid lines and point positions, then joins consecutive points with red
 * segments, marking each with a small square and its two labels. The label list and the point list
 * are indexed in parallel, both following rankList order.
 */
package com.fendaza.watchassistant;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.fendaza.until.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

@SuppressLint("SimpleDateFormat")
public class RankView extends View{
	/**
	 * Side length in pixels of each point marker, and also the dp size of the percent text.
	 */
	public static final int RECT_SIZE=6;
    private Paint redPaint;
    private Paint grayPaint;
    private Paint fillPaint;
    private Paint timePaint;
    private Paint rankPaint;
    private Paint standPaint;
    private String fixText="及格线60%";
    private ArrayList<OwnLine> lineList;
    private ArrayList<DayText> dayStrList;
    private ArrayList<OwnPoint> OwnLineList;
    private ArrayList<UserDayRank> rankList;
    private class OwnLine{
    	float startX;
    	float startY;
    	float endX;
    	float endY;
    }
    
    private class OwnPoint{
    	float startX;
    	float startY;
    }
    
    private class DayText{
    	String time;
    	String percent;
    }
    
    public RankView(Context context) {
		super(context);
		init();	
	}

	public RankView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public RankView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	public void setRankList(ArrayList<UserDayRank> rankList){
		this.rankList=rankList;
		if(OwnLineList != null)
		  OwnLineList.clear();
		SimpleDateFormat bartDateFormat = new SimpleDateFormat("MM/dd");
		dayStrList = new ArrayList<DayText>();
		for(int i=0;i<rankList.size();i++){
			UserDayRank ranks=rankList.get(i);
			DayText daystr = new DayText();
			daystr.time=bartDateFormat.format(ranks.getRankTime());
			if(ranks.getTotal() == 0){
			  daystr.percent="0%";
			}
			else{
		 	  // Share of entries ranked below this one, in whole percent by long division, e.g.
		 	  // total 200 and rank 30 give 170*100/200 = 85%; a total of 0 is caught above so no
		 	  // division by zero happens.
		 	  daystr.percent=(((ranks.getTotal()-ranks.getRank())*100)/ranks.getTotal()) + "%";
			}
			dayStrList.add(daystr);
		}
	}
	
	private void init(){
		redPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
		redPaint.setColor(Color.rgb(220, 60, 26));
		redPaint.setStrokeWidth(1.7f);
		redPaint.setStyle(Paint.Style.STROKE);

		grayPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
		grayPaint.setColor(Color.GRAY);
		grayPaint.setStrokeWidth(1f);
		grayPaint.setStyle(Paint.Style.STROKE);
		grayPaint.setStyle(Paint.Style.FILL);
		grayPaint.setTextSize(Utils.dip2px(getContext(), 13));
		
		fillPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
		fillPaint.setColor(Color.rgb(220, 60, 26));
		fillPaint.setStrokeWidth(3f);
		fillPaint.setStyle(Paint.Style.FILL);
		
		timePaint=new Paint(Paint.ANTI_ALIAS_FLAG);
		timePaint.setColor(Color.GRAY);
		timePaint.setStrokeWidth(1f);
		timePaint.setStyle(Paint.Style.STROKE);
		timePaint.setStyle(Paint.Style.FILL);
		timePaint.setTextSize(Utils.dip2px(getContext(), 9));
		
		rankPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
		rankPaint.setColor(Color.GRAY);
		rankPaint.setStrokeWidth(1f);
		rankPaint.setStyle(Paint.Style.STROKE);
		rankPaint.setStyle(Paint.Style.FILL);
		rankPaint.setTextSize(Utils.dip2px(getContext(), RECT_SIZE));
		
		standPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
		standPaint.setColor(Color.GRAY);
		standPaint.setStrokeWidth(1f);
		standPaint.setStyle(Paint.Style.STROKE);
		standPaint.setStyle(Paint.Style.FILL);
		standPaint.setTextSize(Utils.dip2px(getContext(), 9));
	}
	
	private RectF pointToRect(float x,float y){
		// RECT_SIZE/2 is integer division, so each marker reaches 3 pixels out from the point on
		// every side, a 6x6 square.
		return new RectF(x-(RECT_SIZE/2),y-(RECT_SIZE/2),x+(RECT_SIZE/2),y+(RECT_SIZE/2));
	}
	
	@Override
	public void onDraw(Canvas canvas) {
	      Log.d("rank"," rankList size "+(rankList == null ? 0 : rankList.size()));
	      int width=getWidth();
	      int height=getHeight();
	      // Grid lines are built from the size seen at the first draw and reused on every later
	      // draw, so they do not follow a later size change.
	      if(lineList== null || lineList.size() == 0){		
		      lineList = new ArrayList<OwnLine>();
		      OwnLine line1 = new OwnLine();
		      line1.startX=0;
		      line1.startY=0;
		      line1.endX=width;
		      line1.endY=0;
		      lineList.add(line1);
		      OwnLine line2 = new OwnLine();
		      line2.startX=0;
		      line2.startY=height - 1;
		      line2.endX=width;
		      line2.endY=height - 1;
		      lineList.add(line2);
		      OwnLine line3 = new OwnLine();
		      line3.startX=0;
		      // The middle line sits at two fifths of the height, e.g. 120 of 300 pixels; since a
		      // point's y is rank/total of the height, a 60% percentile lands exactly on it,
		      // matching fixText.
		      line3.startY=height*2/5;
		      line3.endX=width;
		      line3.endY=height*2/5;
		      lineList.add(line3);
		      
		      for(int i=0;i<6;i++){
			      OwnLine line = new OwnLine();				//draw 6 vertical lines
			      // Six lines at 1/7 through 6/7 of the width split the chart into seven columns,
			      // one per plotted day.
			      line.startX=(i+1)*(width)/7;
			      line.startY=0;
			      line.endX=(i+1)*(width)/7;
			      line.endY=height;
			      lineList.add(line);
		      }
	      }
		  for(int i=0;i<lineList.size();i++){
			  canvas.drawLine(lineList.get(i).startX,lineList.get(i).startY,lineList.get(i).endX,lineList.get(i).endY,grayPaint);
		  }
		  
		  canvas.drawText(fixText, 0, height*2/5+(Utils.dip2px(getContext(),10)), standPaint);
		  
		  if(rankList != null && rankList.size() != 0){
		      if(OwnLineList == null || OwnLineList.size() == 0){	  
		    	OwnLineList=new ArrayList<OwnPoint>();
		  	    float averageW=(float)width/7;
		  	    float averageH=(float)height/100;
		  	    for(int i=0;i<rankList.size();i++){
		    	    OwnPoint pt=new OwnPoint();
		  		    UserDayRank r=rankList.get(i);
		  		    // Index 0 goes at the centre of the rightmost column and later entries step
		  		    // one column left, e.g. width 700 gives x = 650, 550, 450.
		  		    pt.startX=width-(i*averageW)-(averageW/2);
		  		    if(r.getTotal() == 0){
		  		    	pt.startY=height-1;
		  		    }
		  		    else{
		  		       // Y grows with the rank number, so better ranks plot higher: height 300,
		  		       // rank 30 and total 200 give 30*100*3/200 = 45. A zero total puts the point
		  		       // on the bottom line.
		  		       pt.startY=(r.getRank()*100*averageH)/r.getTotal();
		  		    }
		  		    OwnLineList.add(pt);
		  	     }
		      }
			  // With a single point the segment loop below runs zero times, so its marker and
			  // labels are drawn here.
			  if(OwnLineList.size() == 1){
				  canvas.drawRect(pointToRect(OwnLineList.get(0).startX, OwnLineList.get(0).startY), fillPaint);
				  canvas.drawText(dayStrList.get(0).time, OwnLineList.get(0).startX, Utils.dip2px(getContext(), 15), timePaint);
				  canvas.drawText(dayStrList.get(0).percent, OwnLineList.get(0).startX, Utils.dip2px(getContext(), 25), rankPaint);
			  }
			  // Each pass draws segment i to i+1 plus point i's marker and labels; the last pass
			  // also draws the final point, which has no outgoing segment.
			  for(int i=0;i<OwnLineList.size()-1;i++){
				  canvas.drawLine(OwnLineList.get(i).startX, OwnLineList.get(i).startY, OwnLineList.get(i+1).startX, OwnLineList.get(i+1).startY, redPaint);
				  Log.d("rank"," draw line");
				  canvas.drawRect(pointToRect(OwnLineList.get(i).startX, OwnLineList.get(i).startY), fillPaint);
				  // Labels sit at fixed heights of 15dp and 25dp from the top, whatever the
				  // point's own y.
				  canvas.drawText(dayStrList.get(i).time, OwnLineList.get(i).startX, Utils.dip2px(getContext(), 15), timePaint);
				  canvas.drawText(dayStrList.get(i).percent, OwnLineList.get(i).startX, Utils.dip2px(getContext(), 25), rankPaint);
				  if(i == (OwnLineList.size()-1-1)){
					   canvas.drawRect(pointToRect(OwnLineList.get(i+1).startX, OwnLineList.get(i+1).startY), fillPaint);
					   canvas.drawText(dayStrList.get(i+1).time, OwnLineList.get(i+1).startX, Utils.dip2px(getContext(), 15), timePaint);
					   canvas.drawText(dayStrList.get(i+1).percent, OwnLineList.get(i+1).startX, Utils.dip2px(getContext(), 25), rankPaint);
				  }
			  }
		  }
	}
}
