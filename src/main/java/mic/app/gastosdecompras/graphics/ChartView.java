package mic.app.gastosdecompras.graphics;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import mic.app.gastosdecompras.R;
import mic.app.gastosdecompras.files.DatabaseV2;
import mic.app.gastosdecompras.google.SetAnalytics;
import mic.app.gastosdecompras.models.ModelCategory;
import mic.app.gastosdecompras.utils.Currency;
import mic.app.gastosdecompras.utils.Functions;

public class ChartView extends View
{

	// For touch inputs
	private static final int NONE = 0;
	private static final int DRAG = 1;
	private static final int ZOOM = 2;

	private static final int CATEGORY = 0;
	private static final int AMOUNT = 1;

	// Swipe parameters
	private static final int SWIPE_DISTANCE = 100;
	private static final int SWIPE_DURATION = 150;

	private final Paint paintText = new Paint();
	private final Paint paintTitle = new Paint();
	private final int viewTop = 0;

	private final List<ModelCategory> listModelCategory;
	private final int totalElements;
	private final Functions functions;
	private final Currency currency;

	private float x1, y1;
	private long startTime;

	/*
	 * background: the background color. colorText: the text color.
	 * colorTitle: the title color. chartColors: holds the colors for each row of the report.
	 * indexColors: colors index. chartBackground: background colors index.
	 * lineChartPie: the line width of chart. textSize: the size of the legend text.
	 * textSizeTitle: title size. textScaleX: the horizontal scale factor of
	 * the text. marginLeft: a margin to left of graphic. marginTop: a margin to top of
	 * graphic. marginBottom: a margin to bottom of graphic. top: the top edge of the chart.
	 * bottom: the bottom edge of the chart. viewBottom: the total height of the graphic.
	 * dragged: boolean to check if the screen has been dragged.
	 * scaleFactor: holds a scale factor of 1 or higher for zooming.
	 */
	private int indexColors = 0;
	private int background, colorText, colorTitle, chartBackground, lineChartPie, textSizeTitle;
	private final int textSize;
	private float textScaleX;
	private int marginLeft = 70, marginTop = 70, marginBottom = 30;
	private int top, bottom, viewBottom;
	private boolean dragged = false;

	private final String titleGraph;

	private List<Integer> chartColors;

	private Canvas canvas;

	// For touch downs and zoom
	private int mode = NONE;
	private float startX = 0, startY = 0;
	private float translateX;
	private float translateY;
	private float previousTranslateX = 0;
	private float previousTranslateY = 0;
	private float scaleFactor = 1;
	private final ScaleGestureDetector gestureDetector;

	private int screenWidth;
	private int screenHeight;

	public ChartView(Context context, String sign)
	{
		super(context);

		textScaleX = 0.5f;
		colorText = getResources().getColor(R.color.grey_900);
		colorTitle = getResources().getColor(R.color.grey_900);
		background = Color.WHITE;
		lineChartPie = 1;

		// Text sizes from resources
		Resources r = getResources();
		textSizeTitle = r.getDimensionPixelSize(R.dimen.text_size_7);
		textSize = r.getDimensionPixelSize(R.dimen.text_size_2);

		DatabaseV2 database = new DatabaseV2(context);
		int project = database.getSelectedProjectPk();
		functions = new Functions(context);
		currency = new Currency(context);
		titleGraph = functions.getCurrentProject();
		listModelCategory = database.getListReport(project, sign);
		totalElements = listModelCategory.size();
		chartColors = getListColors();
		gestureDetector = new ScaleGestureDetector(context, new ScaleListener());
		new SetAnalytics(context);

		DisplayMetrics displaymetrics = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		screenWidth = displaymetrics.widthPixels;
		screenHeight = displaymetrics.heightPixels;
		// These breakpoints use the display width in pixels. onSizeChanged later replaces
		// screenWidth with the view width.
		if(screenWidth > 0 && screenWidth <= 480)
		{
			textScaleX = 0.6f;
			marginTop = 60;
			marginBottom = 15;
		}
		if(screenWidth > 480 && screenWidth <= 800)
		{
			textScaleX = 0.7f;
			marginTop = 90;
		}
		if(screenWidth > 800 && screenWidth <= 1100)
		{
			textScaleX = 0.8f;
			marginTop = 130;
			lineChartPie = 2;
		}
		if(screenWidth > 1100 && screenWidth <= 1800)
		{
			textScaleX = 0.8f;
			marginTop = 160;
			lineChartPie = 3;
		}
		if(screenWidth > 1800)
		{
			textScaleX = 1f;
			textSizeTitle = 90;
			marginTop = 200;
			lineChartPie = 5;
		}
	}
	
