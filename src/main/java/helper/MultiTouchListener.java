package helper;

import android.view.MotionEvent;
import android.view.View;

/**
 * Moves, scales and turns the item it is set on, and shows the item's delete button when the item
 * is touched. One finger drags; two fingers scale by the change of their distance and turn by the
 * change of their angle.
 */
public class MultiTouchListener implements View.OnTouchListener {

    private final View cancel;
    private float lastX;
    private float lastY;
    private float startDistance;
    private float startAngle;
    private float startScale;
    private float startRotation;

    public MultiTouchListener(View cancel) {
        this.cancel = cancel;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // The points are taken into the parent's frame, which the item's own moves do not shift.
        MotionEvent e = MotionEvent.obtain(event);
        e.transform(view.getMatrix());
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                cancel.setVisibility(View.VISIBLE);
                lastX = e.getX();
                lastY = e.getY();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                startDistance = distance(e);
                startAngle = angle(e);
                startScale = view.getScaleX();
                startRotation = view.getRotation();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The finger that stays goes on dragging from where it is.
                int stays = e.getActionIndex() == 0 ? 1 : 0;
                lastX = e.getX(stays);
                lastY = e.getY(stays);
                break;
            case MotionEvent.ACTION_MOVE:
                if (e.getPointerCount() == 1) {
                    view.setX(view.getX() + e.getX() - lastX);
                    view.setY(view.getY() + e.getY() - lastY);
                    lastX = e.getX();
                    lastY = e.getY();
                } else if (startDistance > 0) {
                    float scale = startScale * distance(e) / startDistance;
                    view.setScaleX(scale);
                    view.setScaleY(scale);
                    view.setRotation(startRotation + angle(e) - startAngle);
                }
                break;
        }
        e.recycle();
        return true;
    }

    private static float distance(MotionEvent e) {
        return (float) Math.hypot(e.getX(1) - e.getX(0), e.getY(1) - e.getY(0));
    }

    private static float angle(MotionEvent e) {
        return (float) Math.toDegrees(Math.atan2(e.getY(1) - e.getY(0), e.getX(1) - e.getX(0)));
    }
}
