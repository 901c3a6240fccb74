/*
 * Lets enum constants hold a name without fixing its text at creation. The text is looked up each
 * time loadKDString runs.
 */
package kd.tmc.gm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 枚举多语言名称：保存中文文本与资源键，取用时再加载。
 */
public class MultiLangEnumBridge {

    private final String description;
    private final String resourceId;
    private final String systemType;

    public MultiLangEnumBridge(String description, String resourceId, String systemType) {
        this.description = description;
        this.resourceId = resourceId;
        this.systemType = systemType;
    }

    public String loadKDString() {
        // The description is passed as the default text for the resource id. No format arguments
        // are supplied.
        return ResManager.loadKDString(description, resourceId, systemType, new Object[0]);
    }
}
