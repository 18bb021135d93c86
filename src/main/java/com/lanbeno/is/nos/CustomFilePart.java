package com.lanbeno.is.nos;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.util.EncodingUtil;

/**
 * 文件名按UTF-8发送的FilePart（FilePart默认按ASCII写文件名，中文名会变成?）
 */
public class CustomFilePart extends FilePart {

    public CustomFilePart(String name, File file) throws FileNotFoundException {
        super(name, file);
    }

    @Override
    protected void sendDispositionHeader(OutputStream out) throws IOException {
        out.write(CONTENT_DISPOSITION_BYTES);
        out.write(QUOTE_BYTES);
        out.write(EncodingUtil.getAsciiBytes(getName()));
        out.write(QUOTE_BYTES);
        String filename = getSource().getFileName();
        if (filename != null) {
            out.write(EncodingUtil.getAsciiBytes(FILE_NAME));
            out.write(QUOTE_BYTES);
            out.write(EncodingUtil.getBytes(filename, "UTF-8"));
            out.write(QUOTE_BYTES);
        }
    }
}
