/*
 * Immutable display snapshot of a payment type that copies its id and name and marks it selected
 * when its id is in a given set.
 */
package app.payment.ui;

import eu.ralsaren.pantheonra.entity.PaymentType;

import java.util.HashSet;

public class PaymentTypeModel {

    public final Long id;

    public final String name;

    public final boolean selected;

    public PaymentTypeModel(PaymentType model, HashSet<Long> ids) {
        id = model != null ? model.id : null;
        name = model != null ? model.name : null;
        Long modelId;
        // A null model or null id yields false without touching ids, but for a real id ids must
        // not be null.
        selected = model != null && (modelId = model.id) != null && ids.contains(modelId) ? true : false;

    }

}
