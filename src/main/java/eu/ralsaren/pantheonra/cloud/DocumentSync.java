package eu.ralsaren.pantheonra.cloud;

import app.enums.DocumentStatus;

import eu.ralsaren.pantheonra.CloudException;
import eu.ralsaren.pantheonra.entity.Document;

/**
 * Sends the warehouse documents waiting to be sent and brings the cloud's documents into the database.
 */
final class DocumentSync {

    private DocumentSync() {
    }

    static void syncDocuments() {
        CloudTransfer.uploadRows("document", Document.UID, Document.queryBySyncStatus(DocumentStatus.READY), null);
        try {
            CloudTransfer.downloadTable(false, "document", Document.class, Document.TABLE, Document.UID);
        } catch (CloudException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
