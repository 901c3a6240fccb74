// Stand-in for the treasury framework's InvestTypeEnum: investment types (investvarieties.investtype).
package kd.tmc.fbp.common.enums;

import java.util.Collections;
import java.util.List;

public enum InvestTypeEnum {
    FIXED("fixed");

    private final String value;

    InvestTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    // the fixed-term investment types
    public static List<String> getFixedGroup() {
        return Collections.singletonList(FIXED.getValue());
    }
}