	/**
	 * This method sets the text and background colors of the graphic
	 * depending on the background index.
	 */
	private void changeBackground()
	{
		switch(chartBackground)
		{
			case 0 :
				setColors(Color.BLACK, Color.WHITE);
				break;

			case 1 :
				setColors(Color.WHITE, Color.BLACK);
				break;
		}
		invalidate();
	}

	/**
	 * This method draws the pie chart.
	 */
	private void drawChartPie()
	{
		Paint paintLine = new Paint();
		Paint paintShape = new Paint();
		Paint paintHole = new Paint();
		// The diameter equals bottom - top (viewTop is 0), so the bounding rectangle is square.
		int diameter = (viewBottom - marginBottom) - marginTop;
		int pieSize = diameter / 2;
		int holeSize = diameter / 4;
		int left = marginLeft;
		RectF rec = new RectF(left, top, left + diameter, bottom);
		float total = getTotal();

		paintLine.setStrokeWidth(lineChartPie);
		paintLine.setAntiAlias(true);
		paintLine.setStrokeCap(Paint.Cap.ROUND);
		paintLine.setStyle(Paint.Style.STROKE);
		paintLine.setColor(background);
		paintHole.setAntiAlias(true);
		paintHole.setColor(background);
		float angleStart = 0f;

		for(int i = 0; i < totalElements; i++)
		{
			// Each slice starts where the previous one ended, so the slices are contiguous from 0
			// degrees (3 o'clock on an Android canvas), clockwise.
			if(i > 0) angleStart += getGrade(i - 1, total);
			float angle = getGrade(i, total);
			paintShape.setColor(chartColors.get(i));
			canvas.drawArc(rec, angleStart, angle, true, paintShape);
			// The same arc is stroked in the background color so that neighbouring slices are
			// visibly separated.
			canvas.drawArc(rec, angleStart, angle, true, paintLine);
		}
		// The hole radius is diameter / 4, half the pie radius, which turns the pie into a ring. A
		// diameter of 400 gives a pie radius of 200 and a hole radius of 100.
		canvas.drawCircle(rec.centerX(), rec.centerY(), pieSize - holeSize, paintHole);

		// Draw boxes colors.
		String amountWiderText = getElementWider(AMOUNT);
		String categoryWiderText = getElementWider(CATEGORY);
		// The extra 10 px gives each legend row some vertical spacing.
		int textHeight = getTextHeight() + 10; // include a margin
		int padding = 6;

		double categoryWidth = getTextWidth(categoryWiderText);
		double amountWidth = getTextWidth(amountWiderText);

		double othersPercent = 0;
		boolean others = false;
		double othersAmount = 0;

		int currentLeft = left + diameter + 25;
		int currentTop = viewTop + marginTop;
		int currentRight = currentLeft + textHeight;
		int currentBottom = currentTop + textHeight;

		int currentLeftPx = currentLeft + textHeight + padding;
		// The amount column is right-aligned 1.5 times the widest category width past the label
		// start. The percent column is right-aligned 1.3 times the widest amount width further on.
		int currentLeftPxX = currentLeftPx + (int) (categoryWidth * 1.5);
		int currentLeftPxY = currentLeftPxX + (int) (amountWidth * 1.3);

		// Box padding and margin.
		int threeQuarter = (textHeight / 4) * 3;
		int currentLeftPxYP = currentTop + threeQuarter;

		String percent;
		String category;
		String itemTotal;

		for(int i = 0; i < totalElements; i++)
		{
			ModelCategory row = listModelCategory.get(i);

			double amount = row.getAmount();
			percent = functions.percentDouble((amount / total) * 100D);
			category = row.getCategory();
			itemTotal = currency.format(row.getAmount());

			// Rows are listed only while their baseline is above the bottom margin. Every later
			// row is summed into one "others" row drawn at the next baseline.
			if(currentLeftPxYP < viewBottom - marginBottom)
			{
				paintShape.setColor(chartColors.get(i));

				// Draw boxes colors.
				canvas.drawRect(currentLeft, currentTop, currentRight, currentBottom, paintShape);

				// Draw categories in the order of boxes colors.
				drawText(category, currentLeftPx, currentLeftPxYP, colorText, Align.LEFT);
				drawText(itemTotal, currentLeftPxX, currentLeftPxYP, colorText, Align.RIGHT);
				drawText(percent, currentLeftPxY, currentLeftPxYP, colorText, Align.RIGHT);

				currentLeftPxYP += textHeight + padding;
				currentTop += textHeight + padding;
				currentBottom += textHeight + padding;
			}
			else
			{
				othersAmount += row.getAmount();
				othersPercent += ((amount / total) * 100D);
				others = true;
			}
		}
		if(others)
		{
			// Rest of categories.
			drawText(functions.getstr(R.string.others), currentLeftPx, currentLeftPxYP, colorText, Align.LEFT);
			drawText(currency.format(othersAmount), currentLeftPxX, currentLeftPxYP, colorText, Align.RIGHT);
			drawText(functions.percentDouble(othersPercent), currentLeftPxY, currentLeftPxYP, colorText, Align.RIGHT);
		}
	}

