/*
 * Encrypts and decrypts streams with a secret derived from a password. The constructor runs PBKDF2
 * once, and each stream gets a random salt; derive turns the secret plus that salt into an AES key
 * (use 1) and a check value (use 2) with HMAC-SHA256. encrypt writes the header before the AES/CBC
 * data, and decrypt reads and verifies it in the same order. Only the secret crosses a Parcel.
 */
package com.zenvitec.cm;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * パスワードによる暗号化（PBKDF2 + AES）。
 * パスワードそのものは保持せず、そこから導いた秘密だけを持つ。
 * 暗号化したストリームの先頭には、ソルト・パスワード確認値・IV が付く。
 */
public class PBE implements Parcelable {
	private static final byte[] MAGIC = { 'P', 'B', 'E', '1' };
	private static final byte[] SECRET_SALT = "com.zenvitec.cm.PBE".getBytes();
	private static final int ITERATIONS = 10000;
	private static final int SALT_SIZE = 16;
	private static final int CHECK_SIZE = 32;
	private static final int IV_SIZE = 16;

	/** パスワードが違うときに decrypt が投げる */
	public static class WrongPasswordException extends IOException {
		public WrongPasswordException() {
			super("wrong password");
		}
	}

	private final byte[] _secret;

	public PBE(String password) {
		try {
			// SECRET_SALT is fixed, so one password always yields the same 32-byte secret;
			// variation between streams comes from the random salt in derive.
			PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), SECRET_SALT, ITERATIONS, 256);
			_secret = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
			// Clears the spec's own copy of the password characters.
			spec.clearPassword();
		} catch (GeneralSecurityException ex) {
			throw new IllegalStateException(ex);
		}
	}

	private PBE(byte[] secret) {
		_secret = secret;
	}

	/**
	 * out へ暗号化して書き込むストリームを返す。閉じると out も閉じる。
	 */
	public OutputStream encrypt(OutputStream out) throws IOException {
		SecureRandom random = new SecureRandom();
		byte[] salt = new byte[SALT_SIZE];
		byte[] iv = new byte[IV_SIZE];
		random.nextBytes(salt);
		random.nextBytes(iv);
		// Header layout: 4 magic bytes, 16 of salt, 32 of check and 16 of IV, so 68 bytes come
		// before the ciphertext.
		out.write(MAGIC);
		out.write(salt);
		out.write(derive(salt, 2));
		out.write(iv);
		// The final padded block is written only when the returned stream is closed.
		return new CipherOutputStream(out, cipher(Cipher.ENCRYPT_MODE, salt, iv));
	}

	/**
	 * in を復号して読むストリームを返す。パスワードが違えば WrongPasswordException。
	 */
	public InputStream decrypt(InputStream in) throws IOException {
		DataInputStream din = new DataInputStream(in);
		byte[] magic = new byte[MAGIC.length];
		byte[] salt = new byte[SALT_SIZE];
		byte[] check = new byte[CHECK_SIZE];
		byte[] iv = new byte[IV_SIZE];
		// readFully throws EOFException if fewer than the 68 header bytes are available.
		din.readFully(magic);
		if (!MessageDigest.isEqual(magic, MAGIC)) {
			throw new IOException("not an encrypted stream");
		}
		din.readFully(salt);
		din.readFully(check);
		din.readFully(iv);
		// A check mismatch is reported before any decryption as WrongPasswordException, a subclass
		// of IOException.
		if (!MessageDigest.isEqual(check, derive(salt, 2))) {
			throw new WrongPasswordException();
		}
		// DataInputStream adds no buffering, so in is positioned exactly at the ciphertext.
		return new CipherInputStream(in, cipher(Cipher.DECRYPT_MODE, salt, iv));
	}

	private Cipher cipher(int mode, byte[] salt, byte[] iv) throws IOException {
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(mode, new SecretKeySpec(derive(salt, 1), "AES"), new IvParameterSpec(iv));
			return cipher;
		} catch (GeneralSecurityException ex) {
			throw new IOException(ex);
		}
	}

	// ソルトごとの鍵（use=1）と確認値（use=2）
	private byte[] derive(byte[] salt, int use) throws IOException {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(_secret, "HmacSHA256"));
			mac.update(salt);
			// The use byte gives the key and the check value different outputs for the same salt.
			mac.update((byte)use);
			return mac.doFinal();
		} catch (GeneralSecurityException ex) {
			throw new IOException(ex);
		}
	}

	//------------------------------------------------------------------------
	// Parcelable
	//------------------------------------------------------------------------
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Only the secret is written; createFromParcel passes it to the private constructor
		// without rerunning PBKDF2.
		dest.writeByteArray(_secret);
	}

	public static final Parcelable.Creator<PBE> CREATOR = new Parcelable.Creator<PBE>() {
		@Override
		public PBE createFromParcel(Parcel source) {
			return new PBE(source.createByteArray());
		}

		@Override
		public PBE[] newArray(int size) {
			return new PBE[size];
		}
	};
}
