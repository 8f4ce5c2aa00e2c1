package valrara.com.pointexchangelib.anim;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.View;

/**
 * Turns a card root about its Y axis and swaps its back and front children when the turn passes
 * 90 degrees, so that at the end exactly one of the two faces is visible.
 */
public class CardFlipper {
    private final View root;
    private final View back;
    private final View front;
    private boolean repeat;

    /**
     * Instances are built only through FlipBuilder.
     */
    private CardFlipper(View root, View back, View front) {
        this.root = root;
        this.back = back;
        this.front = front;
    }

    public void setRepeat(boolean repeat) {
        this.repeat = repeat;
    }

    /**
     * @param direction only 2, the Y axis, is used
     * @param toDegrees -180 shows the front, 0 shows the back
     */
    public void flip(int direction, float toDegrees, int duration) {
        // Starts from the current angle, so a flip begun mid-turn continues without a jump.
        ObjectAnimator animator = ObjectAnimator.ofFloat(root, "rotationY", root.getRotationY(), toDegrees);
        animator.setDuration(duration);
        if (repeat) {
            // With repeat on, the card turns back and forth forever and the faces keep swapping at
            // each 90 degree crossing.
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.setRepeatMode(ValueAnimator.REVERSE);
        }
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The front shows past 90 degrees in either direction: -180 and 180 show the
                // front, and 0 shows the back.
                boolean frontUp = Math.abs((Float) animation.getAnimatedValue()) > 90f;
                front.setVisibility(frontUp ? View.VISIBLE : View.INVISIBLE);
                back.setVisibility(frontUp ? View.INVISIBLE : View.VISIBLE);
            }
        });
        animator.start();
    }

    public static class FlipBuilder {
        private final View root;
        private int backId;
        private int frontId;

        public FlipBuilder(View root) {
            this.root = root;
        }

        public FlipBuilder setViews(int backId, int frontId) {
            this.backId = backId;
            this.frontId = frontId;
            return this;
        }

        /** Only 2, the Y axis, is used. */
        public FlipBuilder setDirection(int direction) {
            return this;
        }

        /** Only 1, no scaling, is used. */
        public FlipBuilder setScale(float scale) {
            return this;
        }

        public CardFlipper build() {
            // Both ids must name views under root; an id that is not found gives a null face, and
            // the first update then throws.
            return new CardFlipper(root, root.findViewById(backId), root.findViewById(frontId));
        }
    }
}