	/**
	 * This method draws the text on the graphic.
	 * 
	 * @param text: the text to draws.
	 * @param left: the left edge.
	 * @param top: the top edge.
	 * @param color: the text color.
	 * @param alignment: the text alignment.
	 */
	private void drawText(final String text, int left, int top, final int color, Align alignment)
	{
		paintText.setAntiAlias(true);
		paintText.setTextAlign(alignment);
		paintText.setTextSize(textSize);
		paintText.setTextScaleX(textScaleX);
		paintText.setStrokeWidth(0);
		paintText.setColor(color);

		canvas.drawText(text, left, top, paintText);
	}

	/**
	 * This method draws the text title and the corresponding icon and the app name.
	 */
	private void drawTitle()
	{
		int currentLeft = 0;
		int currentTop = 0;
		Rect bounds = new Rect();
		paintTitle.setFakeBoldText(true);
		paintTitle.setTextSize(textSizeTitle);
		paintTitle.setColor(colorTitle);
		paintTitle.setTextScaleX(0.6f);

		paintTitle.getTextBounds(titleGraph, 0, titleGraph.length(), bounds);
		int heightText = bounds.height();
		int widthText = bounds.width();
		
		// The title is centred horizontally on the current screenWidth.
		currentLeft = (screenWidth / 2) - (widthText / 2);
		currentTop += heightText;
		canvas.drawText(titleGraph, currentLeft, currentTop, paintTitle);

		Resources res = getResources();
		Drawable icon = res.getDrawable(R.drawable.shopping_expenses);
		// The icon is a square from (5, 5) to heightText on each axis, beside the title.
		icon.setBounds(5, 5, heightText, heightText);
		icon.draw(canvas);

		// App name
		String text = functions.getstr(R.string.app_name);
		paintTitle.setTextSize(textSizeTitle / 3);
		paintTitle.setTextScaleX(1.2f);
		
		paintTitle.getTextBounds(text, 0, text.length(), bounds);
		heightText = bounds.height();
		widthText = bounds.width();
		
		currentLeft = (screenWidth / 2) - (widthText / 2);
		// The app-name baseline sits 1.5 times its own height below the title baseline.
		currentTop += heightText + (heightText / 2);
		
		canvas.drawText(text, currentLeft, currentTop, paintTitle);
	}

	/**
	 * This method returns the total amount of the row.
	 * 
	 * @param position: the index of row.
	 * @return float: the total price.
	 */
	private float getAmount(int position)
	{
		return (float) listModelCategory.get(position).getAmount();
	}

