/*
 * Mounts the encrypted disk in three steps. onPreExecute decrypts alcrypt/disk0.manifest and loads
 * its entries. doInBackground reads alcrypt/disk0.archive from the start and rebuilds each entry
 * as a decrypted file under alcrypt.disk0. onPostExecute either shows the mounted state or removes
 * the partly unpacked folder. The entries must follow the order of the chunks in the archive,
 * since the archive is read strictly in sequence and each chunk is followed by padding whose
 * length is its 1-based index. The err flag is shared by all three steps and decides whether the
 * archive and manifest are kept.
 */
package com.garsania.alcrypt;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.garsania.utils.Utils;
import com.garsania.utils.ZipUtils;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProgressTaskMount extends AsyncTask<Integer, Integer, Void> {
    /**
     * Set by a failure in any step. While it is true, the archive and manifest stay on disk and
     * the disk folder is removed.
     */
    boolean err                     = false;
    /**
     * Filled in onPreExecute in manifest order and consumed in that order by doInBackground.
     */
    ArrayList<ManifestEntry> innerFiles  = null;
    MainActivity mainActivity;
    TextView opening            = null;

    ProgressTaskMount(MainActivity activity){
        mainActivity        = activity;
        opening             = activity.findViewById(R.id.pleaseWaitOpening);
    }
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        innerFiles          = new ArrayList<>();
        mainActivity.prgs.setVisibility(View.VISIBLE);
        mainActivity.imFolder.setVisibility(View.GONE);
        opening.setVisibility(View.VISIBLE);
        try {
            // When neither the manifest nor the archive exists, err stays false and the list stays
            // empty, so the task ends in the mounted state with nothing unpacked.
            File manifesto = new File(new File(Environment.getExternalStorageDirectory(), "alcrypt"), "disk0.manifest");
            if(!manifesto.exists()) {
                // With no manifest an archive cannot be unpacked, so it is kept for a later try.
                err = new File(manifesto.getParentFile(), "disk0.archive").exists();
                return;
            }
            // The manifest is decrypted with the app data key into a .cl file beside it. That file
            // is deleted after parsing, whether parsing worked or not.
            File cleartxt   = new File(manifesto.getAbsolutePath()+".cl");
            Utils.decryptFile(manifesto.getAbsolutePath(),cleartxt.getAbsolutePath(), MainActivity.keyCodeForAppData);
            try{
                String contenido= Utils.getFileContents(cleartxt);
                JSONObject jso      = new JSONObject(contenido);
                JSONArray  listado   = jso.getJSONArray("files");
                for(int n=0; n<listado.length(); n++)
                {
                    JSONObject regis = (JSONObject) listado.get(n);
                    String fdata        = "";
                    String relpath      = "";
                    int  pos            = 0;
                    int  size           = 0;
                    int  mode           = 0;
                    if(regis.has("fpath")){
                        fdata =regis.getString("fpath");
                    }

                    if(regis.has("folder")){
                        relpath =regis.getString("folder");
                    }

                    if(regis.has("pos")){
                        pos =regis.getInt("pos");
                    }

                    if(regis.has("size")){
                        size =regis.getInt("size");
                    }

                    // A missing mode means a 32-character key. Mode 1 also gives 32, and any other
                    // value gives 16, matching the 1 and 2 written when unmounting.
                    int encMode=32;
                     if(regis.has("mode")){
                        mode = regis.getInt("mode");
                        if (mode!=1) encMode=16;
                    }

                    innerFiles.add(new ManifestEntry(fdata,pos,size,relpath,encMode));
                }
                mainActivity.prgs.setMax(innerFiles.size());
            } catch (Exception e){
                err = true;
                if (Utils.isDebug) {
                    e.printStackTrace();
                    Toast.makeText(mainActivity, "Error :" + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                }
            }
            cleartxt.delete();
        } catch (Exception e){
            err = true;
            mainActivity.stopProgress();
            Log.e("ProgressTaskMount", "Error :" + e.getLocalizedMessage());
        }
    }

    @Override
    protected void onCancelled() {
        Log.v("Progress","Cancelled");
        mainActivity.prgs.setMax(0);
        mainActivity.prgs.setVisibility(View.GONE);
        mainActivity.started = false;
        keepClosed();
    }

    @Override
    protected Void doInBackground(Integer... files) {
        File data = new File(new File(Environment.getExternalStorageDirectory(), "alcrypt"),"disk0.archive");
        File baseDir = new File(Environment.getExternalStorageDirectory(), "alcrypt");
        File diskDir = new File(Environment.getExternalStorageDirectory(), "alcrypt.disk0");
        if(data.exists()){
            // Chunks are read back to back from offset 0. Each length comes from the entry's size,
            // so the stored pos is not needed.
            try (RandomAccessFile raf = new RandomAccessFile(data, "rw")) {
                raf.seek(0);
                int cnt = 0;
                for(int n=0; n<innerFiles.size(); n++) {
                    cnt++;
                    // After a cancel, the remaining entries are skipped without reading.
                    if (isCancelled()) continue;
                    mainActivity.prgs.setProgress(cnt);

                    Log.d("Progress", "increment " + cnt);
                    File fKey = new File(innerFiles.get(n).fname);
                    // The .aes path from the manifest is written only when it resolves inside the
                    // alcrypt folder, and an existing file there is replaced.
                    boolean keyInBase = isInside(baseDir, fKey);
                    if (keyInBase && fKey.exists()) fKey.delete();

                    // The chunk is read even when it is not written, so the next read still starts
                    // at the following chunk.
                    byte[] part = new byte[innerFiles.get(n).len];
                    raf.read(part, 0, innerFiles.get(n).len);
                    if (keyInBase) {
                        try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(fKey))) {
                            bos.write(part);
                            bos.flush();
                        }
                    }
                    // Skips the random padding after each chunk. Its length equals the 1-based
                    // entry count: 1 byte after the first chunk, 3 after the third.
                    part = new byte[cnt];
                    raf.read(part, 0, cnt);
                    if (!keyInBase) continue;

                    try {
                        // The destination is the relative folder plus the .aes name without its
                        // suffix; for example, folder "" and notes.txt.aes give
                        // alcrypt.disk0/notes.txt. A path resolving outside alcrypt.disk0 is
                        // dropped together with its temporary file.
                        File realFile = new File(Environment.getExternalStorageDirectory()+"/alcrypt.disk0/" + innerFiles.get(n).relDestPath+fKey.getName().replaceAll("\\.aes$", ""));
                        if (!isInside(diskDir, realFile)) {
                            fKey.delete();
                            continue;
                        }
                        realFile.getParentFile().mkdirs();

                        int encMode = innerFiles.get(n).encMode;
                        // The key is the first 16 or 32 characters of the consolidated code, as
                        // the entry's mode says. The temporary encrypted file is deleted once
                        // used.
                        Utils.decryptFile(fKey.getAbsolutePath(), realFile.getAbsolutePath(), mainActivity.getConsolidatedCode(MainActivity.pinCode).substring(0, encMode));
                        fKey.delete();
                        // Files named zipped_fd_*.zip hold subfolders packed at unmount. They are
                        // unpacked into the folder they sit in and then removed.
                        if (realFile.getName().endsWith(".zip") && realFile.getName().startsWith("zipped_fd_")) {
                            ZipUtils.unzipFileAtPath(realFile.getAbsolutePath(), realFile.getParentFile().getAbsolutePath());
                            realFile.delete();
                        }
                    }catch(Exception f){
                        // A failed entry sets err but the loop goes on, so later chunks are still
                        // read. The archive is then kept, and the folder is removed in
                        // onPostExecute.
                        err = true;
                        fKey.delete();
                        f.printStackTrace();
                    }

                }
                raf.close();
                // The archive is deleted after a whole extraction, so the disk exists only in
                // unpacked form while it is mounted. After a failure or a cancel it is kept.
                if (!err && !isCancelled()) data.delete();
            } catch (Exception e) {
                err = true;
                e.printStackTrace();
                Log.e("ProgressTaskMount", "Error :" + e.getLocalizedMessage());
            }
        }
        return null;
    }
    /**
     * True only when f's canonical path lies strictly below base. base itself does not count, and
     * the added separator stops a sibling such as alcrypt.disk0x from matching alcrypt.disk0.
     */
    private static boolean isInside(File base, File f) throws IOException {
        String basePath = base.getCanonicalPath();
        String path = f.getCanonicalPath();
        return path.startsWith(basePath + File.separator);
    }

    @Override
    protected void onProgressUpdate(Integer... items) {
        mainActivity.prgs.setProgress(1);
    }

    @Override
    protected void onPostExecute(Void result) {
        File manifesto = new File(new File(Environment.getExternalStorageDirectory(), "alcrypt"),"disk0.manifest");
        // The manifest is removed once the mount succeeded, and kept with the archive otherwise.
        if(!err && manifesto.exists()) manifesto.delete();
        mainActivity.started = false;

        mainActivity.stopProgress();
        // On success, the dialog's button opens the file explorer on alcrypt.disk0.
        if(!err){
            mainActivity.showNotificationIcon();
            mainActivity.showMountedState();
            opening.setVisibility(View.GONE);
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(mainActivity)
                    .setMessage(R.string.mounted)
                    .setPositiveButton(mainActivity.getResources().getText(android.R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent intent = new Intent(mainActivity, FileExplorer.class);
                            intent.putExtra("folder", "alcrypt.disk0");
                            mainActivity.startActivityForResult(intent, MainActivity.REQ_CODE_FILE_EXPLORER);
                            dialog.dismiss();
                        }
                    });
           builder.show();
        } else {
            keepClosed();
        }
    }

    /**
     * A mount that failed or was cancelled leaves the disk closed: the archive still holds every
     * file, so the partly unpacked folder is removed and cannot be packed over the archive.
     */
    private void keepClosed() {
        Utils.recursiveDelete(new File(Environment.getExternalStorageDirectory(), "alcrypt.disk0"));
        opening.setVisibility(View.GONE);
        mainActivity.showUnmountedState();
    }

    /**
     * One manifest record: fname is the temporary .aes path, len the chunk size in bytes,
     * relDestPath the folder under the disk, and encMode the key length, 16 or 32.
     */
    private class ManifestEntry {
        String fname        = "";
        int    len          = 0;
        String relDestPath  ="";
        int    encMode = 32;

        public int startIdx;

        ManifestEntry(String nf,int pos,int l,String path, int encM){
            fname = nf;
            startIdx = pos;
            len      = l ;
            relDestPath = path;
            encMode= encM;
        }
    }
}
