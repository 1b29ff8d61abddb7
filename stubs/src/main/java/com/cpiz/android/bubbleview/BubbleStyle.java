// Stand-in for BubbleView (com.cpiz.android.bubbleview), which no registry serves: a plain popup
// beside an anchor view, without the bubble's drawn arrow.
package com.cpiz.android.bubbleview;

import android.view.View;

public interface BubbleStyle {
    enum ArrowDirection {
        None, Left, Up, Right, Down
    }

    enum ArrowPosPolicy {
        TargetCenter, SelfCenter, SelfBegin, SelfEnd
    }

    void setArrowDirection(ArrowDirection arrowDirection);

    ArrowDirection getArrowDirection();

    void setArrowHeight(float px);

    float getArrowHeight();

    void setArrowWidth(float px);

    float getArrowWidth();

    void setArrowPosPolicy(ArrowPosPolicy policy);

    ArrowPosPolicy getArrowPosPolicy();

    void setArrowPosDelta(float delta);

    float getArrowPosDelta();

    void setArrowTo(int viewId);

    void setArrowTo(View view);

    View getArrowTo();

    void setFillColor(int color);

    int getFillColor();

    void setBorderColor(int color);

    int getBorderColor();

    void setBorderWidth(float width);

    float getBorderWidth();

    void setFillPadding(float padding);

    float getFillPadding();

    void setCornerRadius(float topLeft, float topRight, float bottomRight, float bottomLeft);

    void setCornerRadius(float radius);

    float getCornerTopLeftRadius();

    float getCornerTopRightRadius();

    float getCornerBottomLeftRadius();

    float getCornerBottomRightRadius();

    void setPadding(int left, int top, int right, int bottom);

    int getPaddingLeft();

    int getPaddingTop();

    int getPaddingRight();

    int getPaddingBottom();

    void requestUpdateBubble();
}
