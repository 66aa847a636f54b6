/*
 * Shows a dialog with a color ring, a central swatch button and three red/green/blue text fields
 * for choosing a color. Touching the ring turns the touch angle into an interpolated color through
 * calcColor, fills the swatch and writes the channels into the fields. Typing in a field reads all
 * three fields back through setColor and repaints the swatch. Both paths share the inner view's
 * _buttonPaint as the current color. Releasing a touch that began and ends on the swatch passes
 * its color to the caller's listener and dismisses the dialog.
 */
package com.dalrevio.moneydroid.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.FloatMath;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dalrevio.android.moneydroid.R;
import com.dalrevio.moneydroid.util.MDLog;
import com.dalrevio.moneydroid.util.Screen;

public class ColorPickerDialogCircle extends Dialog {
	public static final String tag = ColorPickerDialogCircle.class
			.getSimpleName();

	// Dialog GUI objects
	EditText r_et = new EditText(getContext());
	/**
	 * Field initializers like these run after the Dialog constructor has stored the context, so
	 * getContext() already returns it here; onCreate later limits each field to three characters.
	 */
	EditText b_et = new EditText(getContext());
	EditText g_et = new EditText(getContext());


	/**
	 * Receives the chosen color as an ARGB int.
	 */
	public interface OnColorSetListener {
		void onColorSet(int color);
	}

	/**
	 * Color the swatch starts with; onCreate reads it once when it builds the ring view.
	 */
	private int _initColor;

	private OnColorSetListener _OnColorSetListener;

	/**
	 * Created in onCreate; setColor writes into its paint directly.
	 */
	ColorPickerView _cpv;

	/**
	 * Construct a new color picker dialog.
	 */
	public ColorPickerDialogCircle(Context ctx, int color,
			OnColorSetListener l) {
		super(ctx);
		_OnColorSetListener = l;
		_initColor = color;
	}

	/**
	 * Interpolates linearly between color stops: rad in 0..1 picks a pair of neighbouring stops
	 * and the fraction between them. With nine stops p = rad * 8; for rad 0.25, p is 2.0, so i =
	 * 2, the fraction is 0 and the result is exactly colors[2]; for rad 0.3125, p is 2.5 and each
	 * channel lands halfway between colors[2] and colors[3].
	 */
	private int calcColor(int[] colors, float rad) {
		float p = rad * (colors.length - 1);
		int i = (int) p;
		p -= i;

		int color1 = colors[i];
		int color2 = colors[i + 1];
		int alpha = fadeColor(Color.alpha(color1), Color.alpha(color2), p);
		int red = fadeColor(Color.red(color1), Color.red(color2), p);
		int green = fadeColor(Color.green(color1), Color.green(color2), p);
		int blue = fadeColor(Color.blue(color1), Color.blue(color2), p);

		return Color.argb(alpha, red, green, blue);
	}

	/**
	 * The scaled difference is rounded, so fading from 255 to 0 at 0.5 gives Math.round(-127.5) =
	 * -127, plus 255 = 128.
	 */
	private int fadeColor(int startColor, int endColor, float percent) {
		return Math.round((endColor - startColor) * percent) + startColor;
	}