	/**
	 * This method gets the category name or amount of more wide, this value is
	 * used to establish the horizontal size of the box.
	 * 
	 * @param value: the value to get.
	 * @return a String with category name or amount depends on value.
	 */
	private String getElementWider(int value)
	{
		List<Integer> widths = new ArrayList<Integer>();
		for(int x = 0; x < listModelCategory.size(); x++)
		{
			ModelCategory row = listModelCategory.get(x);
			if(value == CATEGORY) widths.add(getTextWidth(row.getCategory()));
			else if(value == AMOUNT) widths.add(getTextWidth(currency.format(row.getAmount())));
		}
		String longElement = "";
		// The first of the widest entries wins. An empty list returns "".
		int widestIndex = widths.isEmpty() ? -1 : widths.indexOf(Collections.max(widths));
		if(widestIndex > -1)
		{
			ModelCategory row = listModelCategory.get(widestIndex);
			if(value == CATEGORY) longElement = row.getCategory();
			else if(value == AMOUNT) longElement = currency.format(row.getAmount());
			// Entries of 20 characters or fewer get five extra characters so the measured column
			// width leaves spacing.
			if(longElement.length() <= 20) longElement = longElement + "00000";
		}
		return longElement;
	}

	/**
	 * This method gets the degree of the pie's slices correspondents with the
	 * row's value.
	 * 
	 * @param position: the index of row.
	 * @param total: the total of the report.
	 * @return float: the sweep angle in degrees.
	 */
	private float getGrade(int position, float total)
	{
		// Sweep in degrees. An amount of 25 in a total of 100 gives 90.
		return (getAmount(position) / total) * 360;
	}

	/**
	 * This method gets the colors for each row, starting at a random
	 * position of the palette.
	 * 
	 * @return the colors list.
	 */
	private List<Integer> getListColors()
	{
		List<Integer> colors = new ArrayList<Integer>();
		colors.add(Color.argb(255, 193, 37, 82));
		colors.add(Color.argb(255, 255, 102, 0));
		colors.add(Color.argb(255, 245, 199, 0));
		colors.add(Color.argb(255, 106, 150, 31));
		colors.add(Color.argb(255, 179, 100, 53));
		colors.add(Color.argb(255, 192, 255, 140));
		colors.add(Color.argb(255, 255, 247, 140));
		colors.add(Color.argb(255, 255, 208, 140));
		colors.add(Color.argb(255, 140, 234, 255));
		colors.add(Color.argb(255, 255, 140, 157));
		colors.add(Color.argb(255, 64, 89, 128));
		colors.add(Color.argb(255, 149, 165, 124));
		colors.add(Color.argb(255, 217, 184, 162));
		colors.add(Color.argb(255, 191, 134, 134));
		colors.add(Color.argb(255, 179, 48, 80));
		colors.add(Color.argb(255, 217, 80, 138));
		colors.add(Color.argb(255, 254, 149, 7));
		colors.add(Color.argb(255, 254, 247, 120));
		colors.add(Color.argb(255, 106, 167, 134));
		colors.add(Color.argb(255, 53, 194, 209));
		colors.add(Color.argb(255, 207, 248, 246));
		colors.add(Color.argb(255, 148, 212, 212));
		colors.add(Color.argb(255, 136, 180, 187));
		colors.add(Color.argb(255, 118, 174, 175));
		colors.add(Color.argb(255, 42, 109, 130));
		colors.add(Color.argb(255, 255, 0, 0));
		colors.add(Color.argb(255, 168, 13, 13));
		colors.add(Color.argb(255, 173, 55, 16));
		colors.add(Color.argb(255, 201, 80, 0));
		colors.add(Color.argb(255, 255, 102, 0));
		colors.add(Color.argb(255, 219, 151, 48));
		colors.add(Color.argb(255, 247, 247, 81));
		colors.add(Color.argb(255, 222, 222, 100));
		colors.add(Color.argb(255, 247, 247, 183));
		colors.add(Color.argb(255, 238, 252, 237));
		colors.add(Color.argb(255, 144, 130, 120));
		colors.add(Color.argb(255, 122, 64, 118));
		colors.add(Color.argb(255, 95, 58, 116));
		colors.add(Color.argb(255, 28, 68, 97));
		colors.add(Color.argb(255, 19, 96, 138));
		colors.add(Color.argb(255, 0, 125, 182));
		colors.add(Color.argb(255, 0, 147, 221));
		colors.add(Color.argb(255, 118, 175, 201));
		colors.add(Color.argb(255, 159, 200, 218));
		colors.add(Color.argb(255, 115, 190, 142));
		colors.add(Color.argb(255, 74, 168, 94));
		colors.add(Color.argb(255, 0, 125, 65));
		colors.add(Color.argb(255, 6, 101, 58));
		colors.add(Color.argb(255, 255, 153, 255));		  
		// The start offset is in [0, 49 - totalElements), so the run of consecutive colors stays
		// inside the 49-entry palette. With 10 categories it starts at 0..38. When there are 49 or
		// more categories, nextInt throws and the start is 0.
		int index = getRandomNumber(colors.size(), totalElements);

		List<Integer> items = new ArrayList<Integer>();
		for(int i = 0; i < totalElements; i++)
		{
			// Rows past the palette size all get the first color.
			if(i < colors.size())
			{
				items.add(colors.get(index));
				index++;
			}
			else
			{
				items.add(colors.get(0));
				index = 0;
			}
		}

		return items;
	}

