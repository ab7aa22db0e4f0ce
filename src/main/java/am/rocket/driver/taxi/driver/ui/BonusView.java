/*
 * Draws a stack of progress rows, one for each Model. setModelList swaps the list and asks for a
 * new measure and a redraw. onMeasure requests rowHeight times the number of models. onDraw walks
 * the list from the top, stepping down by that same rowHeight, so the drawn rows fill exactly the
 * measured height.
 */
package am.rocket.driver.taxi.driver.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * The progress of a bonus: one row per model, its title and text over a bar filled to its
 * percent (in the first colour, in the second once the goal is reached).
 */
public class BonusView extends View {

	public static class Model {
		final String _title;
		final String _text;
		final int _percent;
		final int _color;
		final int _doneColor;

		public Model(String title, String text, int percent, int color, int doneColor) {
			_title = title;
			_text = text;
			_percent = percent;
			_color = color;
			_doneColor = doneColor;
		}

		public String getText() {
			return _text;
		}
	}

	private final Paint _textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint _barPaint = new Paint();
	private final float _barHeight;
	private final float _padding;
	private List<Model> _models = new ArrayList<Model>();

	public BonusView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Sizes of 14sp for text, 8dp for the bar and 4dp for padding are turned into pixels once,
		// at construction, from the display metrics.
		_textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics()));
		_barHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
		_padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
	}

	public void setModelList(List<Model> models) {
		_models = models;
		// The measured height depends on how many models there are, so a new layout is needed as
		// well as a redraw.
		requestLayout();
		invalidate();
	}

	public List<Model> getModelList() {
		return _models;
	}

	private float rowHeight() {
		// One padding sits above the text and one below the bar, so a font spacing of 19px, a bar
		// of 8px and a padding of 4px give a 35px row.
		return _textPaint.getFontSpacing() + _barHeight + 2 * _padding;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize((int) Math.ceil(rowHeight() * _models.size()), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float width = getWidth();
		float top = 0;
		for (Model model : _models) {
			// ascent is negative, so subtracting it places the top of the text at top plus
			// padding.
			float baseline = top + _padding - _textPaint.ascent();
			_textPaint.setColor(Color.DKGRAY);
			canvas.drawText(model._title == null ? "" : model._title, 0, baseline, _textPaint);
			canvas.drawText(model._text, width - _textPaint.measureText(model._text), baseline, _textPaint);
			float barTop = top + _padding + _textPaint.getFontSpacing();
			_barPaint.setColor(Color.LTGRAY);
			canvas.drawRect(0, barTop, width, barTop + _barHeight, _barPaint);
			_barPaint.setColor(model._percent >= 100 ? model._doneColor : model._color);
			// Percent is clamped to 0..100 before scaling, so at a width of 200 a percent of 40
			// fills 80px, 150 fills all 200px and -5 leaves only the grey track.
			canvas.drawRect(0, barTop, width * Math.min(Math.max(model._percent, 0), 100) / 100f, barTop + _barHeight, _barPaint);
			top += rowHeight();
		}
	}
}
