/*
 * Groups static helpers: hex and random strings, readable file sizes, whole-file text reads and
 * writes, an append-only log, AES-CBC file encryption and decryption, recursive deletion, and
 * foot/metre conversion. encryptFile writes a fresh 16-byte IV followed by the ciphertext into one
 * file via mergeFiles. decryptFile reads the same layout back, taking the first 16 bytes as the IV
 * and the rest as ciphertext, so the two methods must stay in step. Both methods stage data in
 * ".tmp" files beside the paths they are given. isDebug gates console tracing of paths and IVs.
 */
package com.garsania.utils;

import android.location.Location;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.SequenceInputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Utils {
    public static boolean isDebug;
    /**
     * Shared holder that stays null until some caller assigns it; no method in this class reads
     * it.
     */
    public static Location currentLocation = null;

    public static String bytesToHex(byte[] bytes) {

        if (bytes == null) return null;
        String ret = "";
        for (byte aByte : bytes) {
            // Masking turns the signed byte into 0..255, so byte -1 becomes 255 and prints as "ff"
            // rather than a sign-extended value.
            int value = aByte & 0xFF;
            // Values below 16 get a leading zero so every byte is exactly two lower-case digits
            // (10 becomes "0a"). A null array returns null, and an empty array returns "".
            if (value < 16)
                ret += "0" + Integer.toHexString(value);
            else {
                ret += Integer.toHexString(value);
            }
        }
        return ret;
    }

    public static String getRandomString(int length) {
        //generate a random string
        String charsForRandom = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        Random rnd = new Random();
        char[] key = new char[length];
        for (int i = 0; i < key.length; i++) {
            // Each character is drawn from the 36 upper-case letters and digits with
            // java.util.Random. A length of 0 gives "", and a negative length throws from the
            // array allocation.
            key[i] = (charsForRandom.charAt(rnd.nextInt(charsForRandom.length())));
        }
        return new StringBuilder(length).append(key).toString();
    }

    public static String readableFileSize(long size) {
        // Zero and negative sizes return "0" with no unit, which also keeps log10 away from
        // non-positive input.
        if (size <= 0) return "0";
        final String[] units = new String[]{"B", "kB", "MB", "GB", "TB"};
        // digitGroups is the floor of the base-1024 logarithm and picks the unit. For 1536:
        // 3.186/3.010 ≈ 1.058 gives 1, then 1536/1024 = 1.5, so the result is "1.5 kB".
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    public static String getFileContents(File f) throws IOException {
        InputStream inputStream = new FileInputStream(f);
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder sb = new StringBuilder();
        boolean done = false;

        while (!done) {
            // readLine drops line terminators, so lines are joined with no separator ("a\nb"
            // becomes "ab").
            String line = reader.readLine();
            done = (line == null);
            if (line != null)
                sb.append(line);
        }
        reader.close();
        inputStream.close();
        return sb.toString();
    }

    public static void putFileContents(File file, String contents) throws IOException {
        try {

            // createNewFile does nothing if the file exists; the stream opened next truncates it,
            // so the new contents replace the old ones.
            file.createNewFile();
            FileOutputStream fOut = new FileOutputStream(file);
            OutputStreamWriter myOutWriter =new OutputStreamWriter(fOut);

            myOutWriter.append(contents);
            myOutWriter.close();

            fOut.flush();
            fOut.close();
        } catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
            // The failure is logged, then rethrown so callers still see it.
            throw e;
        }
    }

    static void logToFile(String log) {
        // The directory is created on every call if needed, and the file is opened in append mode,
        // so each call adds one line to alcrypt/log.txt under external storage.
        File logFile = new File(Environment.getExternalStorageDirectory(),"alcrypt");
        logFile.mkdirs();
        logFile = new File(logFile,"log.txt");
        try {
            FileOutputStream fos = new FileOutputStream(logFile, true);
            String newLine = log + "\n";
            fos.write(newLine.getBytes());
            fos.close();
        } catch(final IOException e) {
            e.printStackTrace();
        }
    }

    public static void encryptFile(String srcFile, String dstFile,String key) throws IOException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException {
        SecureRandom r = new SecureRandom();
        // CBC needs an IV the size of one AES block, which is 16 bytes.
        byte[] ivBuf = r.generateSeed(16);
        IvParameterSpec iv = new IvParameterSpec(ivBuf);

        if (isDebug) {
            System.out.println("encrypt:"+srcFile+" to "+dstFile);
            System.out.println("iv:"+bytesToHex(ivBuf));
        }

        InputStream is = new FileInputStream(srcFile);
        // The ciphertext is staged in a temporary file because the IV has to come before it in the
        // final output; mergeFiles joins the two.
        FileOutputStream fos = new FileOutputStream(dstFile+".tmp");

        // The key string's bytes in the default charset are the raw AES key, so they must have a
        // valid AES key length such as 16 bytes, or init throws InvalidKeyException.
        SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes(), "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec,iv);

        CipherOutputStream cos = new CipherOutputStream(fos, cipher);

        byte[] buf = new byte[2048];
        int bytesRead;
        while ((bytesRead = is.read(buf)) != -1) {
            cos.write(buf, 0, bytesRead);
        }
        cos.flush();
        // Closing the CipherOutputStream runs the final cipher step, which writes the last padded
        // block; without it the tail of the data would be missing.
        cos.close();
        is.close();



        // The IV goes into its own file so it can be streamed as the first part of the merge.
        File ivFile = new File(dstFile+".iv");
        BufferedOutputStream osIV = new BufferedOutputStream(new FileOutputStream(ivFile));
        osIV.write(ivBuf);
        osIV.flush();
        osIV.close();

        File fileEncrypted = new File(dstFile+".tmp");
        File fileMerge = new File(dstFile);

        mergeFiles(ivFile,fileEncrypted,fileMerge);

        // The two staging files are removed only after the merge succeeds; an earlier exception
        // leaves them on disk.
        ivFile.delete();
        fileEncrypted.delete();
    }

    public static void decryptFile(String srcFile, String dstFile,String key) throws IOException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException {
        byte[] ivBuf = new byte[16];
        RandomAccessFile r = new RandomAccessFile(srcFile, "rw");
        r.seek(0);
        // readFully throws EOFException if the source holds fewer than 16 bytes, so the IV prefix
        // is required.
        r.readFully(ivBuf,0,16);

        if (isDebug) {
            System.out.println("decrypt:"+srcFile+" to "+dstFile);
            System.out.println("iv:"+bytesToHex(ivBuf));
        }
        // The rest is copied in pieces, so a large file never has to fit in memory.
        BufferedOutputStream osTmp = new BufferedOutputStream(new FileOutputStream(srcFile + ".tmp"));
        byte[] encFile = new byte[2048];
        int encLen;
        // Reading continues from offset 16, where readFully left the file pointer, so the staged
        // copy holds only the ciphertext.
        while ((encLen = r.read(encFile)) != -1) {
            osTmp.write(encFile, 0, encLen);
        }
        r.close();
        osTmp.flush();
        osTmp.close();

        InputStream is = new FileInputStream(srcFile+".tmp");
        OutputStream os = new FileOutputStream(dstFile);

        SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes(), "AES");
        // The transformation and IV must match encryptFile for the plaintext to be recovered.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding"); 
        IvParameterSpec ivParam = new IvParameterSpec(ivBuf);
        cipher.init(Cipher.DECRYPT_MODE, skeySpec,ivParam);

        CipherInputStream cipherInputStream = new CipherInputStream(is, cipher);
        final byte[] buffer = new byte[2048];
        int n;
        while ((n = cipherInputStream.read(buffer)) != -1) {
            os.write(buffer, 0, n);
        }
        os.flush();
        os.close();
        cipherInputStream.close();
        // This staging file sits beside the source, not the destination.
        File fileDel = new File(srcFile+".tmp");
        fileDel.delete();
    }

    public static void mergeFiles(File fileIV, File fileEncrypted, File fileMerge ) throws IOException {
        long start = System.currentTimeMillis();
        try {
            InputStream in1 = new FileInputStream(fileIV);
            InputStream in2 = new FileInputStream(fileEncrypted);

            // SequenceInputStream drains fileIV completely before reading fileEncrypted, which
            // gives the IV-then-ciphertext layout.
            SequenceInputStream seqIn = new SequenceInputStream(in1, in2);

            if (fileMerge.exists()) {
                fileMerge.delete();
            }
            OutputStream out = new FileOutputStream(fileMerge);
            byte[] buf = new byte[2048];
            int l;
            while ((l = seqIn.read(buf)) != -1) {
                out.write(buf, 0, l);
            }

            out.close();
            seqIn.close();
            in1.close();
            in2.close();

        } catch (IOException ex) {
            ex.printStackTrace();
            throw ex;
        }
        // The timing is logged only on success, because an IOException is rethrown before reaching
        // this line.
        Log.e("mergeFiles timer:", "milli seconds:" + (System.currentTimeMillis() - start));
    }

    public static void recursiveDelete(File folder) {


        // Directory contents are deleted depth-first because File.delete fails on a non-empty
        // directory; plain files skip straight to the delete.
        if(folder.isDirectory()) {
            //delete files and folders in the folder
            File[] files = folder.listFiles();
            for(File file:files) {
                recursiveDelete(file);
            }
        }
        folder.delete();
    }

    static public double footToMeter(double feet) {
        // 0.3048 metres per foot, so 10 ft gives 3.048 m; meterToFoot divides by the same factor
        // to invert it.
        return feet*0.3048;
    }

    static public double meterToFoot(double meter) {
        return meter/0.3048;
    }
}
