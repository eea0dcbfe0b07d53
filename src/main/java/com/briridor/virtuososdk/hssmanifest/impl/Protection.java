/*
 * Holds a DRM system ID and its header data as two strings and writes them back as a
 * Protection/ProtectionHeader XML fragment.
 */
package com.briridor.virtuososdk.hssmanifest.impl;

public class Protection implements Cloneable {
    private String systemId;
    private String data;

    private Protection() {
    }

    public Protection(String systemID, String data) {
        this();
        this.systemId = systemID;
        this.data = data;
    }

    @Override
    public Protection clone() throws CloneNotSupportedException {
        // The super.clone() result is discarded; the copy is a new instance built from the two
        // fields.
        super.clone();
        return new Protection(this.systemId, this.data);
    }

    public String systemID() {
        return systemId;
    }

    public String data() {
        return data;
    }

    /**
     * Returns the DRM information as raw XML text.
     *
     * @return DRM information as a string
     */
    @Override
    public String toString() {
        StringBuilder outputString = new StringBuilder();

        // data is appended verbatim between the header tags with no escaping, so it must already
        // be valid XML content; a null systemId or data prints as "null".
        outputString
                .append("<").append(HSSConstants.PROTECTION_ELEMENT_NAME).append(">\n")
                .append("<").append(HSSConstants.PROTECTION_HEADER_ELEMENT_NAME).append(" ")
                .append(HSSConstants.PROTECTION_HEADER_SYTEM_ID_PROPERTY_NAME).append("=\"").append(this.systemId).append("\">\n")
                .append(this.data)
                .append("</").append(HSSConstants.PROTECTION_HEADER_ELEMENT_NAME).append(">\n")
                .append("</").append(HSSConstants.PROTECTION_ELEMENT_NAME).append(">");

        return outputString.toString();
    }
}
