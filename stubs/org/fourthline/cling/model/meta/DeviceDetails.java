// Stand-in for Cling's org.fourthline.cling.model.meta.DeviceDetails (cling-core, served by no
// registry): the descriptive data of a device.
package org.fourthline.cling.model.meta;

public class DeviceDetails {
    private final String friendlyName;
    private final ManufacturerDetails manufacturerDetails;
    private final ModelDetails modelDetails;
    private final String serialNumber;
    private final String upc;

    public DeviceDetails(String friendlyName, ManufacturerDetails manufacturerDetails, ModelDetails modelDetails,
                         String serialNumber, String upc) {
        this.friendlyName = friendlyName;
        this.manufacturerDetails = manufacturerDetails;
        this.modelDetails = modelDetails;
        this.serialNumber = serialNumber;
        this.upc = upc;
    }

    public String getFriendlyName() { return friendlyName; }
    public ManufacturerDetails getManufacturerDetails() { return manufacturerDetails; }
    public ModelDetails getModelDetails() { return modelDetails; }
    public String getSerialNumber() { return serialNumber; }
    public String getUpc() { return upc; }
}
