/*
 * A radio button that paints a rounded rectangle and a white, wrapped label over the standard
 * drawing. setTextForButton stores the label and requests a redraw. setBGForButton only changes
 * which background colour the next draw uses. The float drawRoundRect overload needs API 21, which
 * the draw method is targeted at.
 */
package in.opinionated.app.ux;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;
import android.widget.RadioButton;

import in.opinionated.app.R;

public final class LabeledRadioButton extends RadioButton {
    /**
     * 0 selects the option_unselected colour resource; any other value selects a fixed parsed
     * colour.
     */
    int backgroundStyle;
    String buttonText;
    Context mContext;

    public LabeledRadioButton(final Context context) {
        super(context);
        mContext = context;
    }

    public final void setTextForButton(String text) {
        this.buttonText = text;
        invalidate();
    }

	public final void setBGForButton(final int backgroundStyle) {
		// No invalidate here, so a new style shows only after some other redraw.
		this.backgroundStyle = backgroundStyle;
    }

	// Draws a rounded background over the button, then the label text on top.
	@Override
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	protected final void onDraw(final Canvas canvas) {
        // The base drawing runs first, so the rectangle painted afterwards covers the standard
        // radio visuals.
        super.onDraw(canvas);
        float left = 0.0f;
        float top = 0.0f;
        float right = (float) getWidth();
        float bottom = (float) getHeight();
        // The corner radius is in raw pixels, not scaled by density.
        float radiusX = 10.0f;
        float radiusY = 10.0f;
		final TextPaint textPaint = new TextPaint();
        textPaint.setColor(Color.WHITE);
		Context context = getContext();
        int unit = TypedValue.COMPLEX_UNIT_SP;
        float textSize = 18.0f;
        Resources resources = context == null ? Resources.getSystem() : context.getResources();
        // Converts 18sp to pixels using the display's scaled density; at a scaled density of 2.0
        // this gives 36px.
        textPaint.setTextSize(TypedValue.applyDimension(unit, textSize, resources.getDisplayMetrics()));
		// Wraps the label to the view's full width, with default line spacing and font padding
		// included, drawn from the top-left corner.
		final StaticLayout layout = new StaticLayout(buttonText, textPaint, getWidth(), Layout.Alignment.ALIGN_NORMAL, 1.0f, 1.0f, true);
		final Paint backgroundPaint = new Paint();
        if (backgroundStyle == 0) {
            backgroundPaint.setColor(mContext.getResources().getColor(R.color.option_unselected));
            canvas.drawRoundRect(left, top, right, bottom, radiusX, radiusY, backgroundPaint);
        } else {
            backgroundPaint.setColor(Color.parseColor("#67653B"));
            canvas.drawRoundRect(left, top, right, bottom, radiusX, radiusY, backgroundPaint);
        }
        // Drawn last so the label sits on top of the background.
        layout.draw(canvas);
    }
}
