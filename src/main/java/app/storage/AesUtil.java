package app.storage;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public abstract class AesUtil
{

	/**
	 * デフォルトの暗号化/平文化に使用されるシークレットキーを生成する
	 */
	public static Key getDefaultKey()
	{
		// 128bit AESの暗号/平文化の鍵として使用する
		final byte keyValue[] = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
				0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };

		final SecretKeySpec key = new SecretKeySpec(keyValue, "AES");
		return key;
	}

	/**
	 * バイト配列plainTextを暗号化する
	 * @param plainText 暗号化対象データ
	 * @return 暗号化済みデータ
	 * @throws InvalidKeyException 鍵に不正な点がある場合
	 * @throws NoSuchAlgorithmException 指定した暗号アルゴリズムが実装されていない場合
	 * @throws BadPaddingException パディングが不正な場合
	 * @throws IllegalBlockSizeException データ長がブロックサイズに合わない場合
	 * @throws NoSuchPaddingException 指定したパディングが仕様に存在しない場合
	 */
	public static byte[] encrypt(final byte[] plainText, final Key key) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
			IllegalBlockSizeException, NoSuchPaddingException
	{
		// AESで暗号化
		final Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.ENCRYPT_MODE, key);
		final byte[] encrypted = cipher.doFinal(plainText);
		return encrypted;
	}

	/**
	 * バイト配列encryptedTextを平文化する
	 * @param encryptedText 平文化対象データ
	 * @return 平文化済みデータ
	 * @throws InvalidKeyException 復号鍵に不正な点がある場合
	 * @throws NoSuchAlgorithmException 指定した暗号アルゴリズムが実装されていない場合
	 * @throws BadPaddingException 復号処理中にパディングが不正だった場合
	 * @throws IllegalBlockSizeException データ長がブロックサイズに合わない場合
	 * @throws NoSuchPaddingException 指定したパディングが仕様に存在しない場合
	 */
	public static byte[] decrypt(final byte[] encryptedText, final Key key) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
			IllegalBlockSizeException, NoSuchPaddingException
	{
		// AESで復号
		final Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.DECRYPT_MODE, key);
		final byte[] plainText = cipher.doFinal(encryptedText);
		return plainText;
	}

}
