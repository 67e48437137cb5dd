/*
 * Finds and parses the XMP metadata in a JPEG by walking its marker segments from the start of the
 * file. readMetadata first checks the SOI marker. It then reads each marker and its big-endian
 * length, and tests every APP1 segment for the namespace header; the bytes after that header go to
 * the XMP toolkit's parser. Any read or parse failure yields null.
 */
package app.viewer.support;

import com.adobe.xmp.XMPException;
import com.adobe.xmp.XMPMeta;
import com.adobe.xmp.XMPMetaFactory;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Reads the XMP packet of a JPEG: the APP1 segment that starts with the XMP namespace header.
 */
public class XmpReader {

    private static final byte[] XMP_HEADER =
            "http://ns.adobe.com/xap/1.0/\0".getBytes(StandardCharsets.US_ASCII);

    /**
     * @return the parsed XMP, or null where the file has none or can't be read or parsed.
     */
    public static XMPMeta readMetadata(String path) {
        try (DataInputStream in = new DataInputStream(new FileInputStream(path))) {
            if (in.readUnsignedShort() != 0xFFD8) {
                return null; // not a JPEG
            }
            while (true) {
                int marker = in.readUnsignedShort();
                // The image data starts at SOS (or the file ends at EOI): no XMP before it.
                if (marker == 0xFFDA || marker == 0xFFD9) {
                    return null;
                }
                // The length field counts its own two bytes, hence the minus 2. A length below 2
                // makes the array size negative, and that exception is caught and yields null.
                byte[] segment = new byte[in.readUnsignedShort() - 2];
                in.readFully(segment);
                // The length check also ensures that some bytes follow the header before they are
                // parsed.
                if (marker == 0xFFE1 && segment.length > XMP_HEADER.length
                        && Arrays.equals(XMP_HEADER, Arrays.copyOf(segment, XMP_HEADER.length))) {
                    return XMPMetaFactory.parseFromBuffer(Arrays.copyOfRange(
                            segment, XMP_HEADER.length, segment.length));
                }
            }
        } catch (IOException | XMPException | RuntimeException e) {
            return null;
        }
    }
}
