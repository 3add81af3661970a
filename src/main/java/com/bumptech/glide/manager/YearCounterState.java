package com.bumptech.glide.manager;

/**
 * The program's own holder (no class of the Glide library): the fiscal counter state of a year as
 * the counter screens read it. hasYearData tells whether the year already holds data, counterType
 * is its counter type and startOrHasData its start value or, for a fresh year, whether it holds
 * data now. kind is not read.
 */
public final class YearCounterState {
    public final boolean hasYearData;
    public final Object counterType;
    public final Object startOrHasData;

    public YearCounterState(boolean hasYearData, Object counterType, Object startOrHasData, int kind) {
        this.hasYearData = hasYearData;
        this.counterType = counterType;
        this.startOrHasData = startOrHasData;
    }
}
