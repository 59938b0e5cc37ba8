/*
 * Draws a pin's bubble into a new transparent ARGB bitmap: a rounded rectangle with a grey
 * outline, a triangular pointer centred under it, a bold title and a smaller line of text,
 * coloured light or dark by the style. Changing the style or the text sets requireReload, which
 * nothing in this class clears; width and height start at -1.
 */
package com.synera.api;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.TextPaint;

/**
 * The bubble shown over a pin: a title and a text.
 */
public class Popup {

	/** The height under the bubble's content that holds its pointer. */
	private static final int POINTER_AREA = 90;

	/**
	 * Both the pointer's base width and its depth, so its tip sits 30 px under the bubble.
	 */
	private static final int POINTER_HEIGHT = 30;

	/** -1: the map chooses. */
	public int width = -1;

	public int height = -1;

	public boolean requireReload = true;

	public int animationState = 0;

	private float density;

	private String title;

	private String text;

	private int popupStyle;

	public Popup(Resources resources, String title) {
		// Screen density scales the text sizes, so 18 and 14 act as dp values.
		this.density = resources.getDisplayMetrics().density;
		this.title = title;
	}

	/**
	 * @param popupStyle 0 for a light bubble with dark text, any other value for a dark bubble
	 *            with light text.
	 */
	public void setPopupStyle(int popupStyle) {
		this.popupStyle = popupStyle;
		requireReload = true;
	}

	public String getTitle() {
		return title;
	}

	public void setText(String text) {
		this.text = text;
		requireReload = true;
	}

	public boolean isRequireRecycle() {
		return true;
	}

	/**
	 * @return a bitmap w+20 wide and h+90 high: the bubble holding the title and the text, its
	 *         pointer below.
	 */
	public Bitmap createPopup(int w, int h) {
		// 20 extra width gives a 10 px margin on each side of text starting at x=10; for w=200 and
		// h=80 the bitmap is 220x170, the bubble fills y 0 to 80 and the pointer tip is at (110,
		// 110).
		Bitmap bitmap = Bitmap.createBitmap(w + 20, h + POINTER_AREA, Bitmap.Config.ARGB_8888);
		// Cleared to transparent so everything outside the bubble and its pointer shows the map.
		bitmap.eraseColor(0);
		Canvas canvas = new Canvas(bitmap);
		boolean light = popupStyle == 0;
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(light ? 0xFFFFFFFF : 0xFF303030);
		RectF bubble = new RectF(0, 0, w + 20, h);
		canvas.drawRoundRect(bubble, 10, 10, paint);
		Path pointer = new Path();
		pointer.moveTo((w + 20) / 2f - POINTER_HEIGHT / 2f, h);
		pointer.lineTo((w + 20) / 2f + POINTER_HEIGHT / 2f, h);
		pointer.lineTo((w + 20) / 2f, h + POINTER_HEIGHT);
		pointer.close();
		canvas.drawPath(pointer, paint);
		// The stroke is drawn after the filled pointer and only around the rectangle, so the
		// pointer has no border.
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(0xFF808080);
		canvas.drawRoundRect(bubble, 10, 10, paint);

		TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setColor(light ? 0xFF000000 : 0xFFFFFFFF);
		textPaint.setTextSize(18f * density);
		textPaint.setFakeBoldText(true);
		// The title baseline is one text size below a 10 px top margin; at density 2 the title
		// size is 36 and its baseline y=46, and the text's size 28 puts its baseline at 46+10+28 =
		// 84.
		float y = 10 + textPaint.getTextSize();
		if (title != null)
			canvas.drawText(title, 10, y, textPaint);
		textPaint.setFakeBoldText(false);
		textPaint.setTextSize(14f * density);
		if (text != null)
			canvas.drawText(text, 10, y + 10 + textPaint.getTextSize(), textPaint);
		return bitmap;
	}

}
