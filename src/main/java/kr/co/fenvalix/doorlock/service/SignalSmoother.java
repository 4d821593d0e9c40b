package kr.co.fenvalix.doorlock.service;

/**
 * 신호 값을 부드럽게 해주는 스므드 클래스
 */
public final class SignalSmoother {

	/**
	 * These two are static, so every instance shares them and each constructor writes them again.
	 */
	private static double driftStep;
	private static double smoothingFactor;
	private boolean enabled;
	private boolean firstSample;
	private double estimate;
	private double errorEstimate;
	private double errorPrevious;
	private double gain;
	private double measurement;
	private double output;
	private double scale;

	public SignalSmoother() {
		enabled = true;
		// drift step
		driftStep = 0.125;
		// smoothing factor
		smoothingFactor = 0.8;
		// scale
		scale = 1.0;
		// 첫 신호 여부 값 true
		firstSample = true;
	}

	/**
	 * The first sample is returned unchanged. For example, -70 gives -70 and errorPrevious ≈
	 * 0.308. If -80 comes next, gain ≈ 0.433 / 1.233 ≈ 0.351 and the output is ≈ -73.5.
	 */
	public final double smooth(double signal) {
		if (firstSample) {
			// estimated signal
			estimate = signal;
			// estimation error
			errorEstimate = 0.50;
			// 첫 신호 값 false
			firstSample = false;	
		} else {
			// Exceed threshold, no update
			if (Math.abs(output - signal) > 20)	{
				// A sample more than 20 away from the last output is dropped, and the next sample
				// starts the filter again, so a level that stays there is followed.
				firstSample = true;
				return output;
			}
			// estimated signal
			estimate = output;
			// estimation error
			errorEstimate = errorPrevious + driftStep;
		}
		// measured signal
		measurement = signal;
		// Kalman gain = es/(es + ms)
		gain = (errorEstimate) / (errorEstimate + smoothingFactor);
		// signal estimation gain * (measured_signal - estimated_signal)
		output = (estimate + (gain * (measurement - estimate)));
		// Calculate estimation error for the next sample.
		errorPrevious = (1 - gain) * errorEstimate;
		return output;
	}
}
