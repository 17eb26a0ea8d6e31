package com.obdaro.paywall.internal;

import com.google.common.io.BaseEncoding;

/**
 * Simple reversible obfuscation of strings using base32/base64 encoding and XOR
 */
public class SimpleEncryptor {

    public static String encrypt(String value) {

        byte[] bytes = value.getBytes();
        String result = BaseEncoding.base32().encode(bytes);
        return BaseEncoding.base64().encode(result.getBytes());

    }

    public static String decrypt(String encrypted) {
        byte[] original = BaseEncoding.base64().decode(encrypted);
        original = BaseEncoding.base32().decode(new String(original));
        String result = new String(original);
        return result;
    }

    /**
     * Performs an encryption using an XOR algorithm.
     * 
     * @param message
     *            unencrypted message to be encrypted.
     * @param key
     *            key to encrypt with.
     * @return the encrypted text
     */
    public static String xorEncrypt(String message, String key) {
        String s = null;
        if (message != null && key != null) {
            try {
                char[] keys = key.toCharArray();
                char[] mesg = message.toCharArray();
                BaseEncoding encoder = BaseEncoding.base64();

                int ml = mesg.length;
                int kl = keys.length;
                char[] newmsg = new char[ml];

                for (int i = 0; i < ml; i++) {
                    newmsg[i] = (char) (mesg[i] ^ keys[i % kl]);
                }
                String temp = new String(newmsg);
                s = encoder.encode(temp.getBytes());
            } catch (Exception e) {
                // ignore
            }
        }
        return s;
    }

    /**
     * Performs a decryption using an XOR algorithm.
     * 
     * @param message
     *            encrypted message to be decrypted.
     * @param key
     *            key to decrypt with.
     * @return the unencrypted text
     */
    public static String xorDecrypt(String message, String key) {
        String s = null;
        if (message != null && key != null) {
            try {
                BaseEncoding decoder = BaseEncoding.base64();
                char[] keys = key.toCharArray();
                String message1 = new String(decoder.decode(message));
                char[] mesg = message1.toCharArray();
                int ml = mesg.length;
                int kl = keys.length;
                char[] newmsg = new char[ml];
                for (int i = 0; i < ml; i++) {
                    newmsg[i] = (char) (mesg[i] ^ keys[i % kl]);
                }
                s = new String(newmsg);
            } catch (Exception e) {
                // ignore
            }
        }
        return s;
    }
}
