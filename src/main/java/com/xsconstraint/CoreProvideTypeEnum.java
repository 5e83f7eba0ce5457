/*
 * Choices for how the engine is provided: auto, cloud or native, each as the lowercase string that
 * getValue returns.
 */
package com.xsconstraint;

/**
 * 内核提供方式: 自动 / 联网 / 离线
 */
public enum CoreProvideTypeEnum {
    AUTO("auto"),
    CLOUD("cloud"),
    NATIVE("native");

    private final String value;

    CoreProvideTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
