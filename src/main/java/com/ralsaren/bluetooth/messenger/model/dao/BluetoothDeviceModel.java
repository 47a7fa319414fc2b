/*
 * Wraps a Bluetooth device's name, address, optional UUID and bonded flag, keeping the platform
 * device object when one is given. Equality and hashing go by address only and ignore case, so
 * models that differ only in name or bond state count as the same device in sets and maps.
 */
package com.ralsaren.bluetooth.messenger.model.dao;

import android.bluetooth.BluetoothDevice;

import java.util.Locale;

public class BluetoothDeviceModel {

    /**
     * Each string field keeps this placeholder until a constructor or setter replaces it.
     */
    private String name = "UNKNOWED";
    private String adress = "UNKNOWED";

    private String uuid = "UNKNOWED";
    private boolean isBonded = false;

    private BluetoothDevice mPhysicDevice;


    /**
     * The name and address come from the platform device at construction time and are not read
     * again from it later.
     */
    public BluetoothDeviceModel(BluetoothDevice device, boolean isBonded) {
        mPhysicDevice = device;
        this.name = device.getName();
        this.adress = device.getAddress();
        this.isBonded = isBonded;
    }

    /**
     * A model built from an address alone has no platform device, so getmPhysicDevice returns null
     * for it.
     */
    public BluetoothDeviceModel(String adress) {
        this.adress = adress;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAdress() {
        return adress;
    }

    public void setAdress(String adress) {
        this.adress = adress;
    }

    @Override
    public String toString() {
        return "[Device name = " + getName() + "]";
    }

    public boolean isBonded() {
        return isBonded;
    }

    public void setBonded(boolean isBonded) {
        this.isBonded = isBonded;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public BluetoothDevice getmPhysicDevice() {
        return mPhysicDevice;
    }

    @Override
    public boolean equals(Object obj) {
        if(obj == this){
            return true;
        }
        if (obj == null || obj.getClass() != this.getClass()) {
            return false;
        }

        BluetoothDeviceModel model = (BluetoothDeviceModel) obj;

        // Throws NullPointerException when the other model's address is null; hashCode below
        // matches this equals.
        return model.getAdress().equalsIgnoreCase(this.getAdress());
    }

    @Override
    public int hashCode() {
        // Locale.ROOT keeps the case folding the same on every device locale; "aa:bb" and "AA:BB"
        // both hash as "AA:BB", which keeps equal models in the same bucket.
        return adress == null ? 0 : adress.toUpperCase(Locale.ROOT).hashCode();
    }
}
