/*
 * Turns one TQDataPoint into screen geometry and draws it on an Android Canvas. The constructor
 * copies the bar's prices, volume, turnover and buy/sell signal. Callers set the index, point type
 * and optionally the study sequence and visibility. Then computeUI (price chart) or computeStudy
 * (indicator panes) reads the scale, base price, base line and bounds from IUIChart and fills the
 * pixel fields x, y1 to y5, width, mid and left. draw must run after one of these, because it
 * reads only those cached pixel fields, and it uses the previous point for connecting lines and
 * for some colours.
 */
package chart;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Point;

public class TQUIPoint implements IChartField {
	/**
	 * Horizontal drawing limits, refreshed by each compute call. draw skips points whose x falls
	 * outside maxLeft to maxRight, except for pointType 6.
	 */
	int maxLeft, maxRight;
	public int x;
	/**
	 * y1 to y4 are the pixel rows for low, open, close and high. y5 is the top of a histogram bar
	 * (Volume, Turnover, MACD). Study lines also use y3.
	 */
	public int y1, y2, y3, y4, y5;
	IUIChart iuichart;
	private int left;
	int restLeft, width, pointType;
	int index, zeroLine;
	double basePrice, xScale, yScale, low, open, high, close;
	long volume, turnover;
	int yBase;
	private int mid;
	boolean isLastPoint;
	String curStudyName;
	boolean isVisible;
	int bsSigle;  // 买、卖点信号 (0- 无买卖点, 1- 买点 , -1 -卖点)
	/**
	 * For Volume and Turnover, seq 1 also computes the y3 line. In draw, pointType 6 uses a thick
	 * stroke when seq is 0 or 4.
	 */
	int seq;

	/**
	 * Copies the values, so later changes to dp do not reach this point. index and pointType start
	 * at 0 until their setters run.
	 */
	public TQUIPoint(IUIChart iuichart, TQDataPoint dp) {
		isLastPoint = false;
		low = 0.0D;
		open = 0.0D;
		close = 0.0D;
		high = 0.0D;
		restLeft = 0;
		curStudyName = "";
		isVisible = true;
		seq = 0;
		bsSigle = 0;
		this.iuichart = iuichart;
		low = dp.getLow();
		open = dp.getOpen();
		close = dp.getClose();
		high = dp.getHigh();
		volume = dp.getVolume();
		turnover = dp.getTurnover();
		bsSigle = dp.getBSSigle();
	}

	public void setIndex(int i) {
		index = i;
	}

	public void setPointType(int t) {
		pointType = t;
	}

	public void computeUI() {
		maxLeft = iuichart.getBounds().x;
		maxRight = iuichart.getChartBounds().width;
		xScale = iuichart.getXScale();
		yScale = iuichart.getYScale();
		basePrice = iuichart.getBasePrice();
		yBase = iuichart.getBaseLine();
		// Example: index 3 and xScale 7.6 give x = (int)(22.8 + 1) = 23.
		x = (int) ((index * xScale) + 1.0);
		// A higher price gives a smaller y because canvas rows grow downward. Example: yBase 200,
		// basePrice 10, yScale 5 and close 12 give y3 = 200 - 10 = 190.
		y1 = yBase - (int) ((low - basePrice) * yScale);
		y2 = yBase - (int) ((open - basePrice) * yScale);
		y3 = yBase - (int) ((close - basePrice) * yScale);
		y4 = yBase - (int) ((high - basePrice) * yScale);
		// Rounds xScale half up, then turns the slot width into a bar width with side padding.
		// Example: xScale 7.6 gives 8, which falls to the default case with width 6, mid 3 and
		// restLeft 1. A value of 12 gives width 7, mid 3 and restLeft 1.
		width = (int) xScale;
		if (xScale - width >= 0.5)
			width++;
		switch (width) {
		case 0:
		case 1:
		case 2:
			width = 1;
			mid = 0;
			restLeft = 0;
			break;

		case 3:
		case 4:
			width = 2;
			mid = width / 2;
			restLeft = 1;
			break;

		default:
			if (width >= 10) {
				width = width * 3 / 5;
				mid = width / 2;
				restLeft = width / 5;
			} else {
				width -= 2;
				mid = (int) (width / 2.0);
				restLeft = 1;
			}
			break;
		}
		// left is the bar's left pixel edge. getMiddle and all bar drawing offset from it.
		left = x + restLeft;
	}

