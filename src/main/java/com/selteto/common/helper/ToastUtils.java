/*
 * Shows short text messages, either as views stacked near the top of the current activity's layout
 * or as a platform Toast when no usable activity can be found. The public entry points lead into
 * the private showToast, which drops empty input and moves the work onto the main thread. Stacked
 * messages sit in containers tracked by weak references in a static list. Repeated text restarts
 * an existing entry's timer instead of adding another, a new entry takes the first free vertical
 * slot, and each entry removes itself after 2000 ms. Only one platform Toast is kept, and it is
 * cancelled when the next request runs.
 */
package com.selteto.common.helper;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selteto.common.ActivityManager;
import com.selteto.common.Common;
import com.selteto.common.R;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ToastUtils {

	private static final int DEFAULT_BACKGROUND = R.drawable.zhuzi_game_sdk_toast_bg;
	private static final int GREEN_BACKGROUND = R.drawable.zhuzi_game_sdk_toast_green_bg;

	/**
	 * Fully qualified class name searched for in the activity's superclass chain; a match makes
	 * the root view come from that activity's own layout method, called by reflection.
	 */
	private static final String BAMBOO_UNITY_FRAGMENT_ACTIVITY =
			"com.mibelix.game.BambooUnityPlayerFragmentActivity";
	/**
	 * The last platform Toast shown by the fallback path; each new request cancels it before
	 * showing anything.
	 */
	private static Toast sToast;
	/**
	 * Stacked containers on screen, held weakly, used to detect repeated text and to find occupied
	 * top margins. Each is removed when its timer fires, and cleared references are pruned before
	 * every stacked show. It is touched only from tasks run on the main thread.
	 */
	private static final List<WeakReference<FrameLayout>> sToastContainers = new ArrayList<>();

	public static void showToast(Context context, String msg) {
		showToast(context, msg, DEFAULT_BACKGROUND);
	}

	public static void showGreenToast(Context context, String msg) {
		showToast(context, msg, GREEN_BACKGROUND);
	}

	/**
	 * Null context and null or whitespace-only text are ignored. The task runs at once on the main
	 * looper, otherwise it is posted there, because the views and Toast it creates belong to the
	 * UI thread. Exceptions are printed and swallowed, so a failed message is silently lost.
	 */
	private static void showToast(Context context, String msg, int backgroundRes) {
		if (context == null || msg == null || msg.trim().isEmpty()) {
			return;
		}

		Runnable task = () -> {
			if (sToast != null) {
				sToast.cancel();
				sToast = null;
			}
			try {
				// May return an activity other than the one in context, because the activity
				// manager's current activity is tried first.
				Activity activity = resolveActivity(context);
				if (ActivityManager.isValid(activity)) {
					showStackCustomToast(activity, msg, backgroundRes);
				} else {
					showTraditionalToast(context, msg, backgroundRes);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		};

		if (Looper.myLooper() == Looper.getMainLooper()) {
			task.run();
		} else {
			new Handler(Looper.getMainLooper()).post(task);
		}
	}

	/**
	 * A non-blank errorMessage wins; otherwise defaultMessage is used, with null becoming "",
	 * which showToast then drops. Example: ("Failed", "  ") shows "Failed", while (null, null)
	 * shows nothing.
	 */
	public static void showErrorToast(Context context, String defaultMessage, String errorMessage) {
		if (context == null) {
			return;
		}
		String result = defaultMessage != null ? defaultMessage : "";
		if (errorMessage != null && !errorMessage.trim().isEmpty()) {
			result = errorMessage;
		}
		showToast(context, result);
	}

	private static void showStackCustomToast(Activity activity, String msg, int backgroundRes) {
		try {
			View customToastView = createToastView(activity, msg, backgroundRes);
			showCustomStackView(activity, customToastView);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void showTraditionalToast(Context context, String msg, int backgroundRes) {
		try {
			View view = createToastView(context, msg, backgroundRes);
			sToast = new Toast(context);
			sToast.setView(view);
			sToast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, dp2px(context, 16));
			sToast.setDuration(Toast.LENGTH_LONG);
			sToast.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Inflated with no parent, so the caller sets layout params. The text's maximum width is the
	 * screen width minus 74dp, but never below 213dp. Example at density 2 on a 720 px screen:
	 * max(426, 720 - 148) = 572 px.
	 */
	private static View createToastView(Context context, String msg, int backgroundRes) {
		View view = LayoutInflater.from(context).inflate(R.layout.zhuzi_game_sdk_toast_lm, null);
		TextView textView = view.findViewById(R.id.zhuzi_game_sdk_toast_tv);
		textView.setText(msg);

		int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
		int minWidth = dp2px(context, 213);
		int horizontalPadding = dp2px(context, 74);
		textView.setMaxWidth(Math.max(minWidth, screenWidth - horizontalPadding));

		// The layout already carries the default background, so only other resources replace the
		// background of the root's first child.
		if (backgroundRes != DEFAULT_BACKGROUND && view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			if (group.getChildCount() > 0) {
				group.getChildAt(0).setBackgroundResource(backgroundRes);
			}
		}
		return view;
	}

	private static void showCustomStackView(Activity activity, View toastView) {
		try {
			cleanInvalidToastContainers();

			TextView currentTv = toastView.findViewById(R.id.zhuzi_game_sdk_toast_tv);
			String currentMessage = currentTv != null ? currentTv.getText().toString() : "";

			// A toast with the same text is already shown: just extend its lifetime
			for (WeakReference<FrameLayout> ref : sToastContainers) {
				FrameLayout container = ref.get();
				if (container == null || container.getChildCount() <= 0) {
					continue;
				}
				TextView tv = container.findViewById(R.id.zhuzi_game_sdk_toast_tv);
				if (tv != null && tv.getText() != null && tv.getText().toString().equals(currentMessage)) {
					// The tag holds the removal task set when the container was attached; removing
					// and reposting it restarts the 2000 ms countdown. A container whose root view
					// could not be found has no tag, so the loop goes on and a new toast is added.
					Object runnableTag = container.getTag();
					if (runnableTag instanceof Runnable) {
						Runnable removeRunnable = (Runnable) runnableTag;
						container.removeCallbacks(removeRunnable);
						container.postDelayed(removeRunnable, 2000);
						return;
					}
				}
			}

			// Slots are top margins of 20dp, 45dp, 70dp and so on, up to ten of them.
			int baseMargin = dp2px(activity, 20);
			int stackStep = dp2px(activity, 25);
			int maxStack = 10;

			List<Integer> occupiedTops = new ArrayList<>();
			for (WeakReference<FrameLayout> ref : sToastContainers) {
				FrameLayout container = ref.get();
				if (container != null && container.getChildCount() > 0) {
					FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) container.getChildAt(0).getLayoutParams();
					occupiedTops.add(params.topMargin);
				}
			}

			// Pick the first free slot below the already visible toasts
			int finalTop = baseMargin;
			for (int i = 0; i < maxStack; i++) {
				int candidate = baseMargin + i * stackStep;
				boolean occupied = false;
				for (int top : occupiedTops) {
					// Margins within 5 px count as the same slot, which absorbs rounding in dp2px.
					// Example at density 2 (base 40, step 50): with tops {40, 90}, both 40 and 90
					// are taken, so 140 is chosen.
					if (Math.abs(top - candidate) <= 5) {
						occupied = true;
						break;
					}
				}
				if (!occupied) {
					finalTop = candidate;
					break;
				}
				// When all ten slots are taken, the toast goes just below the last one (540 px at
				// density 2), and later toasts share that position.
				if (i == maxStack - 1) {
					finalTop = baseMargin + maxStack * stackStep;
				}
			}

			// The container enters the list before it is attached, so the next call counts its
			// slot even if attaching fails.
			FrameLayout container = new FrameLayout(activity);
			sToastContainers.add(new WeakReference<>(container));

			// Full width and wrapped height, with no click or focus of its own. Clipping is off so
			// the child, offset by its top margin, is not cut off.
			container.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
			container.setClickable(false);
			container.setFocusable(false);
			container.setClipChildren(false);
			container.setClipToPadding(false);

			FrameLayout.LayoutParams toastParams = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT);
			toastParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
			toastParams.topMargin = finalTop;
			toastView.setLayoutParams(toastParams);

			container.addView(toastView);

			ViewGroup rootView = resolveToastRootView(activity);
			if (rootView != null) {
				rootView.addView(container);
				// Raising the container and toast puts them above the root's existing children,
				// which a game surface might otherwise cover.
				container.bringToFront();
				toastView.bringToFront();
				rootView.requestLayout();
				rootView.invalidate();

				// The removal task holds only a weak reference, so the queued task does not keep
				// the container reachable by itself.
				WeakReference<FrameLayout> ref = new WeakReference<>(container);
				Runnable removeRunnable = () -> removeToastContainer(ref);
				container.setTag(removeRunnable);
				container.postDelayed(removeRunnable, 2000);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rounds to the nearest pixel by adding 0.5 before truncating. Example: 16dp at density 2.75
	 * gives 44 + 0.5 = 44.5, which becomes 45.
	 */
	private static int dp2px(Context context, float dpValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * Order: the activity manager's current activity, then context itself, then each base context
	 * down a chain of wrappers. Returns null for contexts with no activity in the chain, such as
	 * an application context.
	 */
	private static Activity resolveActivity(Context context) {
		Activity topActivity = null;
		try {
			topActivity = Common.get().getActivityManager().getValidActivity(null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (ActivityManager.isValid(topActivity)) {
			return topActivity;
		}

		Context current = context;
		if (current instanceof Activity) {
			return (Activity) current;
		}
		while (current instanceof ContextWrapper) {
			current = ((ContextWrapper) current).getBaseContext();
			if (current instanceof Activity) {
				return (Activity) current;
			}
		}
		return null;
	}

	/**
	 * Order: the special activity's own root layout, then the content view, then the window's
	 * decor view.
	 */
	private static ViewGroup resolveToastRootView(Activity activity) {
		if (activity == null) {
			return null;
		}

		ViewGroup unityRootView = resolveUnityRootView(activity);
		if (unityRootView != null) {
			return unityRootView;
		}

		View content = activity.findViewById(android.R.id.content);
		if (content instanceof ViewGroup) {
			return (ViewGroup) content;
		}

		Window window = activity.getWindow();
		if (window != null && window.getDecorView() instanceof ViewGroup) {
			return (ViewGroup) window.getDecorView();
		}

		return activity.findViewById(android.R.id.content);
	}

	/**
	 * Looks up a public no-argument method named getUnityRootLayout; a missing method, a failed
	 * call or a non-ViewGroup result each give null.
	 */
	private static ViewGroup resolveUnityRootView(Activity activity) {
		if (!isBambooUnityPlayerFragmentActivity(activity)) {
			return null;
		}
		try {
			Method method = activity.getClass().getMethod("getUnityRootLayout");
			Object result = method.invoke(activity);
			return result instanceof ViewGroup ? (ViewGroup) result : null;
		} catch (Exception ignore) {
			return null;
		}
	}

	/**
	 * Walks superclasses, so subclasses of the named activity also match, comparing by name so no
	 * compile-time dependency is needed.
	 */
	private static boolean isBambooUnityPlayerFragmentActivity(Activity activity) {
		if (activity == null) {
			return false;
		}
		Class<?> clazz = activity.getClass();
		while (clazz != null) {
			if (BAMBOO_UNITY_FRAGMENT_ACTIVITY.equals(clazz.getName())) {
				return true;
			}
			clazz = clazz.getSuperclass();
		}
		return false;
	}

	/**
	 * Detaches the container from whatever parent holds it, then drops its entry from the list. If
	 * the reference was already cleared, container stays null, removeFromList does nothing, and
	 * the next cleanInvalidToastContainers prunes the entry.
	 */
	private static void removeToastContainer(WeakReference<FrameLayout> ref) {
		if (ref == null) {
			return;
		}
		FrameLayout container = null;
		try {
			container = ref.get();
			if (container != null && container.getParent() != null) {
				((ViewGroup) container.getParent()).removeView(container);
			}
			removeFromList(container);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Compares by identity and removes the first match only.
	 */
	private static void removeFromList(FrameLayout container) {
		if (container == null) {
			return;
		}
		Iterator<WeakReference<FrameLayout>> iterator = sToastContainers.iterator();
		while (iterator.hasNext()) {
			if (iterator.next().get() == container) {
				iterator.remove();
				break;
			}
		}
	}

	private static void cleanInvalidToastContainers() {
		Iterator<WeakReference<FrameLayout>> iterator = sToastContainers.iterator();
		while (iterator.hasNext()) {
			if (iterator.next().get() == null) {
				iterator.remove();
			}
		}
	}
}
