/*
 * After the normal image drawing, paints a white anti-aliased rounded-rectangle ring over the
 * picture, masking its corners with radius cornerRadius. The ring's size comes from
 * setWidth/setHeight, not from the view's measured size.
 */
package co.kr.prisavex.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ImageViewEx extends ImageView {
  
  private int cornerRadius = 5;

  public ImageViewEx(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * Both stay 0 until the setters are called. In that case the bounds are (-2,-2,1,1), a 3x3 patch
   * at the origin.
   */
  private int width = 0, height = 0; // 그리기 영역의 가로,세로 크기

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    float[] outerRadii = new float[] {cornerRadius, cornerRadius, cornerRadius, cornerRadius
                , cornerRadius, cornerRadius, cornerRadius, cornerRadius};

    // Five-pixel insets on each side leave a clear hole inside the ring. With width 100, the ring
    // spans -2..101 and the hole spans 3..96.
    RectF inset = new RectF(5, 5, 5, 5);

    float[] innerRadii = new float[] { cornerRadius, cornerRadius, cornerRadius, cornerRadius
          , cornerRadius, cornerRadius, cornerRadius, cornerRadius };

    RoundRectShape shape = new RoundRectShape(outerRadii, inset, innerRadii);
    ShapeDrawable drawable = new ShapeDrawable(shape);

    drawable.getPaint().setColor(0xffffffff);
    drawable.getPaint().setAntiAlias(true);
    drawable.setBounds(-2, -2, width + 1, height + 1);
    drawable.draw(canvas);
  }

  public void setHeight(int height) {
    this.height = height;
  }

  public void setWidth(int width) {
    this.width = width;
  }
}