	/**
	 * This method gets a random number between 0 (inclusive) and max - min
	 * (exclusive), or 0 when that range is empty.
	 * 
	 * @param max: the maximum limit.
	 * @param min: the value subtracted from the maximum limit.
	 * @return an int with the number limited.
	 */
	private int getRandomNumber(int max, int min)
	{
		Random r = new Random();
		int number = 0;
		try
		{
			// nextInt rejects a bound of zero or less with IllegalArgumentException; the catch
			// leaves the result at 0.
			number = r.nextInt(max - min);
		}
		catch(IllegalArgumentException e)
		{
		}
		return number;
	}

	/**
	 * This method gets the height of the text.
	 * 
	 * @return the text height value in pixels of a character.
	 */
	private int getTextHeight()
	{
		Rect bounds = new Rect();

		paintText.getTextBounds("0", 0, 1, bounds);

		// Adds 3 px to the height of a digit so that boxes are slightly taller than the text.
		return bounds.height() + 3;
	}

	/**
	 * This method gets the width of the text.
	 * 
	 * @param text: the text.
	 * @return the text width value in pixels.
	 */
	private int getTextWidth(String text)
	{
		Rect bounds = new Rect();
		paintText.getTextBounds(text, 0, text.length(), bounds);
		return bounds.width();
	}

	/**
	 * This method provide the total of amounts.
	 * 
	 * @return a float with the total.
	 */
	private float getTotal()
	{
		float total = 0;
		for(int i = 0; i < totalElements; i++)
		{
			total += listModelCategory.get(i).getAmount();
		}
		return total;
	}

	/**
	 * This method set the colors for the graphic.
	 * 
	 * @param text: the text color.
	 * @param backg: the background color.
	 */
	private void setColors(int text, int backg)
	{
		this.colorText = text;
		this.colorTitle = text;
		this.background = backg;
	}

	/**
	 * This method applies the zoom and the translation to the canvas and
	 * calculates the edges of the chart.
	 */
	private void updateScreenMetrics()
	{
		// Paired with canvas.restore() at the end of onDraw; every path through onDraw must reach
		// it.
		canvas.save();
		canvas.scale(scaleFactor, scaleFactor);
		// Keep the translation within the bounds of the zoomed view.
		if((translateX * -1) < 0)
		{
			translateX = 0;
		}
		else if((translateX * -1) > (scaleFactor - 1) * screenWidth)
		{
			translateX = (1 - scaleFactor) * screenWidth;
		}
		if((translateY * -1) < 0)
		{
			translateY = 0;
		}
		else if((translateY * -1) > (scaleFactor - 1) * screenHeight)
		{
			translateY = (1 - scaleFactor) * screenHeight;
		}

		// The translation is applied after scaling, so it is divided by scaleFactor to move by
		// screen pixels.
		canvas.translate(translateX / scaleFactor, translateY / scaleFactor);
		int right = this.getRight();
		viewBottom = this.getBottom();
		// drawText configures paintText's size and scale, so drawing off-screen here makes the
		// next line measure with the chart's text settings instead of the Paint defaults.
		drawText(currency.format(0.00), right + 100, viewBottom + 100, Color.BLACK, Paint.Align.LEFT);

		marginLeft = getTextWidth(currency.format(0.00)) + 20;
		top = viewTop + marginTop;
		bottom = viewBottom - marginBottom;
		canvas.drawColor(background);
	}