	public int getInitColor() {
		return _initColor;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is set, so this comes before
		// super.onCreate and setContentView.
		Window w = getWindow();
		w.requestFeature(Window.FEATURE_LEFT_ICON);

		super.onCreate(savedInstanceState);

		// Wraps the caller's listener so that a confirmed pick also closes the dialog.
		OnColorSetListener l = new OnColorSetListener() {

			@Override
			public void onColorSet(int color) {
				_OnColorSetListener.onColorSet(color);
				dismiss();
			}

		};
		// create main layout
		_cpv = new ColorPickerView(this.getContext(), _initColor, l);

		LinearLayout ll_main = new LinearLayout(this.getContext());
		ScrollView sv = new ScrollView(this.getContext());

		ll_main.setOrientation(LinearLayout.VERTICAL);
		ll_main.setHorizontalGravity(Gravity.CENTER_HORIZONTAL);
		ll_main.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		ll_main.setPadding(10, 10, 10, 10);

		LinearLayout ll_rgb = new LinearLayout(this.getContext());
		ll_rgb.setOrientation(LinearLayout.HORIZONTAL);
		ll_rgb.setHorizontalGravity(Gravity.CENTER_HORIZONTAL
				| Gravity.CENTER_VERTICAL);
		ll_rgb.setPadding(0, 10, 0, 0);

		Screen res = new Screen(getContext());

		// Three characters are enough for any channel value from 0 to 255.
		InputFilter[] filter = new InputFilter[1];
		filter[0] = new InputFilter.LengthFilter(3);

		LayoutParams lp_wrap = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		lp_wrap.width = res.getPixels(50);

		r_et.setLayoutParams(lp_wrap);
		g_et.setLayoutParams(lp_wrap);
		b_et.setLayoutParams(lp_wrap);

		r_et.setSingleLine();
		g_et.setSingleLine();
		b_et.setSingleLine();

		r_et.setFilters(filter);
		g_et.setFilters(filter);
		b_et.setFilters(filter);

		r_et.setWidth(10);

		// All three fields share one listener, so a key in any of them recomputes the color from
		// all three fields.
		r_et.setOnKeyListener(OnKeyListener);
		g_et.setOnKeyListener(OnKeyListener);
		b_et.setOnKeyListener(OnKeyListener);

		TextView r_tv = new TextView(this.getContext());
		r_tv.setText(getContext().getString(R.string.colorpicker_red));
		TextView g_tv = new TextView(this.getContext());
		g_tv.setText(getContext().getString(R.string.colorpicker_green));
		TextView b_tv = new TextView(this.getContext());
		b_tv.setText(getContext().getString(R.string.colorpicker_blue));

		ll_rgb.addView(r_tv);
		ll_rgb.addView(r_et);
		ll_rgb.addView(g_tv);
		ll_rgb.addView(g_et);
		ll_rgb.addView(b_tv);
		ll_rgb.addView(b_et);

		// Ring view above, channel row below, both inside a ScrollView so the content can scroll
		// when it is taller than the window.
		ll_main.addView(_cpv);
		ll_main.addView(ll_rgb);

		sv.addView(ll_main);

		setContentView(sv);
		setTitle(this.getContext().getString(R.string.colorpicker_title));
		w.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
				R.drawable.eyedropper);
	}

	/**
	 * Called for each key event before the field handles it; returning false leaves the key for
	 * the field to process.
	 */
	private View.OnKeyListener OnKeyListener = new View.OnKeyListener() {

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			setColor();
			return false;
		}
	};

	/**
	 * A field that is empty or not a number counts as 0 and is logged. Only the swatch paint
	 * changes; the fields keep their text. For example, "300", "abc" and "-5" give 255, 0 and 0
	 * after clamping.
	 */
	private void setColor() {
		int r = 0, g = 0, b = 0;

		try {
			r = Integer.parseInt(r_et.getText().toString());
		} catch (Exception e) {
			MDLog.e(tag, "r: " + e.toString());
		}
		try {
			g = Integer.parseInt(g_et.getText().toString());
		} catch (Exception e) {
			MDLog.e(tag, "g: " + e.toString());
		}
		try {
			b = Integer.parseInt(b_et.getText().toString());
		} catch (Exception e) {
			MDLog.e(tag, "b: " + e.toString());
		}

		// Each channel is kept in 0..255 so it cannot spill into its neighbour's bits.
		int color = Color.rgb(Math.max(0, Math.min(r, 255)), Math.max(0, Math.min(g, 255)),
				Math.max(0, Math.min(b, 255)));
		_cpv._buttonPaint.setColor(color);
		_cpv.invalidate();
	}

	/**
	 * Writes the color's channels as decimal text; alpha is dropped.
	 */
	private void setColorBoxes(int color) {
		r_et.setText(String.valueOf(Color.red(color)));
		g_et.setText(String.valueOf(Color.green(color)));
		b_et.setText(String.valueOf(Color.blue(color)));
	}

	/**
	 * Updates both the stored start color and the fields. The ring view reads _initColor only in
	 * onCreate, so a call after onCreate leaves the swatch unchanged.
	 */
	public void setInitColor(int initColor) {
		_initColor = initColor;
		setColorBoxes(initColor);
	}

	/**
	 * Square view that draws the sweep-gradient ring and the swatch. Its size comes from the
	 * display, not from the layout's measure specs.
	 */
	private class ColorPickerView extends View {
		private Paint _paint;
		private Paint _buttonPaint;
		private OnColorSetListener _OnColorChangedListener;
		private final int[] _colors;
		/**
		 * CENTER_X is both the center coordinate and half the view's side.
		 */
		private final int CENTER_X;
		private final int CENTER_Y;

		private static final float PI = 3.1415927f;
		private static final int BUTTON_RADIUS = 40;
		/**
		 * _checkButton marks a gesture that started on the swatch; _buttonPressed says whether the
		 * finger is currently inside the swatch.
		 */
		private boolean _buttonPressed;
		private boolean _checkButton;

		ColorPickerView(Context c, int color, OnColorSetListener l) {
			super(c);

			// Takes a third of the smaller display side. On a 720 x 1280 display w is 237 and h is
			// 422, so CENTER_X is 237 and the view is 474 pixels square.
			int w = (int) (ColorPickerDialogCircle.this.getWindow().getWindowManager().getDefaultDisplay()
					.getWidth() * 0.33f);
			int h = (int) (ColorPickerDialogCircle.this.getWindow().getWindowManager().getDefaultDisplay()
					.getHeight() * 0.33f);
			CENTER_X = (w < h) ? w : h;
			CENTER_Y = CENTER_X;

			_OnColorChangedListener = l;
			// The last stop repeats the first, so the end of the sweep meets its start.
			_colors = new int[] { 0xFFFF0000, 0xFF00FF00, 0xFF0000FF,
					0xFFFFFF00, 0xFFFF00FF, 0xFF00FFFF, 0xFFFFFFFF, 0xFF000000,
					0xFFFF0000 };
			// The gradient is centered at the origin because onDraw translates the canvas to the
			// view center before drawing.
			Shader shader = new SweepGradient(0, 0, _colors, null);

			_buttonPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			// The stroke width of 20 matters only for the halo drawn in onDraw; the swatch itself
			// uses the default fill style.
			_buttonPaint.setStrokeWidth(20);
			_buttonPaint.setColor(color);

			_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			_paint.setShader(shader);
			_paint.setStyle(Paint.Style.STROKE);
			_paint.setStrokeWidth(50);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			// Insets the ring by half its 50-pixel stroke so its outer edge meets the view bounds;
			// for example r = 237 - 25 = 212.
			float r = CENTER_X - _paint.getStrokeWidth() * 0.5f;

			canvas.translate(CENTER_X, CENTER_X);

			canvas.drawOval(new RectF(-r, -r, r, r), _paint);
			canvas.drawCircle(0, 0, BUTTON_RADIUS, _buttonPaint);

			// Draws a halo around the swatch while a swatch gesture is active: opaque while the
			// finger is inside, faint (alpha 0x66) otherwise. setAlpha changes the paint's color,
			// so the saved color c is restored afterwards along with the fill style.
			if (_checkButton) {
				int c = _buttonPaint.getColor();
				_buttonPaint.setStyle(Paint.Style.STROKE);

				if (_buttonPressed)
					_buttonPaint.setAlpha(0xFF);
				else
					_buttonPaint.setAlpha(0x66);

				canvas.drawCircle(0, 0, BUTTON_RADIUS
						+ _buttonPaint.getStrokeWidth(), _buttonPaint);

				_buttonPaint.setStyle(Paint.Style.FILL);
				_buttonPaint.setColor(c);
			}
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// Ignores the measure specs and always asks for a square of side 2 * CENTER_X.
			setMeasuredDimension(CENTER_X * 2, CENTER_Y * 2);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// Coordinates are taken relative to the center; a touch counts as inside the swatch
			// when its distance is at most 40 pixels.
			float x = event.getX() - CENTER_X;
			float y = event.getY() - CENTER_Y;
			boolean inCenter = FloatMath.sqrt(x * x + y * y) <= BUTTON_RADIUS;

			switch (event.getAction()) {
			// On down, remembers whether the gesture began on the swatch.
			case MotionEvent.ACTION_DOWN:
				_checkButton = inCenter;
				if (inCenter) {
					_buttonPressed = true;
					invalidate();
				}
				// falls through so a touch on the ring picks a color at once
			case MotionEvent.ACTION_MOVE:
				if (_checkButton) {
					if (_buttonPressed != inCenter) {
						_buttonPressed = inCenter;
						invalidate();
					}
				} else {
					// atan2 returns -π..π with y pointing down; dividing by 2π and adding 1 to
					// negative values maps it to 0..1. A touch straight below the center gives
					// π/2, so rad is 0.25; a touch straight above gives -0.25, which becomes 0.75.
					float rad = (float) Math.atan2(y, x) / (PI * 2);
					if (rad < 0)
						rad += 1;

					int color = calcColor(_colors, rad);

					setColorBoxes(color);
					_buttonPaint.setColor(color);
					invalidate();
				}
				break;
			// Only a gesture that began on the swatch can confirm; releasing outside the swatch
			// ends it without picking.
			case MotionEvent.ACTION_UP:
				if (_checkButton) {
					if (inCenter)
						_OnColorChangedListener.onColorSet(_buttonPaint
								.getColor());

					_checkButton = false;
					invalidate();
				}
				break;
			}
			// Consuming every event keeps MOVE and UP events coming to this view.
			return true;
		}
	}
}
