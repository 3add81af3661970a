/*
 * Raw-typed HashMap subclass adding no members of its own.
 */
package app.backup;

import java.util.HashMap;

public final class ConfigMap extends HashMap
{
}