	/**
	 * Picks the y mapping by study name. An unknown name leaves y3 and y5 as they were from
	 * earlier calls, but x, width and left are still recomputed. y3 = 0 puts the point at the
	 * canvas top row.
	 */
	public void computeStudy(String name) {
		curStudyName = name;
		maxLeft = iuichart.getBounds().x;
		maxRight = iuichart.getChartBounds().width;
		xScale = iuichart.getXScale();
		yScale = iuichart.getYScale();
		basePrice = iuichart.getBasePrice();
		yBase = iuichart.getBaseLine();
		zeroLine = iuichart.getZeroBaseLine();
		x = (int) ((index * xScale) + 1.0);

		if (name.equals("SMA") || name.equals("WMA") || name.equals("EMA")
				|| name.equals("BOLL") || name.equals("SAR")
				|| name.equals("PCI") || name.equals("ICH")) {

			if (close == 0.0D || !isVisible)
				y3 = 0;
			else
				y3 = yBase - (int) ((close - basePrice) * yScale);
		} else if (name.equals("Volume")) { // 成交量

			// Volume is divided by yScale rather than multiplied, so for this study yScale is
			// value per pixel. Example: volume 5000 and yScale 50 give a bar 100 pixels tall. The
			// zero check avoids dividing by zero.
			if (yScale == 0.0D || volume == -1L) {
				y5 = yBase;
			} else {
				y5 = yBase - (int) (volume / yScale);
				if (seq == 1) {
					if (close == 0.0D)
						y3 = 0;
					else
						y3 = yBase - (int) ((close - basePrice) / yScale);
				}
			}
		} else if (name.equals("Turnover")) { // 成交额

			if (yScale == 0.0D || turnover == -1L) {
				y5 = yBase;
			} else {
				y5 = yBase - (int) (turnover / yScale);
				if (seq == 1) {
					if (close == 0.0D)
						y3 = 0;
					else
						y3 = yBase - (int) ((close - basePrice) / yScale);
				}
			}
		} else if (name.equals("RSI") || name.equals("KDL")
				|| name.equals("SKDL") || name.equals("SKDL2")
				|| name.equals("PSY")) {
			if (close == 0.0D) {
				if (isVisible)
					y3 = yBase;
				else
					y3 = 0;
			} else {
				y3 = yBase - (int) ((close - basePrice) * yScale);
			}
		} else if (name.equals("Will") || name.equals("SMI")
				|| name.equals("ARBR") || name.equals("TRIX")
				|| name.equals("CCI") || name.equals("HLC")
				|| name.equals("DMI") || name.equals("BB")
				|| name.equals("BWAC") || name.equals("BWAO")
				|| name.equals("BWAG") || name.equals("ATR")) {
			if (close == 0.0D && !isVisible) {
				y3 = 0;
			} else {
				y3 = yBase - (int) ((close - basePrice) * yScale);
			}
		} else if (name.equals("MACD")) {

			if (close == 0.0D) { // 没有值时直接跳转到0轴位置
				y3 = zeroLine;
				y5 = zeroLine;
			} else {

				y3 = yBase - (int) ((close - basePrice) * yScale);
				// The histogram height is measured from the MACD zero line, not from yBase. A
				// close of 0 puts both y3 and y5 on that line.
				y5 = zeroLine - (int) (close * yScale);
			}
		} else if (name.equals("OBV") || name.equals("OBT")) {
			y3 = yBase - (int) ((close - basePrice) / yScale);
		} else if (name.equals("PIVOTAL")) { // 分界点
			y3 = yBase - (int) ((close - basePrice) * yScale);
		} else if (name.equals("F1")) { // F1买卖点
			// A buy signal moves the marker 5 pixels below the close and a sell signal 5 pixels
			// above it. A value other than 0, 1 or -1 leaves y3 unchanged.
			if (bsSigle == 0) {
				y3 = 0;
			} else if (bsSigle == 1) {
				y3 = yBase - (int) ((close - basePrice) * yScale) + 5;
			} else if (bsSigle == -1) {
				y3 = yBase - (int) ((close - basePrice) * yScale) - 5;
			}
		}

		// Same rounding and padding rules as computeUI.
		width = (int) xScale;
		if (xScale - width >= 0.5)
			width++;
		switch (width) {
		case 0:
		case 1:
		case 2:
			width = 1;
			mid = 0;
			restLeft = 0;
			break;

		case 3:
		case 4:
			width = 2;
			mid = width / 2;
			restLeft = 1;
			break;

		default:
			if (width >= 10) {
				width = width * 3 / 5;
				mid = width / 2;
				restLeft = width / 5;
			} else {
				width -= 2;
				mid = (int) (width / 2.0);
				restLeft = 1;
			}
			break;
		}
		left = x + restLeft;
	}

