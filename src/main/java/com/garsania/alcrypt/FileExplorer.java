/*
 * Lists a folder under external storage and lets the user move through the tree, copy files into
 * the alcrypt.disk0 folder, or open files already inside it. onCreate picks the starting folder
 * and calls getDir, which rebuilds the shared items list, the path header and the button
 * visibility. Because getDir replaces the list object rather than changing it, each navigation
 * handler then wraps the new list in a fresh FileAdapter. Folders are listed before files, and
 * each group is ordered newest first.
 */
package com.garsania.alcrypt;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.garsania.utils.Utils;
import com.bumptech.glide.Glide;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class FileExplorer extends AppCompatActivity {

    private TextView myPath;
    private ListView mainListView;
    private FileAdapter adapter = null;
    /**
     * Replaced by a new list on every getDir call, so an adapter built earlier keeps pointing at
     * the old list.
     */
    private ArrayList<FileItem> items = new ArrayList<>();
    /**
     * Absolute path of the folder on screen; the up button derives the parent folder from it.
     */
    private String curDir = "";
    /**
     * External storage path, used as the header prefix and as the base for the disk0 checks; it
     * must be set before getDir runs.
     */
    private String root;
    private FloatingActionButton fabUp;
    private FloatingActionButton fabHome;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_files);

        myPath = findViewById(R.id.path);
        mainListView = findViewById(R.id.list);
        fabUp = findViewById(R.id.fabup);
        fabHome = findViewById(R.id.fabHome);
        FloatingActionButton fabExit = findViewById(R.id.fab);

        items = new ArrayList<>();
        root = Environment.getExternalStorageDirectory().getPath();

        // The "folder" extra is taken relative to root, so "alcrypt.disk0" opens root +
        // "/alcrypt.disk0".
        if (getIntent().hasExtra("folder"))
            curDir = root + "/" + getIntent().getStringExtra("folder");
        else
            curDir = root;


        // Filled before the adapter is created below, so the first adapter wraps the populated
        // list.
        getDir(curDir);

        fabExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        fabUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                File file = new File(curDir);
                File parent = file.getParentFile();
                // Moves up one level only when the parent is readable; otherwise the view stays
                // where it is.
                if (parent.canRead()) {
                    curDir = parent.getAbsolutePath();
                    getDir(curDir);
                    // A new adapter is needed because getDir assigned a new list to items.
                    adapter = new FileAdapter(FileExplorer.this, R.layout.file_row, items);
                    mainListView.setAdapter(adapter);
                }
            }
        });

        fabHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                curDir = new File(root).getAbsolutePath();
                getDir(curDir);
                adapter = new FileAdapter(FileExplorer.this, R.layout.file_row, items);
                mainListView.setAdapter(adapter);
            }
        });


        adapter = new FileAdapter(FileExplorer.this, R.layout.file_row, items);
        mainListView.setAdapter(adapter);

        mainListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // Position indexes the current items list, which is the list the current adapter
                // was built on.
                final File file = new File(items.get(position).filePath);
                if (file.isDirectory()) {
                    if (file.canRead() ) {
                        curDir = items.get(position).filePath;
                        getDir(curDir);
                        adapter = new FileAdapter(FileExplorer.this, R.layout.file_row, items);
                        mainListView.setAdapter(adapter);
                    } else {
                        new AlertDialog.Builder(FileExplorer.this)
                                .setIcon(R.mipmap.ic_folder)
                                .setTitle("[" + file.getName() + "] folder can't be read!")
                                .setPositiveButton("OK", null).show();
                    }
                } else {
                    final File disk0 = new File(Environment.getExternalStorageDirectory(), "alcrypt.disk0");
                    // A case-insensitive prefix test decides whether the tapped file is already
                    // inside disk0; for example, root/Alcrypt.Disk0/a.txt counts as inside.
                    if(!file.getAbsolutePath().toLowerCase().startsWith(disk0.getAbsolutePath().toLowerCase())){
                        new AlertDialog.Builder(FileExplorer.this)
                                .setMessage(getString(R.string.copytodisk))
                                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // The copy runs in the background, so a large file does
                                        // not freeze the screen.
                                        new AsyncTask<Void, Void, Boolean>() {
                                            @Override
                                            protected Boolean doInBackground(Void... none) {
                                                try {
                                                    // Copies to disk0 under the same file name;
                                                    // FileOutputStream truncates any existing file of
                                                    // that name.
                                                    copy(file, new File(disk0.getAbsolutePath(), file.getName()));
                                                    return true;
                                                } catch (IOException e) {
                                                    e.printStackTrace();
                                                    // On failure, false is returned and no toast is
                                                    // shown.
                                                    return false;
                                                }
                                            }

                                            @Override
                                            protected void onPostExecute(Boolean copied) {
                                                // onPostExecute runs on the main thread, so the
                                                // toast can be shown here.
                                                if (copied) Toast.makeText(FileExplorer.this, getString(R.string.done), Toast.LENGTH_SHORT).show();
                                            }
                                        }.execute();
                                    }
                                })
                                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    }
                                })
                                .show();
                    }
                    else {
                        try {

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                Intent i = new Intent();
                                i.setAction(Intent.ACTION_VIEW);
                                i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                Uri uri = FileProvider.getUriForFile(FileExplorer.this, "com.garsania.alcrypt.fileprovider", file);
                                i.setData(uri);
                                startActivity(i);
                            } else {
                                // Before N, a plain file URI is sent with a MIME type looked up
                                // from the file extension.
                                MimeTypeMap mime = MimeTypeMap.getSingleton();
                                Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                                String type = mime.getMimeTypeFromExtension(fileExt(file.getAbsolutePath()));
                                intent.setDataAndType(Uri.fromFile(file), type);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            }
                        } catch (Exception e) {}

                    }

                }
            }
        });
    }

    /**
     * Streams the source into the destination in 1 MiB chunks until read returns -1. The output
     * stream is opened inside the outer try, so the input is still closed if the destination
     * cannot be created. The output is closed before the input.
     */
    public static void copy(File srcFile, File dstFile) throws IOException {
        InputStream in = new FileInputStream(srcFile);
        try {
            OutputStream out = new FileOutputStream(dstFile);
            try {
                byte[] buf = new byte[1024 * 1024];

                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * Returns the lowercased text after the last dot, after cutting off any "?" query and anything
     * from a "%" or "/" onward, or null when there is no dot. For example, "/a/Photo.JPG" gives
     * "jpg". "/a/dir.v2/readme" gives "v2", because the last dot lies in a folder name.
     */
    private String fileExt(String url) {
        if (url.indexOf("?") > -1) {
            url = url.substring(0, url.indexOf("?"));
        }
        if (url.lastIndexOf(".") == -1) {
            return null;
        } else {
            String ext = url.substring(url.lastIndexOf(".") + 1);
            if (ext.indexOf("%") > -1) {
                ext = ext.substring(0, ext.indexOf("%"));
            }
            if (ext.indexOf("/") > -1) {
                ext = ext.substring(0, ext.indexOf("/"));
            }
            return ext.toLowerCase();
        }
    }

    private void getDir(String dirPath) {

        RelativeLayout mylayout = findViewById(R.id.filesLayout);
        // Folders under disk0 get a grey background so they are easy to tell apart from ordinary
        // storage.
        if(dirPath.startsWith(root + "/alcrypt.disk0")){
            mylayout.setBackgroundColor(Color.rgb(119, 125, 132));
        } else {
            mylayout.setBackgroundColor(Color.TRANSPARENT);
        }

        // With root "/storage/emulated/0" and dirPath root + "/Download/x", the header reads
        // "[/storage/emulated/0]  > Download > x".
        myPath.setText("[" + root + "] " + dirPath.substring(root.length()).replace("/"," > "));

        items = new ArrayList<>();
        // Files are collected in this separate list and appended after all folders at the end.
        final ArrayList<FileItem> in = new ArrayList<>();

        File f = new File(dirPath);
        File[] files = f.listFiles();
        // listFiles returns null for unreadable or non-directory paths; an empty array keeps the
        // loop below valid.
        if (files == null) {
            files = new File[0];
        }

        // Up and home are hidden at root, so the user cannot navigate above external storage with
        // them.
        if (!dirPath.equals(root)) {
            fabUp.setVisibility(View.VISIBLE);
            fabHome.setVisibility(View.VISIBLE);
        } else {
            fabUp.setVisibility(View.INVISIBLE);
            fabHome.setVisibility(View.INVISIBLE);

        }

        // Always 0 here because items was just emptied, so folder insertion starts at the front.
        int curPos = items.size();

        // Folders first, then files; each group sorted newest first
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            if (file.isHidden() || !file.canRead()) {
                continue;
            }
            if (file.isDirectory()) {
                int dirPos = curPos;
                // Insertion sort by modification time: skip past entries that are newer, then
                // insert. With existing times 30 and 10, a folder with time 20 stops at index 1,
                // which gives 30, 20, 10. On equal times, the new entry goes before the existing
                // one.
                while (true) {
                    if (dirPos < items.size()) {
                        File searchPos = new File(items.get(dirPos).filePath);
                        if (searchPos.lastModified() > file.lastModified()) {
                            dirPos++;
                            continue;
                        }
                    }
                    break;
                }
                // The trailing "/" marks the entry as a folder in the row label.
                items.add(dirPos, new FileItem(file.getName() + "/", file.getPath(), true));
            } else {
                // The first file is added directly; later files use the same newest-first
                // insertion as the folders.
                if (in.size() == 0) {
                    in.add(new FileItem(file.getName(), file.getPath(), false));
                } else {
                    int curFilePos = 0;
                    while (true) {
                        if (curFilePos < in.size()) {
                            File searchPos = new File(in.get(curFilePos).filePath);
                            if (searchPos.lastModified() > file.lastModified()) {
                                curFilePos++;
                                continue;
                            }
                        }
                        break;
                    }
                    in.add(curFilePos, new FileItem(file.getName(), file.getPath(), false));
                }
            }
        }
        // Appending the files after the folders gives the final order of folders first, then
        // files.
        if(in.size()>0)
            items.addAll(in);
    }

    /**
     * Gets the extension with MimeTypeMap's URL parser and returns its MIME type, or null when no
     * extension is found.
     */
    public static String getMimeType(String url) {
        String ext = MimeTypeMap.getFileExtensionFromUrl(url);
        if (ext != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            return mime.getMimeTypeFromExtension(ext);
        }
        return null;
    }

    /**
     * One list row: Line1 is the label shown, filePath is the full path opened on tap, and
     * isFolder chooses the folder or file rendering.
     */
    class FileItem {
        int id = 0;
        String Line1 = "";
        String Line2 = "";
        String filePath = "";
        boolean isFolder = true;
        public FileItem(String Line1, String filePath, boolean isFolder) {
            this.Line1 = Line1;
            this.filePath = filePath;
            this.isFolder = isFolder;
        }

        public String getLine1() {
            return Line1;
        }

        public void setLine1(String Line1) {
            this.Line1 = Line1;
        }

        public String getLine2() {
            return Line2;
        }

        public void setLine2(String Line2) {
            this.Line2 = Line2;
        }

    }

    class FileAdapter extends ArrayAdapter<FileItem> {
        /**
         * Keeps its own reference to the list it was built with; getCount and getView read that
         * list, not the activity's current items.
         */
        private ArrayList<FileItem> items;
        public FileAdapter(Context context, int textViewResourceId, ArrayList<FileItem> items) {
            super(context, textViewResourceId, items);
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            // A new row is inflated on every call; convertView is not reused.
            View row = vi.inflate(R.layout.file_row, null);

            TextView textView = row.findViewById(R.id.rowtext);
            TextView filePath = row.findViewById(R.id.filePath);
            ImageView icon = row.findViewById(R.id.ivIcon);

            textView.setText(items.get(position).getLine1());
            File file = new File(items.get(position).filePath);
            if (items.get(position).isFolder) {

                File[] children = file.listFiles();
                // Shows the number of direct children, hidden ones included; an unreadable folder
                // shows "0 items".
                filePath.setText((children != null ? children.length : 0) + " items");
                icon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_folder_open_24dp));

            } else {
                filePath.setText(Utils.readableFileSize(file.length()));
                // Files with common image extensions, matched case-insensitively, get a
                // centre-cropped Glide thumbnail; all other files get the generic file icon.
                if(items.get(position).filePath.toLowerCase().endsWith(".jpg") ||
                   items.get(position).filePath.toLowerCase().endsWith(".jpeg") ||
                   items.get(position).filePath.toLowerCase().endsWith(".png") ||
                   items.get(position).filePath.toLowerCase().endsWith(".gif") ||
                   items.get(position).filePath.toLowerCase().endsWith(".bmp")){
                    Glide.
                            with(FileExplorer.this)
                            .load(items.get(position).filePath)
                            .centerCrop()
                            .into(icon);
                }
                else
                    icon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_insert_drive_file_24dp));
            }

            return row;
        }

    }

}
