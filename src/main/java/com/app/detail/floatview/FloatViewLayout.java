/*
 * A draggable floating button drawn in a system overlay window: it follows the finger, reports a
 * short tap to its click listener, grows its content view while pressed and shrinks it on release,
 * and flip rotates between a foreground and a background child. mCurrentViewState gates every
 * animation, so a new one starts only when the state is FINISHED, and mCurrentViewSize stops a
 * grow or shrink from repeating. init must run before addOnScreen, because both it and
 * updateViewPosition rely on the window parameters that init builds. If an animation ends while a
 * finger is down, its finish listener is held in mFloatViewAnimationListener and lowLight runs it
 * on release.
 */
package com.app.detail.floatview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorListener;

import com.app.detail.R;
import com.app.detail.service.ApkPathHelper;

import java.util.Objects;

public class FloatViewLayout extends RelativeLayout {
    /**
     * Size and state codes; size holds BIG or SMALL, state holds one of the four VIEW_STATE
     * values.
     */
    private final int VIEW_SIZE_BIG = 100;
    private final int VIEW_SIZE_SMALL = 101;
    private final int VIEW_STATE_DO_FLIPING = 102;
    private final int VIEW_STATE_DO_SMALLING = 103;
    private final int VIEW_STATE_DO_BIGING = 104;
    private final int VIEW_STATE_DO_FINISHED = 105;
    /**
     * Finish listener held back because the finger was down when its animation ended; run and
     * cleared by lowLight.
     */
    AnimationFinishListener mFloatViewAnimationListener;
    /**
     * Only FINISHED lets flip, grow or shrink start; each animation sets its own state and puts
     * FINISHED back when it ends or is cancelled.
     */
    int mCurrentViewState = VIEW_STATE_DO_FINISHED;
    /**
     * True from ACTION_DOWN until lowLight returns; while true, finish listeners are held back
     * instead of called.
     */
    boolean isTouchDown = false;
    /**
     * Press position in the same frame as x and y, used to tell a tap from a drag.
     */
    private float mStartX;
    private float mStartY;
    /**
     * Offset of the press inside this view, kept so the grabbed point stays under the finger while
     * dragging.
     */
    private float mTouchX;
    private float mTouchY;
    /**
     * Latest raw touch position, with y shifted up by the status bar height.
     */
    private float x;
    private float y;
    /**
     * -1 is neither size, so the first grow or shrink is never skipped.
     */
    private int mCurrentViewSize = -1;
    private WindowManager windowManager;
    private WindowManager.LayoutParams windowManagerParams;
    /**
     * Set only after addView succeeds, so the view is never added twice and removal is attempted
     * only once added.
     */
    private boolean isAddedOnScreen = false;
    private View mAniContentLay;
    private View.OnClickListener mClickListener;
    private FloatAnimationTask mAnimationRunnable;
    /**
     * Kept so lowLight can cancel a grow that is still running when the finger lifts.
     */
    private AnimatorSet mBigAnimatorSet;

    public FloatViewLayout(Context context) {
        super(context);
        init(context);
    }

    public FloatViewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public FloatViewLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * The press is marked first so a grow that ends during this touch holds its listener back; the
     * grow is skipped while a flip or shrink runs.
     */
    private void highLight() {
        isTouchDown = true;
        if (isFinished()) {
            startToBigAnimation(null);
        }
    }

    /**
     * If a listener was held back, release only runs it and the shrink is skipped for this touch.
     */
    private void lowLight() {
        if (mFloatViewAnimationListener != null) {
            mFloatViewAnimationListener.onFinish();
            mFloatViewAnimationListener = null;
        } else {
            if (isFinished()) {
                startToSmallAnimation(null);
            } else if (isTouchDown && mCurrentViewState == VIEW_STATE_DO_BIGING) {
                // The grow stops here, so its end can't overwrite the state and size mid-shrink.
                mBigAnimatorSet.cancel();
                // The state and size are set here as well, so the shrink below passes its
                // isFinished and size checks.
                mCurrentViewState = VIEW_STATE_DO_FINISHED;
                mCurrentViewSize = VIEW_SIZE_BIG;
                startToSmallAnimation(null);
            }
        }
        // Cleared last, so every check above still treats the finger as down.
        isTouchDown = false;
    }

    private void startToSmallRun(final AnimationFinishListener listener) {
        Objects.requireNonNull(mAnimationRunnable);
        throw null;
    }

