package app.holder;

import app.validation.Validator;

/** Checks only a value's length. */
public final class RangeValidator extends Validator {
}
