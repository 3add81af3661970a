package com.obrinia.exksoap2.mtom;

/**
 * Where an MTOM envelope keeps the attachments it receives (see MtomEnvelope.destinationManager).
 */
public interface AttachmentDestinationManager {
}
