// Stand-in for Huawei Drive SDK's com.huawei.cloud.base.util.DateTime (served by no registry): a time
// in milliseconds since the epoch.
package com.huawei.cloud.base.util;

public class DateTime {
    private final long value;

    public DateTime(long value) {
        this.value = value;
    }

    public long getValue() {
        return value;
    }
}
