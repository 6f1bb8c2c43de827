package unlimited.fc.codec;

import java.util.GregorianCalendar;

/**
 * This interface contains the constants used by the codec classes.
 *
 */
public interface CodecConstants {

    /** minimum supported codec version by technology */
    int MIN_CODEC_VERSION = 6;

    /** default codec version by technology*/
    int DEFAULT_CODEC_VERSION = 7;

    /** maximum supported technology codec version*/
    int MAX_CODEC_VERSION = 8;

    GregorianCalendar LICENSE_DATE = new GregorianCalendar(2007, 9, 31);

    /** codec version 6 */
    int CODEC_VERSION_6 = 6;

    /** minimum supported encoding unit size by technology*/
    int MIN_ENCODING_UNIT_SIZE = 16;

    /** maximum supported encoding unit size by technology*/
    int MAX_ENCODING_UNIT_SIZE = 32768;

    /**
     * Block sizes here are multiples of KILOBYTE: 1000, 30000 and 4000 kilobytes for the small,
     * maximum and minimum limits.
     */
    int MAX_SOURCE_BLOCK_SMALL = 1024000;

    /**
     * 16 * KILOBYTE.
     */
    int SOURCE_BLOCK_CHUNK = 16384;

    /** maximum supported source block size by technology*/
    long MAX_SOURCE_BLOCK_SIZE = 30720000;

    /** minimum supported source block size by technology*/
    long MIN_SOURCE_BLOCK_SIZE = 4096000;

    /** one k */
    int KILOBYTE = 1024;
    /**
     * 32 bits, so one unit is 4 bytes.
     */
    int BITS_PER_UNIT = Integer.SIZE;

    int RETRY_LIMIT = 10;

    /**
     * default compression level
     */
    int DEFAULT_LEVEL = 1;

    int BYTE_BITS = Byte.SIZE;

    int HEADER_WORDS = 4;

    /** codec unit size in bits */
    int DEFAULT_UNIT_BITS = Integer.SIZE;

    int KEY_BYTES = 8;

    int INT_BYTES = 4;

    int SHORT_UNIT = 4;

    int CHECK_WORDS = 4;

    /**
     * 16 bytes.
     */
    int PAGE_ALIGN = 4 * INT_BYTES;

    int OFFSET_WORDS = 4;

    int WIDTH_WORDS = 4;

    int BLOCK_WORDS = 4;

    int ALT_BLOCK_WORDS = 4;

    int MAGIC_BYTE = 97;

    int FILE_MAGIC = 32865;

    int FILE_TYPE = 'E';
}
