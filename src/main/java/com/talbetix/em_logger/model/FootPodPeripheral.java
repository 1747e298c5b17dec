/*
 * Describes one discovered sensor: its Bluetooth name and address, device information strings, and
 * a temperature-support flag that is filled in later. The constructor reads name and address from
 * the BluetoothDevice and presets every other string to "n.a." and the flag to false, so getters
 * return placeholders until the setters run. Identity rests on the address alone. equals and
 * hashCode ignore all other fields, so two objects for one address match in sets and maps even
 * when their details differ.
 */
package com.talbetix.em_logger.model;

import android.bluetooth.BluetoothDevice;
import android.support.annotation.NonNull;

import java.util.Objects;

public class FootPodPeripheral {

    private String name;
    private String address;
    private String manufacture;
    private String serial;
    private String firmware;
    private String hardware;
    private String model;
    private boolean tempSupport;

    public FootPodPeripheral(@NonNull BluetoothDevice device) {
        // BluetoothDevice.getName can return null when the name is not available, in which case
        // "Unknown" is stored instead.
        this.name = device.getName() != null ? device.getName() : "Unknown";
        // The address has no setter, so hashCode stays stable while the object sits in a
        // hash-based collection.
        this.address = device.getAddress();
        this.manufacture = "n.a.";
        this.serial = "n.a.";
        this.firmware = "n.a.";
        this.hardware = "n.a.";
        this.model = "n.a.";
        this.tempSupport = false;
    }

    public void setManufacture(String manufacture) {
        this.manufacture = manufacture;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public void setFirmware(String firmware) {
        this.firmware = firmware;
    }

    public void setHardware(String hardware) {
        this.hardware = hardware;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public String getManufacture() {
        return manufacture;
    }

    public String getSerial() {
        return serial;
    }

    public String getFirmware() {
        return firmware;
    }

    public String getHardware() {
        return hardware;
    }

    public boolean isTempSupport() {
        return tempSupport;
    }

    public void setTempSupport(boolean tempSupport) {
        this.tempSupport = tempSupport;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        FootPodPeripheral that = (FootPodPeripheral) o;
        // Objects.equals treats two null addresses as equal, which matches hashCode returning 0
        // for null.
        return Objects.equals(address, that.address);
    }

    @Override
    public int hashCode() {
        return (address != null ? address.hashCode() : 0);
    }

    @NonNull
    @Override
    public String toString() {
        // Model and tempSupport are left out, so two objects that differ only in those fields
        // print the same.
        return "FootPodPeripheral{" +
                "name='" + name + '\'' +
                ", address='" + address + '\'' +
                ", manufacture='" + manufacture + '\'' +
                ", serial='" + serial + '\'' +
                ", firmware='" + firmware + '\'' +
                ", hardware='" + hardware + '\'' +
                '}';
    }
}
