/*
 * Packs a single file or a whole directory tree into a zip archive, and extracts an archive into a
 * directory. For a directory, zipSubFolder recurses and names each entry by its path with the
 * parent directory's path cut off. A single file becomes one entry named by its last path
 * component. Extraction walks the entries in order, creates parent directories as needed, skips
 * any entry whose resolved path falls outside the destination, and overwrites existing files.
 * BUFFER_SIZE sets the chunk size for every copy loop.
 */
package com.garsania.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipUtils {
    static int BUFFER_SIZE = 2048;

    public static boolean zipFileAtPath(String sourcePath, String toLocation) throws IOException {


        // Making the path absolute ensures getParent below is non-null even for a bare relative
        // name such as "docs".
        File sourceFile = new File(sourcePath).getAbsoluteFile();


        FileOutputStream dest = new FileOutputStream(toLocation);
        ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(dest));
        if (!sourceFile.isDirectory()) {
            byte data[] = new byte[BUFFER_SIZE];

          
            FileInputStream fi = new FileInputStream(sourcePath);
            BufferedInputStream origin = new BufferedInputStream(fi, BUFFER_SIZE);

            // The name is whatever follows the last '/': "/sdcard/a/b.txt" gives "b.txt", and a
            // path with no '/' is used whole, since lastIndexOf returns -1.
            ZipEntry entry = new ZipEntry(getLastPathComponent(sourcePath));
            zos.putNextEntry(entry);
            int count;

            while ((count = origin.read(data, 0, BUFFER_SIZE)) != -1) {
                zos.write(data, 0, count);
            }
            origin.close();
        } else {
            // The prefix length is that of the parent path. For source "/data/x/photos" the parent
            // "/data/x" has length 7, so "/data/x/photos/a.jpg" becomes the entry "/photos/a.jpg".
            zipSubFolder(zos, sourceFile, sourceFile.getParent().length());
        }
        // Closing writes the archive's central directory and closes the file stream. The method
        // returns true whenever no exception was thrown.
        zos.close();

        return true;
    }

    static String getLastPathComponent(String filePath) {
        return filePath.substring(filePath.lastIndexOf("/") + 1);
    }

    static void zipSubFolder(ZipOutputStream out, File folder,
                             int basePathLength) throws IOException {


        File[] fileList = folder.listFiles();
        BufferedInputStream origin = null;
        // Only files become entries, so empty subdirectories do not appear in the archive.
        for (File file : fileList) {
            if (file.isDirectory()) {
                zipSubFolder(out, file, basePathLength);
            } else {
                byte data[] = new byte[BUFFER_SIZE];
                String unmodifiedFilePath = file.getPath();

                String relativePath = unmodifiedFilePath
                        .substring(basePathLength);

                FileInputStream fi = new FileInputStream(unmodifiedFilePath);
                origin = new BufferedInputStream(fi, BUFFER_SIZE);

                ZipEntry entry = new ZipEntry(relativePath);
                // putNextEntry closes the previous entry itself, so no explicit closeEntry is
                // needed between files.
                out.putNextEntry(entry);
                int count;

                try {
                    while ((count = origin.read(data, 0, BUFFER_SIZE)) != -1) {
                        out.write(data, 0, count);
                    }
                } finally {
                    origin.close();
                }
            }
        }
    }

    public static void unzipFileAtPath(String zipFilePath, String destDirectory) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        int size;
        BufferedOutputStream bos;
        String fileName;
        ZipInputStream zis;
        ZipEntry ze;
        // The trailing separator lets entry names be appended directly and makes the prefix check
        // below match whole directory names only.
        if (!destDirectory.endsWith(File.separator)) {
            destDirectory = destDirectory + File.separator;
        }
        File f = new File(destDirectory);
        if (!f.isDirectory())
            f.mkdirs();
        zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFilePath), BUFFER_SIZE));
        try {
            while ((ze = zis.getNextEntry()) != null) {
                fileName = destDirectory + ze.getName();
                File unzipFile = new File(fileName);

                // skip entries that would land outside the destination directory
                if (!unzipFile.getCanonicalPath().startsWith(new File(destDirectory).getCanonicalPath() + File.separator)) {
                    // With destination "/d/", the entry "../x" resolves to "/x" and is skipped.
                    // Because a separator is appended to the prefix, "/d2/x" is not mistaken for a
                    // path inside "/d".
                    continue;
                }

                if (ze.isDirectory()) {
                    if (!unzipFile.isDirectory())
                        unzipFile.mkdirs();
                    continue;
                } else {
                    // File entries may arrive before, or without, an entry for their directory, so
                    // the parent is created here.
                    File parentDir = unzipFile.getParentFile();
                    if (null != parentDir) {
                        if (!parentDir.isDirectory()) {
                            parentDir.mkdirs();
                        }
                    }
                }
                // Passing false opens the file for overwriting rather than appending, so existing
                // files are replaced.
                FileOutputStream fout = new FileOutputStream(unzipFile, false);
                bos = new BufferedOutputStream(fout, BUFFER_SIZE);
                try {
                    while ((size = zis.read(buffer, 0, BUFFER_SIZE)) != -1) {
                        bos.write(buffer, 0, size);
                    }
                    zis.closeEntry();
                } finally {
                    bos.flush();
                    bos.close();
                }
            }
        } finally {
            // The archive is closed even on failure; an exception on one entry stops extraction of
            // the remaining entries.
            zis.close();
        }
    }
}
