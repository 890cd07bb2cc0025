package com.obrovik.usdk.bean.enums;

/**
 * Values are stored explicitly and equal declaration order; fromValue matches the stored value, so
 * reordering constants does not change lookups.
 */
public enum InventorySceneMode {
    BATTERY_LIFE(0),// 续航模式
    FULL_INVENTORY(1),// 全量点货模式
    REPEAT_READ(2),// 重复读标签高频模式
    BALANCED_PERFORMANCE(3),// 平衡模式
    CUSTOM_MODE(4);// 自定义模式

    private final int value;

    InventorySceneMode(int value) {
        this.value = value;
    }

    /**
     * 将枚举值转换为 int
     *
     * @return 枚举对应的 int 值
     */
    public int getValue() {
        return this.value;
    }

    /**
     * 根据 int 值获取对应的枚举值
     *
     * @param value int 值
     * @return 对应的枚举值，如果不存在则返回 null
     */
    public static InventorySceneMode fromValue(int value) {
        for (InventorySceneMode mode : values()) {
            if (mode.value == value) {
                return mode;
            }
        }
        return null; // 如果没有找到匹配的枚举值，返回 null
    }
}
