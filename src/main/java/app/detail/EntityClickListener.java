/*
 * Callback for a click on a list row, given the row's position and the entity shown there.
 */
package app.detail;

import eu.ralsaren.pantheonra.entity.Entity;

public interface EntityClickListener {

    void onEntityClick(int position, Entity entity);
}
