/*
 * The two map display types: normal and satellite.
 */
package com.garverix.map;

/**
 * 地图类型
 */
public enum MapType
{
	G_NORMAL_MAP, G_SATELLITE_MAP,
}
