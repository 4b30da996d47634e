/*
 * Draws a chart into an off-screen bitmap and copies it to the surface from a background thread,
 * which polls every 100 ms and repaints only when isNeedRedraw is set. Touch input drives the
 * chart: a one-finger drag pans or zooms, two fingers pan each end, and holding still brings up a
 * crosshair. Two Timers decide when the crosshair appears and when it goes away, comparing the
 * time now with the shared timePassed stamp and posting to Handlers so the state changes run on
 * the thread that built the view. setIChartPane must be called before the surface appears or a
 * touch arrives, because drawing, layout and gestures all go through that pane.
 */
package chart;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.inputmethod.InputMethodManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import misc.TQMisc;

public class ChartPanel extends SurfaceView implements SurfaceHolder.Callback,IChartField,Runnable
{
	/**
	 * These statics are overwritten by every constructor from the display metrics, so all
	 * instances share the values of the most recently built one.
	 */
	static double SCALE;
	static int S_HEIGHT = 800;
	static int S_WIDTH = 800;
	public static int XAXIS_H = 25;
	/**
	 * Milliseconds of stillness before a held touch shows the crosshair.
	 */
	static final long CROSS_DELAY = 1000;
	/**
	 * Milliseconds without activity before a shown crosshair is hidden.
	 */
	static final long CROSS_END_DELAY= 3000;
	IChartPane ichartpane;
	
	Point crossPoint;
	int lastCrossX;
	
	int symW = 60;
	int labW = 0;
	int valW = 0;
	
	int rowH = 16;
	/**
	 * Fraction of the plot height, with the x-axis excluded, that goes to the sub chart in
	 * computeDimensions.
	 */
	double radio = 0.3;
	Context context = null;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Canvas buffer;
	int width = 0;
	int height = 0;
	private Bitmap bitmap;
	/**
	 * Set when the bitmap must be refilled and the pane re-rendered, as opposed to isNeedRedraw,
	 * which only recopies the bitmap.
	 */
	boolean isCanvasInvalid = false;
	boolean isNeedRedraw = false;
	int mouseStatus = 0; // 0 :no status  1: cross
	
	
	Timer crossStartTimer=null;
	Timer crossEndTimer=null;
	
	Point beginPoint1=null;
	Point beginPoint2=null;
	boolean isCrossStartTimerStart=false;
	boolean isCrossEndTimerStart=false;
	TimerTask task = null;
	/**
	 * Time of the last gesture or cross change; both timer tasks measure idleness from it.
	 */
	long timePassed;
	
	private Calendar myCalendar;
	private long firClick;
	private long secClick;
	private long distanceTime;
	private long releaseFGTime = 0;
	
	public void setIChartPane(IChartPane $ichartpane){
		ichartpane = $ichartpane;
	}
	
	public Canvas getCanvas(){
		return buffer;
	}
	
	public Paint getPaint(){
		return paint;
	}
	
	/**
	 * Example: calls at 1000 ms and 1300 ms give a gap of 300, so the method returns true and
	 * clears both stamps. Calls at 1000 and 1800 give a gap of 800, so 1800 becomes the first
	 * click; a third call at 2000 then gives 200 and returns true.
	 */
	public boolean isDoubleClick(){
		myCalendar = Calendar.getInstance();
		if(firClick == 0){
			firClick = myCalendar.getTimeInMillis();
			distanceTime = 0;
		}else if(secClick ==0){
			secClick = myCalendar.getTimeInMillis();
			distanceTime = secClick - firClick;
		}
		
		if(distanceTime>0 && distanceTime <500){
			firClick = 0;
			secClick = 0;
			return true;
		}else if(distanceTime>500){
			firClick = secClick;
			secClick = 0;
		}
		
		return false;
	}

	
	public ChartPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		mSurfaceHolder = this.getHolder();
		mSurfaceHolder.addCallback(this);
		
		this.context = context;
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		SCALE = dm.density;
		S_HEIGHT = dm.heightPixels;
		S_WIDTH = dm.widthPixels;
		getHolder().addCallback(this);
		setFocusable(true);
		Typeface ft = Typeface.create(Typeface.MONOSPACE,0);
		// Example: at density 2 the font is 24 px, the x-axis is 40 px high and the y-axis 80 px
		// wide, before FONT_ADJ is added.
		int fontSize =(int)(12* SCALE); 
		XAXIS_H =(int)(20* SCALE);
		TQUIYAxis.YAXIX_WIDTH =(int)(40* SCALE);
		if(TQChart.FONT_ADJ > 0){
			XAXIS_H += TQChart.FONT_ADJ;
			TQUIYAxis.YAXIX_WIDTH += TQChart.FONT_ADJ;
		}
		
