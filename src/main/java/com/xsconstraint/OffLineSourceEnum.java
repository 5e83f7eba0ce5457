/*
 * Offline resource choices for native.shareType; SOURCE_CH carries the string cn.
 */
package com.xsconstraint;

/**
 * 离线资源类型 (引擎参数 native.shareType)
 */
public enum OffLineSourceEnum {
    SOURCE_EN("en"),
    SOURCE_CH("cn"),
    SOURCE_BOTH("both");

    private final String value;

    OffLineSourceEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
