/*
 * Groups stateless byte-level ciphers: an RC4 stream routine, AES in CBC and ECB modes, RSA
 * encryption under a built-in public key, and two XOR schemes. rc4_crypt builds a fresh state
 * table with rc4_init and hands it to rc4_local_crypt, so nothing carries between calls.
 * decUpdateInfo chains URL and Base64 decoding into AES_Decrypt. xorEncode and xorDecode invert
 * each other.
 */
package com.netease.apkprotect.util;

import com.netease.apkprotect.Logger;

import java.net.URLDecoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

public class Encry {
    /**
     * Fills sbox with 0–255, then swaps entries under the key's control, cycling through the first
     * Len key bytes. key must hold at least Len bytes and Len must be positive, or indexing or the
     * modulo fails.
     */
    private void rc4_init(short[] sbox, byte[] key, int Len)
    {
        int i = 0;
        int j = 0;

        for(i = 0; i < 256; i++){
            sbox[i] = (short)(i & 0xFFFF);
        }


        for(i = 0, j = 0; i < 256; i++)
        {
            j = (j + sbox[i] + (key[i % Len] & 0xFF)) % 256;
            int tmp = sbox[i];
            sbox[i] = sbox[j];
            sbox[j] = (short) tmp;
        }

    }

    /**
     * XORs the first Len bytes of Data in place with a keystream drawn from sbox, advancing the
     * table as it goes. Running it again with a freshly initialised table restores the input.
     */
    private void rc4_local_crypt(short[] sbox, byte[] Data, int Len)
    {
        int i = 0;
        int j = 0;
        int index = 0;

        i = j = 0;
        for(index=0; index < Len; index++)
        {
            i = (i + 1) & 0xFF;
            j = (j + sbox[i]) & 0xFF;
            int tmp = sbox[i];
            sbox[i] = sbox[j];
            sbox[j] = (short) ((byte)tmp);

            short k = sbox[(sbox[i] + sbox[j]) & 0xFF];
            Data[index] ^= k;
        }
    }

    /**
     * Encrypts or decrypts pData in place, since the same XOR stream serves both directions. Only
     * the first four bytes of key are used, so key must have at least four.
     */
    public void rc4_crypt(byte[] pData, int len, byte[] key)
    {
        short sbox_local[] = new short[256];
        rc4_init(sbox_local, key, 4);

        /* 本地加密解密流程 */
        rc4_local_crypt(sbox_local, pData, len);
    }

    /**
     * Encrypts the default-charset bytes of content with AES-CBC and PKCS5 padding. A null key, or
     * one that is not 16 characters long, returns null, and the IV must encode to 16 bytes for
     * init to accept it. Checked exceptions from the cipher steps are logged rather than thrown.
     */
    public static byte[] AES_Encrypt(String content, String sKey, String iv) {
        if (sKey == null) {
            Logger.LogDebug("Key is null! ");
            return null;
        }
        if (sKey.length() != 16) {
            Logger.LogDebug("Key's length is not 16");
            return null;
        }

        byte[] raw = sKey.getBytes();
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        Cipher cipher = null;

        try {
            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        } catch (NoSuchAlgorithmException e) {
            Logger.LogError(e.toString());
        } catch (NoSuchPaddingException e) {
            Logger.LogError(e.toString());
        }
        IvParameterSpec iv_para = new IvParameterSpec(iv.getBytes());
        try {
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv_para);
        } catch (InvalidKeyException e) {
            Logger.LogError(e.toString());
        } catch (InvalidAlgorithmParameterException e) {
            Logger.LogError(e.toString());
        }

        byte[] encrypted = null;
        try {
            encrypted = cipher.doFinal(content.getBytes());
        } catch (IllegalBlockSizeException e) {
            Logger.LogError(e.toString());
        } catch (BadPaddingException e) {
            Logger.LogError(e.toString());
        }

