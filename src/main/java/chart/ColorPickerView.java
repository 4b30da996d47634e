/*
 * Draws a 200 by 250 pixel colour picker with three parts: a hue ring, a filled centre disc
 * showing the current colour, and a bar below that shades from black through that colour to white.
 * A touch on the ring or bar sets the disc paint's colour and reports it to the optional listener.
 * A touch that starts in the disc only toggles a halo around it. onTouchEvent and onDraw share
 * mCenterPaint, mHSVColors and mRedrawHSV. The paints exist only after the two-argument
 * constructor or initWithColor has run, so one of them must come before drawing or getColor.
 */
package chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ColorPickerView extends View {
	private Paint mPaint;
	private Paint mCenterPaint;
	/**
	 * Seven stops for the ring's sweep gradient; the first and last are equal, so the ring closes
	 * without a seam and interpColor gives the same colour at unit 0 and 1.
	 */
	private final int[] mColors = new int[] { 0xFFFF0000, 0xFFFF00FF, 0xFF0000FF,
			0xFF00FFFF, 0xFF00FF00, 0xFFFFFF00, 0xFFFF0000 };
	OnColorViewChangedListener colorViewChangedListener;

	public ColorPickerView(Context context) {
		super(context);
	}
	
	/**
	 * Builds the same paints as initWithColor, using col both for the disc and for the bar's
	 * middle stop.
	 */
	ColorPickerView(Context c, int col) {
		super(c);
        Shader s = new SweepGradient(0, 0, mColors, null);        
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setShader(s);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(GradientWidth);
        mCenterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mCenterPaint.setColor(col);
        mCenterPaint.setStrokeWidth(5);  
        mHSVColors = new int[] {
            0xFF000000,
            col,
            0xFFFFFFFF
        };
        mHSVPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mHSVPaint.setStrokeWidth(HSVPaintWidth);
        mRedrawHSV = true;
	}

	public ColorPickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ColorPickerView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void setColorViewChangedListener(OnColorViewChangedListener l){
		colorViewChangedListener = l;
	}

	/**
	 * Rebuilds every paint from scratch; the public constructors leave the paints null, so this
	 * must run before the view is drawn.
	 */
	public void initWithColor(int col) {
        // Centred at the origin because onDraw translates the canvas to (100, 100) before drawing
        // the ring.
        Shader s = new SweepGradient(0, 0, mColors, null);        
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setShader(s);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(GradientWidth);
        mCenterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mCenterPaint.setColor(col);
        mCenterPaint.setStrokeWidth(5);  
        mHSVColors = new int[] {
            0xFF000000,
            col,
            0xFFFFFFFF
        };
        mHSVPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mHSVPaint.setStrokeWidth(HSVPaintWidth);
        mRedrawHSV = true;
	}
	

	// Color Returned
	public int getColor() {
		// Reads the disc paint, which onTouchEvent overwrites on every ring or bar pick, so the
		// result is current even before the next redraw.
		return mCenterPaint.getColor();
	}

	private static final float PI = 3.1415925f;
	private static final int CENTER_X = 100;
	private static final int CENTER_Y = 100;
	private static final int CENTER_RADIUS = 30;
	private static final int BAR_HIGH = 30;
	
	/**
	 * Ring stroke width; onDraw shrinks the oval radius by half of it so the stroke's outer edge
	 * meets the view edge.
	 */
	int GradientWidth = 55;
	int HSVPaintWidth = 10;

	@Override
	protected void onDraw(Canvas canvas) {
		// With a 55-pixel stroke, r = 100 - 27.5 = 72.5, so the stroke covers radii 45 to 100 and
		// stays clear of the 30-pixel disc.
		float r = CENTER_X - mPaint.getStrokeWidth() * 0.5f;

		canvas.translate(CENTER_X, CENTER_X);

		int col = mCenterPaint.getColor();
		
		// A bar pick clears the flag, so the bar keeps its old middle stop while the finger drags
		// along it; after a ring pick the middle stop follows the new disc colour.
		if (mRedrawHSV) {
			// we modify only the middle color of the gradient
			mHSVColors[1] = col;
			mHSVPaint.setShader(new LinearGradient(-CENTER_X, 0, CENTER_X, 0,
					mHSVColors, null, Shader.TileMode.CLAMP));
		}
		
		canvas.drawOval(new RectF(-r, -r, r, r), mPaint);
		canvas.drawCircle(0, 0, CENTER_RADIUS, mCenterPaint);
		canvas.drawRect(new RectF(-CENTER_X, CENTER_X+50, CENTER_X, CENTER_X+10), mHSVPaint);
		
		// draw a border
		if (mTrackingCenter) {
			// The halo borrows the disc paint: style and alpha change for one draw, then fill
			// style and the saved colour, which also restores alpha, are put back.
			mCenterPaint.setStyle(Paint.Style.STROKE);

			if (mHighlightCenter) {
				mCenterPaint.setAlpha(0xFF);
			} else {
				mCenterPaint.setAlpha(0x80);
			}
			canvas.drawCircle(0, 0, CENTER_RADIUS + mCenterPaint.getStrokeWidth(),
					mCenterPaint);

			mCenterPaint.setStyle(Paint.Style.FILL);
			mCenterPaint.setColor(col);
		}
        mRedrawHSV = true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Fixed size: 200 wide and 250 tall, leaving room for the bar below the 200-pixel ring.
		setMeasuredDimension(CENTER_X * 2, CENTER_Y * 2+50);
	}

    /**
     * Maps unit onto the stop list linearly and blends each ARGB channel of the two neighbouring
     * stops. With seven stops, unit 0.25 gives p = 1.5, so i = 1 and the result lies halfway
     * between stops 1 and 2. Values outside [0, 1] clamp to the end stops.
     */
    private int interpColor(int colors[], float unit) {
        if (unit <= 0) {
            return colors[0];
        }
        if (unit >= 1) {
            return colors[colors.length - 1];
        }

        float p = unit * (colors.length - 1);
        int i = (int)p;
        p -= i;

        // now p is just the fractional part [0...1) and i is the index
        int c0 = colors[i];
        int c1 = colors[i+1];
        int a = ave(Color.alpha(c0), Color.alpha(c1), p);
        int r = ave(Color.red(c0), Color.red(c1), p);
        int g = ave(Color.green(c0), Color.green(c1), p);
        int b = ave(Color.blue(c0), Color.blue(c1), p);

        return Color.argb(a, r, g, b);
    }

    /**
     * Linear blend rounded to an int: s = 0, d = 255, p = 0.5 gives 0 + round(127.5) = 128.
     */
    private int ave(int s, int d, float p) {
        return s + Math.round(p * (d - s));
    }

	/**
	 * mTrackingCenter holds while a gesture that began in the disc is active; mHighlightCenter
	 * records whether the finger is inside the disc now.
	 */
	private boolean mTrackingCenter;
	private boolean mHighlightCenter;
	
	private Paint mHSVPaint;
	private int[] mHSVColors;
	private boolean mRedrawHSV;
	
    /**
     * Ring picks report through the packed-colour method, and bar picks through the per-channel
     * method.
     */
    public interface OnColorViewChangedListener {
        void colorViewChanged(int alpha, int red, int green, int blue);
        void colorViewChanged(int color);
    }

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX() - CENTER_X;
		float y = event.getY() - CENTER_Y;
		boolean inCenter = Math.sqrt(x * x + y * y) <= CENTER_RADIUS;
		boolean inFarbar;
		// Bar hit test in centred coordinates: x within ±100 and y from 110 to 150.
		inFarbar = x<=CENTER_X && x>=-CENTER_X && y<=CENTER_X+50 && y>=CENTER_X+10;
		
		int alpha = 0, red = 0, green = 0, blue = 0;

		switch (event.getAction()) {
		// A press outside the disc falls through to ACTION_MOVE, so a tap on the ring or bar picks
		// a colour at once.
		case MotionEvent.ACTION_DOWN:
			mTrackingCenter = inCenter;
			if (inCenter) {
				mHighlightCenter = true;
				invalidate();
				break;
			}
		case MotionEvent.ACTION_MOVE:
			if (mTrackingCenter) {
				if (mHighlightCenter != inCenter) {
					mHighlightCenter = inCenter;
					invalidate();
				}
			} else if (inFarbar) {
				int a, r, g, b, c0, c1;
				float p;

				// calculate the color available at the X position
				if (x < 0) {
					c0 = mHSVColors[0];
					c1 = mHSVColors[1];
					p = (x + CENTER_X) / CENTER_X;
				} else {
					c0 = mHSVColors[1];
					c1 = mHSVColors[2];
					p = x / CENTER_X;
				}

				a = ave(Color.alpha(c0), Color.alpha(c1), p);
				alpha = a;
				r = ave(Color.red(c0), Color.red(c1), p);
				red = r; 
				g = ave(Color.green(c0), Color.green(c1), p);
				green = g;
				b = ave(Color.blue(c0), Color.blue(c1), p);
				blue = b;
				
                mCenterPaint.setColor(Color.argb(a, r, g, b));
                
                if (colorViewChangedListener!=null) {
            		colorViewChangedListener.colorViewChanged(alpha, red, green, blue);
                }

                mRedrawHSV = false;
                invalidate();
			} else {
				// atan2 returns a value in [-PI, PI]; a touch straight above the centre gives
				// -PI/2, so unit is -0.25, which wraps to 0.75.
				float angle = (float) Math.atan2(y, x);
				// need to turn angle [-PI ... PI] into unit [0....1]
				float unit = angle / (2 * PI);
				if (unit < 0) {
					unit += 1;
				}
				
				mCenterPaint.setColor(interpColor(mColors, unit));
                if (colorViewChangedListener!=null) {
					colorViewChangedListener.colorViewChanged(interpColor(mColors, unit));
                }

				invalidate();
			}
			break;
		case MotionEvent.ACTION_UP:
			if (mTrackingCenter) {
				mTrackingCenter = false; // so we draw w/o halo
				invalidate();
			}
			break;
		}
		// Consumes every event, so the later move and up events of the gesture keep arriving.
		return true;
	}
}
