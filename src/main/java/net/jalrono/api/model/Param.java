/*
 * Holds one name-value pair; toString joins them with "=", so Param("deviceId", "d1") prints
 * deviceId=d1.
 */
package net.jalrono.api.model;

public class Param {

    public final String name;
    public final String value;

    public Param(String name, String value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}