        return encrypted;
    }

    /**
     * Reverses AES_Encrypt when given the same key and IV. The key is encoded as ASCII and the
     * plaintext is decoded with the platform charset. Exceptions, including those from a wrong key
     * or bad padding, are caught, logged and turned into null.
     */
    public static String AES_Decrypt(byte[] encrypted,String sKey, String inputiv) throws Exception{
        try{
            if (sKey == null) {
                Logger.LogDebug("Key is null! ");
                return null;
            }
            if (sKey.length() != 16) {
                Logger.LogDebug("Key's length is not 16");
                return null;
            }

            byte[] raw = sKey.getBytes("ASCII");
            SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            IvParameterSpec iv = new IvParameterSpec(inputiv.getBytes());
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);
            try{
                byte[] original = cipher.doFinal(encrypted);
                return new String(original);

            } catch (Exception e) {
                Logger.LogError(e.toString());
                return null;
            }
        }catch (Exception e){
            Logger.LogError(e.toString());
            return null;
        }
    }


    /**
     * Decodes Base64 text into an X.509 SubjectPublicKeyInfo structure and builds an RSA public
     * key from it; algorithm or key-spec errors are rethrown unchecked.
     */
    private static RSAPublicKey loadPublicKey(String publicKeyStr) throws Exception {
        try {
            byte[] buffer = Base64.decodeBase64(publicKeyStr);
            Base64.encodeBase64String(buffer);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(buffer);
            return (RSAPublicKey) keyFactory.generatePublic(keySpec);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Encrypts the UTF-8 bytes of str with the embedded public key in a single doFinal and returns
     * Base64 text. With the bare "RSA" transformation the mode and padding are the provider's
     * defaults, and the input must fit in one block.
     */
    public static String rsaEncrypt(String str) throws Exception{
        String publicKeyStr =
                "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQC/YBLcuj13MtBVchEP4lCSIoZH4gp/nOTH9vYw8PwCgJ8C0IA4xnf/t+yGw4Njf6+DjCf1Oude0r8vbW96cL9M416GwMA08NjwNrC+FD6NkNfKy/OLHibAiZbSct4aTVKt5K2IuZVkTRKsliFdeqt5SF0APKzkAjlCEz0arc2LAwIDAQAB";

        RSAPublicKey pubKey = Encry.loadPublicKey(publicKeyStr);

        Cipher cipher = Cipher.getInstance("RSA");
        cipher.init(Cipher.ENCRYPT_MODE, pubKey);
        byte[] outByte = Base64.encodeBase64(cipher.doFinal(str.getBytes("UTF-8")));

        return new String(outByte);

    }

    /**
     * 启动器的jar包更新信息：URL编码的Base64 AES密文，与NetWork.GetNosConfig的解码方式相同
     */
    public static String decUpdateInfo(String info) {
        // Any failing stage ends in null, either through AES_Decrypt's own null or through this
        // catch.
        try {
            String strUrlDecode = URLDecoder.decode(info, "UTF-8");
            byte[] decodeBase64 = Base64.decodeBase64(strUrlDecode.getBytes());
            return AES_Decrypt(decodeBase64, "YOUR_AES_KEY_16B", "YOUR_AES_IV_016B");
        } catch (Exception e) {
            Logger.LogError(e.toString());
            return null;
        }
    }

    /**
     * XORs byte i with key[i % 4] into a new array, leaving data untouched.
     */
    public static byte[] xorEnc(byte[] data){
        byte[] ret = new byte[data.length];
        byte[] key = {0x00, 0x00, 0x00, 0x00};
        for(int i=0; i < data.length; i++){
            ret[i] = (byte)(data[i] ^ key[i%key.length]);
        }

        return ret;
    }

    /**
     * Masks the XOR of the sign-extended values back to eight bits; the low byte equals a plain
     * XOR of the two bytes.
     */
    public static byte byteXor(byte b1, byte b2) {
        int one = b1;
        int two = b2;
        int xor = one ^ two;
        return (byte)((0xff) & xor);
    }

    /**
     * Uses the last byte L as the key: every other byte is XORed with L, and L's slot then
     * receives the original first byte. For ABC (0x41 0x42 0x43) the output is 0x02 0x01 0x41, and
     * inputs of zero or one byte come back unchanged.
     */
    public static byte[] xorEncode(String arg) throws Exception {
        byte[] origin = arg.getBytes("UTF-8");
        if(origin == null || origin.length <= 1){
            return origin;
        }

        byte lastByte = origin[origin.length-1];
        for(int i = 0; i < origin.length - 1; i++){
            origin[i] = byteXor(origin[i], lastByte);
        }

        // origin[0] now holds its original value XOR L, so XORing with L again recovers the
        // original first byte.
        lastByte = byteXor(origin[0], lastByte);
        origin[origin.length-1] = lastByte;

        return origin;

    }

    /**
     * Inverts xorEncode in place on the given array. XORing the new first and last bytes recovers
     * L, e.g. 0x02 ^ 0x41 = 0x43. Then 0x02 0x01 become 0x41 0x42, and the last byte is set back
     * to 0x43.
     */
    public static byte[] xorDecode(byte[] bytes) {
        if(bytes == null || bytes.length <= 1){
            return bytes;
        }

        byte lastByte = bytes[bytes.length-1];
        byte firstByte = bytes[0];

        lastByte = byteXor(firstByte, lastByte);

        for (int i = 0; i < bytes.length - 1; i++) {
            bytes[i] = byteXor(bytes[i], lastByte);
        }

        bytes[bytes.length-1] = lastByte;

        return bytes;
    }


    //加密
    public static final String aesEncrypt(String plainText,String key) {
        // Uses AES-ECB with PKCS5 padding, takes the key's UTF-8 bytes as the AES key (so 16, 24
        // or 32 bytes), and returns Base64 text. Unlike AES_Encrypt, any failure is rethrown as a
        // RuntimeException.
        try {
            SecretKeySpec secretKey = new SecretKeySpec(key.getBytes("utf-8"), "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5PADDING"); // "算法/模式/补码方式"
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            byte[] p = plainText.getBytes("UTF-8");
            byte[] result = cipher.doFinal(p);
            byte[] base64Result = Base64.encodeBase64(result);
            return new String(base64Result);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }


}
