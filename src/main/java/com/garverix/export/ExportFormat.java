/*
 * The three formats a track can be exported as; ExportFormatCallback gives each one its own file
 * suffix.
 */
package com.garverix.export;

public enum ExportFormat
{
    /**
     * 导出为KML格式
     */
    KML,
    /**
     * 导出为KMZ格式
     */
    KMZ,
    /**
     * 导出为OTF格式
     */
    OTF
}