		// On a large screen with density exactly 1.0, these fixed sizes replace the ones above,
		// including any FONT_ADJ additions.
		if(S_HEIGHT > 1000 || S_WIDTH > 1000)
		if(SCALE ==1.0){
			fontSize = 16;
			XAXIS_H =(int)(24* SCALE);
			TQUIYAxis.YAXIX_WIDTH =(int)(50* SCALE);
		}
		paint.setTextSize(fontSize);
		paint.setTypeface(ft);
	}
	
	// Recreate the off-screen buffer whenever the view size changes
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh){
		// The bitmap is reallocated only when the size really changes, but a full repaint is
		// always requested.
		if(w > 0 && h > 0 && (bitmap == null || height != h || width != w)){
			buffer = new Canvas();
			bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			buffer.setBitmap(bitmap);
		}
		height = h;
		width = w;
		isCanvasInvalid = true;
		isNeedRedraw = true;
	}
	
	public void destroy(){
		if (bitmap != null) {
			bitmap.recycle();
		}
		if (crossEndTimer != null) {
			crossEndTimer.cancel();
			isCrossEndTimerStart = false;
		}
	}
	
	/**
	 * A null point falls back to (200,300). The pane snaps the touch to a cross position, and the
	 * view is invalidated only when the pane accepts it.
	 */
	public void drawCrossAtPoint(Point cross){
		if(cross==null)
			cross= new Point(200,300);
		crossPoint = ichartpane.computeFGCross(cross);
		if(ichartpane.checkFGCross(crossPoint)){
			invalidate();
		}
	}
	
	public int getCrossStatus(){
		return mouseStatus;
	}
	
	public void setCrossStatus(Point cross)
	{
		this.mouseStatus = 1;
		drawCrossAtPoint(cross);
		this.reDrawChart();
	}
	
	/**
	 * Timer threads call this and showCross, so both post a message and the cross state is changed
	 * on the Handler's thread.
	 */
	public void cancelCross(){		
	  Message msg = new Message();
	  cancelTimerHandler.sendMessage(msg);  
	  timePassed = System.currentTimeMillis();	  
	}
	
	public void showCross(){		
	  Message msg = new Message();
	  showTimerHandler.sendMessage(msg);  
	  timePassed = System.currentTimeMillis();	  
	}
	
	/**
	 * Polls every 100 ms. Once the finger has been still for CROSS_DELAY and no cross is shown, it
	 * shows one; ACTION_UP cancels it.
	 */
	public void crossStartTimer(){	
		ArrayList<TQDataPoint> data = this.ichartpane.getChartData().getDatas();
		if( data != null && data.size() >0){
			task = new TimerTask(){
			  public void run(){
			    long now = System.currentTimeMillis();
			    if(now - timePassed > CROSS_DELAY){
				  if(mouseStatus != 1){
					  showCross();
				  }     
				}
			  }
			};   
			crossStartTimer=new Timer();
			crossStartTimer.schedule(task,10,100);
			isCrossStartTimerStart = true;
		}
	}
	/**
	 * Hides the crossedhair after CROSS_END_DELAY of inactivity and then cancels its own timer. It
	 * shares the task field with crossStartTimer.
	 */
	public void crossEndTimer(){
		ArrayList<TQDataPoint> data = this.ichartpane.getChartData().getDatas();
		if( data != null && data.size() >0){
			task = new TimerTask(){
			  public void run(){
			    long now = System.currentTimeMillis();
			    if(now - timePassed > CROSS_END_DELAY){
			      if(mouseStatus == 1){
			    	  cancelCross();
			    	  crossEndTimer.cancel();
			    	  isCrossEndTimerStart = false;
			      }
			    }
			  }
			};   
			crossEndTimer=new Timer();
			crossEndTimer.schedule(task,10,100);
			isCrossEndTimerStart = true;
		}
	}
	
	public void reDrawChart(){
		isNeedRedraw=true;
	}
	
	public void clearBackground(){
		isCanvasInvalid = true;
	}
	
	/**
	 * Runs on the render thread. When isCanvasInvalid is set, the background and the pane's charts
	 * are repainted into the buffer; the bitmap is then copied, and the crosshair is drawn
	 * straight onto the surface canvas so it never stays in the buffer. The finally block always
	 * unlocks a locked canvas.
	 */
	public void onDraw()
	{ 
	   Canvas canvas = null;
	   try{
		   canvas = mSurfaceHolder.lockCanvas();
		   if(isShown() && canvas != null ){
			    isNeedRedraw= false;
			    width = buffer.getWidth();
				height = buffer.getHeight();
				if(isCanvasInvalid){
					paint.setColor(TQChart.backgroundColor);
					paint.setStyle(Paint.Style.FILL);
					paint.setTextSize(14);
					buffer.drawRect(0, 0, width, height, paint);
					ichartpane.initCharts(buffer, paint);
					ichartpane.computeChart(true);
					isCanvasInvalid= false;
				}

				canvas.drawBitmap(bitmap, 0, 0, null);
				if(mouseStatus == 1) {
					drawFGCrossAtPoint(crossPoint,canvas);
				}
		        isCanvasInited = true;
		    }
			else{
				Log.v("TQAndroid","Chart view not shown yet!");
			}
		}catch(Exception e){
			Log.v("TQAndroid", "lockCanvas  Error!");
		}
	   finally{
		   if(canvas != null){
			   mSurfaceHolder.unlockCanvasAndPost(canvas); 
		   }
		}
	}
	
	/**
	 * A first sub-study of "NoSub" means there is no sub chart. Example with height 525, XAXIS_H
	 * 25 and radio 0.3: mainH is 350 and subH is 525-25-350-1 = 149, with one-pixel gaps between
	 * the areas.
	 */
	public void computeDimensions(){
		ArrayList<String> substudy = ichartpane.getSubStudies(); 
		if(substudy.get(0).equals("NoSub")){
			int curTop = this.height - XAXIS_H - 1;
			ichartpane.getMainChart().setBounds(0, 0 , width, curTop);
			ichartpane.getMainXAxis().setBounds(0, this.height - XAXIS_H , width, XAXIS_H);
		}else{
			int mainH = (int)((1- radio)*(this.height - XAXIS_H)) ;
			int subH = this.height - XAXIS_H -mainH -1 ;
			int curTop = 0 ;
			ichartpane.getMainChart().setBounds(0, curTop , width, curTop + mainH);
			curTop = curTop + mainH + 1;
			ichartpane.getSubChart().setBounds(0, curTop , width, subH);
			curTop = curTop + subH + 1;
			ichartpane.getMainXAxis().setBounds(0, curTop , width, XAXIS_H);
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		// Masking strips the pointer index, so ACTION_POINTER_DOWN matches for any finger.
		int action = event.getAction()&MotionEvent.ACTION_MASK;
		
		try{
		// On lift, stop waiting to show a cross; if one is showing, start the countdown that hides
		// it.
		if(action == MotionEvent.ACTION_UP){
			if(isCrossStartTimerStart){
				if(crossStartTimer !=null){
					crossStartTimer.cancel();
					isCrossStartTimerStart = false;
					if(mouseStatus == 1 && ! isCrossEndTimerStart){
						timePassed =  System.currentTimeMillis();
						crossEndTimer();
					}
				}
			}
		}
		else if(action == MotionEvent.ACTION_DOWN){
			// A touch on the chart dismisses the soft keyboard.
			InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getWindowToken(), 0);
			
			if(!isCrossStartTimerStart){
				timePassed =  System.currentTimeMillis();
				crossStartTimer();
			}
			beginPoint1 = new Point((int) event.getX(), (int) event.getY());
			ichartpane.onTouchBeganAtP1(beginPoint1, new Point(0,0));
		}
		else if(action == MotionEvent.ACTION_POINTER_DOWN){
			if (event.getPointerCount() > 1) {	
				this.beginPoint1 = new Point((int) event.getX(0), (int) event.getY(0));
				this.beginPoint2= new Point((int) event.getX(1), (int) event.getY(1));
			}
			// A second finger cancels any crosshair and stops its hide timer.
			if(mouseStatus==1){
				mouseStatus = 0;
				if(crossEndTimer != null){
					crossEndTimer.cancel();
					isCrossEndTimerStart = false;
				}
				timePassed =  System.currentTimeMillis();
				ichartpane.onCancelCross();
			}
		}
		else if(action == MotionEvent.ACTION_MOVE){
			// With one finger, a shown cross follows it. Otherwise the offsets from the touch-down
			// point pick the gesture: dX=5, dY=20 is vertical, and since dY is above 10 it zooms
			// out; dX=30, dY=20 pans with onXMove(30,30).
			if(event.getPointerCount() == 1){
				// Touched Position 0
				Point curPos = new Point((int) event.getX(0), (int) event.getY(0));
				if(mouseStatus == 1){		
					mouseStatus = 1;
					drawCrossAtPoint(curPos);
					reDrawChart();
				}
				else{
					int dX = curPos.x- beginPoint1.x;	
					int dY = curPos.y - beginPoint1.y;			
					if(Math.abs(dY)> Math.abs(2 * dX)){
						if(dY> 10){
							ichartpane.onZoomOut();
						}
						else if(dY <-10){
							ichartpane.onZoomIn();
						}
					}
					else{
						// Wiggles under 10 px return without updating timePassed, so the crosshair
						// can still appear while the finger jitters.
						if(Math.abs(dX) < 10 )return true;
						timePassed =  System.currentTimeMillis();
						ichartpane.onXMove(dX , dX);
					}
				}
			}
			else{
				// Offsets are passed leftmost finger first, whatever the pointer order.
				Point pos1 = new Point((int) event.getX(0), (int) event.getY(0));
				Point pos2 = new Point((int) event.getX(1), (int) event.getY(1));
				if(this.beginPoint1 !=null &&  this.beginPoint2 !=null ){
					int dx1 = pos1.x - beginPoint1.x;
					int dx2 = pos2.x - beginPoint2.x;
					timePassed =  System.currentTimeMillis();
					if(beginPoint1.x < beginPoint2.x){
						ichartpane.onXMove(dx1 , dx2);
					}else{
						ichartpane.onXMove(dx2 , dx1);
					}
				}	
			}
		}
		}
		catch(Exception e){
			Log.v("TQAndroid", "Exception at onTouchEvent");
		}
		// Every event is consumed, even when handling throws.
		return true;
	}
	/**
	 * 重写窗口捕获键盘事件的方法
	 */
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        // Directional keys are swallowed so they do not move focus away from the chart.
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
        	//中间
        	return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
        	//向左
        	return true;
        }
        
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
        	//向右
        	return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
        	//向上
        	return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
        	//向下
        	return true;
        }        
        
        return super.onKeyDown(keyCode, event);
    }
	
	/**
	 * A separate Paint is used, so the shared paint keeps its settings. The vertical line stops
	 * above the x-axis area.
	 */
	public void drawFGCrossAtPoint(Point cross, Canvas canvas){
		try{
			lastCrossX = cross.x;
			Paint paint = new Paint();
			paint.setColor(Color.BLUE);
			paint.setStrokeWidth(TQChart.LINE_WIDTH_INDEX+1);
			canvas.drawLine( 0, cross.y, width, cross.y, paint);
			canvas.drawLine( cross.x, 0, cross.x, this.height - XAXIS_H, paint);
			paint.setStrokeWidth(1);
		}
		catch(Exception e){
			TQMisc.debugEx("Exception at drawFGCrossAtPoint "+e.getMessage());
		}
	}

	SurfaceHolder mSurfaceHolder = null;
	private Thread thread;
	boolean isCanvasInited = false;
	/**
	 * Cleared by surfaceDestroyed to end the render loop.
	 */
	boolean _run=true;
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {	
		// Draws once straight away; after the first successful frame, the pane is asked to redraw
		// fully.
		onDraw();
		if(isCanvasInited){
			ichartpane.drawChart();
			Log.v("chartpanel", "canvas draw all !");
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) 
	{
		try
		{
			// Each surface creation starts a new render thread.
			thread = new Thread(this);
			_run = true;
			thread.start();
		}
		catch (IllegalThreadStateException e)
		{	
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		_run = false;
	}

	@Override
	public void run() {
		// Redraws are throttled to at most one per 100 ms. Holding the holder's lock serializes
		// the redraws.
		while(_run)
		{
		    try 
		    {
		    	Thread.sleep(100);
		    }
		    catch (Exception e) {}
		    
		    if(isNeedRedraw){
		    	synchronized (mSurfaceHolder)
		    	{
		    		isNeedRedraw=false;
		    		onDraw();
			    }
		    }
		}	
	}
	
	//*****************Timer
	
	Handler showTimerHandler = new Handler() {
       // Shows the cross at the point where the current touch began.
       public void handleMessage(Message msg) {
    	   setCrossStatus(beginPoint1);
	       super.handleMessage(msg);
       }
    };
    
	/**
	 * Clears the cross status and tells the pane, then requests a repaint without the crosshair.
	 */
	Handler cancelTimerHandler = new Handler() {
       public void handleMessage(Message msg) {
  		   mouseStatus = 0;
  		   ichartpane.onCancelCross();
  		   reDrawChart();
           super.handleMessage(msg);
       }
    };
	
}
