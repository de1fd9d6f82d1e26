// Stand-in for the Baidu location SDK (not served by any registry): a result without a fix.
package com.baidu.location;

public class BDLocation {
    private String province;
    private String city;
    private String district;

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getDistrict() {
        return district;
    }
}
