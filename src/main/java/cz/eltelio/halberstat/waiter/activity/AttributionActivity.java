/*
 * Shows licence and icon-source credits, where tapping each credit text opens its web page through
 * an ACTION_VIEW intent. It also offers downloading the app update file. updateApp opens a
 * horizontal progress dialog with a range of 0 to 100 and starts UpdateTask. The task listener
 * moves the progress bar and dismisses the dialog on completion or error, and on error also shows
 * an error dialog. Pressing back finishes the activity with a push-down animation.
 */
package cz.eltelio.halberstat.waiter.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cz.eltelio.halberstat.waiter.R;
import cz.eltelio.halberstat.waiter.tool.UpdateTask;

/**
 * Aktivita pro zobrazení text licencí a autorů/zdrojů ikon
 */

public class AttributionActivity extends BaseActivity {


    /**
     * Created in updateApp and set back to null by complete or error, so a second callback finds
     * null and does not dismiss it again.
     */
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attribution);


        // linky

        // pro otevření intentu
        ((TextView) findViewById(R.id.tv0)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openIntent("http://www.vendor.example");
            }
        });

        // pro otevření intentu
        ((TextView) findViewById(R.id.tv2)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openIntent("http://www.freepik.com");
            }
        });

        // pro otevření intentu
        ((TextView) findViewById(R.id.tv4)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openIntent("http://www.flaticon.com");
            }
        });

        // pro otevření intentu
        ((TextView) findViewById(R.id.tv6)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openIntent("http://creativecommons.org/licenses/by/3.0/");
            }
        });


        // pro otevření intentu
        ((TextView) findViewById(R.id.tv8)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openIntent("https://materialdesignicons.com/");
            }
        });


        // pro otevření intentu
        ((TextView) findViewById(R.id.tv10)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openIntent("http://creativecommons.org/licenses/by/4.0/");
            }
        });

        // pro otevření intentu
        ((TextView) findViewById(R.id.tvAM)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openIntent("http://developer.example");
            }
        });


    }

    /**
     * Otevře intent s web linkem
     */
    private void openIntent(String url){
        // ACTION_VIEW with a web Uri lets the system choose a browser. startActivity throws
        // ActivityNotFoundException if no installed app can handle the intent.
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
    }

    @Override
    public void onBackPressed() {
        finish();
        // Called right after finish so the push-down animation replaces the default close
        // transition.
        overridePendingTransition(R.anim.push_down_in, R.anim.push_down_out);
    }

    /**
     * Klik aktualizovat aplikaci/stáhnout aktualizační soubor
     */
    public void onUpdateClick(View v){
        // stáhnu aktualizační soubor
        updateApp();
    }


    /**
     * Funkce stáhne aktualizační apk soubor
     */
    private void updateApp(){
        /** otevřít dialog s průběhem stahování apk souboru **/
        progressDialog = new ProgressDialog(this);
        // The maximum of 100 matches the percent values the listener passes in. For example,
        // progress(40) fills the bar to 40 percent.
        progressDialog.setMax(100);
        progressDialog.setMessage("Stahuji soubor aplikace...");
        progressDialog.setIndeterminate(false);
        // The horizontal style with setIndeterminate(false) shows a real filling bar instead of a
        // spinner.
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.show();

        // The listener closes over this activity's dialog field, so each callback acts on whatever
        // dialog the field holds at the time it runs.
        UpdateTask task = new UpdateTask(this, new UpdateTask.UpdateListener() {
            @Override
            public void error() {
                // The null check and reset keep a later callback from dismissing a dialog that is
                // already closed.
                if(progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }

                // The error dialog appears only after the progress dialog is gone, so the two
                // never overlap.
                showErrorDialog("Chyba", "Soubor aplikace se nepodařilo stáhnout!");
            }

            @Override
            public void complete() {
                if(progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }

            @Override
            public void progress(int percent) {
                // Unlike the other callbacks, this one does not check for null, so it relies on
                // the dialog still existing while progress is reported.
                progressDialog.setProgress(percent);
            }
        });

        // spustím stahování
        task.execute();
    }



}
