/*
 * Contract for entities that load from JSON, export to JSON, save received data, and mark
 * themselves sent.
 */
package eu.ralsaren.pantheonra.entity;

import app.core.AppException;

import org.json.JSONObject;

public interface IJsonifiable {

	
	<E extends IJsonifiable> E get(String UID);


	public void loadFromJson(JSONObject json) throws AppException;
	public JSONObject putToJson() throws AppException;
	public void saveJson();
	public void markSent();
}