    private void startToBigRun(final AnimationFinishListener listener) {
        ViewCompat.animate(this).scaleXBy(0.7f)
                .scaleX(1.0f).scaleYBy(0.7f).scaleY(1.0f)
                .setDuration(1000).alphaBy(0.5f)
                .alpha(1.0f).setListener(new ViewPropertyAnimatorListener() {
            @Override
            public void onAnimationStart(View view) {
                Log.e("text", "start");
            }

            @Override
            public void onAnimationEnd(View view) {
                Log.e("text", "end");
            }

            @Override
            public void onAnimationCancel(View view) {
                Log.e("text", "cancel");
            }
        }).start();
    }


    /**
     * Returns early once the window fields exist, so a second call, such as FloatViewManager's
     * after inflation already ran the constructor, changes nothing.
     */
    public void init(Context context) {
        if (windowManager != null || windowManagerParams != null) {
            return;
        }
        // The application context is used, so the window manager is not bound to the context that
        // built this view.
        windowManager = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        windowManagerParams = new WindowManager.LayoutParams();
        // From Android O on, overlays must use TYPE_APPLICATION_OVERLAY; earlier releases use
        // TYPE_PHONE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            windowManagerParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            windowManagerParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        windowManagerParams.format = PixelFormat.RGBA_8888;
        // NOT_TOUCH_MODAL lets touches outside this small window reach the windows behind it;
        // NOT_FOCUSABLE keeps key input away from it.
        windowManagerParams.flags =
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        // With LEFT|TOP gravity, x and y count from the top-left corner, which is the origin
        // updateViewPosition writes into.
        windowManagerParams.gravity = Gravity.LEFT | Gravity.TOP;
        // The window is a square dp40 pixels wide, placed so its right edge touches the screen
        // edge.
        int dp40 = ApkPathHelper.dpToPx(context, 40);
        int orientation = context.getResources().getConfiguration().orientation;
        DisplayMetrics dm = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(dm);
        Log.e("text", "rotation:" + windowManager.getDefaultDisplay().getRotation());
        // Portrait example with dp40 = 120 on a 1080x1920 screen: x = 1080 - 120 = 960 and y = 960
        // - 240 = 720. Landscape on 1920x1080: x = 1800 and y = 540 + 120 = 660.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            //竖屏
            windowManagerParams.x = dm.widthPixels - dp40;
            windowManagerParams.y = dm.heightPixels / 2 - dp40 * 2;
        } else {
            //横屏
            windowManagerParams.x = dm.widthPixels - dp40;
            windowManagerParams.y = dm.heightPixels / 2 + dp40;
        }
        windowManagerParams.width = dp40;
        windowManagerParams.height = dp40;
    }

    /**
     * Places the window's top-left corner at the finger minus the press offset. Example: pressed
     * 30,20 inside the view with the finger at 500,800 gives a window at 470,780.
     */
    private void updateViewPosition() {
        windowManagerParams.x = (int) (x - mTouchX);
        windowManagerParams.y = (int) (y - mTouchY);
        // Needs the view to be on screen already; touch events can only arrive after addOnScreen.
        windowManager.updateViewLayout(this, windowManagerParams);
    }

    /**
     * Does nothing if init never ran or the view is already shown.
     */
    public void addOnScreen() {
        if (windowManager != null && windowManagerParams != null && !isAddedOnScreen) {
            try {
                // If addView throws, for example when overlay permission is missing, the exception
                // is printed and isAddedOnScreen stays false, so a later call can retry.
                windowManager.addView(this, windowManagerParams);
                isAddedOnScreen = true;
                this.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        Log.e("text", new StringBuilder("onGlobalLayout  isShown:").append(FloatViewLayout.this.isShown()).toString());
                    }
                });
                this.getViewTreeObserver().addOnGlobalFocusChangeListener(new ViewTreeObserver.OnGlobalFocusChangeListener() {
                    @Override
                    public void onGlobalFocusChanged(View oldFocus, View newFocus) {
                        Log.e("text", "onGlobalFocusChanged");
                    }
                });
                // Returning true lets each frame draw; these observers only log.
                this.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        Log.e("text", "onPreDraw");
                        return true;
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void removeOnScreen() {
        if (windowManager != null && windowManagerParams != null && isAddedOnScreen) {
            // Removes the window at once instead of waiting for the next frame, and is skipped
            // when the view is not on screen.
            windowManager.removeViewImmediate(this);
            isAddedOnScreen = false;
            if (mAnimationRunnable != null) {
                throw null;
            }
        }
    }

    public boolean isFinished() {
        return mCurrentViewState == VIEW_STATE_DO_FINISHED;
    }

    /**
     * Returns at once unless the view is idle; the state then stays FLIPING for the whole flip
     * plus the 3 s delay, which blocks grow and shrink during that time.
     */
    public void flip(final AnimationFinishListener listener) {
        if (!isFinished()) {
            return;
        }
        mCurrentViewState = VIEW_STATE_DO_FLIPING;
        final Interpolator out = new AccelerateInterpolator();
        Interpolator in = new DecelerateInterpolator();
        final View hideView;
        final View showView;
        final View backgroundView = findViewById(R.id.rl_background);
        final View foregroundView = findViewById(R.id.rl_foreground);
        if (backgroundView != null
                && foregroundView != null) {
            ObjectAnimator hideAnimator = null;
            final ObjectAnimator showAnimator;
            // The side to hide is chosen by whether the foreground is GONE. Each side turns to 90
            // degrees, edge-on, and the other turns in from the opposite 90, so the pair looks
            // like one turn.
            if (foregroundView.getVisibility() == View.GONE) {
                hideAnimator = ObjectAnimator.ofFloat(backgroundView, "rotationY", 0, 90);
                showAnimator = ObjectAnimator.ofFloat(foregroundView, "rotationY", -90, 0);
                hideView = backgroundView;
                showView = foregroundView;
            } else {
                hideAnimator = ObjectAnimator.ofFloat(foregroundView, "rotationY", 0, -90);
                showAnimator = ObjectAnimator.ofFloat(backgroundView, "rotationY", 90, 0);
                hideView = foregroundView;
                showView = backgroundView;
            }
            hideAnimator.setDuration(300);
            showAnimator.setDuration(300);
            hideAnimator.setInterpolator(out);
            showAnimator.setInterpolator(in);
            // The halves run one after another, 300 ms each: the old side is hidden and the new
            // side is shown only once it has turned edge-on.
            hideAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    hideView.setVisibility(View.GONE);
                    showAnimator.start();
                    showView.setVisibility(View.VISIBLE);
                }
            });
            showAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // The flip counts as finished 3000 ms after the second half ends. new
                    // Handler() posts to the looper of the thread running this callback.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mCurrentViewState = VIEW_STATE_DO_FINISHED;
                            // A null listener always takes the else branch and clears any listener
                            // already held back.
                            if (listener != null && !isTouchDown) {
                                listener.onFinish();
                            } else {
                                mFloatViewAnimationListener = listener;
                            }
                        }
                    }, 3000);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    mCurrentViewState = VIEW_STATE_DO_FINISHED;
                    if (listener != null && !isTouchDown) {
                        listener.onFinish();
                    } else {
                        mFloatViewAnimationListener = listener;
                    }
                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            hideAnimator.start();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // frame.top of the visible display frame is taken as the status bar height and subtracted
        // from the raw y.
        Rect frame = new Rect();
        getWindowVisibleDisplayFrame(frame);
        int statusBarHeight = frame.top;
        System.out.println("statusBarHeight:" + statusBarHeight);
        x = event.getRawX();
        y = event.getRawY() - statusBarHeight;
        Log.i("tag", new StringBuilder("currX").append(x).append("====currY").append(y).toString());
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // highLight runs before the offsets are stored; ACTION_MOVE and ACTION_UP rely on
                // this ACTION_DOWN having set them.
                highLight();
                mTouchX = event.getX();
                mTouchY = event.getY();
                mStartX = x;
                mStartY = y;
                Log.i("tag", new StringBuilder("startX").append(mTouchX).append("====startY").append(mTouchY).toString());
                break;
            case MotionEvent.ACTION_MOVE:
                updateViewPosition();
                break;
            case MotionEvent.ACTION_UP:
                updateViewPosition();
                // The press offsets are reset after the final move.
                mTouchX = mTouchY = 0;
                // a release close to the press point counts as a click
                if (Math.abs(x - mStartX) < 5 && Math.abs(y - mStartY) < 5) {
                    if (mClickListener != null) {
                        mClickListener.onClick(this);
                    }
                }
                lowLight();
                break;
            default:
                break;
        }
        // Every event is consumed, so this view always receives the rest of the gesture.
        return true;
    }

    public void setCenterText(String text) {
        ((TextView) findViewById(R.id.center_text)).setText(text);
    }

    public void setCenterImage(Drawable bg) {
        ((ImageView) findViewById(R.id.center_img)).setImageDrawable(bg);
    }

    /**
     * Stores the listener instead of passing it to View, so clicks come only from onTouchEvent's
     * tap test.
     */
    @Override
    public void setOnClickListener(View.OnClickListener clickListener) {
        this.mClickListener = clickListener;
    }

    public void startToBigAnimation(final AnimationFinishListener listener) {
        // Skipped while any animation runs or when already big; the starting size of -1 lets the
        // first press grow.
        if (isFinished() && mCurrentViewSize != VIEW_SIZE_BIG) {

            mCurrentViewState = VIEW_STATE_DO_BIGING;
            mAniContentLay = findViewById(R.id.ani_content_lay);
            // Scale goes from 0.7 to 1.0 and alpha from 0.5 to 1.0 together over 1000 ms.
            ObjectAnimator bigAnimX = ObjectAnimator.ofFloat(mAniContentLay, "scaleX", 0.7f, 1.0f);
            ObjectAnimator bigAnimY = ObjectAnimator.ofFloat(mAniContentLay, "scaleY", 0.7f, 1.0f);
            ObjectAnimator bigAnimAlpha = ObjectAnimator.ofFloat(mAniContentLay, "alpha", 0.5f, 1.0f);
            bigAnimX.setDuration(1000);
            bigAnimY.setDuration(1000);
            bigAnimAlpha.setDuration(1000);

            AnimatorSet animatorSet = new AnimatorSet();  //组合动画
            mBigAnimatorSet = animatorSet;
            animatorSet.play(bigAnimX).with(bigAnimY).with(bigAnimAlpha);
            // Only the alpha animator gets the listener; its end stands for the whole set because
            // all three share one duration and start together.
            bigAnimAlpha.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // End and cancel both leave the view idle and BIG. The listener is called
                    // unless the finger is down; in that case it is stored, even when null,
                    // replacing any held listener.
                    mCurrentViewState = VIEW_STATE_DO_FINISHED;
                    mCurrentViewSize = VIEW_SIZE_BIG;
                    if (listener != null && !isTouchDown) {
                        listener.onFinish();
                    } else {
                        mFloatViewAnimationListener = listener;
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    mCurrentViewState = VIEW_STATE_DO_FINISHED;
                    mCurrentViewSize = VIEW_SIZE_BIG;
                    if (listener != null && !isTouchDown) {
                        listener.onFinish();
                    } else {
                        mFloatViewAnimationListener = listener;
                    }
                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            animatorSet.start();
        }
    }

    public void startToSmallAnimation(final AnimationFinishListener listener) {
        // Mirror of startToBigAnimation: skipped while animating or when already small, and runs
        // 1.0 to 0.7 scale with 1.0 to 0.5 alpha over 1000 ms.
        if (isFinished() && mCurrentViewSize != VIEW_SIZE_SMALL) {

            mCurrentViewState = VIEW_STATE_DO_SMALLING;
            mAniContentLay = findViewById(R.id.ani_content_lay);
            ObjectAnimator smallAnimX = ObjectAnimator.ofFloat(mAniContentLay, "scaleX", 1.0f, 0.7f);
            ObjectAnimator smallAnimY = ObjectAnimator.ofFloat(mAniContentLay, "scaleY", 1.0f, 0.7f);
            ObjectAnimator smallAnimAlpha = ObjectAnimator.ofFloat(mAniContentLay, "alpha", 1.0f, 0.5f);
            smallAnimX.setDuration(1000);
            smallAnimY.setDuration(1000);
            smallAnimAlpha.setDuration(1000);

            // This set is not kept in a field, so nothing in this class can cancel a shrink once
            // it starts.
            AnimatorSet animatorSet = new AnimatorSet();  //组合动画
            animatorSet.play(smallAnimX).with(smallAnimY).with(smallAnimAlpha);
            smallAnimAlpha.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    mCurrentViewState = VIEW_STATE_DO_FINISHED;
                    mCurrentViewSize = VIEW_SIZE_SMALL;
                    if (listener != null && !isTouchDown) {
                        listener.onFinish();
                    } else {
                        mFloatViewAnimationListener = listener;
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    mCurrentViewState = VIEW_STATE_DO_FINISHED;
                    mCurrentViewSize = VIEW_SIZE_SMALL;
                    if (listener != null && !isTouchDown) {
                        listener.onFinish();
                    } else {
                        mFloatViewAnimationListener = listener;
                    }
                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            animatorSet.start();
        }
    }

    /**
     * Called after an animation settles, either at once or from lowLight on release if the finger
     * was down when it ended.
     */
    public interface AnimationFinishListener {
        void onFinish();
    }
}
