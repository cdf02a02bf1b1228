/*
 * On each draw, builds a circle path centred in the view with a radius of half the shorter side.
 * It clips the canvas to that path and then lets ImageView draw.
 */
package calvera.app.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView whose content is drawn clipped to the largest circle that fits the view.
 */
public class ImageViewCircle extends ImageView {

    private Path clipPath = new Path();

    public ImageViewCircle(Context context) {
        super(context);
    }

    public ImageViewCircle(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageViewCircle(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The path is reset each time because the view's size can change between draws; otherwise
        // the circles would pile up in one path.
        clipPath.reset();
        // Example: a 200×100 view gives a centre of (100, 50) and a radius of 50.
        clipPath.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
    }
}
