package com.garverix;

/**
 * What the recorder is doing.
 */
public enum RecordMode
{
    /**
     * GPS 监控模式
     */
    MODE_GPS_MONITORING,
    /**
     * 记录轨迹模式
     */
    MODE_RECORDING,
    /**
     * 暂停轨迹模式
     */
    MODE_RECORD_PAUSE,
    /**
     * 轨迹浏览模式
     */
    MODE_BROWSE;
}
