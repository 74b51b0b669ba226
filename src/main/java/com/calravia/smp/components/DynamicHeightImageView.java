/*
 * Displays an image whose height follows its width by a set ratio, clipped to a shape with rounded
 * top corners. onMeasure takes the given width and sets the height to width times the ratio, and
 * falls back to ImageView's own measuring when the ratio is zero or negative. onDraw rebuilds the
 * clip path before each draw from a width-by-width rounded rectangle and a square-cornered
 * rectangle starting below the corner radius, then lets ImageView draw inside it.
 */
package com.calravia.smp.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;

public class DynamicHeightImageView extends ImageView{

    /** ratio, height/width. */
    private double mHeightRatio = 1.0;
    Path  clipPath = new Path();
    /**
     * Static, so it is shared by every instance; each constructor sets it to 5dp in pixels, which
     * is 10px at density 2.
     */
    public static float radius = 5;
    RectF roundedRect, squareRect;
    public DynamicHeightImageView(Context context) {
        super(context);
        // On versions from HONEYCOMB up to before LOLLIPOP the view draws in a software layer, so
        // that canvas.clipPath in onDraw takes effect where hardware acceleration does not support
        // clip paths.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP){
                this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
        }        radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
        // getWidth and getHeight are still 0 here; onDraw sets the real bounds on every draw, so
        // these lines only allocate the rectangles.
        roundedRect = new RectF(0,0,getWidth(),getHeight());
        squareRect = new RectF(0,radius,getWidth(),getHeight());
    }

    public DynamicHeightImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP){
                this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
        }
        radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
        roundedRect = new RectF(0,0,getWidth(),getHeight());
        squareRect = new RectF(0,radius,getWidth(),getHeight());
    }

    public void setHeightRatio(double ratio) {
        // Layout is requested only when the value changes, since the ratio takes effect only in
        // onMeasure.
        if (ratio != mHeightRatio) {
            mHeightRatio = ratio;
            requestLayout();
        }
    }

    public double getHeightRatio() {
        return mHeightRatio;
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mHeightRatio > 0.0) {
            // set the image views size
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // For example, a width of 400 with a ratio of 1.5 gives a height of 600; the height
            // spec is not consulted.
            int height = (int) (width * mHeightRatio);
            setMeasuredDimension(width, height);
        }
        else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {

        roundedRect.left = 0;
        roundedRect.top = 0;
        roundedRect.right = getWidth();
        // roundedRect is width by width and supplies the rounded corners. squareRect covers radius down to
        // the full height with square corners, so only the top corners stay rounded.
        roundedRect.bottom = getWidth();
        squareRect.left = 0;
        squareRect.top=radius;
        squareRect.right = getWidth();
        squareRect.bottom = getHeight();

        // rounded top corners, square bottom corners
        clipPath.reset();
        // Both shapes wind the same way, so the clip is their union.
        clipPath.addRoundRect(roundedRect, radius, radius, Path.Direction.CCW);
        clipPath.addRect(squareRect, Path.Direction.CCW);
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
    }
}
