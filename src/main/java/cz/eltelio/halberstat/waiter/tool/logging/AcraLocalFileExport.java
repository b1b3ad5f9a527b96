/*
 * Writes each crash report that ACRA hands over as JSON text into a new file under the app's
 * crashes folder on external storage. The file is named after the crash time as formatted by
 * App.dateTimeFormat. A numeric suffix is added when a file with that name already exists, so
 * earlier reports are kept.
 */
package cz.eltelio.halberstat.waiter.tool.logging;

import android.content.Context;
import android.os.Environment;
import android.support.annotation.NonNull;

import cz.eltelio.halberstat.waiter.App;
import cz.eltelio.halberstat.waiter.Constants;
import cz.eltelio.halberstat.waiter.tool.Utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.Calendar;

import org.acra.data.CrashReportData;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;

/**
 * V případě pádu aplikace tato třida zapíše informace o pádu do textového souboru v SD kartě - adresář "/WirlessWaiter/crashes/"
 */
public class AcraLocalFileExport implements ReportSender {


    @Override
    public void send(@NonNull Context context, @NonNull CrashReportData errorContent) throws ReportSenderException {
        String crashFolderPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + Constants.FILE_DIR + "/crashes/";
        Utils.createFolderIfNotExists(crashFolderPath);

        Calendar calendar = Calendar.getInstance();

        // Colons are replaced with underscores so the time stamp gives a file name without colons,
        // which some storage file systems reject.
        String baseFileName = App.dateTimeFormat.format(calendar.getTime()).replaceAll(":", "_");
        int i = 1;

        File file = new File(crashFolderPath + baseFileName + ".txt");
        // Tries base.txt, then base_1.txt, base_2.txt and so on, and stops at the first name not
        // yet taken.
        while (file.exists()) {
            file = new File(crashFolderPath + baseFileName + "_" + i + ".txt");
            i++;
        }

        try {

            String report = errorContent.toJSON();

            file.createNewFile();
            BufferedWriter buf = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, false),"utf-8"));
            buf.write(report);
            buf.flush();
            buf.close();
        }
        catch (Exception e) {
            // Wrapping the failure tells ACRA that this sender did not deliver the report.
            throw new ReportSenderException("Crash report not written to " + file, e);
        }


    }
}
