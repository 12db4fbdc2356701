package ir.oblenix.clubico.utility;

import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.view.Gravity;
import android.view.View;

import androidx.core.content.ContextCompat;

import java.util.Arrays;

public class ViewUtils {

    public static Drawable generateBackgroundWithShadow(View view
            , int backgroundColor
            , final float cornerRadius
            , int shadowColor
            , final float shadowSize
            , int shadowGravity) {


        // Shadow size is truncated to whole pixels, e.g. 4.7 becomes 4.
        int ssize = (int) shadowSize;

        shadowColor = ContextCompat.getColor(view.getContext(), shadowColor);
        backgroundColor = ContextCompat.getColor(view.getContext(), backgroundColor);

        // Calculate the corners radius
        final float[] outerRadii = new float[8];
        // Eight values give an x and y radius for each of the four corners, all equal here.
        Arrays.fill(outerRadii, cornerRadius);

        // Create a rectangular paint
        Paint rectPaint = new Paint();
        rectPaint.setStyle(Paint.Style.FILL);
        rectPaint.setShadowLayer(cornerRadius, 0, 0, 0);


        // Rectangular padding
        Rect rectPadding = new Rect();

        // Set the padding according to the gravity
        rectPadding.left = ssize;
        rectPadding.right = ssize;

        int shapeYOffset = 0; //to offset shape drawable to fit shadow layer
        switch (shadowGravity) {
            case Gravity.CENTER:
                rectPadding.top = ssize;
                rectPadding.bottom = ssize;
                shapeYOffset = 0;
                break;
            case Gravity.TOP:
                // TOP doubles the top padding, e.g. ssize 6 gives top 12, bottom 6, and shifts the
                // shadow up by 6 * -1 / 3 = -2.
                rectPadding.top = ssize * 2;
                rectPadding.bottom = ssize;
                shapeYOffset = (ssize * -1) / 3;
                break;
            default:
                rectPadding.top = ssize;
                rectPadding.bottom = ssize;
                // Any gravity other than CENTER or TOP shifts the shadow down, e.g. ssize 8 gives
                // offset 2.
                shapeYOffset = ssize / 4;
                break;
        }

        // Rectangular shape
        RoundRectShape rectShape = new RoundRectShape(outerRadii, null, null);

        // Rectangle shape with shadow
        ShapeDrawable rectShapeDrawable = new ShapeDrawable();

        // Set the padding
        rectShapeDrawable.setPadding(rectPadding);
        // Set the background color
        rectShapeDrawable.getPaint().setColor(backgroundColor);
        // Set the shadow color
        rectShapeDrawable.getPaint().setShadowLayer(cornerRadius / 3, 0, shapeYOffset, shadowColor);


        // Shadow layers on a shape are drawn only with software rendering, so the whole view is
        // switched to a software layer.
        view.setLayerType(View.LAYER_TYPE_SOFTWARE, rectShapeDrawable.getPaint());
        // Sets the rectangle  shape
        rectShapeDrawable.setShape(rectShape);


        // Wrap the shape in a layer inset by the shadow size
        LayerDrawable drawable = new LayerDrawable(new Drawable[]{rectShapeDrawable});
        drawable.setLayerInset(0, ssize, ssize, ssize, ssize);

        return drawable;
    }
}
