/*
 * Imports two native libraries from a selected archive that holds a nested archive, and later
 * loads them. install unpacks both libraries into a temporary directory under dir and checks each
 * against its SHA-256 value. It patches bytes in the first library, checks it again, and moves
 * both into dir. load rechecks the hashes before loading. dir must be assigned before install
 * runs, and the synchronized methods share the class lock, so install and load never overlap.
 */
package com.welvolix.gear360remote;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** Imports the two Gear 360 Manager 1.5.00.1 libraries from a zip, checks
 * their hashes, patches the first one, and loads them. */
final class CameraSetup {
    static File dir;
    static final String[] names = {
            "libwsm2.so", "libwsm2_jni.so"};
    // SHA-256 of each library as extracted, before patching.
    static final String[] hashes = {
            "53f5f56b7b07966dc4d7e08f21f3c0cda4486bc0ebbe1051fc63fc70ebd88899",
            "aa4683cc05946a6e67bfe3522484ae307a73e8727f6e15ea31889ac941378ea2"};

    /**
     * Throws once more than max bytes have been read in total. A partly written file stays behind,
     * and install's finally block removes it.
     */
    static void copy(java.io.InputStream in, File out, int max)
            throws IOException {
        if (in == null) {
            throw new IOException();
        }
        try (FileOutputStream o = new FileOutputStream(out)) {
            byte[] b = new byte[32768];
            for (int n; (n = in.read(b)) != -1;) {
                max -= n;
                if (max < 0) {
                    throw new IOException();
                }
                o.write(b, 0, n);
            }
        }
    }

    /**
     * Returns lowercase hex, or an empty string for a missing or non-regular file or one over
     * 2,000,000 bytes, which matches none of the expected values.
     */
    static String hash(File f) throws IOException {
        if (!f.isFile() || f.length() > 2_000_000) {
            return "";
        }
        try {
            StringBuilder s = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256")
                    .digest(Files.readAllBytes(f.toPath()))) {
                s.append(String.format(Locale.ROOT, "%02x", b & 255));
            }
            return s.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    static boolean valid(File f, int i) throws IOException {
        // The first library is checked against its hash after patching.
        return (i == 0
                ? "d011dd3b413998baba125a86ea240f472279110dd4ecf8e3d73420a49aa773d9"
                : hashes[i]).equals(hash(f));
    }

    static void extract(ZipFile z, String entry, File out, int max)
            throws IOException {
        ZipEntry e = z.getEntry(entry);
        if (e == null) {
            throw new IOException();
        }
        try (java.io.InputStream in = z.getInputStream(e)) {
            copy(in, out, max);
        }
    }

    static synchronized void install(java.io.InputStream selected)
            throws IOException {
        File temp = Files.createTempDirectory(dir.toPath(), "setup").toFile();
        try {
            File apk = new File(temp, "source");
            File libapk = new File(temp, "inner");
            // Size caps apply at each stage: 256,000,000 bytes for the selected archive,
            // 30,000,000 for the nested one and 2,000,000 per library.
            copy(selected, apk, 256_000_000);
            try (ZipFile outer = new ZipFile(apk)) {
                extract(outer, "assets/SAccessoryService_3.1.93.90325_User.apk",
                        libapk, 30_000_000);
            }
            try (ZipFile inner = new ZipFile(libapk)) {
                for (int i = 0; i < 2; i++) {
                    File out = new File(temp, names[i]);
                    extract(inner, "lib/arm64-v8a/" + names[i], out,
                            2_000_000);
                    // The unpatched library must match first, so the patch only ever touches the
                    // expected bytes.
                    if (!hashes[i].equals(hash(out))) {
                        throw new IOException();
                    }
                    if (i == 0) {
                        // Overwrite a fixed-offset string in the verified
                        // file with the library's own name.
                        try (RandomAccessFile r = new RandomAccessFile(
                                out, "rw")) {
                            // Writes the 10 name bytes plus a terminating zero, 11 bytes starting
                            // at offset 5796.
                            r.seek(5796);
                            r.writeBytes("libwsm2.so");
                            r.writeByte(0);
                        }
                    }
                    if (!valid(out, i) || !out.setReadOnly()) {
                        throw new IOException();
                    }
                }
            }
            // Files move only after both libraries passed, each replacing any earlier copy in dir.
            for (String n : names) {
                Files.move(new File(temp, n).toPath(),
                        new File(dir, n).toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            File[] files = temp.listFiles();
            if (files != null) {
                for (File f : files) {
                    // The files were made read-only, so write access is restored before deleting
                    // them, and the emptied directory goes last.
                    f.setWritable(true);
                    f.delete();
                }
            }
            temp.delete();
        }
    }

    /**
     * Checks existence only; load verifies the hashes.
     */
    static boolean ready() {
        return new File(dir, names[0]).exists()
                && new File(dir, names[1]).exists();
    }

    static synchronized void load() throws IOException {
        // Loads in array order, libwsm2.so before the JNI library, and stops at the first failed
        // hash check.
        for (int i = 0; i < 2; i++) {
            File f = new File(dir, names[i]);
            if (!valid(f, i)) {
                throw new IOException(
                        "Import Gear 360 Manager 1.5.00.1 first.");
            }
            System.load(f.getAbsolutePath());
        }
    }
}
