package com.hp.sdn.app.sentinel.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.hp.sdn.app.sentinel.utils.Strings;

/**
 * The settings for reaching the TippingPoint management server: its address and HTTP port, and
 * the user name and password it takes the reputation list request with.
 */
public class TippingPointConfig {

    private final String address;
    private final int port;
    private final String userName;
    private final String password;

    @JsonCreator
    public TippingPointConfig(@JsonProperty("address") String address, @JsonProperty("port") int port,
                              @JsonProperty("userName") String userName,
                              @JsonProperty("password") String password) {
        this.address = address;
        this.port = port;
        this.userName = userName;
        this.password = password;
    }

    public String getAddress() {
        return address;
    }

    public int getPort() {
        return port;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    /** True when address, port, user name and password are all given. */
    public boolean areRequiredValuesSet() {
        return !Strings.isEmpty(address) && port > 0 && !Strings.isEmpty(userName) && !Strings.isEmpty(password);
    }

    /** The settings without the password. */
    @Override
    public String toString() {
        return "TippingPointConfig[address=" + address + ", port=" + port + ", userName=" + userName + "]";
    }
}
