/*
 * Assembles a RIFF/WAVE header from public fields that the caller fills in. getHeader writes them
 * in the fixed layout order: the 4-character tags as single bytes, and the numbers little-endian.
 * Four tags, five ints and four shorts make 44 bytes.
 */
package cn.quanozo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * WAV 文件头(44字节, RIFF/WAVE, 小端序)
 */
class WaveHeader {
    private static final char[] fileID = {'R', 'I', 'F', 'F'};
    public int fileLength;
    private static final char[] wavTag = {'W', 'A', 'V', 'E'};
    private static final char[] FmtHdrID = {'f', 'm', 't', ' '};
    public int FmtHdrLeth;
    public short FormatTag;
    public short Channels;
    public int SamplesPerSec;
    public int AvgBytesPerSec;
    public short BlockAlign;
    public short BitsPerSample;
    private static final char[] DataHdrID = {'d', 'a', 't', 'a'};
    public int DataHdrLeth;

    /**
     * Write order is byte order. Moving a write moves that field's offset; Channels must sit at
     * 22, SamplesPerSec at 24 and BitsPerSample at 34.
     */
    public byte[] getHeader() throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        writeChar(bos, fileID);
        writeInt(bos, fileLength);
        writeChar(bos, wavTag);
        writeChar(bos, FmtHdrID);
        writeInt(bos, FmtHdrLeth);
        writeShort(bos, FormatTag);
        writeShort(bos, Channels);
        writeInt(bos, SamplesPerSec);
        writeInt(bos, AvgBytesPerSec);
        writeShort(bos, BlockAlign);
        writeShort(bos, BitsPerSample);
        writeChar(bos, DataHdrID);
        writeInt(bos, DataHdrLeth);
        bos.flush();
        byte[] r = bos.toByteArray();
        bos.close();
        return r;
    }

    private void writeShort(ByteArrayOutputStream bos, int s) throws IOException {
        // Low byte first: s = 16 gives 10 00. A short is sign-promoted to int, but only its low
        // two bytes are kept.
        bos.write(new byte[]{(byte) s, (byte) (s >> 8)});
    }

    private void writeInt(ByteArrayOutputStream bos, int n) throws IOException {
        // Little-endian: n = 44100 (0xAC44) gives 44 AC 00 00.
        bos.write(new byte[]{(byte) n, (byte) (n >> 8), (byte) (n >> 16), (byte) (n >> 24)});
    }

    private void writeChar(ByteArrayOutputStream bos, char[] id) {
        for (char c : id) {
            // ByteArrayOutputStream.write(int) keeps only the low 8 bits, so each ASCII tag
            // character becomes one byte.
            bos.write(c);
        }
    }
}
