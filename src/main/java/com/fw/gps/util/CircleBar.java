package com.fw.gps.util;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.Locale;

/**
 * A ring gauge: a gray ring, a coloured arc for value/max (clockwise from the top), the value
 * with unit A after it in the middle, and unit B as a small label under it.
 */
public class CircleBar extends View {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();
	private int color = Color.rgb(61, 185, 216);
	private String unitA = "";
	private String unitB = "";
	private float maxNum = 100;
	private float value;
	private boolean decimals;
	private ValueAnimator animator;

	public CircleBar(Context context) {
		super(context);
	}

	public CircleBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setColor(int r, int g, int b) {
		color = Color.rgb(r, g, b);
		invalidate();
	}

	/** Unit shown right after the value, e.g. "V". */
	public void setUnitA(String unit) {
		unitA = unit == null ? "" : unit;
		invalidate();
	}

	/** Unit shown as a label under the value, e.g. "RPM". */
	public void setUnitB(String unit) {
		unitB = unit == null ? "" : unit;
		invalidate();
	}

	/** The value that fills the whole ring. */
	public void setMaxNum(float max) {
		maxNum = max;
		invalidate();
	}

	/** Animates from the shown value to value over ms milliseconds. */
	public void update(float value, int ms) {
		// A cancelled animator leaves value where it stopped, and the new one starts from there,
		// so the gauge never jumps.
		if (animator != null)
			animator.cancel();
		// Set from the target alone. A target of 12.5 shows one decimal for the whole run, while
		// 12 shows whole numbers.
		decimals = value != Math.rint(value);
		animator = ValueAnimator.ofFloat(this.value, value);
		animator.setDuration(ms);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			public void onAnimationUpdate(ValueAnimator a) {
				CircleBar.this.value = (Float) a.getAnimatedValue();
				invalidate();
			}
		});
		animator.start();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
				getHeight() - getPaddingTop() - getPaddingBottom());
		if (size <= 0)
			return;
		float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
		float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
		// The stroke is 1/12 of the side, and r keeps the ring's outer edge inside the square.
		// Size 120 gives stroke 10 and r 55.
		float stroke = size / 12;
		float r = (size - stroke) / 2;
		oval.set(cx - r, cy - r, cx + r, cy + r);

		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(stroke);
		// Round caps give the arc rounded ends, which reach a little past its sweep.
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setColor(Color.rgb(224, 224, 224));
		canvas.drawCircle(cx, cy, r, paint);
		// Clamped so values below 0 or above maxNum draw an empty or a full ring. maxNum <= 0
		// draws no arc.
		float part = maxNum > 0 ? Math.max(0, Math.min(1, value / maxNum)) : 0;
		// -90 degrees starts the arc at the top, and a positive sweep runs clockwise.
		paint.setColor(color);
		if (part > 0)
			canvas.drawArc(oval, -90, 360 * part, false, paint);

		paint.setStyle(Paint.Style.FILL);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(size / 5);
		// Locale.US keeps '.' as the decimal mark whatever the device language.
		String text = decimals ? String.format(Locale.US, "%.1f", value) : String.valueOf(Math.round(value));
		// Lowering the baseline by a third of the text size sits the digits roughly on the centre.
		canvas.drawText(text + unitA, cx, cy + paint.getTextSize() / 3, paint);
		if (unitB.length() > 0) {
			paint.setColor(Color.GRAY);
			paint.setTextSize(size / 9);
			canvas.drawText(unitB, cx, cy + size / 4, paint);
		}
	}
}
