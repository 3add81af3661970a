/*
 * Two int arrays of attribute resource ids, one for each styleable.
 */
package app.styles;

/**
 * Attribute arrays of styleables.
 */
public abstract class StyleAttrs {
    public static final int[] colorAttrs = {2130969100, 2130969437};
    public static final int[] layoutAttrs = {16842931, 2130969110, 2130969111, 2130969112, 2130969162, 2130969173, 2130969174};
}
