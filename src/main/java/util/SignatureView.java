package util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A field the user signs on with a finger. The signature is kept as text: strokes separated by
 * ';', each a list of "x,y" points separated by spaces.
 */
public class SignatureView extends View {
	/** Whether it holds a signature. */
	public boolean confirmed;
	/** The signature as text. */
	public String text = "";
	public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public SignatureView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.BLACK);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(4);
		setBackgroundColor(Color.WHITE);
		setMinimumHeight(300);
	}

	public void setSignature(String signature) {
		text = signature == null ? "" : signature;
		confirmed = !text.isEmpty();
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		String point = (int) event.getX() + "," + (int) event.getY();
		if (event.getAction() == MotionEvent.ACTION_DOWN)
			setSignature(text.isEmpty() ? point : text + ";" + point);
		else if (event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_UP)
			setSignature(text + " " + point);
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Path path = new Path();
		for (String stroke : text.split(";")) {
			String[] points = stroke.trim().split(" ");
			for (int i = 0; i < points.length; i++) {
				String[] xy = points[i].split(",");
				if (xy.length != 2) continue;
				float x = Float.parseFloat(xy[0]), y = Float.parseFloat(xy[1]);
				if (i == 0) path.moveTo(x, y);
				else path.lineTo(x, y);
			}
		}
		canvas.drawPath(path, paint);
	}
}
