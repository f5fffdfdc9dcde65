/*
 * Background thread that runs the export set up on TrackExporter. After a short pause it calls
 * exportKml for KML or KMZ, or exportZip for OTF, with the exporter's track and exportPath. When
 * the call returns 0 it sends message 1 to uiHandler, which TrackExportHandler shows as success.
 */
package com.garverix.export;

final class ExportThread extends Thread
{
    /* 轨迹导出类 */
    private TrackExporter exporter;

    /**
     * 构造方法
     * 
     * @param exporter
     *            轨迹管理类
     */
    ExportThread(TrackExporter exporter)
    {
        super();
        this.exporter = exporter;
    }

    @Override
    public final void run()
    {
        TrackExporter.logInfo("http thread[" + getId() + "] run...");
        try
        {
            // The thread pauses 300 ms before exporting; if it is interrupted, the exception is
            // swallowed and the export still runs.
            sleep(300L);
        } catch (InterruptedException ie)
        {

        }

        switch (exporter.format)
        {
        case KML:
        case KMZ:
            // A nonzero result sends no message from this thread.
            if (exporter.exportKml(exporter.format, exporter.track,
                    exporter.exportPath) == 0)
                exporter.uiHandler.sendMessage(exporter.uiHandler.obtainMessage(1));
            break;
        case OTF:
            if (exporter.exportZip(exporter.track, exporter.exportPath) == 0)
                exporter.uiHandler.sendMessage(exporter.uiHandler.obtainMessage(1));
            break;
        default:
            break;
        }
        TrackExporter.logInfo("http thread exit!!!!!!!!!");
    }
}
