package com.garrilin.streannott.model.user;

import java.io.Serializable;
import java.util.List;

/**
 * The services the user holds, as the server reports them after a purchase or a coupon.
 */
public class UserServicesDTO implements Serializable {

    private List<ServiceDTO> services;
}
