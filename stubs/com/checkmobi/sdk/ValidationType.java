// Stand-in for the phone verification service's SDK (checkmobi): the kinds of validation.
package com.checkmobi.sdk;

public enum ValidationType {
    CLI("cli"),
    REVERSE_CLI("reverse_cli");

    private final String value;

    ValidationType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
