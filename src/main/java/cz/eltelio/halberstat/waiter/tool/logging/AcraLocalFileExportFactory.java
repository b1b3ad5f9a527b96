/*
 * Lets ACRA build the local crash-file sender; each call to create returns a new
 * AcraLocalFileExport and ignores the context and configuration.
 */
package cz.eltelio.halberstat.waiter.tool.logging;

import android.content.Context;
import android.support.annotation.NonNull;

import org.acra.config.CoreConfiguration;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderFactory;

public class AcraLocalFileExportFactory implements ReportSenderFactory {

    @NonNull
    @Override
    public ReportSender create(@NonNull Context context, @NonNull CoreConfiguration config) {
        return new AcraLocalFileExport();
    }
}
