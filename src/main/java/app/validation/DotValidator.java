package app.validation;

/** A PatternValidator for values of any characters, such as "." allows. */
public final class DotValidator extends PatternValidator {

    public DotValidator(int minLength, int maxLength, String pattern) {
        super(minLength, maxLength, pattern);
    }
}
