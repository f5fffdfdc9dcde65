/*
 * States of ExportDialog; ExportOkClickListener reads the current state to decide what OK does.
 */
package com.garverix.export;

enum ExportState
{

    /**
     * 格式选择状态
     */
    FORMAT_SELECT,
    /**
     * 导出中状态
     */
    EXPORIING,
    /**
     * 导出成功状态
     */
    EXPORT_SUCCESS,
    /**
     * 导出失败状态
     */
    EXPORT_FAILED
}
