/*
 * An immutable key that pairs a name with a version, and DbSession uses it to index its entity
 * cache. Equality and hashing both use the two fields, and a null name is allowed.
 */
package app.database;

public final class CacheKey {
    public final String name;
    public final long version;

    public CacheKey(String name, long version) {
        this.name = name;
        this.version = version;
    }

    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null) {
            return false;
        }
        if (getClass() != o.getClass()) {
            return false;
        }
        CacheKey other = (CacheKey) o;
        if (this.version != other.version) {
            return false;
        }
        if (this.name == null) {
            return other.name == null;
        }
        return this.name.equals(other.name);
    }

    public final int hashCode() {
        long v = this.version;
        // The hash folds the high 32 bits of version into the low ones and then mixes in the name.
        // For example, version 5 with a null name gives (5 + 31) * 31 + 0 = 1116.
        int result = ((((int) (v ^ (v >>> 32))) + 31) * 31) + (this.name == null ? 0 : this.name.hashCode());
        return result;
    }

    public final String toString() {
        // The text form is "name:version", such as "Item:7", or "null:7" when the name is null.
        return this.name + ":" + this.version;
    }
}
