/*
 * RelativeLayout that meets the BubbleStyle interface with empty bodies. Every setter does
 * nothing, and every getter returns null, zero or 0f. The view therefore lays out its children as
 * a plain RelativeLayout and draws no bubble shape or arrow.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.cpiz.android.bubbleview.BubbleStyle;

public class FteBubble extends RelativeLayout implements BubbleStyle{

    public FteBubble(Context context) {
        super(context);
    }

    public FteBubble(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FteBubble(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setArrowDirection(ArrowDirection arrowDirection) {

    }

    /**
     * Returns null rather than a direction, so callers reading this must handle null.
     */
    @Override
    public ArrowDirection getArrowDirection() {
        return null;
    }

    @Override
    public void setArrowHeight(float px) {

    }

    @Override
    public float getArrowHeight() {
        return 0;
    }

    @Override
    public void setArrowWidth(float px) {

    }

    @Override
    public float getArrowWidth() {
        return 0;
    }

    @Override
    public void setArrowPosPolicy(ArrowPosPolicy posPolicy) {

    }

    @Override
    public ArrowPosPolicy getArrowPosPolicy() {
        return null;
    }

    @Override
    public void setArrowPosDelta(float dpReduction) {

    }

    @Override
    public float getArrowPosDelta() {
        return 0;
    }

    /**
     * The anchor, given by id or by view, is discarded, and getArrowTo always returns null.
     */
    @Override
    public void setArrowTo(int id) {

    }

    @Override
    public void setArrowTo(View view) {

    }

    @Override
    public View getArrowTo() {
        return null;
    }

    /**
     * Fill and border settings are dropped, and their getters report 0 whatever was set.
     */
    @Override
    public void setFillColor(int color) {

    }

    @Override
    public int getFillColor() {
        return 0;
    }

    @Override
    public void setBorderColor(int color) {

    }

    @Override
    public int getBorderColor() {
        return 0;
    }

    @Override
    public void setBorderWidth(float width) {

    }

    @Override
    public float getBorderWidth() {
        return 0;
    }

    @Override
    public void setFillPadding(float px) {

    }

    @Override
    public float getFillPadding() {
        return 0;
    }

    /**
     * Both setCornerRadius overloads do nothing, so every corner getter reports 0.
     */
    @Override
    public void setCornerRadius(float topLeft, float topRight, float bottomRight, float bottomLeft) {

    }

    @Override
    public void setCornerRadius(float px) {

    }

    @Override
    public float getCornerTopLeftRadius() {
        return 0;
    }

    @Override
    public float getCornerTopRightRadius() {
        return 0;
    }

    @Override
    public float getCornerBottomLeftRadius() {
        return 0;
    }

    @Override
    public float getCornerBottomRightRadius() {
        return 0;
    }

    /**
     * This also overrides View.setPadding, so calling setPadding on this layout has no effect.
     */
    @Override
    public void setPadding(int left, int top, int right, int bottom) {

    }

    /**
     * The four padding getters report 0 to any caller, whatever padding the view holds internally.
     */
    @Override
    public int getPaddingLeft() {
        return 0;
    }

    @Override
    public int getPaddingTop() {
        return 0;
    }

    @Override
    public int getPaddingRight() {
        return 0;
    }

    @Override
    public int getPaddingBottom() {
        return 0;
    }

    /**
     * Does nothing, so no BubbleStyle call triggers a redraw or relayout.
     */
    @Override
    public void requestUpdateBubble() {

    }
}
