/*
 * Record of one stroke: brush name, color, width, sample points and a seed. Equality compares all
 * five fields, with brush and points compared through Checks.equal.
 */
package app.ui;

import checks.Checks;

import java.util.List;

/**
 * A finished or in-progress ink stroke.
 */
public final class InkStroke {

  public final String brush;
  public final int color;
  public final float width;
  public final List<InkPoint> points;
  /**
   * The seed is part of equality, so two strokes with identical points but different seeds are
   * unequal.
   */
  public final long seed;

  public InkStroke(String brush, int color, float width, List points, long seed) {
    this.brush = brush;
    this.color = color;
    this.width = width;
    this.points = points;
    this.seed = seed;
  }

  @Override
  public final boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof InkStroke)) {
      return false;
    }
    InkStroke that = (InkStroke) other;
    if (!Checks.equal(brush, that.brush)) {
      return false;
    }
    if (color != that.color) {
      return false;
    }
    if (Float.compare(width, that.width) != 0) {
      return false;
    }
    if (!Checks.equal(points, that.points)) {
      return false;
    }
    return seed == that.seed;
  }

  @Override
  public final int hashCode() {
    // The hash folds the same five fields that equals compares, using multiplier 31 at each step.
    int result = brush.hashCode() * 31;
    result = (Integer.hashCode(color) + result) * 31;
    result = (Float.hashCode(width) + result) * 31;
    result = (points.hashCode() + result) * 31;
    return Long.hashCode(seed) + result;
  }

  @Override
  public final String toString() {
    return "InkStroke(brush=" + brush + ", color=" + color + ", width=" + width + ", points=" + points + ", seed=" + seed + ")";
  }

  public InkStroke(String brush, int color, float width, List points) {
    // This constructor seeds with System.nanoTime(), so strokes built from the same points at
    // different moments normally compare unequal.
    this(brush, color, width, points, System.nanoTime());
  }
}
