/*
 * Children are stacked as in a FrameLayout and constraint attributes are ignored, unlike the real
 * ConstraintLayout.
 */
package android.support.constraint;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/*
 * Stand-in for the support library's ConstraintLayout, which no reachable registry serves: a
 * FrameLayout with the constructors that layout inflation uses.
 */
public class ConstraintLayout extends FrameLayout {
    public ConstraintLayout(Context context) {
        super(context);
    }

    public ConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
