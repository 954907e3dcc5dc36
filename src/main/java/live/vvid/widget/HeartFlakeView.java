/*
 * Animates heart images that rise up the view, or fall down it when falling is set, while swaying
 * in rotation. addFlakes creates flakes and starts an infinite ValueAnimator whose update listener
 * moves each flake by its speed times the real time since the last frame, removes flakes that left
 * the view, and redraws. The animator stops itself when no flake remains, and the running flag
 * keeps addFlakes from starting it twice. Scaled bitmaps are shared across views through a static
 * cache keyed by pixel width.
 */
package live.vvid.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;

import live.vvid.R;
import live.vvid.util.DimenUtils;
import live.vvid.util.Logger;

public class HeartFlakeView extends View {
    private Bitmap flakeBitmap;
    ArrayList<Flake> flakes = new ArrayList<>();
    /**
     * Flakes that left during a frame are gathered here and removed after the loop, since removing
     * inside the for-each would throw ConcurrentModificationException.
     */
    ArrayList<Flake> expiredFlakes = new ArrayList<>();
    ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
    Matrix matrix = new Matrix();
    long lastFrameTime;
    long startTime;

    boolean falling = false;
    /**
     * When false, a flake that leaves wraps to the opposite edge instead of being removed.
     */
    boolean recycleFlakes = true;
    boolean running = false;

    public HeartFlakeView(Context context) {
        super(context);
        setupAnimator();
    }

    public HeartFlakeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupAnimator();
    }

    public HeartFlakeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupAnimator();
    }

    private void setupAnimator() {
        flakeBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_heart_red);

        animator.addUpdateListener(valueAnimator -> {
            long currentTime = System.currentTimeMillis();
            // Movement uses wall-clock seconds since the previous frame, so speed is in pixels per
            // second whatever the frame rate; speed 400 over 16 ms moves 6.4 pixels.
            final float elapsedTime = ((float) (currentTime - lastFrameTime) / 1000);
            lastFrameTime = currentTime;

            for (Flake flake : flakes) {
                if (falling) {
                    flake.y += flake.speed * elapsedTime;

                    // A falling flake expires once its top passes the bottom edge; when wrapped it
                    // restarts just above the top.
                    if (flake.y > getHeight()) {
                        if (recycleFlakes) {
                            expiredFlakes.add(flake);
                        } else {
                            flake.y = 0 - flake.height;
                        }
                    }
                } else {
                    flake.y -= flake.speed * elapsedTime;

                    // A rising flake expires once it is fully above the top edge; when wrapped it
                    // restarts at the bottom.
                    if (flake.y < (0 - flake.height)) {
                        if (recycleFlakes) {
                            expiredFlakes.add(flake);
                        } else {
                            flake.y = getHeight();
                        }
                    }
                }

                flake.rotation += flake.rotationSpeed * elapsedTime;

                // Rotation swings between -10 and 10 degrees: at either limit it is clamped and
                // its direction reversed.
                if (flake.rotation < -10) {
                    flake.rotation = -10f;
                    flake.rotationSpeed *= -1;
                } else if (flake.rotation > 10) {
                    flake.rotation = 10f;
                    flake.rotationSpeed *= -1;
                }
            }

            flakes.removeAll(expiredFlakes);
            expiredFlakes.clear();
            invalidate();

            // The animator stops by itself once every flake has left. addFlakes restarts it. The
            // scaled bitmaps cached for those flakes go with them.
            if (flakes.size() == 0) {
                animator.cancel();
                running = false;
                Flake.bitmapCache.clear();
            }
        });
        // The duration only sets the cycle length; movement is driven by elapsed time, not by the
        // animated value.
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setDuration(3000);
    }

    public void addFlakes(int numberOfFlakes) {
        for (int i = 0; i < numberOfFlakes; ++i) {
            // Flakes are placed from the current view size, which is zero before layout;
            // onSizeChanged recreates them for the real size.
            flakes.add(Flake.createFlake(getWidth(), getHeight(), falling, flakeBitmap));
        }

        if (!running) {
            startTime = lastFrameTime = System.currentTimeMillis();

            animator.start();
            running = true;
        } else {
            Logger.debug("addFlakes => animator is running");
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Recreates the same number of flakes for the new size and restarts the animator from a
        // fresh frame time, or leaves it stopped when there were none.
        int numberOfFlakes = flakes.size();
        flakes.clear();
        addFlakes(numberOfFlakes);

        animator.cancel();
        running = false;

        if (numberOfFlakes > 0) {
            startTime = lastFrameTime = System.currentTimeMillis();

            animator.start();
            running = true;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        for (int i = 0; i < flakes.size(); ++i) {
            Flake p = flakes.get(i);
            // Rotates each bitmap about its own center: move the center to the origin, rotate,
            // then move it to the flake's position.
            matrix.setTranslate(-p.width / 2, -p.height / 2);
            matrix.postRotate(p.rotation);
            matrix.postTranslate(p.width / 2 + p.x, p.height / 2 + p.y);
            canvas.drawBitmap(p.bitmap, matrix, null);
        }
    }

    /**
     * Flakes stay where they are; start resumes them.
     */
    public void stop() {
        animator.cancel();
        running = false;
    }

    public void start() {
        // Frame timing starts fresh, so the time stopped doesn't move the remaining flakes.
        lastFrameTime = System.currentTimeMillis();
        animator.start();
        running = true;
    }

    private static class Flake {
        float x, y;
        int width, height;
        float rotation, rotationSpeed;
        float speed;
        Bitmap bitmap;

        static HashMap<Integer, Bitmap> bitmapCache = new HashMap<>();

        /**
         * When falling, the flake starts one to two of its heights above the top. Otherwise it
         * starts the same distance below the bottom.
         */
        static Flake createFlake(float viewWidth, float viewHeight, boolean falling, Bitmap originalBitmap) {
            Flake flake = new Flake();
            // Width is a random 25 to 125 dp and height keeps the bitmap's aspect ratio; speed is
            // 200 to 350 dp per second.
            flake.width = DimenUtils.dpToPx(25f + (float) Math.random() * 100f);
            flake.height = (int) (((float) originalBitmap.getHeight() / originalBitmap.getWidth()) * (float) flake.width);
            // x is chosen so the flake lies within the view's width.
            flake.x = (float) Math.random() * (viewWidth - flake.width);

            if (falling) {
                flake.y = 0 - (flake.height + (float) Math.random() * flake.height);
            } else {
                flake.y = flake.height + (float) Math.random() * flake.height + viewHeight;
            }

            flake.speed = DimenUtils.dpToPx(200f + (float) Math.random() * 150f);
            flake.rotation = (float) Math.random() * 20f - 10f;
            flake.rotationSpeed = (float) Math.random() * 40f - 20f;
            // Scaled bitmaps are cached by pixel width and shared by all instances, until a view's
            // last flake has left.
            flake.bitmap = bitmapCache.get(flake.width);

            if (flake.bitmap == null) {
                flake.bitmap = Bitmap.createScaledBitmap(originalBitmap, flake.width, flake.height, true);
                bitmapCache.put(flake.width, flake.bitmap);
            }

            return flake;
        }
    }
}
