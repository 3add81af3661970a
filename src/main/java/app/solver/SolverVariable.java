/*
 * Holds one solver variable: its value, status flags, weight arrays and a list of the EquationRow
 * objects that refer to it. addRow and removeRow keep that list ordered and free of repeated
 * references, growing it by doubling. setFinalValue or updateFromRow tells each listed row to
 * update and then empties the list, and reset returns the object to a reusable state.
 */
package app.solver;

import java.util.Arrays;

public final class SolverVariable implements Comparable {
    public float value;
    public boolean isFinal;
    public boolean inUse;
    public int kind = 0;
    public int priority = -1;
    public int rowIndex = -1;
    public final float[] weightsBuffer = new float[9];
    public final float[] weights = new float[9];
    public EquationRow[] rows = new EquationRow[16];
    public int rowCount = 0;
    public int referenceCount = 0;
    public int sourceType;

    public SolverVariable(int sourceType) {
        this.sourceType = sourceType;
    }

    /**
     * Rows are matched by identity, so re-adding the same row does nothing; when the array is full
     * it doubles, for example from 16 to 32 slots.
     */
    public final void addRow(EquationRow row) {
        int index = 0;
        while (index < this.rowCount) {
            if (this.rows[index] == row) {
                return;
            }
            index++;
        }
        if (this.rowCount >= this.rows.length) {
            this.rows = Arrays.copyOf(this.rows, this.rows.length * 2);
        }
        this.rows[this.rowCount] = row;
        this.rowCount++;
    }

    /**
     * Later rows shift left by one to keep their order; the old last slot stays filled but lies
     * beyond rowCount.
     */
    public final void removeRow(EquationRow row) {
        int size = this.rowCount;
        for (int i = 0; i < size; i++) {
            if (this.rows[i] == row) {
                for (int j = i; j < size - 1; j++) {
                    this.rows[j] = this.rows[j + 1];
                }
                this.rowCount--;
                return;
            }
        }
    }

    public final void reset() {
        this.sourceType = 5;
        this.kind = 0;
        this.priority = -1;
        this.rowIndex = -1;
        this.value = 0.0F;
        this.isFinal = false;
        for (int i = 0; i < this.rowCount; i++) {
            this.rows[i] = null;
        }
        this.rowCount = 0;
        this.referenceCount = 0;
        this.inUse = false;
        Arrays.fill(this.weights, 0.0F);
    }

    @Override
    public final int compareTo(Object other) {
        // Sorts ascending by priority; for example priorities 3 and 5 give -2.
        return this.priority - ((SolverVariable) other).priority;
    }

    public final void setFinalValue(ReportWriter system, float value) {
        this.value = value;
        this.isFinal = true;
        int size = this.rowCount;
        // rowIndex returns to its unset -1, and every listed row is given the fixed value before
        // the list is emptied.
        this.rowIndex = -1;
        int i = 0;
        while (i < size) {
            this.rows[i].updateFromFinalVariable(system, this, false);
            ++i;
        }
        this.rowCount = 0;
    }

    /**
     * Each listed row is updated against the given row, then the list is emptied without clearing
     * its slots.
     */
    public final void updateFromRow(ReportWriter system, EquationRow row) {
        int size = this.rowCount;
        int i = 0;
        while (i < size) {
            this.rows[i].updateFromRow(system, row, false);
            ++i;
        }
        this.rowCount = 0;
    }

    @Override
    public final String toString() {
        return "" + this.priority;
    }
}
