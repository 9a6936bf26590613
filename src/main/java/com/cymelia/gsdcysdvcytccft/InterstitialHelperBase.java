/*
 * Pairs showing an interstitial ad with a follow-up action that must run once the ad is gone or
 * never shows. A caller passes a Runnable to show. Subclasses report their ad state through
 * getAdState and call onPaused or onStopped from their ad callbacks. Each of these paths runs the
 * stored action and then clears it. A single static receiver, registered by registerReceiver,
 * listens for playback state broadcasts and keeps the current item when playback pauses while
 * awaitingItem is set.
 */
package com.cymelia.gsdcysdvcytccft;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {

	public static class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null || !"com.cymelia.gsdcysdvcytccft.broadcast.STATE_CHANGED".equals(intent.getAction()))
				return;
			// Enum valueOf throws if the state extra is missing or is not a PlaybackState name.
			AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.STATE"));
			switch (state) {
			case Paused:
				// Clearing the flag means only the first Paused broadcast after it is set stores
				// the item.
				if (awaitingItem) {
					currentItem = intent.getParcelableExtra("com.cymelia.gsdcysdvcytccft.extra.CURRENT_ITEM");
					awaitingItem = false;
				}
				break;
			default:
				break;
			}
		}
	}

	private static AudioServiceReceiver stateReceiver;

	static boolean resumed;
	static boolean awaitingItem;
	static Context appContext;
	static AudioItem currentItem;

	private Runnable pendingAction;
	boolean ready = true;

	static void registerReceiver(Context context) {
		// The null guard makes repeated registration a no-op until unregisterReceiver clears the
		// field.
		if (stateReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.cymelia.gsdcysdvcytccft.broadcast.STATE_CHANGED");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			stateReceiver = new AudioServiceReceiver();
			context.registerReceiver(stateReceiver, intentFilter);
		}
	}

	static void unregisterReceiver(Context context) {
		if (stateReceiver != null) {
			try {
				context.unregisterReceiver(stateReceiver);
			} catch (IllegalArgumentException e) {
				new StringBuilder("IllegalArgumentException calling unRegisterReceiver: ").append(e.getMessage());
				e.printStackTrace();
			}
			// The field is cleared even when unregistering throws, so the next registerReceiver
			// call creates and registers a fresh receiver.
			stateReceiver = null;
		}
	}

	private void runPendingAction() {
		if (pendingAction != null) {
			pendingAction.run();
			// Clearing after running stops later pause or stop events from running the same action
			// again.
			pendingAction = null;
		}

	}

	protected abstract int getAdState();

	protected abstract boolean hasAd();

	protected abstract boolean canShow(Activity activity);

	protected abstract boolean showAd(Activity activity);

	protected abstract void load();

	protected void onAdClosed() {
		// Not implemented here
	}

	protected final void onPaused() {
		if (getAdState() == AdState.LEFT_APPLICATION)
			runPendingAction();
		AdHelper.onInterstitialEvent();
	}

	protected final void onStopped() {
		if (getAdState() == AdState.SHOWN || getAdState() == AdState.LEFT_APPLICATION)
			runPendingAction();
		AdHelper.onInterstitialEvent();
	}

	public final boolean show(Activity activity, Runnable runnable) {
		pendingAction = runnable;
		// With state NONE nothing was loaded, so the action runs at once and show returns false.
		if (getAdState() == AdState.NONE) {
			// No ad scheduled
			runPendingAction();
			AdHelper.onInterstitialEvent();
			return false;
		}
		boolean result = showAd(activity);
		// For example, if showAd returns false, or the ad reaches CLOSED during the call, the
		// action runs here instead of waiting for onStopped.
		if (!result || getAdState() == AdState.CLOSED) {
			// Nothing to show, or already shown and closed
			runPendingAction();
			AdHelper.onInterstitialEvent();
		}
		return result;
	}
}
