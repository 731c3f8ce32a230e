/**
 * Drives a value toward a target, either at once or over a duration.
 * The subclass supplies the hooks that apply the value and bind the target.
 */
public abstract class Mover {

  /** Bound target, if any. */
  public UnitType target;

  // state: 0 = idle, 1 = moving to target, 2 = at target, 3 = releasing, 4 = suspended
  private int state;
  /** Current value. */
  private int currentValue;
  private int stateStart;
  private int stateTime;
  private int duration;
  /** Where we're headed / resting at. */
  public int targetValue;

  /** Percentage the value is scaled by before output. */
  public abstract int getScale();

  /** Drive the output from a value (already scaled and clamped for you). */
  public abstract void setOutput(int v);

  public abstract boolean isLocked();

  /** Applies the given value; returns false on failure. */
  public abstract boolean tryApplyValue(int v);

  /** Called when the value comes to rest at zero. */
  public abstract void onStopped();

  /** Object currently bound, or null. */
  public abstract Object getOwner();

  /** Called after a target is set. */
  public abstract void onAttach();

  /** Called before a target is replaced or dropped. */
  public abstract void onDetach();

  /** Binds a new target, detaching first when one is bound. */
  public final void setTarget(UnitType newTarget) {
    if (target != null) onDetach();
    target = newTarget;
    onAttach();
  }

  /**
   * Stops at once; an active value on a resumable target is suspended instead.
   */
  public final void halt(boolean detachToo) {
    if (target == null) return;
    int next = 0;
    if (target.typeId != 0 && target.enabled && state != 3 && state != 0) next = 4;
    release(0);
    state = next;
    if (detachToo) onDetach();
  }

  /** Resumes a suspended value at its target. */
  public final void resume() {
    if (state != 4 || target == null) return;
    int k;
    if ((k = target.typeId) == 1 && !AppTHQwale.isOneSet()) return;
    start(0, targetValue);
  }

  public final void moveTo(int duration, int v) {
    if (currentValue == v) {
      targetValue = v;
      state = (v == 0 ? 0 : 2);
      return;
    }
    if (state == 4) {
      targetValue = v;
      return;
    }
    if (duration != 0) {
      state = 1;
      stateStart = currentValue;
      targetValue = v;
      stateTime = AppTHQwale.getTimerValue();
      this.duration = duration;
    } else {
      state = 2; setValue(v);
      targetValue = v;
    }
  }

  public final boolean start(int i, int value) {
    targetValue = value;
    if (getOwner() == null) setTarget(target);
    if (i != 0) {
      state = 1;
      stateStart = (currentValue = 0);
    } else {
      state = 2;
      currentValue = value;
    }
    boolean result = tryApply(currentValue);
    stateTime = AppTHQwale.getTimerValue();
    duration = i;
    return result;
  }

  public final boolean tryApply(int v) {
    try {
      boolean result;
      return (result = tryApplyValue(v));
    } catch (Exception ex) {
      return false;
    }
  }

  public final void reset() {
    try {
      currentValue = 0;
      onStopped();
    } catch (Exception ex) {
    }
  }

  /** Whether the value is active, suspended or its output is locked. */
  public final boolean isBusy(boolean ignorePause) {
    if (!ignorePause && state == 4) return false;
    return target != null && (state == 4 || (state != 0 && target.enabled)
        || (getOwner() != null && isLocked()));
  }

  public final void release(int i) {
    if (state == 0) return;
    if (state == 4) {
      state = 0;
      return;
    }
    if (i != 0) {
      state = 3;
      stateStart = currentValue;
      stateTime = AppTHQwale.getTimerValue();
      duration = i;
      targetValue = 0;
    } else {
      state = 0;
      reset();
    }
  }

  public final int getCurrentFrame() {
    if (state == 0) return 0;
    if (state == 3 && AppTHQwale.getTimerValue() > stateTime + (duration >> 1)) return 0;
    return target.frameCount;
  }

  public final int scaleValue(int v) {
    return AppTHQwale.clamp((v*getScale())/100, 1, 100);
  }

  public final void setValue(int v) {
    setOutput(scaleValue(currentValue = v));
  }

  public final void step() {
    if (AppTHQwale.isDirty(target.typeId)) setValue(currentValue);
    if (state != 4 && currentValue != targetValue) {
      if (duration == 0) setValue(targetValue);
      else setValue(stateStart
        + (targetValue-stateStart)
          *AppTHQwale.min(AppTHQwale.getTimerValue()-stateTime, duration)
        / duration
      );
    }
    if (state == 1 && currentValue == targetValue) state = 2;
    if (state == 3 && targetValue == 0 && currentValue == 0) {
      state = 0;
      reset();
    }
  }

  public final boolean isMoving() {
    return state != 0 && state != 4 && !isLocked();
  }
}
