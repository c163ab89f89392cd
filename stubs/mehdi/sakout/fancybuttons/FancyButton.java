/*
 * Stand-in for the FancyButtons library's FancyButton, which no registry here serves: a button on
 * a plain grey shape whose border setBorderColor redraws in the given colour.
 */
package mehdi.sakout.fancybuttons;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.Button;

public class FancyButton extends Button {

    private final GradientDrawable mBackground = new GradientDrawable();
    private final int mBorderWidth;

    public FancyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        mBorderWidth = Math.round(3 * getResources().getDisplayMetrics().density);
        mBackground.setColor(Color.parseColor("#e0e0e0"));
        mBackground.setStroke(mBorderWidth, Color.TRANSPARENT);
        setBackground(mBackground);
    }

    public void setBorderColor(int color) {
        mBackground.setStroke(mBorderWidth, color);
    }
}
