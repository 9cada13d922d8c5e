/*
 * Draws a ring-shaped progress gauge: a full background ring and, over it, an arc from the top
 * that sweeps clockwise in proportion to progress / maxProgress, with an optional "progress/max"
 * label in the centre. Each ring is stroked with a vertical two-colour gradient. The constructor
 * reads colours, sizes and the starting value from attributes, and onMeasure then builds the
 * bounds and paints that onDraw relies on. A progress change either jumps sweepAngle straight to
 * its target or runs a ValueAnimator that moves it from startAngle to targetAngle, redrawing on
 * every frame.
 */
package com.dorvalia.LinkAid.support;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import androidx.core.content.ContextCompat;

import com.dorvalia.LinkAid.IconIds;
import com.dorvalia.LinkAid.R;

/**
 * Circular progress view drawn with gradient-filled arcs.
 */
public class ArtCircleProgress extends View {

    /**
     * Angle in degrees where the current animation starts; sweepAngle is the angle drawn now and
     * targetAngle the one it is heading for.
     */
    private float startAngle;

    private float sweepAngle;

    private float targetAngle;

    private float strokeWidth;

    /**
     * Extra margin between the view edge and the ring, added to 20% of the half size in
     * initPaints.
     */
    private float inset;

    private int progress = 70;

    private int maxProgress = 100;

    private int backgroundColorTop;

    private int backgroundColorBottom;

    private int progressColorTop;

    private int progressColorBottom;

    private int animationDuration;

    private boolean animated;

    private Paint progressPaint;

    private Paint textPaint;

    private Paint backgroundPaint;

    private int textColor;

    private float textSize;

    private RectF arcBounds;

    private Path progressPath;

    private Path backgroundPath;

    private ValueAnimator animator;

    private boolean showText;

    private int width;

    private int height;

    private int halfWidth;

    private int halfHeight;

    private int textX;

    private int textY;

