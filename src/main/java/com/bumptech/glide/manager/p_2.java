package com.bumptech.glide.manager;

/**
 * The program's own holder under a generated name (no class of the Glide library): the fiscal
 * counter state of a year as the counter screens read it. c tells whether the year already holds
 * data, d is its counter type and e its start value or, for a fresh year, whether it holds data now.
 * kind is not read.
 */
public final class p_2 {
    public final boolean c;
    public final Object d;
    public final Object e;

    public p_2(boolean c, Object d, Object e, int kind) {
        this.c = c;
        this.d = d;
        this.e = e;
    }
}
