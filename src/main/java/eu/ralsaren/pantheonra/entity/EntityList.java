/*
 * An ArrayList of entities whose add and remove helpers take any Entity and cast it unchecked;
 * removeEntity(int) removes by position.
 */
package eu.ralsaren.pantheonra.entity;

import java.util.ArrayList;

/**
 * List of entities.
 */
@SuppressWarnings("rawtypes")
public class EntityList<Ent extends Entity> extends ArrayList<Ent>
{
	private static final long serialVersionUID = -6838583640761634152L;
	
	public void addEntity(Entity e) {
		add((Ent)e);
	}
	
	public void removeEntity(Entity e) {
		remove((Ent)e);
	}
	
	public void removeEntity (int i) {
		remove(i);
	}
}
