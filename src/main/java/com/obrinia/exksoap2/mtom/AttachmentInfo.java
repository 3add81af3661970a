package com.obrinia.exksoap2.mtom;

import java.io.Serializable;

/**
 * Container for control data for the parser
 */
public final class AttachmentInfo implements Serializable {
    /**
     * Set to the part's MIME type once the parser reaches its body.
     */
    public String contentType;
    public String contentId;
}