	@Override
	public void onDraw(Canvas canvas)
	{
		this.canvas = canvas;
		updateScreenMetrics(); // for move and zoom
		drawTitle();
		drawChartPie();

		canvas.restore();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		// The size of the view changed, so set the
		// screen width and the screen height.
		screenWidth = w;
		// From here on, layout uses the view's size rather than the display size read in the
		// constructor.
		screenHeight = h;
		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		switch(event.getAction() & MotionEvent.ACTION_MASK)
		{
			case MotionEvent.ACTION_DOWN :
				mode = DRAG;
				// Get the distance from the left and the top of the
				// screen to the point where the finger was pressed.
				startX = event.getX() - previousTranslateX;
				startY = event.getY() - previousTranslateY;
				// This event occurs when the finger first touches the screen
				x1 = event.getX();
				y1 = event.getY();
				startTime = Calendar.getInstance().getTimeInMillis();
				break;

			case MotionEvent.ACTION_POINTER_DOWN :
				mode = ZOOM;
				break;

			case MotionEvent.ACTION_UP :
				mode = NONE;
				dragged = false;
				// Make the current x and y the previous x and y so that it
				// doesn't jump to the old coordinate when you lift the finger
				// and touch the view again.
				previousTranslateX = translateX;
				previousTranslateY = translateY;

				float xDiff, yDiff;
				long now;

				// This event occurs when the finger is released
				xDiff = Math.abs(event.getX() - x1);
				yDiff = Math.abs(event.getY() - y1);
				now = Calendar.getInstance().getTimeInMillis();

				// Swipes are only handled when the view isn't zoomed
				// (scaleFactor = 1): a horizontal swipe changes the slice colors
				// and a vertical swipe changes the background.
				if(scaleFactor == 1f)
				{
					// A swipe must move more than 100 px on either axis and be held longer than
					// 150 ms. The larger axis decides its meaning.
					if((xDiff > SWIPE_DISTANCE || yDiff > SWIPE_DISTANCE) && (now - startTime) > SWIPE_DURATION)
					{
						if(xDiff > yDiff) // For slice colors
						{
							// indexColors cycles 0 to 4.
							if(indexColors < 4) indexColors++;
							else indexColors = 0;
							// getListColors draws a new random start offset, so each horizontal
							// swipe shifts the palette.
							chartColors = getListColors();
						}
						else // For background
						{
							// chartBackground cycles 0 to 3. changeBackground only alters colors
							// for 0 and 1; 2 and 3 keep the current ones.
							if(chartBackground < 3) chartBackground++;
							else chartBackground = 0;
							changeBackground();
						}
						invalidate();
					}
				}
				break;

			case MotionEvent.ACTION_POINTER_UP :
				mode = DRAG;
				previousTranslateX = translateX;
				previousTranslateY = translateY;
				break;

			case MotionEvent.ACTION_MOVE :
				translateX = event.getX() - startX;
				translateY = event.getY() - startY;
				double distance = Math.sqrt(Math.pow((event.getX() - (startX + previousTranslateX)), 2)
						+ Math.pow(event.getY() - (startY + previousTranslateY), 2) * 1);

				if(distance > 0) dragged = true;
				break;
		}
		// The scale detector gets every event after the mode is updated, including events already
		// handled above.
		gestureDetector.onTouchEvent(event);

		// Check if the image is being dragged or zoomed.
		if((mode == DRAG && scaleFactor != 1f && dragged) || mode == ZOOM)
		{
			invalidate();
		}
		return true;
	}

	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
	{
		@Override
		public boolean onScale(ScaleGestureDetector detector)
		{
			scaleFactor *= detector.getScaleFactor();
			// Don't let the object get too small or too large.
			scaleFactor = Math.max(1f, Math.min(scaleFactor, 5.0f));
			return true;
		}
	}
}
