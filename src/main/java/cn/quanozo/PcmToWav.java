/*
 * Converts a raw PCM file into a WAV file by writing a 44-byte header built from the given rate,
 * channel count and bit depth, then copying the PCM bytes after it. Any failure is reported as
 * false rather than thrown, and the source file is deleted only after a successful copy.
 */
package cn.quanozo;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

class PcmToWav {
	public static boolean makePCMFileToWAVFile(String srcPCMFile,
											   String dstWavFile, boolean bDeleteSrcPcmFile,int nSampleRate,int nSampleChannels,int nSampleBit) {

		File fileIn;
		if ((fileIn = new File(srcPCMFile)).exists() == false) {
			return false;
		}
		// Example: a 64000-byte PCM file gives 64036 for the RIFF size, which counts the 36 header
		// bytes that follow the 8-byte RIFF id and size field.
		int totalAudioLen = (int)(fileIn.length());
		int totalDataLen = totalAudioLen + 36;

		WaveHeader header = new WaveHeader();
		header.fileLength = totalDataLen;
		header.FmtHdrLeth = 16;
		header.BitsPerSample = (short)nSampleBit;
		header.Channels = (short)nSampleChannels;
		header.FormatTag = 0x0001;
		header.SamplesPerSec = nSampleRate;
		// Example: 2 channels at 16 bits gives 4 bytes per frame, and at 16000 Hz that makes
		// AvgBytesPerSec 64000.
		header.BlockAlign = (short)(nSampleChannels * header.BitsPerSample / 8);
		header.AvgBytesPerSec = header.BlockAlign * header.SamplesPerSec;
		header.DataHdrLeth = totalAudioLen;

		byte[] h = null;
		try {
			h = header.getHeader();
		} catch (IOException e) {
			Log.e("PcmToWav", e.getMessage());
			return false;
		}

		// A WAV header with a 16-byte fmt chunk is exactly 44 bytes; any other length aborts
		// before the output file is touched.
		if (h.length != 44) // WAV标准，头部应该是44字节,如果不是44个字节则不进行转换文件
			return false;

		File fileOut;
		// Any old output is removed first; FileOutputStream would truncate it anyway.
		if ((fileOut = new File(dstWavFile)).exists()) {
			fileOut.delete();
		}

		// 先写入wav文件头
		try (OutputStream os = new BufferedOutputStream(new FileOutputStream(dstWavFile))) {

			os.write(h, 0, h.length);

			// 将原始数据写入用户指定的文件中
			byte[] tmpbuf = new byte[4*1024]; // 4K的缓冲
			try (InputStream is = new BufferedInputStream(new FileInputStream(fileIn))) {

				int size;

				// Copies in 4 KB chunks until read returns -1; a short last chunk is written using
				// its actual size.
				for (size = is.read(tmpbuf); size != -1;) {
					os.write(tmpbuf, 0, size);
					size = is.read(tmpbuf);
				}
			}

		} catch (FileNotFoundException e) {
			Log.e("PcmToWav", e.getMessage());
			return false;
		} catch (IOException e) {
			Log.e("PcmToWav", e.getMessage());
			return false;
		}

		// Reached only after both streams close cleanly, so a failed copy never deletes the
		// source.
		if (bDeleteSrcPcmFile) {
			fileIn.delete();
		}

		Log.i("PcmToWav", "makePCMFileToWAVFile  success!" + new SimpleDateFormat("yyyy-MM-dd hh:mm").format(new Date()));

		return true;
	}

}
