package zallaro.resure.com.zallaro;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The app's progress dots, as the layouts name them: the served dilating dots view under the
 * app's package.
 */
public class DilatingDotsProgressBar extends com.zl.reik.dilatingdotsprogressbar.DilatingDotsProgressBar {

    public DilatingDotsProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
