/*
 * Service record that Gson fills from a reply; only the fallback flag can change afterwards. Each
 * field name is the JSON key, so renaming a field, even changing its case, leaves it unset, and a
 * missing key leaves port at 0 and fallback false. Identity rests on serviceDefinitionID alone,
 * through equals and hashCode, while natural order comes from the numeric value of showOrder.
 */
package com.drarimex.contact.models;

public class ServiceDefinition implements Comparable<ServiceDefinition> {
    private String closing_time;
    private String displayName;
    private boolean fallback;
    private String fallbackId;
    private String GMS_Resource_Group;
    private String GVP_ROUTINGPREFIX;
    private String id;
    private String mailbox;
    private String objectId_trafficlight;
    private String opening_days;
    private String opening_time;
    private String path;
    /**
     * Primitive, so a reply without a port reads as 0 rather than null.
     */
    private int port;
    private String R_Customer;
    private String R_Language;
    private String R_service;
    private String R_ServiceFamily;
    private String root;
    private String select_Company;
    private String select_Location;
    private String serviceDefinitionID;
    private String serviceType;
    private String showOrder;

    public String getClosing_time() {
        return closing_time;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getFallbackId() {
        return fallbackId;
    }

    public String getGMS_Resource_Group() {
        return GMS_Resource_Group;
    }

    public String getGVP_ROUTINGPREFIX() {
        return GVP_ROUTINGPREFIX;
    }

    public String getId() {
        return id;
    }

    public String getMailbox() {
        return mailbox;
    }

    public String getObjectId_trafficlight() {
        return objectId_trafficlight;
    }

    public String getOpening_days() {
        return opening_days;
    }

    public String getOpening_time() {
        return opening_time;
    }

    public String getPath() {
        return path;
    }

    public int getPort() {
        return port;
    }

    public String getR_Customer() {
        return R_Customer;
    }

    public String getR_Language() {
        return R_Language;
    }

    public String getR_service() {
        return R_service;
    }

    public String getR_ServiceFamily() {
        return R_ServiceFamily;
    }

    public String getRoot() {
        return root;
    }

    public String getSelect_Company() {
        return select_Company;
    }

    public String getSelect_Location() {
        return select_Location;
    }

    public String getServiceDefinitionID() {
        return serviceDefinitionID;
    }

    public String getServiceType() {
        return serviceType;
    }

    public String getShowOrder() {
        return showOrder;
    }

    public boolean isFallback() {
        return fallback;
    }

    /**
     * The only setter, so fallback is the one field that can change after Gson has filled the
     * entry.
     */
    public void setFallback(boolean fallback) {
        this.fallback = fallback;
    }

    /**
     * Natural order is the numeric showOrder; ServicesTable sorts only entries with a set showOrder.
     */
    @Override
    public int compareTo(ServiceDefinition other) {
        // Both sides are trimmed and parsed as integers, so " 3" against "10" compares 3 with 10
        // and gives a negative result, where plain string order would put "10" first. Two entries
        // with the same showOrder compare as 0 even when their ids differ.
        return Integer.valueOf(showOrder.trim()).compareTo(Integer.valueOf(other.showOrder.trim()));
    }

    @Override
    public boolean equals(Object o) {
        // True only when both carry the same non-null serviceDefinitionID, whatever the other
        // fields hold; an entry with a null id equals no entry, not even itself.
        return o instanceof ServiceDefinition && serviceDefinitionID != null
                && serviceDefinitionID.equals(((ServiceDefinition) o).serviceDefinitionID);
    }

    @Override
    public int hashCode() {
        // Hashes the id alone, so entries that are equal by id land in the same bucket; a null id
        // hashes to 0.
        return serviceDefinitionID == null ? 0 : serviceDefinitionID.hashCode();
    }
}
