/*
 * Moves the shared moment's local time either at once or through a short tween, and can return it
 * to live device time. The tween animates the moment's "localTimeMs" property. When it ends,
 * tickListener goes live if a reset was pending or the time fell behind now, applies the moment
 * and dispatches changeEvent. resetPending ties resetToDeviceTime to animateTo and the end
 * listener; dispose stops the tween and detaches the listener.
 */
package app.debug;

import app.main.AppController;

import rs.lib.mp.event.EventDispatcher;
import base.lib.platform.animation.InterpolatorFactory;

import rs.lib.animator.Animator;
import rs.lib.animator.AnimatorListenerAdapter;
import rs.lib.animator.ObjectAnimator;
import rs.lib.mp.time.TimeUtils;
import rs.lib.time.Moment;

public class TimeSync {
	private AppController host;
	private ObjectAnimator tween;

	/**
	 * Does nothing after dispose.
	 */
	private Animator.AnimatorListener tickListener = new AnimatorListenerAdapter() {
		@Override
		public void onAnimationEnd(Animator event) {
			if (disposed) {
				return;
			}
			Moment moment = host.getModel().getMomentModel().moment;
			long dt = TimeUtils.getLocalNowMs(moment.getTimeZone());
			if (resetPending || moment.getLocalTimeMs() < dt) {
				moment.goLive();
			}
			moment.apply();

			resetPending = false;
			changeEvent.dispatch(null);
		}
	};

	private boolean disposed;
	public EventDispatcher changeEvent = new EventDispatcher<>();
	private boolean resetPending = false;

	public TimeSync(AppController host) {
		this.host = host;
		tween = ObjectAnimator.create(host.getModel().getMomentModel().moment, "localTimeMs");
		tween.setInterpolator(InterpolatorFactory.create(host.getContext()));
		tween.addListener(tickListener);
	}

	public void dispose() {
		disposed = true;
		tween.cancel();
		tween.removeListener(tickListener);
	}

	/**
	 * Does nothing if the moment is already live. Otherwise it notifies listeners, marks a reset
	 * as pending and animates to the device's local now.
	 */
	public void resetToDeviceTime() {
		Moment m = host.getModel().getMomentModel().moment;
		if (m.isLive()) return;
		changeEvent.dispatch(null);
		resetPending = true;
		long dt = TimeUtils.getLocalNowMs(m.getTimeZone());
		animateTo(dt);
	}
	
	public boolean isResetPending() {
		return resetPending;
	}

	/**
	 * A time earlier than the device's local now is not kept; the moment goes live instead.
	 */
	public void setLocalTime(long value) {
		tween.cancel();
		Moment moment = host.getModel().getMomentModel().moment;
		long dt = TimeUtils.getLocalNowMs(moment.getTimeZone());
		if (value < dt) {
			moment.goLive();
		} else {
			moment.setLocalTimeMs(value);
		}
		moment.apply();
	}

	public void applyMoment(Moment moment) {
		if (moment.isLive()) {
			host.getModel().getMomentModel().moment.goLive();
			host.getModel().getMomentModel().moment.apply();
		} else {
			setLocalTime(moment.getLocalTimeMs());
		}
	}

	/**
	 * d is the difference in whole hours, truncated toward zero. A 59-minute gap gives 0, so the
	 * time is set at once, or the moment goes live directly if a reset is pending.
	 */
	public void animateTo(long value) {
		if (tween.isRunning()) tween.cancel();
		Moment moment = host.getModel().getMomentModel().moment;
		long localTimeMs = moment.getLocalTimeMs();
		long df = value - localTimeMs;
		long d = df / (3600 * 1000);
		if (Math.abs(d) < 1) {
			if (!resetPending) {
				setLocalTime(value);
			} else {
				moment.goLive();
				moment.apply();
				resetPending = false;
			}
			return;
		}

		// jump to 12 hours before the target so the animation never spans more than that
		if (Math.abs(d) > 12) {
			// For a target 30 hours ahead, the time first jumps to the target minus 12 hours, then
			// tweens the rest in 350 ms. For 30 hours back, it jumps to the target plus 12 hours.
			long n = d < 0 ? -12 : 12;
			long past = value - n * 3600 * 1000;
			setLocalTime(past);
		}
		tween.setEndValue(value);
		tween.setDuration(350);
		tween.start();
	}
}
