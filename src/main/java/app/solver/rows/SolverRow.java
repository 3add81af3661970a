/*
 * Row type that adds nothing to ArrayMapIteratorBase and inherits its behavior.
 */
package app.solver.rows;

import app.arraymap.ArrayMapIteratorBase;

public final class SolverRow extends ArrayMapIteratorBase {
}
