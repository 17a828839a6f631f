/*
 * Draws a plain or rounded rectangle filled with a solid colour or a linear or radial gradient,
 * with an optional stroke and an optional soft shadow along the left, right and bottom edges. All
 * settings live in SGradientDrawableState, which doubles as the ConstantState, and the paints are
 * rebuilt from it by the state constructor. Every draw call recomputes the geometry from the
 * bounds in a fixed order: shadow inset, stroke and fill rectangles, then the gradient shader. It
 * then paints the shadow, stroke and fill, scaling paint alpha by the state alpha and restoring it
 * afterwards.
 */
package com.solrafen.norranex.ui.drawable;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

public class SGradientDrawable extends Drawable {
    public static final String TAG = SGradientDrawable.class.getSimpleName();
    /**
     * Its colour matters only while the state has no gradient colours; otherwise
     * recalculateGradientPoints gives it a shader.
     */
    private Paint fillPaint = new Paint();
    private Paint leftShadowPaint;
    private Paint bottomShadowPaint;
    private Paint rightShadowPaint;
    /**
     * Null means no stroke, and both geometry and draw check for null before using it.
     */
    private Paint strokePaint;
    private RectF drawingRect = new RectF();
    private RectF strokeRect = new RectF();
    private RectF gradientRect = new RectF();

    //corner shadow
    private Paint leftCornerShadowPaint;
    private Paint rightCornerShadowPaint;
    private RectF leftCornerShadowRect;
    private RectF rightCornerShadowRect;

    /**
     * The first gradient is used when the corner radius is positive, the second when it is zero;
     * resizeShadow makes the choice.
     */
    private int[] SNADOW_GRADIENT = {Color.BLACK, Color.TRANSPARENT};
    private int[] SNADOW_GRADIENT_2 = {0x56000000, Color.TRANSPARENT};
    private RectF bottomShadow;
    private RectF leftShadow;
    private RectF rightShadow;


    /**
     * newDrawable passes this same object to the new drawable and getConstantState returns it, so
     * drawables created this way share and mutate one state.
     */
    private SGradientDrawableState state;
    /**
     * Set by initShadow, cleared only by setShadow with a non-positive value; gates both shadow
     * resizing and shadow drawing.
     */
    private boolean hasShadow;


    /**
     * Does not run initializeWithState, so stroke and shadow paints appear only after setStroke or
     * setShadow.
     */
    public SGradientDrawable(GradientDrawable.Orientation orientation, int[] colors) {
        bottomShadow = new RectF();
        leftShadow = new RectF();
        rightShadow = new RectF();
        //rounded corner rects
        leftCornerShadowRect = new RectF();
        rightCornerShadowRect = new RectF();

        state = new SGradientDrawableState();
        state.setOrientation(orientation);
        state.setGradientColors(colors);
    }

    public SGradientDrawable(SGradientDrawableState sGradientDrawableState) {
        bottomShadow = new RectF();
        leftShadow = new RectF();
        rightShadow = new RectF();

        //rounded corner rects
        leftCornerShadowRect = new RectF();
        rightCornerShadowRect = new RectF();

        state = sGradientDrawableState;
        initializeWithState(sGradientDrawableState);
    }

    public SGradientDrawable() {
        // Null colours mean a solid fill in fillPaint's current colour.
        this(GradientDrawable.Orientation.TOP_BOTTOM, null);
    }

    private void initializeWithState(SGradientDrawableState state) {
        if (state.getGradientColors() == null) {
            fillPaint.setColor(state.getColor());
        }
        // Width defaults to -1, meaning no stroke; a width of 0 still creates a paint, which
        // Android draws as a hairline.
        if (state.getStrokeWidth() >= 0) {
            strokePaint = new Paint();
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setDither(true);
            strokePaint.setStrokeWidth(state.getStrokeWidth());
            strokePaint.setColor(state.getStrokeColor());
        }
        if (state.getShadow() > 0) {
            initShadow();
        }
    }


