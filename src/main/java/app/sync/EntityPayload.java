/*
 * Immutable holder that groups an entity that can be written as JSON with a label, a key and a
 * JSON payload.
 */
package app.sync;

import eu.ralsaren.pantheonra.entity.IJsonifiable;

import org.json.JSONObject;

public final class EntityPayload {
  public final IJsonifiable entity;
  public final String label;
  public final String key;
  public final JSONObject payload;

  public EntityPayload(IJsonifiable entity, String label, String key, JSONObject payload) {
    this.entity = entity;
    this.label = label;
    this.key = key;
    this.payload = payload;
  }
}
