package com.solrafen.norranex.utils;

import android.content.res.AssetManager;

import com.google.common.base.Charsets;
import com.google.common.io.BaseEncoding;
import com.google.common.io.ByteStreams;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The one cipher the app shares with its server: AES/CBC/PKCS5Padding with the fixed key and IV below.
 * - Requests: {@link #Encrypt(String)} gives the base64 text (standard alphabet, with padding, no line
 *   breaks) of the encrypted UTF-8 query; it goes into the "request" parameter. QR coupon URLs carry
 *   the same form ({@link #decryptToString(String)}).
 * - Encrypted responses: base64 text (no line breaks) of the encrypted body; ApiResponseHandler
 *   decodes it and reads it through {@link #decrypt(InputStream)}. A compressed response is compressed
 *   first (see {@link Decompressor}) and then encrypted.
 * - The config asset (assets/config/*.bin): the encrypted bytes of the UTF-8 JSON config, raw
 *   (not base64). Made with: encrypt-config &lt;in.json&gt; &lt;out.bin&gt; (see {@link #main(String[])}).
 */
public class Encryptor {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final byte[] KEY = "Nx7#rAnex!Cfg-K1".getBytes(Charsets.US_ASCII);
    private static final byte[] IV = "iv:Norranex-2017".getBytes(Charsets.US_ASCII);

    private Encryptor() {
    }

    /**
     * @return base64 text of the encrypted UTF-8 bytes of the text
     */
    public static String Encrypt(String text) {
        return BaseEncoding.base64().encode(encrypt(text.getBytes(Charsets.UTF_8)));
    }

    public static byte[] encrypt(byte[] data) {
        try {
            return createCipher(Cipher.ENCRYPT_MODE).doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Encryption failed", e);
        }
    }

    /**
     * @return the decrypted bytes of the encrypted stream, read as they are asked for
     */
    public static InputStream decrypt(InputStream encrypted) {
        return new CipherInputStream(encrypted, createCipher(Cipher.DECRYPT_MODE));
    }

    /**
     * @param base64Text the form {@link #Encrypt(String)} gives (spaces, as URL decoding makes of "+", are read as "+")
     * @return the decrypted text, or "" when the text is not one the cipher made
     */
    public static String decryptToString(String base64Text) {
        try {
            byte[] encrypted = BaseEncoding.base64().decode(base64Text.trim().replace(' ', '+'));
            return new String(createCipher(Cipher.DECRYPT_MODE).doFinal(encrypted), Charsets.UTF_8);
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            return "";
        }
    }

    /**
     * @return the JSON text of an encrypted config asset
     */
    public static String DecryptConfig(AssetManager assets, String path) throws IOException {
        try (InputStream input = decrypt(assets.open(path))) {
            return new String(ByteStreams.toByteArray(input), Charsets.UTF_8);
        }
    }

    private static Cipher createCipher(int mode) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(mode, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
            return cipher;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("No " + TRANSFORMATION, e);
        }
    }

    /**
     * encrypt-config &lt;in.json&gt; &lt;out.bin&gt;: writes the config asset for a JSON config.
     * Run it with the app's compile classpath (android-all and Guava), e.g.
     * java -cp &lt;build.dir&gt;/classes:&lt;dependencies&gt; com.solrafen.norranex.utils.Encryptor encrypt-config config.json src/main/assets/config/control.bin
     */
    public static void main(String[] args) throws IOException {
        if (args.length != 3 || !"encrypt-config".equals(args[0])) {
            System.err.println("usage: Encryptor encrypt-config <in.json> <out.bin>");
            System.exit(2);
        }
        byte[] json = Files.readAllBytes(new File(args[1]).toPath());
        Files.write(new File(args[2]).toPath(), encrypt(json));
    }
}
