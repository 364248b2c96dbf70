/*
 * Orders JSON objects by a primary JsonComparator and breaks ties by comparing their "id" strings
 * with compareNullable. Both variant values take the same path.
 */
package app.ui;

import app.util.CommonUtils;

import core.JsonComparator;

import java.util.Comparator;

import org.json.JSONObject;

/**
 * Orders JSON objects by a primary comparator, breaking ties by their "id".
 */
public final class IdTieBreakComparator implements Comparator {
  public final int variant;

  public final Comparator comparator;

  public IdTieBreakComparator(Comparator comparator, int variant) {
    this.variant = variant;
    this.comparator = comparator;
  }

  @Override
  public final int compare(Object a, Object b) {
    try {
      // Any variant other than 0 falls to the default branch, which compares exactly as case 0
      // does.
      switch (variant) {
        case 0: {
          int primary = ((JsonComparator) this.comparator).compare(a, b);
          // On a tie, getString throws JSONException if either object lacks "id", and sneakyThrow
          // passes that on unchecked.
          return primary != 0
              ? primary
              : CommonUtils.compareNullable(((JSONObject) a).getString("id"), ((JSONObject) b).getString("id"));
        }
        default: {
          int primary = ((JsonComparator) this.comparator).compare(a, b);
          return primary != 0
              ? primary
              : CommonUtils.compareNullable(((JSONObject) a).getString("id"), ((JSONObject) b).getString("id"));
        }
      }
    } catch (Throwable error) {
      throw sneakyThrow(error);
    }
  }

  // Rethrows checked exceptions without declaring them.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
