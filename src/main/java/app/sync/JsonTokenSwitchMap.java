/*
 * Lookup tables for switch statements: each array is indexed by an enum ordinal and holds a case
 * number from 1 upward, with 0 for constants that have no case; both are filled once during class
 * initialization.
 */
package app.sync;

import android.util.JsonToken;

import app.enums.EnumOrdinals;

/**
 * Switch maps for {@link JsonToken} and for an enum with ten constants.
 */
public abstract class JsonTokenSwitchMap {
  /**
   * Ordinals 0, 2, 1, 3, 9 and 4 map to cases 1 through 6 in that order; ordinals 5 to 8 keep 0
   * and match no case.
   */
  public static final int[] ENUM_SWITCH_MAP = new int[EnumOrdinals.values(10).length];
  public static final int[] JSON_TOKEN_SWITCH_MAP;

  static {
    try {
      ENUM_SWITCH_MAP[0] = 1;
    } catch (NoSuchFieldError e) {
    }

    try {
      ENUM_SWITCH_MAP[2] = 2;
    } catch (NoSuchFieldError e) {
    }

    try {
      ENUM_SWITCH_MAP[1] = 3;
    } catch (NoSuchFieldError e) {
    }

    try {
      ENUM_SWITCH_MAP[3] = 4;
    } catch (NoSuchFieldError e) {
    }

    try {
      ENUM_SWITCH_MAP[9] = 5;
    } catch (NoSuchFieldError e) {
    }

    try {
      ENUM_SWITCH_MAP[4] = 6;
    } catch (NoSuchFieldError e) {
    }

    // Sized by the runtime JsonToken set so every ordinal has a slot; for example, the slot for
    // NAME holds 6.
    JSON_TOKEN_SWITCH_MAP = new int[JsonToken.values().length];

    // Each entry has its own try, so a token constant missing at runtime skips only that entry
    // instead of failing class initialization.
    try {
      JSON_TOKEN_SWITCH_MAP[JsonToken.BEGIN_ARRAY.ordinal()] = 1;
    } catch (NoSuchFieldError ignored) {
    }

    try {
      JSON_TOKEN_SWITCH_MAP[JsonToken.BEGIN_OBJECT.ordinal()] = 2;
    } catch (NoSuchFieldError e) {
    }

    try {
      JSON_TOKEN_SWITCH_MAP[JsonToken.END_ARRAY.ordinal()] = 3;
    } catch (NoSuchFieldError e) {
    }

    try {
      JSON_TOKEN_SWITCH_MAP[JsonToken.END_OBJECT.ordinal()] = 4;
    } catch (NoSuchFieldError e) {
    }

    try {
      JSON_TOKEN_SWITCH_MAP[JsonToken.END_DOCUMENT.ordinal()] = 5;
    } catch (NoSuchFieldError e) {
    }

    try {
      JSON_TOKEN_SWITCH_MAP[JsonToken.NAME.ordinal()] = 6;
    } catch (NoSuchFieldError e) {
    }

    try {
      JSON_TOKEN_SWITCH_MAP[JsonToken.BOOLEAN.ordinal()] = 7;
    } catch (NoSuchFieldError e) {
    }

    try {
      JSON_TOKEN_SWITCH_MAP[JsonToken.NULL.ordinal()] = 8;
    } catch (NoSuchFieldError e) {
    }

    try {
      JSON_TOKEN_SWITCH_MAP[JsonToken.NUMBER.ordinal()] = 9;
    } catch (NoSuchFieldError e) {
    }

    try {
      JSON_TOKEN_SWITCH_MAP[JsonToken.STRING.ordinal()] = 10;
    } catch (NoSuchFieldError e) {
    }

  }
}