    public ArtCircleProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        progressPath = new Path();
        backgroundPath = new Path();
        readAttributes(context, attrs);
    }

    private void setAnimatedSweep(float value) {
        // Linear blend driven by the animator's 0..1 value: start 90, target 270 and value 0.5
        // give 180 degrees.
        sweepAngle = startAngle + (targetAngle - startAngle) * value;
        invalidate();
    }

    private void readAttributes(Context context, AttributeSet attrs) {

        // Attributes are read by position in the IconIds.icons array, so each index here must
        // match that array's order; each getter falls back to the default shown when the attribute
        // is absent.
        TypedArray attributes = context.obtainStyledAttributes(attrs, IconIds.icons);

        progressColorTop = attributes.getColor(
                8,
                ContextCompat.getColor(context, R.color.circle_progress_top));
        progressColorBottom = attributes.getColor(
                7,
                ContextCompat.getColor(context, R.color.circle_progress_bottom));
        animated = attributes.getBoolean(1, true);
        progress = attributes.getInteger(6, 0);
        maxProgress = attributes.getInteger(4, 100);
        animationDuration = attributes.getInteger(0, 2000);
        textColor = attributes.getColor(12,
                ContextCompat.getColor(context, R.color.dark_grey));
        textSize = attributes.getDimension(14, 40);
        showText = attributes.getBoolean(13, true);
        inset = attributes.getDimension(11, 20);
        strokeWidth = attributes.getDimension(9, 10);
        backgroundColorTop = attributes.getColor(3,
                ContextCompat.getColor(context, R.color.circle_background_top));
        backgroundColorBottom = attributes.getColor(2,
                ContextCompat.getColor(context, R.color.circle_background_bottom));
        attributes.recycle();

        if (animated) {
            // Example: progress 45 of 100 gives 45 * 360 / 100 = 162 degrees, animated from 0 on
            // first display.
            targetAngle = (float) (progress * 360) / maxProgress;
            startAnimation(true);
        } else {
            jumpToProgress();
        }

    }

    private void jumpToProgress() {
        startAngle = sweepAngle;
        targetAngle = (float) (progress * 360) / maxProgress;
        sweepAngle = targetAngle;
        invalidate();
    }

    private void initPaints() {
        // Bounds sit inset plus 20% of the half size in from each edge: for a 400-pixel view with
        // inset 20 that is 20 + 40 = 60, giving a box from 60 to 340.
        float top = inset + halfHeight * 0.2f;
        float left = inset + halfWidth * 0.2f;

        arcBounds = new RectF(left, top, width - left, height - top);

        // The gradient runs top to bottom across the whole view height, so the ring's colour
        // changes with vertical position rather than with angle.
        LinearGradient lgBg = new LinearGradient(0, 0, 0, height,
                backgroundColorTop, backgroundColorBottom, Shader.TileMode.REPEAT);

        backgroundPaint = new Paint();
        backgroundPaint.setShader(lgBg);
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setStrokeCap(Paint.Cap.BUTT);
        backgroundPaint.setStyle(Paint.Style.STROKE);

        backgroundPaint.setStrokeWidth(strokeWidth);
        backgroundPaint.setColor(Color.BLACK);

        LinearGradient lgProgress = new LinearGradient(0, 0, 0, height,
                progressColorTop, progressColorBottom, Shader.TileMode.REPEAT);
        progressPaint = new Paint();
        progressPaint.setShader(lgProgress);
        progressPaint.setAntiAlias(true);
        progressPaint.setStrokeCap(Paint.Cap.BUTT);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(strokeWidth);
        progressPaint.setColor(Color.BLACK);

    }

    private void initTextPaint() {
        textPaint = new Paint();
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(textSize);
        textPaint.setColor(textColor);
    }

    public void setProgress(int progress, boolean animated) {
        // Only values above the maximum are clamped, and the target angle follows from the clamped
        // value.
        this.progress = progress > maxProgress ? maxProgress : progress;
        if (animated) {
            this.targetAngle = (float) (this.progress * 360) / maxProgress;
            // Animates from the angle currently shown, so an update during an animation continues
            // from there instead of restarting at zero.
            startAnimation(false);
        } else {
            jumpToProgress();
        }
    }

    public void setMaxProgress(int max) {
        // A zero maximum is replaced by 100 so the angle division always has a non-zero divisor;
        // the change is shown without animation.
        this.maxProgress = max != 0 ? max : 100;
        this.progress = this.progress > maxProgress ? maxProgress : progress;
        jumpToProgress();
    }

    public void startAnimation(boolean jumpFirst) {
        this.startAngle = jumpFirst ? 0 : sweepAngle;
        // A running animator is cancelled first so two animators never write sweepAngle at the
        // same time.
        if (animator != null && animator.isRunning()) {
            animator.cancel();
        }
        animator = ValueAnimator.ofFloat(0, 1);
        animator.setDuration(animationDuration);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setAnimatedSweep((Float) animation.getAnimatedValue());
            }
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {

        progressPath.reset();
        // A full circle uses addOval because arcTo treats its sweep modulo 360, so a 360-degree
        // sweep would draw nothing.
        if (sweepAngle == 360) {
            progressPath.addOval(arcBounds, Path.Direction.CW);
        } else {
            // 270 degrees is the top of the oval, and a positive sweep runs clockwise.
            progressPath.arcTo(arcBounds, 270, sweepAngle);
        }


        backgroundPath.reset();
        backgroundPath.addOval(arcBounds, Path.Direction.CW);

        if (showText) {
            canvas.drawText(progress + "/" + maxProgress, textX, textY, textPaint);
        }

        // The background ring is drawn first so the progress arc is painted over it.
        canvas.drawPath(backgroundPath, backgroundPaint);
        canvas.drawPath(progressPath, progressPaint);

        super.onDraw(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        width = MeasureSpec.getSize(widthMeasureSpec);
        // The width spec is used for both sides, so the drawing area is a square as wide as the
        // available width.
        height = MeasureSpec.getSize(widthMeasureSpec);
        halfWidth = width / 2;
        halfHeight = height / 2;
        // Bounds and paints depend on the size, so they are rebuilt on every measure pass; onDraw
        // needs them to exist.
        initPaints();
        if (showText) {
            initTextPaint();
            textX = width / 2;
            // Centres the glyphs vertically. Ascent is negative, so with ascent -30 and descent 8
            // the baseline moves 11 below the centre, giving 211 for a height of 400.
            textY = (int) (height / 2 - (textPaint.descent() + textPaint.ascent()) / 2);
        }
        setMeasuredDimension(widthMeasureSpec, widthMeasureSpec);
    }

}
