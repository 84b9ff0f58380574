/*
 * Closes the open disk. The top-level entries of alcrypt.disk0 are listed, with subfolders zipped
 * first. Each entry is then encrypted, appended to alcrypt/disk0.archive and followed by random
 * padding, while a JSON manifest records where it went. The manifest is encrypted with the app
 * data key into alcrypt/disk0.manifest. The folder is removed only when an archive exists and err,
 * shared by listFiles, doInBackground and onPostExecute, is still false; otherwise the disk is
 * shown as mounted again.
 */
package com.garsania.alcrypt;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.garsania.utils.Utils;
import com.garsania.utils.ZipUtils;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

import org.json.JSONObject;

public class ProgressTaskUnmount extends AsyncTask<Integer, Integer, Void> {
    private MainActivity mainActivity;
    private TextView closing = null;
    private boolean err = false;

    ProgressTaskUnmount(MainActivity activity){
        mainActivity = activity;
        closing  = activity.findViewById(R.id.pleaseWait);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The closed look is shown at the start, and onPostExecute switches back to mounted if
        // packing failed.
        mainActivity.showUnmountedState();
        mainActivity.imFolder.setVisibility(View.GONE);
        closing.setVisibility(View.VISIBLE);
        mainActivity.prgs.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onCancelled() {
        mainActivity.prgs.setMax(0);
        mainActivity.prgs.setVisibility(View.GONE);
        mainActivity.started = false;
        Log.d("Progress","Cancelled");
    }

    /**
     * Only the top level is listed. Each subfolder becomes a zipped_fd_<name>.zip next to it. If
     * zipping fails, the partial zip is removed, that folder is left out and the disk stays open.
     */
    private  ArrayList<File> listFiles(File dir){
        ArrayList<File> lista = new ArrayList<>();
        for(File f: dir.listFiles()){
            Log.d("listFiles",f.getAbsolutePath());
            if(f.isDirectory()) {
                String target_zip_path = "";
                try {
                    target_zip_path = f.getParentFile().getAbsolutePath() + "/zipped_fd_" + f.getName() + ".zip";
                    ZipUtils.zipFileAtPath(f.getAbsolutePath(), target_zip_path);
                    lista.add(new File(target_zip_path));
                    f.delete();
                } catch(Exception e){
                    err = true;
                    if (new File(target_zip_path).exists()) new File(target_zip_path).delete();
                }
            } else if(f.exists()) {
                lista.add(f);
                Log.d("listFiles", "File: " + f.getAbsoluteFile());
            }
        }
        return lista;
    }

    @Override
    protected Void doInBackground(Integer... files) {
        File dir = new File(Environment.getExternalStorageDirectory(), "alcrypt.disk0");
        // With no disk folder there is nothing to pack; progress stops and any existing archive is
        // kept.
        if(dir.exists()){
            // listo todos los elementos
            ArrayList<File> folderList = listFiles(dir);
            // An empty folder packs nothing and leaves the existing archive as it was.
            if(folderList.size()>0) {
               mainActivity.prgs.setMax(folderList.size());
               int pos = 0;
               int cnt = 0;
               try {
                   File archive = new File(new File(Environment.getExternalStorageDirectory(), "alcrypt"),"disk0.archive");
                   // The archive is rebuilt from scratch on every unmount and then grows by one
                   // merged file per entry.
                   if(archive.exists()) archive.delete();
                   archive.createNewFile();

                   // The data file must be read before any file is encrypted. If it cannot be
                   // read, the whole pack stops with err set.
                   if (!MainActivity.readDataFile()) throw new IOException("the data file cannot be read");

                   File fileManifest = new File(new File(Environment.getExternalStorageDirectory(), "alcrypt"),"disk0.manifest.cl");
                   if (fileManifest.exists()) fileManifest.delete();
                   String t ="{\"files\":[";
                   for(File f : folderList) {
                       cnt++;
                       // On cancel the loop stops, and the manifest written below lists only the
                       // entries packed so far.
                       if (isCancelled()) break;
                       mainActivity.prgs.setProgress(cnt);
                       Log.d("Progress","increment "+cnt);

                       // Each file is encrypted into alcrypt/<name>.aes with the first encMode
                       // characters of the consolidated code. relPath is empty for every entry,
                       // since listFiles returns only direct children of the disk folder.
                       try {
                           // cifro el archivo
                           File out = new File(Environment.getExternalStorageDirectory() + "/alcrypt/" + f.getName() +".aes");

                           // define la potencia de encriptado segun el tamaño del archivo
                           int encMode = 32;
                           // At an offset of 30,000,000 or less, an 8,000,000-byte file gets 16
                           // and a 500,000-byte file gets 32. Past 30,000,000, files of 1,000,000
                           // bytes or more get 32 or 16 at random, overriding the size rule, and
                           // always 16 past 80,000,000. Smaller files get 32.
                           if (f.length() >=  7000000) encMode = 16;
                           if (pos > 30000000) {
                               if (f.length() >= 1000000){
                                   encMode =  (Math.random() > 0.50) ? 32 : 16;
                                   if (pos > 80000000) encMode = 16;
                               } else  encMode = 32;
                           }
                           // fin evaluacion de cifrado

                           Utils.encryptFile(f.getAbsolutePath(),out.getAbsolutePath(), mainActivity.getConsolidatedCode(MainActivity.pinCode).substring(0,encMode));

                           // saco la ruta relativa del archivo.
                           String relPath       = f.getAbsolutePath().replace(dir.getAbsolutePath()+"/", "").replace(f.getName(), "");

                           // archivo destino de concatenado
                           File outformer = new File(archive.getAbsolutePath()+".2");
                           // Each manifest entry records the .aes path, the offset, the encrypted
                           // size, the relative folder, and the mode: 1 for a 32-character key, 2
                           // for 16. The text is joined by hand; names are quoted as JSON strings.
                           t+= "{\"rnd\":\""+Utils.getRandomString(16)+
                                           "\",\"fpath\":"+JSONObject.quote(out.getAbsolutePath())+
                                           ",\"pos\":"+pos+
                                           ",\"size\":"+out.length()+
                                           ",\"folder\":"+JSONObject.quote(relPath)+
                                           ",\"mode\":"+(encMode==32 ? "1" : "2")+
                                           "},";
                           // The current archive and the new .aes file go into the .2 file, which
                           // then takes the archive's name, and the .aes file is removed.
                           Utils.mergeFiles(archive, out, outformer);

                           archive.delete();
                           outformer.renameTo(archive);

                           out.delete();

                           // Write to a file with randomic bytes
                           FileOutputStream fos = new FileOutputStream (archive, true);
                           try {
                               // The n-th packed file is followed by n random bytes, and mounting
                               // skips the same count after each chunk.
                               byte[] data = new byte[cnt];
                               new Random().nextBytes(data);
                               fos.write(data);
                           } finally{
                               fos.close();
                           }
                           // The next entry starts where the archive now ends. The "pos" values are
                           // not used when mounting.
                           pos = (int) archive.length();
                       } catch (Exception e) {
                           // the file stays in the open disk, which is then not removed
                           err = true;
                       }
                   }

                   // Drops the trailing comma: two entries give {"files":[{...},{...}]}, and none
                   // gives {"files":[]}.
                   if(t.endsWith(",")) t = t.substring(0,t.lastIndexOf(","));
                   t+= "]}";
                   // grabar a manifest
                   Utils.putFileContents(fileManifest, t);
                   // The clear manifest is encrypted with the app data key, which mounting uses to
                   // read it, and the clear copy is then deleted.
                   Utils.encryptFile(fileManifest.getAbsolutePath(),Environment.getExternalStorageDirectory()+"/alcrypt/disk0.manifest", MainActivity.keyCodeForAppData);
                   fileManifest.delete();

               } catch (final Exception e) {
                   err = true;
                   Log.e("Error", e .toString());
                   if (Utils.isDebug) mainActivity.runOnUiThread(new Runnable() {
                       public void run() {
                           Toast.makeText(mainActivity, "Error :" + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                       }
                   });
               }
           }
        } else {
           mainActivity.stopProgress();
        }

        return null;
    }
    @Override
    protected void onProgressUpdate(Integer... items) {
        mainActivity.prgs.setProgress(1);
    }

    @Override
    protected void onPostExecute(Void result) {
        File alcrypt = new File(Environment.getExternalStorageDirectory(), "alcrypt");
        alcrypt.mkdirs();
        File archiveFile = new File(alcrypt,"disk0.archive");
        // The disk folder is removed only when an archive exists and err is false.
        if(archiveFile.exists() && !err) {

           try {
               // borro el dir
               Utils.recursiveDelete(new File(Environment.getExternalStorageDirectory(), "alcrypt.disk0"));
               mainActivity.started = false;
               Log.d("Progress","Finished");
           } catch (Exception e) {
               e.printStackTrace();
               if (Utils.isDebug) Toast.makeText(mainActivity, "Error :" + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
           }
        }

        mainActivity.stopProgress();
        closing.setVisibility(View.GONE);
        if (err) {
            // something could not be packed: the disk stays open with all its files
            mainActivity.showNotificationIcon();
            mainActivity.showMountedState();
            return;
        }
        // On success the disk is shown closed, and a dialog confirms it.
        mainActivity.showUnmountedState();
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(mainActivity)
                .setMessage(R.string.unmounted)
                .setPositiveButton(mainActivity.getResources().getText(android.R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        builder.show();
    }
}
