package com.selteto.common.channel;

import android.content.Context;
import android.text.TextUtils;

import com.selteto.common.util.log.SDKLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;

/**
 * Reads the package channel that the channel packaging step writes into the installed APK.
 * <p>
 * The channel lives in an ID-value pair of the APK Signing Block (the block between the zip
 * entries and the central directory), which the v2+ signature does not cover, so one signed APK
 * can be stamped with many channels. The value is UTF-8 text: either a JSON object whose "channel"
 * field holds the channel, or the bare channel. A value such as "media__position" is split by
 * AppConfig.getChannelFromLocal.
 */
public final class ChannelReaderUtil {
    private static final String TAG = "ChannelReaderUtil";

    /** ID of the pair that holds the channel. */
    private static final int CHANNEL_BLOCK_ID = 0x71777777;
    private static final String CHANNEL_KEY = "channel";

    /** "APK Sig Block 42" read as two little-endian longs. */
    private static final long SIG_BLOCK_MAGIC_LO = 0x20676953204b5041L;
    private static final long SIG_BLOCK_MAGIC_HI = 0x3234206b636f6c42L;
    /** Trailing size field and magic of the signing block. */
    private static final int SIG_BLOCK_FOOTER_SIZE = 24;

    private static final int EOCD_SIGNATURE = 0x06054b50;
    private static final int EOCD_MIN_SIZE = 22;
    private static final int EOCD_CD_OFFSET_FIELD = 16;
    private static final int EOCD_COMMENT_LENGTH_FIELD = 20;
    private static final int MAX_ZIP_COMMENT_SIZE = 0xFFFF;

    private ChannelReaderUtil() {
    }

    /**
     * @return the channel, or null when the APK carries none or cannot be read
     */
    public static String getChannel(Context context) {
        if (context == null) return null;
        String apkPath = context.getPackageCodePath();
        if (TextUtils.isEmpty(apkPath)) return null;

        try (RandomAccessFile apk = new RandomAccessFile(apkPath, "r")) {
            FileChannel fileChannel = apk.getChannel();
            long centralDirOffset = findCentralDirectoryOffset(fileChannel);
            if (centralDirOffset < 0) return null;

            ByteBuffer pairs = findSigningBlockPairs(fileChannel, centralDirOffset);
            if (pairs == null) return null;

            byte[] value = findPairValue(pairs, CHANNEL_BLOCK_ID);
            if (value == null) return null;

            return parseChannel(new String(value, StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException e) {
            SDKLog.w(TAG, "read package channel failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * Finds the End of Central Directory record, which sits at the end of the file followed only
     * by the zip comment, and returns the central directory offset it stores, or -1.
     */
    private static long findCentralDirectoryOffset(FileChannel fileChannel) throws IOException {
        long fileSize = fileChannel.size();
        if (fileSize < EOCD_MIN_SIZE) return -1;

        int maxCommentSize = (int) Math.min(MAX_ZIP_COMMENT_SIZE, fileSize - EOCD_MIN_SIZE);
        ByteBuffer tail = ByteBuffer.allocate(EOCD_MIN_SIZE + maxCommentSize).order(ByteOrder.LITTLE_ENDIAN);
        readFully(fileChannel, tail, fileSize - tail.capacity());

        // The record is valid only where its comment length reaches exactly to the file end.
        for (int commentSize = 0; commentSize <= maxCommentSize; commentSize++) {
            int eocdPos = tail.capacity() - EOCD_MIN_SIZE - commentSize;
            if (tail.getInt(eocdPos) == EOCD_SIGNATURE
                    && (tail.getShort(eocdPos + EOCD_COMMENT_LENGTH_FIELD) & 0xFFFF) == commentSize) {
                return tail.getInt(eocdPos + EOCD_CD_OFFSET_FIELD) & 0xFFFFFFFFL;
            }
        }
        return -1;
    }

    /**
     * Returns the ID-value pairs of the signing block that ends right before the central
     * directory, or null when the APK has no signing block.
     */
    private static ByteBuffer findSigningBlockPairs(FileChannel fileChannel, long centralDirOffset) throws IOException {
        if (centralDirOffset < SIG_BLOCK_FOOTER_SIZE + 8) return null;

        ByteBuffer footer = ByteBuffer.allocate(SIG_BLOCK_FOOTER_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        readFully(fileChannel, footer, centralDirOffset - SIG_BLOCK_FOOTER_SIZE);
        if (footer.getLong(8) != SIG_BLOCK_MAGIC_LO || footer.getLong(16) != SIG_BLOCK_MAGIC_HI) {
            return null;
        }

        // The size excludes the leading size field itself.
        long blockSize = footer.getLong(0);
        if (blockSize < SIG_BLOCK_FOOTER_SIZE || blockSize > Integer.MAX_VALUE - 8) return null;
        long blockStart = centralDirOffset - blockSize - 8;
        if (blockStart < 0) return null;

        ByteBuffer block = ByteBuffer.allocate((int) (blockSize + 8)).order(ByteOrder.LITTLE_ENDIAN);
        readFully(fileChannel, block, blockStart);
        if (block.getLong(0) != blockSize) return null;

        block.limit(block.capacity() - SIG_BLOCK_FOOTER_SIZE);
        block.position(8);
        return block.slice().order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * Each pair is a uint64 length, then a uint32 ID and length - 4 bytes of value.
     */
    private static byte[] findPairValue(ByteBuffer pairs, int id) {
        while (pairs.remaining() >= 8) {
            long length = pairs.getLong();
            if (length < 4 || length > pairs.remaining()) return null;
            int pairId = pairs.getInt();
            int valueLength = (int) (length - 4);
            if (pairId == id) {
                byte[] value = new byte[valueLength];
                pairs.get(value);
                return value;
            }
            pairs.position(pairs.position() + valueLength);
        }
        return null;
    }

    private static String parseChannel(String value) {
        String text = value.trim();
        if (text.startsWith("{")) {
            try {
                text = new JSONObject(text).optString(CHANNEL_KEY, "").trim();
            } catch (JSONException e) {
                SDKLog.w(TAG, "bad package channel value: " + e.getMessage());
                return null;
            }
        }
        return text.isEmpty() ? null : text;
    }

    private static void readFully(FileChannel fileChannel, ByteBuffer buffer, long position) throws IOException {
        buffer.clear();
        while (buffer.hasRemaining()) {
            int read = fileChannel.read(buffer, position + buffer.position());
            if (read < 0) throw new EOFException();
        }
    }
}
