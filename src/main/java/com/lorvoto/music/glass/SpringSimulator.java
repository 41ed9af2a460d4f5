package com.lorvoto.music.glass;

/**
 * Analytic damped spring (unit mass) for 1-D animations, driven by a stiffness and a damping
 * ratio. Critically and over-damped springs (ratio >= 1) use the critically damped solution,
 * under-damped springs the oscillating one.
 *
 * Small drift (|p - t| < 0.001 AND |v| < 0.01) snaps to rest.
 */
public final class SpringSimulator {
  private final float dampingRatio;
  private final float stiffness;

  private float position;
  private float velocity;
  private float target;

  /**
   * Velocity starts at 0 and the target equals the position, so the spring begins at rest.
   */
  public SpringSimulator(float initial, float dampingRatio, float stiffness) {
    this.dampingRatio = dampingRatio;
    this.stiffness = stiffness;
    this.position = initial;
    this.target = initial;
  }

  public boolean isAtRest() {
    return Math.abs(position - target) < 1e-3f && Math.abs(velocity) < 1e-2f;
  }

  public float getTarget() {
    return target;
  }

  public float getPosition() {
    return position;
  }

  public float getVelocity() {
    return velocity;
  }

  /**
   * Position and velocity are kept, so retargeting mid-animation stays continuous.
   */
  public void setTarget(float value) {
    target = value;
  }

  public void reset(float value) {
    position = value;
    target = value;
    velocity = 0f;
  }

  /** Advances the simulation by {@code dtSeconds}. */
  public void step(float dtSeconds) {
    // Snaps exactly onto the target and zeroes velocity, ending the sub-threshold drift.
    if (isAtRest()) {
      reset(target);
      return;
    }

    // With unit mass, omega = sqrt(stiffness); for example, stiffness 100 gives omega 10.
    float omega = (float) Math.sqrt(stiffness);
    float delta = position - target;
    if (dampingRatio >= 1f) {
      // Critically damped solution.
      float b = velocity + omega * delta;
      float decay = (float) Math.exp(-omega * dtSeconds);
      position = target + (delta + b * dtSeconds) * decay;
      velocity = (velocity - omega * b * dtSeconds) * decay;
      return;
    }

    // Under-damped solution.
    float decayRate = dampingRatio * omega;
    // Needs a ratio below 1; for example, omega 10 with ratio 0.6 gives 10 * 0.8 = 8.
    float dampedFrequency = omega * (float) Math.sqrt(1f - dampingRatio * dampingRatio);
    float b = (velocity + decayRate * delta) / dampedFrequency;
    float negDecayRate = -decayRate;
    float decay = (float) Math.exp(dtSeconds * negDecayRate);
    double angle = dampedFrequency * dtSeconds;
    float offset = (float) Math.cos(angle) * delta + (float) Math.sin(angle) * b;
    position = target + decay * offset;
    velocity = decay * (negDecayRate * offset
        + dampedFrequency * (-delta * (float) Math.sin(angle) + b * (float) Math.cos(angle)));
  }
}