    /**
     * Recalculate the points of the drawable if gradient is used.
     *
     * @param canvas Canvas object depicting the current clip bounds.
     */
    private void recalculateGradientPoints(Canvas canvas) {
        // The shadow is taken out of the left, right and bottom edges only: bounds 0,0,100,50 with
        // shadow 4 give clip 4,0,96,46.
        Rect clip = new Rect(getBounds());
        if (hasShadow) {
            clip.set(clip.left + state.getShadow(), clip.top,
                    clip.right - state.getShadow(), clip.bottom - state.getShadow());
            resizeShadow(new RectF(clip), state.getCornerRadius(), state.getShadow());
        }
        float strokeOffset = 0;
        // Account for the stroke width if any.
        if (strokePaint != null) {
            // The stroke is centred on its path, so strokeRect is inset by half the width and the
            // fill by the full width. For width 2 and clip left 4, the stroke runs along 5 and the
            // fill starts at 6.
            strokeOffset = strokePaint.getStrokeWidth();
            float offset = strokeOffset / 2;
            strokeRect.set(clip.left + offset, clip.top + offset, clip.right - offset, clip.bottom - offset);
        }
        drawingRect.set(clip.left + strokeOffset, clip.top + strokeOffset, clip.right - strokeOffset, clip.bottom - strokeOffset);

        if (state.getGradientColors() != null) {
            if (state.getGradientType() == GradientDrawable.LINEAR_GRADIENT) {
                final GradientDrawable.Orientation orientation = state.getOrientation();
                switch (orientation) {
                    // gradientRect is not a rectangle but a start point (left, top) and end point
                    // (right, bottom) for the LinearGradient.
                    case TOP_BOTTOM: {
                        gradientRect.set(drawingRect.left, drawingRect.top,
                                drawingRect.left, drawingRect.bottom);
                        break;
                    }
                    case TR_BL:
                    case BL_TR:
                    case BR_TL:
                    case TL_BR:
                        calculateDiagonalOffsets(drawingRect, gradientRect, orientation);
                        break;
                    case RIGHT_LEFT:
                        gradientRect.set(drawingRect.right, drawingRect.top,
                                drawingRect.left, drawingRect.top);
                        break;
                    case LEFT_RIGHT:
                        gradientRect.set(drawingRect.left, drawingRect.top,
                                drawingRect.right, drawingRect.top);
                        break;
                    case BOTTOM_TOP:
                        gradientRect.set(drawingRect.left, drawingRect.bottom,
                                drawingRect.left, drawingRect.top);
                        break;
                }
                fillPaint.setShader(new LinearGradient(gradientRect.left, gradientRect.top, gradientRect.right, gradientRect.bottom, state.getGradientColors(), null, Shader.TileMode.CLAMP));
            } else if (state.getGradientType() == GradientDrawable.RADIAL_GRADIENT) {
                // The radial centre comes from the clip, not the stroke-inset drawingRect.
                float cx = clip.left + ((clip.right - clip.left) * .5f);
                float cy = clip.top + ((clip.bottom - clip.top) * .5f);
                // The radius is a fraction of the larger inner side: 0.5 on an 80x40 drawingRect
                // with no stroke gives 40. A stroke is subtracted again here on top of the inset
                // drawingRect already has.
                float radius = state.getGradientRadius();
                radius = radius * Math.max(drawingRect.width() - 2 * strokeOffset, drawingRect.height() - 2 * strokeOffset);
                // RadialGradient rejects a non-positive radius, so zero or less is replaced by a
                // tiny positive value.
                radius = radius <= 0 ? .001f : radius;
                fillPaint.setShader(new RadialGradient(cx, cy, radius, state.getGradientColors(), null, Shader.TileMode.CLAMP));
            }
        }
        fillPaint.setDither(true);
    }


    /**
     * Method for calculating the x and y offsets for the given rectangle to
     * depict the direction of given {@link GradientDrawable.Orientation} through
     * this rectangle.
     *
     * @param drawingRect The rectangle on which to draw.
     * @param gradientRect Receives the start and end points of the gradient.
     * @param orientation The orientation of this gradient.
     */
    private void calculateDiagonalOffsets(RectF drawingRect, RectF gradientRect, GradientDrawable.Orientation orientation) {
        // Places the gradient endpoints so the gradient line runs perpendicular to the opposite
        // diagonal, making both corners land exactly on the end colours. For width 4 and height 2,
        // dy = 12·2/40 = 0.6 and dx = 12·4/40 = 1.2, so TL_BR runs from (left+1.2, top-0.6) to
        // (right-1.2, bottom+0.6). A square gives dx = dy = 0, which is plain corner to corner.
        final float height = drawingRect.height();
        final float width = drawingRect.width();
        final float heightSquared = height * height;
        final float widthSquared = width * width;

        float dx = 0;
        float dy = 0;

        // Avoids dividing by zero for an empty rectangle, leaving the endpoints on the corners.
        if (!(width == 0 && height == 0)) {
            dy = (widthSquared - heightSquared) * height / ((widthSquared + heightSquared) * 2);
            dx = (widthSquared - heightSquared) * width / ((widthSquared + heightSquared) * 2);
        }

        switch (orientation) {
            case BL_TR: {
                gradientRect.set(drawingRect.left + dx, drawingRect.bottom + dy, drawingRect.right - dx, drawingRect.top - dy);
                break;
            }
            case BR_TL: {
                gradientRect.set(drawingRect.right - dx, drawingRect.bottom + dy, drawingRect.left + dx, drawingRect.top - dy);
                break;
            }
            case TL_BR: {
                gradientRect.set(drawingRect.left + dx, drawingRect.top - dy, drawingRect.right - dx, drawingRect.bottom + dy);
                break;
            }
            case TR_BL: {
                gradientRect.set(drawingRect.right - dx, drawingRect.top - dy, drawingRect.left + dx, drawingRect.bottom + dy);
                break;
            }
        }
    }

