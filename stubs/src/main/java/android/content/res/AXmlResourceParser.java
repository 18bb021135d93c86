/*
 * Stand-in for AXMLPrinter2's android.content.res.AXmlResourceParser, written for
 * this project (the library is not served by any package registry). It is a small,
 * real reader of Android binary XML (the compiled AndroidManifest.xml of an APK) and
 * has only the members the project calls: open, next, getAttributeCount,
 * getAttributeName, getAttributeValueType, getAttributeValueData and
 * getAttributeValue. Event numbers follow XmlPullParser: 1 END_DOCUMENT,
 * 2 START_TAG, 3 END_TAG, 4 TEXT. Namespace chunks are not reported as events.
 */
package android.content.res;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class AXmlResourceParser {

    private static final int END_DOCUMENT = 1;
    private static final int START_TAG = 2;
    private static final int END_TAG = 3;
    private static final int TEXT = 4;

    private static final int RES_STRING_POOL_TYPE = 0x0001;
    private static final int RES_XML_TYPE = 0x0003;
    private static final int RES_XML_START_ELEMENT_TYPE = 0x0102;
    private static final int RES_XML_END_ELEMENT_TYPE = 0x0103;
    private static final int RES_XML_CDATA_TYPE = 0x0104;

    private static final int UTF8_FLAG = 0x100;
    private static final int TYPE_STRING = 3;
    private static final int ATTRIBUTE_SIZE = 20;

    private byte[] data;
    private IOException openError;
    private boolean started;
    private boolean finished;
    private int position;
    private int end;

    private int poolStart = -1;
    private int poolOffsets;
    private int poolEnd;
    private int poolStringCount;
    private int poolStringsStart;
    private boolean poolUtf8;
    private String[] poolCache;

    private int[] attributes = new int[0];
    private int attributeCount;

    public AXmlResourceParser() {
    }

    public void open(InputStream stream) {
        data = null;
        openError = null;
        started = false;
        finished = false;
        poolStart = -1;
        poolCache = null;
        attributeCount = 0;
        if (stream == null) {
            openError = new IOException("no input stream");
            return;
        }
        try {
            data = stream.readAllBytes();
        } catch (IOException e) {
            openError = e;
        }
    }

    public int next() throws IOException {
        if (openError != null) {
            throw openError;
        }
        if (data == null) {
            throw new IOException("parser is not opened");
        }
        attributeCount = 0;
        if (finished) {
            return END_DOCUMENT;
        }
        if (!started) {
            readFileHeader();
            started = true;
        }
        while (position < end) {
            int chunkStart = position;
            if (end - chunkStart < 8) {
                throw new IOException("truncated chunk header at " + chunkStart);
            }
            int type = u16(chunkStart);
            int headerSize = u16(chunkStart + 2);
            long size = u32(chunkStart + 4);
            if (headerSize < 8 || size < headerSize || size > end - chunkStart) {
                throw new IOException("bad chunk 0x" + Integer.toHexString(type) + " at " + chunkStart);
            }
            int chunkEnd = chunkStart + (int) size;
            position = chunkEnd;
            switch (type) {
                case RES_STRING_POOL_TYPE:
                    readStringPool(chunkStart, headerSize, chunkEnd);
                    break;
                case RES_XML_START_ELEMENT_TYPE:
                    readStartElement(chunkStart, headerSize, chunkEnd);
                    return START_TAG;
                case RES_XML_END_ELEMENT_TYPE:
                    return END_TAG;
                case RES_XML_CDATA_TYPE:
                    return TEXT;
                default:
                    // namespace start/end, resource map and unknown chunks
                    break;
            }
        }
        finished = true;
        return END_DOCUMENT;
    }

    public int getAttributeCount() {
        return attributeCount;
    }

    public String getAttributeName(int index) {
        return getString(attributes[offset(index) + 1]);
    }

    public int getAttributeValueType(int index) {
        return attributes[offset(index) + 3];
    }

    public int getAttributeValueData(int index) {
        return attributes[offset(index) + 4];
    }

    public String getAttributeValue(int index) {
        int base = offset(index);
        int rawValue = attributes[base + 2];
        if (attributes[base + 3] == TYPE_STRING) {
            String value = getString(attributes[base + 4]);
            return value != null ? value : getString(rawValue);
        }
        return getString(rawValue);
    }

    private int offset(int index) {
        if (index < 0 || index >= attributeCount) {
            throw new IndexOutOfBoundsException("attribute index " + index + ", count " + attributeCount);
        }
        return index * 5;
    }

    private void readFileHeader() throws IOException {
        if (data.length < 8 || u16(0) != RES_XML_TYPE) {
            throw new IOException("not an Android binary XML document");
        }
        int headerSize = u16(2);
        long size = u32(4);
        if (headerSize < 8 || size < headerSize) {
            throw new IOException("bad binary XML header");
        }
        end = (int) Math.min(size, data.length);
        position = Math.min(headerSize, end);
    }

    private void readStringPool(int chunkStart, int headerSize, int chunkEnd) throws IOException {
        if (headerSize < 28) {
            throw new IOException("bad string pool header at " + chunkStart);
        }
        long count = u32(chunkStart + 8);
        int flags = (int) u32(chunkStart + 16);
        long stringsStart = u32(chunkStart + 20);
        long offsetsEnd = (long) chunkStart + headerSize + count * 4;
        if (offsetsEnd > chunkEnd || stringsStart > chunkEnd - chunkStart) {
            throw new IOException("bad string pool at " + chunkStart);
        }
        poolStart = chunkStart;
        poolOffsets = chunkStart + headerSize;
        poolEnd = chunkEnd;
        poolStringCount = (int) count;
        poolStringsStart = chunkStart + (int) stringsStart;
        poolUtf8 = (flags & UTF8_FLAG) != 0;
        poolCache = new String[poolStringCount];
    }

    private void readStartElement(int chunkStart, int headerSize, int chunkEnd) throws IOException {
        int ext = chunkStart + headerSize;
        if (chunkEnd - ext < 20) {
            throw new IOException("truncated start element at " + chunkStart);
        }
        int attributeStart = u16(ext + 8);
        int attributeSize = u16(ext + 10);
        int count = u16(ext + 12);
        if (count > 0 && attributeSize < ATTRIBUTE_SIZE) {
            throw new IOException("bad attribute size at " + chunkStart);
        }
        long attributesEnd = (long) ext + attributeStart + (long) count * attributeSize;
        if (attributesEnd > chunkEnd) {
            throw new IOException("attributes overrun start element at " + chunkStart);
        }
        if (attributes.length < count * 5) {
            attributes = new int[count * 5];
        }
        for (int i = 0; i < count; i++) {
            int at = ext + attributeStart + i * attributeSize;
            attributes[i * 5] = s32(at);               // namespace
            attributes[i * 5 + 1] = s32(at + 4);       // name
            attributes[i * 5 + 2] = s32(at + 8);       // raw value
            attributes[i * 5 + 3] = data[at + 15] & 0xFF; // Res_value.dataType
            attributes[i * 5 + 4] = s32(at + 16);      // Res_value.data
        }
        attributeCount = count;
    }

    private String getString(int index) {
        if (poolStart < 0 || index < 0 || index >= poolStringCount) {
            return null;
        }
        String cached = poolCache[index];
        if (cached == null) {
            cached = decodeString(index);
            poolCache[index] = cached;
        }
        return cached;
    }

    private String decodeString(int index) {
        long offset = u32(poolOffsets + index * 4);
        long at = poolStringsStart + offset;
        if (at < poolStringsStart || at >= poolEnd) {
            return null;
        }
        int p = (int) at;
        if (poolUtf8) {
            if (p + 2 > poolEnd) {
                return null;
            }
            p += (data[p] & 0x80) != 0 ? 2 : 1;          // length in UTF-16 units, unused
            if (p + 1 > poolEnd) {
                return null;
            }
            int length = data[p] & 0xFF;
            if ((length & 0x80) != 0) {
                if (p + 2 > poolEnd) {
                    return null;
                }
                length = ((length & 0x7F) << 8) | (data[p + 1] & 0xFF);
                p += 2;
            } else {
                p += 1;
            }
            if (length > poolEnd - p) {
                return null;
            }
            return new String(data, p, length, StandardCharsets.UTF_8);
        }
        if (p + 2 > poolEnd) {
            return null;
        }
        int length = u16(p);
        p += 2;
        if ((length & 0x8000) != 0) {
            if (p + 2 > poolEnd) {
                return null;
            }
            length = ((length & 0x7FFF) << 16) | u16(p);
            p += 2;
        }
        if ((long) length * 2 > poolEnd - p) {
            return null;
        }
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            chars[i] = (char) u16(p + i * 2);
        }
        return new String(chars);
    }

    private int u16(int at) {
        return (data[at] & 0xFF) | ((data[at + 1] & 0xFF) << 8);
    }

    private int s32(int at) {
        return (data[at] & 0xFF) | ((data[at + 1] & 0xFF) << 8)
                | ((data[at + 2] & 0xFF) << 16) | ((data[at + 3] & 0xFF) << 24);
    }

    private long u32(int at) {
        return s32(at) & 0xFFFFFFFFL;
    }
}
