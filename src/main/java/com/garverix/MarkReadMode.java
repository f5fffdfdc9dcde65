/*
 * Enumerates three mark reading modes; no behaviour is attached to them here.
 */
package com.garverix;

public enum MarkReadMode{
	/**
	 * 读取所有点
	 */
	READ_MARK_ALL,
	READ_MARK_POINT,
	READ_MARK_PHOTO
	;	
}