	public void setStudySeq(int seq0) {
		this.seq = seq0;
	}

	public void draw(Canvas canvas, Paint paint, TQUIPoint uipPre) {
		// Type 6 draws a full-width horizontal line at y3. It runs before the x-range check, so it
		// is drawn even when this point's x is off screen. The stroke width is reset to 0
		// afterwards.
		if (pointType == 6) {
			Point p1 = new Point(maxLeft, y3);
			Point p2 = new Point(maxRight, y3);
			paint.setStyle(Style.STROKE);
			if (seq == 0 || seq == 4) {
				paint.setStrokeWidth(3);
			} else {
				paint.setStrokeWidth(0);
			}
			canvas.drawLine(p1.x, p1.y, p2.x, p2.y, paint);
			paint.setStrokeWidth(0);
			return;
		}
		if (x < maxLeft || x >= maxRight)
			return;
		// Joins the previous point's middle and y3 to this point's, so uipPre must be non-null
		// here. The last point is drawn in red, and the original colour is restored afterwards.
		if (pointType == 1) {
			Point p1 = new Point(uipPre.getMiddle(), uipPre.y3);
			Point p2 = new Point(getMiddle(), y3);
			int color = paint.getColor();
			paint.setStyle(Style.STROKE);
			paint.setStrokeWidth(TQChart.LINE_WIDTH_INDEX + 1);
			if (isLastPoint) {
				paint.setColor(Color.RED);
				canvas.drawLine(p1.x, p1.y, p2.x, p2.y, paint);
				paint.setColor(color);
			} else {
				canvas.drawLine(p1.x, p1.y, p2.x, p2.y, paint);
			}
			paint.setStrokeWidth(1);
		} else if (pointType == 2) {
			paint.setStrokeWidth(TQChart.LINE_WIDTH_INDEX + 1);
			Point p1;
			Point p2;
			int tmpHei;
			// Rising candle: close is at or above open, so y3 is at or above y2. This draws the
			// upper wick from the high to y3, an outlined body (or one horizontal line if the body
			// has no height), and the lower wick from y2 to the low.
			if (close >= open) {
				p1 = new Point(left + mid, y4);
				p2 = new Point(left + mid, y1);
				tmpHei = 0;
				if (y2 - y3 > 0)
					tmpHei = y2 - y3;
				paint.setColor(DataMain.candleParamColors[0]);
				paint.setStyle(Style.STROKE);
				canvas.drawLine(p1.x, p1.y, p1.x, y3, paint);
				if (tmpHei == 0)
					canvas.drawLine(left, y3, left + width, y3, paint);
				else
					canvas.drawRect(left, y3, left + width, y3 + tmpHei, paint);
				canvas.drawLine(p2.x, p2.y, p2.x, y2, paint);
			} else {
				p1 = new Point(left + mid, y4);
				p2 = new Point(left + mid, y1);
				// Falling candle: the body runs from y2 down to y3 and is filled. The extra 1
				// pixel keeps a zero-height body visible.
				tmpHei = y3 - y2 <= 0 ? 0 : y3 - y2;
				paint.setColor(DataMain.candleParamColors[1]);
				paint.setStyle(Style.STROKE);
				canvas.drawLine(p1.x, p1.y, p1.x, y2, paint);
				paint.setStyle(Style.FILL);
				canvas.drawRect(left, y2, left + width, y2 + tmpHei + 1, paint);
				paint.setStyle(Style.STROKE);
				canvas.drawLine(p2.x, y3, p2.x, p2.y, paint);
			}
			paint.setStrokeWidth(1);
		} else if (pointType == 3) {
			// OHLC bar: a high-to-low vertical line, an open tick on the left reaching to the
			// middle, and a close tick from the middle to the right edge.
			Point p1 = new Point(left + mid, y4);
			Point p2 = new Point(left + mid, y1);
			Point p3 = new Point(left + mid, y2);
			Point p4 = new Point(left, y2);
			Point p5 = new Point(left + mid, y3);
			Point p6 = new Point(left + width, y3);
			if (close >= open)
				paint.setColor(DataMain.barParamColors[0]);
			else
				paint.setColor(DataMain.barParamColors[1]);
			paint.setStrokeWidth(TQChart.LINE_WIDTH_INDEX + 1);
			paint.setStyle(Style.STROKE);
			canvas.drawLine(p1.x, p1.y, p2.x, p2.y, paint);
			canvas.drawLine(p4.x, p4.y, p3.x, p3.y, paint);
			canvas.drawLine(p5.x, p5.y, p6.x, p6.y, paint);
			paint.setStrokeWidth(1);
		} else if (pointType == 4) {
			// A positive value fills from y5 down to the zero line. Otherwise it fills from the
			// zero line down by y5 - zeroLine.
			if (curStudyName.equals("MACD")) {
				paint.setStyle(Style.FILL);
				if (close > 0.0D) {
					canvas.drawRect(left, y5, left + width, y5
							+ (zeroLine - y5), paint);
				} else {
					int height = y5 - zeroLine;
					canvas.drawRect(left, zeroLine, left + width, zeroLine
							+ height, paint);
				}
			} else if (curStudyName.equals("Volume")) {
				// For span types 'T' and 'R', the colour compares close with the previous point's
				// close. When uipPre is null, the paint keeps its current colour. Other spans
				// compare close with open.
				if (iuichart.getSpanType() == 'T'
						|| iuichart.getSpanType() == 'R') {
					if (uipPre != null) {
						if (close >= uipPre.getClose())
							paint.setColor(DataStudy.volParamColors[0]);
						else
							paint.setColor(DataStudy.volParamColors[1]);
					}
				} else if (close >= open)
					paint.setColor(DataStudy.volParamColors[0]);
				else
					paint.setColor(DataStudy.volParamColors[1]);
				paint.setStyle(Style.FILL);
				canvas.drawRect(left, y5, left + width, y5 + (yBase - y5),
						paint);
			} else if (curStudyName.equals("Turnover")) {
				if (iuichart.getSpanType() == 'T'
						|| iuichart.getSpanType() == 'R') {
					if (uipPre != null) {
						if (close >= uipPre.getClose())
							paint.setColor(DataStudy.turnParamColors[0]);
						else
							paint.setColor(DataStudy.turnParamColors[1]);
					}
				} else if (close >= open)
					paint.setColor(DataStudy.turnParamColors[0]);
				else
					paint.setColor(DataStudy.turnParamColors[1]);
				paint.setStyle(Style.FILL);
				canvas.drawRect(left, y5, left + width, yBase, paint);
			}
		} else if (pointType == 5) {
			paint.setStyle(Style.FILL);
			// Draws a 2-pixel-high filled dash centred on y3.
			canvas.drawRect(left, y3 - 1, left + width, (y3 - 1) + 2, paint);
		} else if (pointType == 7) {
			if (bsSigle > 0) {
				paint.setColor(DataMain.f1ParamColors[0]);
			} else if (bsSigle < 0) {
				paint.setColor(DataMain.f1ParamColors[1]);
			} else {
				return;
			}

			paint.setStyle(Style.FILL);

			// 绘制三角形
			Point p1 = new Point(left + mid, y3);
			Path path = new Path();
			path.moveTo(p1.x, p1.y);
			// Each triangle side is offset 13 * bsSigle pixels vertically from the apex at y3. A
			// buy (1) puts the base below the apex, and a sell (-1) puts it above.
			path.lineTo(p1.x - 5, p1.y + (13 * bsSigle));
			path.lineTo(p1.x + 5, p1.y + (13 * bsSigle));
			path.close();
			canvas.drawPath(path, paint);
		}
	}

	public void setLast(boolean flag) {
		isLastPoint = flag;
	}

	public boolean getIsLast() {
		return isLastPoint;
	}

	/**
	 * The horizontal centre of the bar, used as the end point of connecting lines.
	 */
	public int getMiddle() {
		return left + mid;
	}

	public double getClose() {
		return close;
	}

	public int getRestLeft() {
		return restLeft;
	}

	public void setShow(boolean flag) {
		isVisible = flag;
	}

	public boolean getIsShow() {
		return isVisible;
	}
}
