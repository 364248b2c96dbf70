/*
 * Value type for one sample of a stroke. Equality and hashing use all three floats.
 */
package app.ui;

/**
 * One sample of an ink stroke: a position plus the pressure that produced it.
 */
public final class InkPoint {

  public final float x;
  public final float y;
  public final float pressure;

  public InkPoint(float x, float y, float pressure) {
    this.x = x;
    this.y = y;
    this.pressure = pressure;
  }

  @Override
  public final boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof InkPoint)) {
      return false;
    }
    InkPoint that = (InkPoint) other;
    // Float.compare is used rather than ==, so NaN equals NaN and 0.0f differs from -0.0f, which
    // is consistent with Float.hashCode.
    if (Float.compare(x, that.x) != 0) {
      return false;
    }
    if (Float.compare(y, that.y) != 0) {
      return false;
    }
    return Float.compare(pressure, that.pressure) == 0;
  }

  @Override
  public final int hashCode() {
    // The hash is (x*31 + y)*31 + pressure, built from each float's hashCode.
    int result = Float.hashCode(x) * 31;
    result = (Float.hashCode(y) + result) * 31;
    return Float.hashCode(pressure) + result;
  }

  @Override
  public final String toString() {
    return "InkPoint(x=" + x + ", y=" + y + ", pressure=" + pressure + ")";
  }
}
