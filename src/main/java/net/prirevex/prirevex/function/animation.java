/*
 * Starts two endless view animations: a fast alpha blink on a checkbox and a continuous spin of an
 * image around its centre.
 */
package net.prirevex.prirevex.function;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.CheckBox;
import android.widget.ImageView;

public class animation {

    //-------------------------------------------------------------------------//
    // BLINK CHECKBOX
    //-------------------------------------------------------------------------//
    public static void blinkLinearLayout(CheckBox check){
        // Fades from transparent to opaque over 50 ms after a 20 ms start offset. REVERSE with
        // INFINITE repeats makes it bounce between 0 and 1 until the view's animation is cleared.
        Animation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(50);
        animation.setStartOffset(20);
        animation.setRepeatMode(Animation.REVERSE);
        animation.setRepeatCount(Animation.INFINITE);
        check.startAnimation(animation);
    }
    //-------------------------------------------------------------------------//

    //-------------------------------------------------------------------------//
    // ROTATE ANIMATION
    //-------------------------------------------------------------------------//
    public static void rotate(ImageView image){
        // Going from 360 to 0 degrees turns the image counter-clockwise. A pivot of 0.5 relative
        // to self is the view's centre, and LinearInterpolator with 750 ms gives one full turn
        // every 750 ms at even speed.
        RotateAnimation rotate = new RotateAnimation(360, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setInterpolator(new LinearInterpolator());
        rotate.setDuration(750);
        rotate.setRepeatCount(Animation.INFINITE);
        image.startAnimation(rotate);
    }
    //-------------------------------------------------------------------------//

}
