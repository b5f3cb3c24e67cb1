/*
 * Static helpers for strings and storage. They expand URL templates, clean up whitespace, split
 * text into words, zero-pad numbers, and measure free space and directory sizes through StatFs and
 * File.
 */
package app.util;

import android.os.StatFs;

import java.io.File;
import java.util.Locale;

public abstract class AppUtils
{

	// Expands the shorthand tokens of a URL template into their full text
	public static String expandUrl(String url)
	{
		// Tokens are replaced one after another in the order listed, each across the whole string.
		// For example, "ltd!=1&lngt!=2" becomes "latitude=1&longitude=2".
		return url
				.replace("tppas!", "https://")
				.replace("reb!", "api.")
				.replace("barelbar", "bigdatacloud.net")
				.replace("jspan!", "api-bdc.net")
				.replace("rgwt!", "reverse-geocode-with-timezone")
				.replace("rgc!", "reverse-geocode-client")
				.replace("lltyLang!","localityLanguage")
				.replace("ltd!","latitude")
				.replace("lngt!","longitude")
				.replace("knc!","key");
	}

	public static int getAvailableSpaceMb(String path){
		int freeSpace = 0;
		File fileStat = new File(path);
		// A path that does not exist gives 0 instead of an error.
		if(fileStat.exists()) {
			StatFs fs = new StatFs(path);
			long freeBlocks = fs.getAvailableBlocksLong();
			long blockSize = fs.getBlockSizeLong();
			// Free bytes are available blocks times block size, then long-divided by 1048576, so
			// the result rounds down to whole MiB. For example, 5000 blocks of 4096 bytes is
			// 20,480,000 bytes, which gives 19.
			freeSpace = Math.round( (freeBlocks * blockSize) / 1048576);
		}
		return freeSpace;
	}

	public static String formatThreeDigits(int i){
		// Pads with zeros to at least three digits: 7 gives "007", 1234 gives "1234" and -5 gives
		// "-05".
		return String.format(Locale.ENGLISH, "%03d", i);
	}


	public static String formatZipName(int i){
		StringBuilder builder = new StringBuilder();
		String digits = String.format(Locale.ENGLISH, "%03d", i);
		// For example, 12 gives "012.zip".
		return builder.append(digits).append(".zip").toString();
	}


	public static String[] splitWords(String text){

		String[] words = new String[0];

		// Blank text returns an empty array, because splitting "" would yield one empty word. Null
		// text throws NullPointerException from trim.
		if ("".equals(text.trim()) == false) {
			// For example, "  a  b\tc " gives [a, b, c].
			words = text.trim().split("\\s+");
		}

		return words;

	}

	public static int getFreeSpaceMb(String path) {
		int freeSpace = 0;
		File fileStat = new File(path);
		if(fileStat.exists()) {
			StatFs fs = new StatFs(path);
			long freeBlocks = fs.getAvailableBlocksLong();
			long blockSize = fs.getBlockSizeLong();
			// Same computation as getAvailableSpaceMb; both use the available block count.
			freeSpace = Math.round( (freeBlocks * blockSize) / 1048576 );
		}
		return freeSpace;
	}

	public static long getDirectorySizeKb(File dir) {
		long result = 0;
		try{
			// A null or missing directory, an empty one and one that cannot be listed all give 0.
			if (dir == null || !dir.exists()) {
				return 0;
			}

			File[] files = dir.listFiles();

			if (files != null && files.length > 0) {
				int size = files.length;
				for (int i = 0; i < size; i++) {
					File file = files[i];
					if (file.isDirectory()) {
						// A subdirectory's whole-KB total is multiplied back to bytes before it is
						// added to this level's byte sum.
						result += getDirectorySizeKb(file) * 1024;
					}else{
						result += file.length();
					}
				}
			}else{
				return 0;
			}

			// Long division rounds down. For example, files of 1500 and 600 bytes sum to 2100
			// bytes, which gives 2 KB.
			return Math.round(result / 1024);

		}catch(NullPointerException e){
			e.printStackTrace();
		}
		return 0;
	}

	public static String normalizeWhitespace(String text) {

		// Line breaks and other whitespace become spaces and runs collapse to one. Then any
		// character below U+0020 or above U+2122, together with whitespace next to it, becomes a
		// space, backslashes are removed, and the result is trimmed. For example, "a", two line
		// breaks, a space and "b\c" become "a bc".
		return text.replaceAll("\\n"," ")
				.replaceAll("\n"," ")
				.replaceAll("\\s"," ")
				.replaceAll("\\r"," ")
				.replaceAll("\r"," ")
				.replaceAll("\\s+", " ")
				.replaceAll("([^ -\\x{2122}]\\s+|\\s*[^ -\\x{2122}])", " ")
				.replace("\\","")
				.replaceAll("[\\s\n]+", " ").trim();

	}
}
