/*
 * Draws a single-series line chart in a view whose width grows with the point count. init stores
 * the integer heights, the float labels and the x-axis mode, derives every size from one dimension
 * resource and sizes the view. When there are values, onDraw draws the vertical grid, then the
 * polyline with its labels, markers and filled area, and then the x-axis labels. Heights are
 * scaled against getValueY, which pads the largest value. delZero is a separate helper that trims
 * zero runs and records the offset in time_index.
 */
package com.ellavo.cosylin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.Shader;
import android.view.View;
import android.view.ViewGroup;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class BrokenLine extends View {
    private float unitSize;
	private Paint paint_date_text;// 文字
    private Paint paint_brokenLine;// 折线图
    private Paint paint_dottedline;// 虚线
    private Paint paint_brokenline_big;// 坐标轴
    private Paint fillPaint;// 画笔
    private Path path;// 实现路径
    private List<Integer> values;// 点的高度
    private List<Float> labelValues;// 小数点高度

    
    private float dotted_text;
    private int blackLineColor = 0xFF000000;
    
    private int cyanLineColor = 0xFF00FFFF;
    private int dkgrayLineColor = 0xFF444444;
    private int fineLineColor = 0x5FAAAAAA;
    private int blueLineColor = 0xFF0000FF;
    private int orangeLineColor = 0xFFD56F2B;
    private int whiteLineColor = 0xFFFFFFFF;
    private int ivoryLineColor = 0xfffffff0;// 设定直线的颜色

    
    private Paint paint_date;// 日期
    private float interval_left_right;// 左右留边
    private float interval_left;// 左侧留边
    private Bitmap bitmap_point;// 折线点的背景图片
    private float margin_bottom;// 底部留边
    private String xUnit = "";// 底部横坐标的文字单位
    private int time_index;
    private String powerType="";//小时  还是 日期

    public float getDotted_text() {
        return dotted_text;
    }

    public void setDotted_text(float dotted_text) {
        this.dotted_text = dotted_text;
    }

    public BrokenLine(Context context, List<Integer> values, String xUnit, List<Float> labelValues,String powerType) {
        super(context);
        this.xUnit = xUnit;
        init(values,labelValues,powerType);
    }
    
    public void init(List<Integer> values ,List<Float> labelValues,String powerType){
    	// Null or empty values leave every paint, path and bitmap unset; onDraw checks the same
    	// condition, so nothing is drawn then.
    	if (values != null && values.size() != 0) {
    		this.powerType = powerType;
            this.values = values;
            this.labelValues = labelValues;
            
            // Every spacing, stroke and text size below is a multiple of this one dimension, so
            // the whole chart scales with it.
            unitSize = getResources().getDimension(R.dimen.abc_action_bar_default_padding_material);
            
            interval_left_right = unitSize * 15;// 左右留边
            interval_left = unitSize * 0.5f;
            
            // With unitSize 16, columns are 240 pixels apart and 51.2 pixels stay free under the
            // baseline for the x-axis labels.
            margin_bottom = unitSize * 8f * 0.4f;//刻度和日期的边距
            paint_date = new Paint();
            paint_date.setStrokeWidth(unitSize * 0.1f);
            paint_date.setTextSize(unitSize * 3.5f);
            paint_date.setColor(ivoryLineColor);
            
            paint_date_text = new Paint();
            paint_date_text.setStrokeWidth(unitSize * 0.1f);
            paint_date_text.setTextSize(unitSize * 3.5f);
            paint_date_text.setColor(ivoryLineColor);
            // 设置折线图相关属性
            paint_brokenLine = new Paint();
            paint_brokenLine.setStrokeWidth(unitSize * 0.4f);
            paint_brokenLine.setColor(whiteLineColor);
            paint_brokenLine.setAntiAlias(true);
            
            paint_dottedline = new Paint(); 
            paint_dottedline.setStyle(Paint.Style.STROKE);
            paint_dottedline.setColor(ivoryLineColor);
            
            paint_brokenline_big = new Paint();
            paint_brokenline_big.setStrokeWidth(unitSize * 0.2f);
            paint_brokenline_big.setColor(ivoryLineColor);
            paint_brokenline_big.setAntiAlias(true);
            
            
            fillPaint = new Paint();
            fillPaint.setAntiAlias(true);
            fillPaint.setStrokeWidth(2);
            
            path = new Path();
            bitmap_point = BitmapFactory.decodeResource(getResources(), R.drawable.img_turningpoint_white);
            // One column per value plus one more for the unit caption drawn by drawDate; 7 values
            // at 240 pixels give a width of 1920.
            setLayoutParams(new ViewGroup.LayoutParams((int) ((this.values.size() + 1) * interval_left_right), ViewGroup.LayoutParams.FILL_PARENT));
        }
    }

    /**
     * Returns the slice from the first to the last non-zero value and stores its start index in
     * time_index. For [0, 3, 0, 5, 0] the result is [3, 0, 5] with time_index 1. With all zeros
     * both bounds stay 0, so only the first element is kept, and an empty list gives an empty
     * result.
     */
    public List<Integer> delZero(List<Integer> values){
        List<Integer> list = new ArrayList<>();
        int sta = 0,end = 0;
        for (int i = 0; i < values.size(); i++) {
            if(values.get(i) != 0){
                sta = i;
                break;
            }
        }
        for (int i = values.size()-1; i >=0; i--) {
            if(values.get(i) != 0){
                end = i;
                break;
            }
        }
        for (int i = 0; i < values.size(); i++) {
            if(i >= sta && i <= end){
                list.add(values.get(i));
            }
        }
        time_index = sta;
        return list;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (values != null && values.size() != 0) {
            drawStraightLine(canvas);
            drawBrokenLine(canvas);
            drawDate(canvas);
        }
    }

    /**
     * Draws a solid axis at x = 20 for the first column with a "(W)" caption, a dashed vertical
     * line for each later column, and the horizontal baseline at getHeight() - margin_bottom
     * across the full width.
     */
    public void drawStraightLine(Canvas canvas) {
        for (int i = 0; i < values.size(); i++) {
        	if(i==0){
        		canvas.drawLine(20+interval_left_right * i, 0, 20+interval_left_right * i, (getHeight() - margin_bottom), paint_brokenline_big);
        		canvas.drawText("(W)", 30, 40, paint_date_text);
        	}else{
        		paint_dottedline.setColor(ivoryLineColor);
        		// Reset to 1 on every column, so each column after the first takes the dashed
        		// branch below.
        		int count_line = 1;
  
        		if(count_line==0){
        			canvas.drawLine(interval_left_right * i, 0, interval_left_right * i, (getHeight() - margin_bottom), paint_date);
        		}
        		if(count_line==2){
        			canvas.drawLine(interval_left_right * i, 1.5f*unitSize, interval_left_right * i, (getHeight() - margin_bottom), paint_date);
        		}
        		if(count_line==1||count_line==3){
        		    Path path = new Path();
        	        // Dashed lines start 1.5 units below the top and sit 20 pixels right of the
        	        // column, matching the point x positions used in drawBrokenLine.
        	        path.moveTo(interval_left_right * i+20, 1.5f * unitSize);
        	        path.lineTo(interval_left_right * i+20, (getHeight() - margin_bottom));

        	     // 创建一个DashPathEffect对象
        	     PathEffect effects = new DashPathEffect(new float[] { unitSize*0.3f, unitSize*0.3f, unitSize*0.3f, unitSize*0.3f },
        	            unitSize*0.1f);
        	     // 设置画笔的路径效果
        	      paint_dottedline.setPathEffect(effects);
        			canvas.drawPath(path, paint_dottedline);        		
        		}
    			if(++count_line>=4){
    			}
        	}
        }
        canvas.drawLine(20, getHeight() - margin_bottom, getWidth(), (getHeight() - margin_bottom), paint_brokenline_big);
    }
    
    /**
     * The highest point scale height
     */
    private int getValueY(List<Integer> values) {
        // The maximum starts at 0, so negative values never lower it.
        int x = 0;
        for (int i = 0; i < values.size(); i++) {
            if(values.get(i)>x){
                x = values.get(i);
            }
        }
        String s = String.valueOf(x);
        // Adds two units of the maximum's leading digit as headroom. A maximum of 456 has 3 digits
        // and gives 456 + 200 = 656. A maximum of 0 gives 2, which also keeps the divisor in
        // drawBrokenLine above zero.
        x = (int) (x + 2*(Math.pow(10,(s.length()-1))));

        return x;
    }

    /**
     * 通过集合，画沿着X轴方向的折线图
     */
    public void drawBrokenLine(Canvas canvas) {
    	// Labels show two decimals, so 3.5 prints as 3.50.
    	DecimalFormat df = new DecimalFormat("##0.00");
        int drawTag = 0;
        int temp = 0;
        float temp_x = 0,temp_y=0;
        // Maps a value to pixels above the baseline. With height 600, margin_bottom 51.2 and a top
        // value 456 padded to 656, this is 548.8 / 656, about 0.837, so 456 sits about 381 pixels
        // above the baseline.
        float pixelsPerUnit = (getHeight() - margin_bottom)/ getValueY(values);
        Shader mShader =new LinearGradient(0, 0, 0, getHeight(), new int[] { 0x0, 0x0, 0 }, null, Shader.TileMode.CLAMP);
        fillPaint.setShader(mShader);// 画笔添加渐变
        // Each draw builds the fill path afresh, starting at the bottom-left corner.
        path.reset();
        path.moveTo(0, getHeight());
        // Each pass draws the segment from point i to i + 1, so a single value draws no segment,
        // marker or fill.
        for (int i = 0; i < values.size() - 1; i++) {
            float startX = interval_left_right * i+20;
            float startY = getHeight() - margin_bottom - values.get(i) * pixelsPerUnit;
            // labelValues must be at least as long as values. Its values are only printed
            // as labels, while the heights come from values.
            float startY_d = labelValues.get(i);
            float stopX = interval_left_right * (i +1) +20;
            float stopY = getHeight() - margin_bottom - values.get(i + 1) * pixelsPerUnit;
            float stopY_d = labelValues.get(i + 1);
            // When the next value scales below one pixel, the current start point is saved in
            // temp_x and temp_y.
            if((int)(values.get(i + 1)* pixelsPerUnit) == 0  && drawTag == temp){
                temp_x = startX;
                temp_y = startY;
            }
            if(((int)(values.get(i + 1)* pixelsPerUnit) != 0)  && drawTag != temp){
                startX = temp_x;
                startY = temp_y;
                drawTag = temp;
            }
            paint_date.setColor(whiteLineColor);
            // Only the first point's label is drawn here. Every other point gets its label as the
            // end of the segment before it, 15 pixels left and up.
            if(i==0){
                canvas.drawText(df.format(startY_d), startX, startY-15, paint_date);
            }
            
            // The marker bitmap is centred on the point by subtracting half its width and height.
            canvas.drawBitmap(bitmap_point, startX-bitmap_point.getWidth()/2, startY-bitmap_point.getHeight()/2, null);
            if(drawTag == temp){
                canvas.drawText(df.format(stopY_d), stopX-15, stopY-15, paint_date);
                 // 绘制折线
                canvas.drawLine(startX, startY, stopX, stopY, paint_brokenLine);
                // The fill path collects each segment's start point, so it traces the polyline
                // from the bottom-left corner.
                path.lineTo(startX, startY);
                // 绘制标志点
                if(i!=0){
                    canvas.drawBitmap(bitmap_point, startX-bitmap_point.getWidth()/2, startY-bitmap_point.getHeight()/2, null);
                }
                // On the last segment, the fill path is closed down to the bottom edge and back to
                // x = 0, then filled with fillPaint.
                if(i == values.size() -2){
                    path.lineTo(stopX,stopY);
                    path.lineTo(stopX, getHeight());
                    path.lineTo(0, getHeight());
                    path.close();
                    canvas.drawPath(path, fillPaint);

                    canvas.drawBitmap(bitmap_point, stopX-bitmap_point.getWidth()/2, stopY-bitmap_point.getHeight()/2, null);
                }


            }
        }
        paint_date.setColor(dkgrayLineColor);
    }

    /**
     * Draws values.size() + 1 labels. Each column gets one at the bottom edge, 25 pixels right of
     * its line, and the extra index places the "(xUnit)" caption 10 pixels above the baseline.
     */
    public void drawDate(Canvas canvas) {
        for (int i = 0; i < (values.size() + 1); i++) {
        	paint_date.setStrokeWidth(unitSize*2.8f);
            if(i == values.size())
                canvas.drawText("("+xUnit+")", interval_left_right * i - 20, (getHeight()-(margin_bottom+10)), paint_date_text);
            else {
                // In "day" mode the column labels count from 0, and in any other mode from 1, so 3
                // columns read 0 1 2 or 1 2 3.
                if(powerType.equals("day")){//小时
                    canvas.drawText(String.valueOf(i), interval_left_right * i+25, getHeight(), paint_date_text);
                }else{ // 日期
                    canvas.drawText(String.valueOf(i+1), interval_left_right * i+25, getHeight(), paint_date_text);
                }
            }
        }
    }


}
