/*
 * Business types of a letter of guarantee application, open or change, with static checks against
 * a raw stored value.
 */
package kd.tmc.gm.common.enums;

/**
 * 保函申请业务类型
 */
public enum LetterOfGuaApplyBizTypeEnum {
    // 开函
    OPEN("open"),
    // 改函
    CHANGE("change");

    private final String value;

    LetterOfGuaApplyBizTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static boolean isOpenLetter(String value) {
        // Comparing from the constant's side gives false for a null argument instead of throwing.
        return OPEN.value.equals(value);
    }

    public static boolean isChangeLetter(String value) {
        return CHANGE.value.equals(value);
    }
}
