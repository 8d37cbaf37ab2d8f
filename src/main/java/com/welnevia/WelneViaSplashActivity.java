/*
 * Shows a full-screen, cutout-aware splash and then hands control to the subclass through
 * onSplashStop. The image view is sized to a fixed 19.5:9 box centred in the frame, using the
 * display size first and the laid-out frame size once it is known. Content is taken in this order
 * of preference: a Bitmap supplied by the channel adapter, drawables named bb_splash_img_0,
 * bb_splash_img_1 and so on, or an asset video. Images are shown one after another, each fading in
 * and out, and each animation's end starts the next one. When no source exists, the last image
 * ends, the video ends or playback fails, onSplashStop is called.
 */
package com.welnevia;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.selteto.common.helper.DeviceHelper;
import com.selteto.common.util.log.SDKLog;

import java.util.ArrayList;

public abstract class WelneViaSplashActivity extends Activity {

    private static final String TAG = "WelneViaSplashActivity";
    /**
     * Compared against width/height, so it acts as a landscape 19.5:9 box.
     */
    private static final float SPLASH_DESIGN_RATIO = 19.5F / 9F;
    /**
     * Drawable ids found by getSplashImage; stays null when none exist.
     */
    private ArrayList<Integer> splashList;
    /**
     * Holds at most the single Bitmap from the channel adapter; it takes priority over splashList.
     */
    private ArrayList<Bitmap> splashBitmapList;
    private ImageView splashImgView;
    /**
     * Player and asset descriptor are kept as fields only so that onDestroy can release them.
     */
    private MediaPlayer splashVideoPlayer;
    private AssetFileDescriptor splashVideoFd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SDKLog.i(TAG, "WelneViaSplashActivity");
        // Must run before setContentView, since window features cannot be requested after content
        // is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.bamboo_core_splash);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            // Available from API 28; it lets the window extend into the display cutout on the
            // short edges.
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
        }
        getWindow().setNavigationBarColor(Color.TRANSPARENT);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        FrameLayout frameLayout = findViewById(R.id.bamboo_core_splash_base);
        frameLayout.setBackgroundColor(getBackgroundColor());
        splashImgView = findViewById(R.id.bamboo_core_splash_iv);
        adaptSplashImageLayout(frameLayout);
        // Layout has already been adapted, but the subclass can end the splash here before any
        // source is loaded.
        if (shouldSkipSplashOnCreate(savedInstanceState)) {
            onSplashStop();
            return;
        }
        //初始化图片资源
        getSplashImage();
        // Both branches start at index 0; setSplashLayout itself decides which list to read,
        // checking bitmaps first.
        if (null != splashList && splashList.size() > 0) {
            setSplashLayout(0);
        } else if (null != splashBitmapList && splashBitmapList.size() > 0) {
            setSplashLayout(0);
        } else {
            // The video is the last resort; if its asset cannot be opened, the splash ends at
            // once.
            if (!showVideoView()) {
                onSplashStop();
            }
        }


    }


    /**
     * Hook for subclasses, for example to skip on recreation when the saved state is non-null; the
     * default always shows the splash.
     */
    protected boolean shouldSkipSplashOnCreate(Bundle savedInstanceState) {
        return false;
    }

    private boolean showVideoView() {
        final AssetManager assets = getAssets();
        boolean isExist = false;
        try {
            // Throws when the asset is absent or stored compressed, which lands in the catch and
            // returns false.
            final AssetFileDescriptor fd = assets.openFd("bb_splash_video.mp4");
            final MediaPlayer videoPlayer = new MediaPlayer();
            splashVideoFd = fd;
            splashVideoPlayer = videoPlayer;
            SurfaceView surfaceView = findViewById(R.id.bamboo_core_splash_vv);
            SurfaceHolder surfaceHolder = surfaceView.getHolder();
            surfaceView.setVisibility(View.VISIBLE);
            // Playback waits until the surface exists; returning true only means the callback is
            // registered, not that the video played.
            surfaceHolder.addCallback(new SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(SurfaceHolder surfaceHolder) {
                    try {
                        //设置需要播放的视频
                        videoPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                        videoPlayer.setDisplay(surfaceHolder);
                        videoPlayer.prepare();
                        videoPlayer.start();
                        // Both normal completion and any failure in setup or prepare end the
                        // splash, so the activity never waits on a broken video.
                        videoPlayer.setOnCompletionListener(mediaPlayer -> WelneViaSplashActivity.this.onSplashStop());
                    } catch (Exception e) {
                        e.printStackTrace();
                        WelneViaSplashActivity.this.onSplashStop();
                    }
                }

                @Override
                public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
                    //视频格式改变时调用

                }

                @Override
                public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                    //销毁时调用
                }
            });
            isExist = true;
        } catch (Exception e) {
            SDKLog.w(TAG, "showVideoView: " + e.getMessage());
        }
        return isExist;

    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Immersive flags are reapplied each time the window regains focus, for example after
        // returning from another app.
        if (hasFocus) {
            hideSystemUI();
        }
    }

    private void hideSystemUI() {
        getWindow().getDecorView().
                setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    public int getBackgroundColor() {
        return Color.BLACK;
    }

    /**
     * Public entry so other code can end the splash early through the same hook.
     */
    public void stopSplash() {
        onSplashStop();
    }

    /**
     * Two passes are made: the real display size gives a size before layout, then the posted call
     * corrects it with the frame's actual laid-out size.
     */
    private void adaptSplashImageLayout(FrameLayout frameLayout) {
        splashImgView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        Point windowSize = getWindowDisplaySize();
        applySplashImageLayout(windowSize.x, windowSize.y);
        frameLayout.post(() ->
                applySplashImageLayout(frameLayout.getWidth(), frameLayout.getHeight())
        );
    }

    private Point getWindowDisplaySize() {
        Point size = new Point();
        try {
            // getRealSize includes system bars; if it fails, display metrics are used instead.
            getWindowManager().getDefaultDisplay().getRealSize(size);
        } catch (Exception e) {
            SDKLog.w(TAG, "getWindowDisplaySize: " + e.getMessage());
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            size.set(displayMetrics.widthPixels, displayMetrics.heightPixels);
        }
        return size;
    }

    private void applySplashImageLayout(int width, int height) {
        // Guards the posted pass, where the frame may still report zero size.
        if (width <= 0 || height <= 0) {
            return;
        }
        int splashWidth;
        int splashHeight;
        // Example: a 2400x1080 frame gives 2.22 > 2.17, so the height stays 1080 and the width
        // becomes round(1080*2.1667) = 2340; a portrait 1080x2340 frame keeps the width 1080 and
        // gets a height of round(1080/2.1667) = 498.
        if ((float) width / (float) height > SPLASH_DESIGN_RATIO) {
            splashHeight = height;
            splashWidth = Math.round(height * SPLASH_DESIGN_RATIO);
        } else {
            splashWidth = width;
            splashHeight = Math.round(width / SPLASH_DESIGN_RATIO);
        }
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) splashImgView.getLayoutParams();
        // When the second pass matches the first, the early return skips a redundant relayout.
        if (params.width == splashWidth && params.height == splashHeight) {
            return;
        }
        params.width = splashWidth;
        params.height = splashHeight;
        params.gravity = Gravity.CENTER;
        splashImgView.setLayoutParams(params);
        SDKLog.i(TAG, "applySplashImageLayout: screen=" + width + "x" + height + ", splash=" + splashWidth + "x" + splashHeight);
    }

    public void getSplashImage() {
        // Only a Bitmap result is used; null or any other type falls through to the drawable scan.
        Object value = Sdk.getInstance().channelAdapter.invoke(WelneViaSplashActivity.this, "ACTION_SPLASH_BITMAP");
        if (null != value && value instanceof Bitmap) {
            if (null == splashBitmapList)
                splashBitmapList = new ArrayList<>();
            splashBitmapList.add((Bitmap) value);
            return;
        }
        // Ids are scanned from 0 and the scan stops at the first missing name, so with _0, _1 and
        // _3 present only _0 and _1 are shown.
        int index = 0;
        while (true) {
            String name = "bb_splash_img_" + index;
            int id = getResources().getIdentifier(name, "drawable", this.getPackageName());
            if (id == 0) {
                break;
            }
            if (null == splashList)
                splashList = new ArrayList<>();
            splashList.add(id);
            index++;

        }
    }

    /**
     * Each image fades in over 0–500 ms, stays opaque until 1500 ms, then fades out by 2000 ms;
     * AnimationSet(false) lets each fade keep its own interpolator.
     */
    private static Animation createAnimation() {
        //创建动画对象
        AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
        alphaAnimation.setInterpolator(new DecelerateInterpolator());
        //设置动画执行的时间
        alphaAnimation.setDuration(500);

        AlphaAnimation alphaAnimationOut = new AlphaAnimation(1.0f, 0.0f);
        alphaAnimationOut.setInterpolator(new AccelerateInterpolator());
        alphaAnimationOut.setStartOffset(1500);
        alphaAnimationOut.setDuration(500);
        AnimationSet animationSet = new AnimationSet(false);
        animationSet.addAnimation(alphaAnimation);
        animationSet.addAnimation(alphaAnimationOut);
        return animationSet;
    }

    /**
     * Called again from each animation end with index + 1, stepping through the list; once the
     * index passes the end, the splash stops.
     */
    private void setSplashLayout(final int index) {
        if (null != splashBitmapList && splashBitmapList.size() > index) {
            splashImgView.setImageBitmap(splashBitmapList.get(index));
            Animation animation = createAnimation();
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The animation does not fill after, so the view would snap back to opaque;
                    // hiding it first prevents a flash of the old image.
                    splashImgView.setVisibility(View.INVISIBLE);
                    setSplashLayout(index + 1);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            splashImgView.startAnimation(animation);
            // The previous step left the view INVISIBLE, so it is made visible for the new
            // animation.
            splashImgView.setVisibility(View.VISIBLE);
        } else if (null != splashList && splashList.size() > index) {

            splashImgView.setImageResource(splashList.get(index));

            Animation animation = createAnimation();
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    splashImgView.setVisibility(View.INVISIBLE);
                    setSplashLayout(index + 1);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            splashImgView.startAnimation(animation);
            splashImgView.setVisibility(View.VISIBLE);
        } else {
            onSplashStop();
        }
    }

    /**
     * The video player and its asset are released here rather than when the surface goes, since
     * the surface also goes when the activity stops.
     */
    @Override
    protected void onDestroy() {
        if (splashVideoPlayer != null) {
            splashVideoPlayer.release();
        }
        if (splashVideoFd != null) {
            try {
                splashVideoFd.close();
            } catch (Exception e) {
                SDKLog.w(TAG, "onDestroy: " + e.getMessage());
            }
        }
        super.onDestroy();
    }

    /**
     * The bounds are decoded first, without pixels, to choose a sample size. The sum of the image
     * dimensions is divided by each new sampleSize until it fits within the screen sum. Example:
     * with a 1080+2340 = 3420 screen and an image of 2000+4000 = 6000, sampleSize becomes 2 and
     * the sum drops to 3000, which stops the loop. BitmapFactory rounds inSampleSize down to a
     * power of two.
     */
    public Bitmap getBitmap(int id) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(getResources(), id, options);
        Point outSize = DeviceHelper.getDisplaySize();
        int sampleSize = 1;
        int screenSizeSum = outSize.x + outSize.y;
        int imageSizeSum = options.outHeight + options.outWidth;
        SDKLog.e(TAG, "getBitmap: " + "屏幕宽高：" + outSize
                + "   图片宽高：" + options.outWidth + " " + options.outHeight);
        while (imageSizeSum > screenSizeSum) {
            sampleSize += 1;
            imageSizeSum = imageSizeSum / sampleSize;
            SDKLog.e(TAG, "getBitmap: " + sampleSize);
        }
        SDKLog.e(TAG, "getBitmap1: " + sampleSize);
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        return BitmapFactory.decodeResource(getResources(), id, options);
    }


    /**
     * The subclass's exit point; it is reached from the skip check, a missing source, the end of
     * the image sequence, the end or failure of the video, and stopSplash.
     */
    public abstract void onSplashStop();
}
