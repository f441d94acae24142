/*
 * Plain int constants from 0 to 6 that tag which keypad operation is running; being ints rather
 * than an enum, any other value still compiles.
 */
package com.ttlock.bl.sdk.mulfunkeypad.model;

public class OperationType {
    public static final int UNKNOWN = 0; //未知类型
    public static final int ADD_LOCK = 1; //添加门锁操作类型
    public static final int QUERY_LOCK = 2; //查询门锁操作类型
    public static final int DELETE_LOCK = 3; //删除门锁操作类型
    public static final int SET_OR_QUERY_HOTEL_INFO = 4; //设置或查询酒店信息操作类型
    public static final int ENTER_DFU_MODE = 5; //进入固件升级模式操作类型
    public static final int GET_FEATURE_VALUE = 6; //获取特征值操作类型
}