    /**
     * Adds the top bit to map alpha 0..255 onto a 0..256 scale, so state alpha 255 leaves paint
     * alpha unchanged. State alpha 128 gives scale 129, so paint alpha 255 becomes 255·129>>8 =
     * 128.
     */
    private int modulateAlpha(int alpha) {
        final int scale = state.getAlpha() + (state.getAlpha() >> 7);
        return alpha * scale >> 8;
    }

    @Override
    public void draw(Canvas canvas) {
        recalculateGradientPoints(canvas);
        if (hasShadow) {
            drawShadow(canvas);
        }
        final boolean haveStroke = strokePaint != null;
        final boolean isRound = state.getCornerRadius() != 0;

        // The original alphas are saved and restored at the end so repeated draws don't compound
        // the scaling.
        final int prevFillAlpha = fillPaint.getAlpha();
        final int prevStrokeAlpha = strokePaint != null ? strokePaint.getAlpha() : 0;

        final int currFillAlpha = modulateAlpha(prevFillAlpha);
        final int currStrokeAlpha = modulateAlpha(prevStrokeAlpha);

        final int fillAlpha = currFillAlpha;
        final int strokeAlpha = currStrokeAlpha;

        fillPaint.setAlpha(fillAlpha);
        if (haveStroke) {
            strokePaint.setAlpha(strokeAlpha);
        }
        if (isRound) {
            float inner;
            float outer;
            if (haveStroke) {

                // Insetting the radius by the stroke keeps the fill corner concentric with the
                // stroke: radius 10 and stroke 2 give outer 9 and inner 8. When the radius does
                // not exceed the stroke width, both become 0 and the corners are square.
                boolean hasRoundedCorners = state.getCornerRadius() > strokePaint.getStrokeWidth();

                inner = hasRoundedCorners ? state.getCornerRadius() - strokePaint.getStrokeWidth() : 0;

                outer = hasRoundedCorners ? state.getCornerRadius() - strokePaint.getStrokeWidth() / 2 : 0;

                // Clamping to half the shorter side keeps the corners from overlapping on small
                // rectangles.
                outer = Math.min(outer, Math.min(strokeRect.width(), strokeRect.height()) * 0.5f);
                canvas.drawRoundRect(strokeRect, outer, outer, strokePaint);
            } else {
                inner = state.getCornerRadius();
            }
            inner = Math.min(inner, Math.min(drawingRect.width(), drawingRect.height()) * 0.5f);
            canvas.drawRoundRect(drawingRect, inner, inner, fillPaint);
        } else {
            // Without rounding, the fill is drawn first and the stroke over it.
            canvas.drawRect(drawingRect, fillPaint);
            if (haveStroke) {
                canvas.drawRect(strokeRect, strokePaint);
            }
        }
        fillPaint.setAlpha(prevFillAlpha);
        if (haveStroke) {
            strokePaint.setAlpha(prevStrokeAlpha);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        // Invalidates only on an actual change to avoid needless redraws.
        if (state.getAlpha() != alpha) {
            state.setAlpha(alpha);
            invalidateSelf();
        }
    }

    /**
     * Visible only while gradient colours are null, since a shader installed on fillPaint
     * overrides the paint colour.
     */
    public void setColor(int color) {
        state.setColor(color);
        fillPaint.setColor(color);
        invalidateSelf();
    }

    public void setGradientRadius(float gradientRadius) {
        state.setGradientRadius(gradientRadius);
        invalidateSelf();
    }

    public void setGradientType(int gradient) {
        state.setGradientType(gradient);
        invalidateSelf();
    }

    /**
     * Only the fill is filtered; the stroke and shadow paints are left unchanged.
     */
    @Override
    public void setColorFilter(ColorFilter cf) {
        fillPaint.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        // Judged from the state alpha alone, not from the fill or gradient colours.
        return state.getAlpha() == 255 ? PixelFormat.OPAQUE : PixelFormat.TRANSLUCENT;
    }

    public void setCornerRadius(int cornerRadius) {
        state.setCornerRadius(cornerRadius);
        invalidateSelf();
    }

    public void setStroke(float width, int color) {
        if (strokePaint == null) {
            // Created anti-aliased here, whereas initializeWithState builds a dithered paint
            // without anti-aliasing.
            strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            strokePaint.setStyle(Paint.Style.STROKE);
        }
        strokePaint.setStrokeWidth(width);
        strokePaint.setColor(color);
        state.setStrokeWidth(width);
        state.setStrokeColor(color);

        invalidateSelf();
    }

    @Override
    public int getChangingConfigurations() {
        return super.getChangingConfigurations() | state.mChangingConfigurations;
    }

    @Override
    public ConstantState getConstantState() {
        // Records the current changing-configuration mask before returning the live state object.
        state.mChangingConfigurations = getChangingConfigurations();
        return state;
    }

    /**
     * A positive value rebuilds all shadow paints on each call; a non-positive one only clears the
     * flag, and the clip stops being inset on the next draw.
     */
    public void setShadow(int shadow) {
        if (shadow > 0) {
            initShadow();
        } else {
            hasShadow = false;
        }
        state.setShadow(shadow);
        invalidateSelf();
    }

    private void initShadow() {
        hasShadow = true;
        leftShadowPaint = new Paint();
        leftShadowPaint.setStyle(Paint.Style.FILL);

        rightShadowPaint = new Paint();
        rightShadowPaint.setStyle(Paint.Style.FILL);

        leftCornerShadowPaint = new Paint();
        leftCornerShadowPaint.setStyle(Paint.Style.FILL);
        rightCornerShadowPaint = new Paint();
        rightCornerShadowPaint.setStyle(Paint.Style.FILL);

        bottomShadowPaint = new Paint();
        bottomShadowPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Called before the fill and stroke, so the inner edges of the shadow strips are covered by
     * the shape.
     */
    private void drawShadow(Canvas canvas) {

        canvas.drawRect(bottomShadow, bottomShadowPaint);
        canvas.drawRect(leftShadow, leftShadowPaint);
        canvas.drawRect(rightShadow, rightShadowPaint);
        canvas.drawRect(leftCornerShadowRect, leftCornerShadowPaint);
        canvas.drawRect(rightCornerShadowRect, rightCornerShadowPaint);

    }

    /**
     * rect is the already-inset clip. The bottom strip runs between the corners below the shape,
     * the side strips run between the corners, and the corner squares reach cornerRadius+shadow
     * past the bottom. Rect 4,0,96,46 with corner 6 and shadow 4 gives bottom 10,40,90,50, left
     * 0,6,10,40, left corner 0,40,10,56 and right corner 90,40,106,56.
     */
    private void resizeShadow(RectF rect, int cornerRadius, int shadow) {
        int gradientRadius = cornerRadius + shadow;
        bottomShadow.set(rect.left + cornerRadius, rect.bottom - cornerRadius, rect.right - cornerRadius, rect.bottom + shadow);
        leftShadow.set(rect.left - shadow, rect.top + cornerRadius, rect.left + cornerRadius, rect.bottom - cornerRadius);
        rightShadow.set(rect.right - cornerRadius, rect.top + cornerRadius, rect.right + shadow, rect.bottom - cornerRadius);

        leftCornerShadowRect.set(rect.left - shadow, rect.bottom - cornerRadius, rect.left + cornerRadius, rect.bottom + gradientRadius);
        rightCornerShadowRect.set(rect.right - cornerRadius, rect.bottom - cornerRadius, rect.right + gradientRadius, rect.bottom + gradientRadius);

        // A negative side-strip height means the shape is shorter than two corner radii. The
        // bottom strip is then narrowed by shadow at each end, and the corner squares are moved
        // inward by shadow.
        if (leftShadow.height() < 0) {
            bottomShadow.set(bottomShadow.left + shadow, bottomShadow.top, bottomShadow.right - shadow, bottomShadow.bottom);
            leftCornerShadowRect.offsetTo(leftCornerShadowRect.left + shadow, leftCornerShadowRect.top);
            rightCornerShadowRect.offsetTo(rightCornerShadowRect.left - shadow, rightCornerShadowRect.top);
        }

        //setup shaders
        float haxis = leftShadow.width();
        // shadow > 0 whenever this runs, since hasShadow is only set through initShadow, so the
        // hypotenuse is never zero here.
        float vaxis = leftShadow.height();
        double angle = Math.sqrt(shadow * shadow + vaxis * vaxis);

        double cos = vaxis / angle;
        double sin = shadow / angle;
        int[] gradientColors = cornerRadius > 0 ? SNADOW_GRADIENT : SNADOW_GRADIENT_2;

        double leftX = leftShadow.left + haxis * cos;
        double leftY = leftShadow.bottom + haxis * sin;
        // Centre works out to (rect.left+cornerRadius, rect.bottom-cornerRadius), the inner point
        // of the rounded corner, fading out over cornerRadius+shadow.
        leftCornerShadowPaint.setShader(new RadialGradient(leftCornerShadowRect.left + gradientRadius, leftCornerShadowRect.top, gradientRadius, gradientColors, null, Shader.TileMode.CLAMP));
        // The left strip's gradient ends at its bottom-left corner, starting from that corner's
        // opposite side offset by haxis along the cos/sin direction.
        leftShadowPaint.setShader(new LinearGradient(Math.round(leftX), Math.round(leftY), leftShadow.left, leftShadow.bottom, gradientColors, null, Shader.TileMode.CLAMP));

        double rightX = rightShadow.left + haxis * cos;
        double rightY = rightShadow.bottom + haxis * -sin;

        rightShadowPaint.setShader(new LinearGradient(rightShadow.left, rightShadow.bottom, Math.round(rightX), Math.round(rightY), gradientColors, null, Shader.TileMode.CLAMP));

        // Centre works out to (rect.right-cornerRadius, rect.bottom-cornerRadius), mirroring the
        // left corner.
        rightCornerShadowPaint.setShader(new RadialGradient(rightCornerShadowRect.left, rightCornerShadowRect.top, gradientRadius, gradientColors, null, Shader.TileMode.CLAMP));
        // Vertical gradient from rect.bottom-cornerRadius down to rect.bottom+shadow, fading from
        // the shape outwards.
        bottomShadowPaint.setShader(new LinearGradient(bottomShadow.left, bottomShadow.top, bottomShadow.left, bottomShadow.bottom, gradientColors, null, Shader.TileMode.CLAMP));

    }

    /**
     * Plain holder for every drawable setting; the stroke colour, stroke width and
     * changing-configuration mask are public fields, and the rest use accessors.
     */
    public static class SGradientDrawableState extends Drawable.ConstantState {
        private int[] gradientColors;
        private int alpha = 0xFF;
        private GradientDrawable.Orientation orientation;
        private int cornerRadius = 0;
        public int strokeColor;
        private int color = Color.BLACK;
        public int mChangingConfigurations;
        /**
         * -1 is the sentinel for no stroke, checked in initializeWithState.
         */
        public float strokeWidth = -1;
        private float gradientRadius;
        private int gradientType = GradientDrawable.LINEAR_GRADIENT;
        /**
         * Pixel width taken from the left, right and bottom edges for the shadow; zero or less
         * means no shadow.
         */
        private int shadow;


        @Override
        public int getChangingConfigurations() {
            return 0;
        }

        @Override
        public Drawable newDrawable() {
            return new SGradientDrawable(this);
        }

        public int[] getGradientColors() {
            return gradientColors;
        }

        public void setGradientColors(int[] gradientColors) {
            this.gradientColors = gradientColors;
        }

        public int getAlpha() {
            return alpha;
        }

        public void setAlpha(int alpha) {
            this.alpha = alpha;
        }

        public GradientDrawable.Orientation getOrientation() {
            return orientation;
        }

        public void setOrientation(GradientDrawable.Orientation orientation) {
            this.orientation = orientation;
        }

        public int getCornerRadius() {
            return cornerRadius;
        }

        public void setCornerRadius(int cornerRadius) {
            this.cornerRadius = cornerRadius;
        }

        public float getStrokeWidth() {
            return strokeWidth;
        }

        public void setStrokeWidth(float strokeWidth) {
            this.strokeWidth = strokeWidth;
        }

        public int getStrokeColor() {
            return strokeColor;
        }

        public void setStrokeColor(int strokeColor) {
            this.strokeColor = strokeColor;
        }

        public int getColor() {
            return color;
        }

        public void setColor(int color) {
            this.color = color;
        }

        public float getGradientRadius() {
            return gradientRadius;
        }

        public void setGradientRadius(float gradientRadius) {
            this.gradientRadius = gradientRadius;
        }

        public int getGradientType() {
            return gradientType;
        }

        public void setGradientType(int gradientType) {
            this.gradientType = gradientType;
        }

        public void setShadow(int shadow) {
            this.shadow = shadow;
        }

        public int getShadow() {
            return shadow;
        }
    }
}
