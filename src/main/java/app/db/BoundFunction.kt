package app.db

import androidx.sqlite.db.SupportSQLiteQuery as SupportQuery
import kotlin.jvm.internal.Lambda

// Four-argument callback that carries the query it was created for
class BoundFunction(@JvmField val receiver: SupportQuery) : Lambda<Unit>(4), (Any?, Any?, Any?, Any?) -> Unit {
    /**
     * The arity 4 given to Lambda must match this invoke.
     */
    override fun invoke(p1: Any?, p2: Any?, p3: Any?, p4: Any?) {
    }
}
