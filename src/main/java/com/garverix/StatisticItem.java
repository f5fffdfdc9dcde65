package com.garverix;

/**
 * The statistics that can be shown for a track.
 */
public enum StatisticItem{
	/**
	 * 用时
	 */
	DURATION_TIME,
	/**
	 * 运动时间
	 */
	MOVE_TIME,
	/**
	 * 距离
	 */
	DISTANCE,
	/**
	 * 速度(当前速度)
	 */
	SPEED,
	/**
	 * 最大速度
	 */
	MAX_SPEED,
	/**
	 * 平均速度(总体)
	 */
	AVE_SPEED,
	/**
	 * 运动平均速度
	 */
	AVE_MOVING_SPEED,
	/**
	 * 高度(当前高度)
	 */
	ALTITUDE,
	/**
	 * 最大高度
	 */
	MAX_ALTITUDE,
	/**
	 * 最小高度
	 */
	MIN_ALTITUDE;
  
}
