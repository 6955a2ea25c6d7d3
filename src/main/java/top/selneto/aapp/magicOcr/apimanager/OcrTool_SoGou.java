/*
 * Runs OCR against a second remote endpoint in the same way as the QQ tool. dealImage picks the
 * processed or original file, upload sends it as a one-part multipart form over HTTPS and buffers
 * the reply, and wrapResult parses the JSON into a resultA and closes the connection. Only the
 * field name, a few headers and the reply parsing differ.
 */
package top.selneto.aapp.magicOcr.apimanager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.nio.charset.Charset;

import org.json.JSONArray;
import org.json.JSONObject;

import top.selneto.aapp.utils.XTool;
import top.selneto.box.io.XStream;
import top.selneto.box.io.base.ByteArrayOutputStreamUtils;
import top.selneto.box.io.os.XRandomAccessFileInputStream;
import top.selneto.box.net.XURLConnectionTool;
import top.selneto.box.util.XEncodingDetect;
import top.selneto.box.util.XExceptionTool;

public class OcrTool_SoGou extends OcrDealAbstract {

    /**
     * The charset comes from the reply bytes, with the platform default when detection throws.
     */
    private static resultA wrapResult(File origin, File currentDealFile, URLConnection urlc, byte[] b) {
        Charset charset;
        try {
            charset = XEncodingDetect.getJavaEncode2Charset(b);
        } catch (Exception e) {
            charset = Charset.defaultCharset();
        }
        /*result json:
         {
         "result": [{
         "angle": 0,
         "content": "5 websites / blog –? Paper collection",
         "pos": [65, 3, 255, 30, 259, 39, 71, 16],
         "frame": "65,3,255,30"
         }],
         "success": true
         }
         */
        resultA re = new resultA();
        re.api_type = api_type.SoGou;

        re.state = result_type.YES;
        re.exceptionMessage = null;
        re.resultDealFormatString = null;

        String content;

        re.time = System.currentTimeMillis(); 

        re.imageOriginFile = origin == null ? null : origin.getAbsolutePath();
        re.imageDealFile = currentDealFile == null ? null: currentDealFile.getAbsolutePath();

        try { 
            content = new String(b, charset);
            re.resultOrigin = content;
            JSONObject json = new JSONObject(content);
            // success is read as a string: any value other than "0" takes the text path, and "0"
            // gives state YES with an empty text and no raw reply, not NO. A missing success key
            // throws into the catch.
            if (!json.getString("success").equals("0")) {

                // Entry contents are joined with no separator, so "ab" and "cd" give "abcd". Each
                // entry also needs a frame key, since getString throws without it and turns the
                // whole result into NO.
                JSONArray wordArr = json.getJSONArray("result");
                int len = wordArr.length();

                StringBuilder strbuilder = new StringBuilder();

                for (int index = 0; index < len; index++) {
                    json = wordArr.getJSONObject(index);

                    String itemstring = json.getString("content");

                    String statement = json.getString("frame");

                    strbuilder.append(itemstring);
                }
                re.state = result_type.YES;
                re.exceptionMessage = null;
                re.resultDealFormatString = strbuilder.toString();




            } else {
                re.state = result_type.YES;
                re.exceptionMessage = null;
                re.resultOrigin = null; 
                re.resultDealFormatString = "";
            }
        } catch (Exception e) {
            // Parse errors give state NO with the stack trace as message and both texts null.
            re.state = result_type.NO;
            re.exceptionMessage = XExceptionTool.StackTraceToString(e);
            re.resultOrigin = null; 
            re.resultDealFormatString = null;
        }

        // The connection is closed through XTool.close whatever the parsing outcome.
        XTool.close(urlc);
        return re;
    } 

    @Override 
    public result dealImage(File origin, File dealFile) throws IOException { 
        // Both null returns nullResult with no request; otherwise the processed file is uploaded
        // in preference to the original.
        if (origin == null && dealFile == null) {
            return nullResult; 
        }

        ByteArrayOutputStreamUtils b = new  ByteArrayOutputStreamUtils();
        URLConnection urlc = OcrTool_SoGou.upload(dealFile == null ? origin : dealFile, b);
        return  wrapResult(origin, dealFile, urlc, b.toByteArray());
    }


    /**
     * The length is read from the file before upload and becomes part of Content-Length.
     */
    private static URLConnection upload(File file, OutputStream out) throws IOException {
        InputStream inputstream = new XRandomAccessFileInputStream(file);
        try {
            return upload(inputstream, file.length(), out);
        } finally {
            inputstream.close();
        }
    }
    /**
     * Same layout as the QQ request with the form field pic; inputLen is summed inside the block
     * as head bytes plus image length plus the 44-byte foot.
     */
    private static URLConnection upload(InputStream inputstream, long length, OutputStream out) throws IOException {
        String BOUNDARY = "----WebKitFormBoundaryRDEqU0w702X9cWPJ";

        final byte[] headData;
        final byte[] foot;
        long inputLen;

        {
            StringBuffer strBuf = new StringBuffer(); 
            String fileName = "test.jpg";

            strBuf.append("--" + BOUNDARY).append("\r\n");
            strBuf.append("Content-Disposition: form-data; name=\"pic\"; filename=\"" + fileName + "\"").append("\r\n"); 
            strBuf.append("Content-Type: " + "image/pjpeg" + "\r\n\r\n"); 
            headData = strBuf.toString().getBytes();
            strBuf.delete(0, strBuf.length());
            strBuf.append("\r\n--" + BOUNDARY).append("--");
            foot = strBuf.toString().getBytes();
            inputLen = headData.length + length + foot.length;
        }

        // Adds gzip, language and 100-continue headers to the QQ set; Content-Length stays last,
        // after inputLen is known.
        final StringBuffer buf = new StringBuffer();
        {

            buf.append("Content-Type: multipart/form-data; boundary=" + BOUNDARY + "\n");
            buf.append("Accept: application/x-ms-application, image/jpeg, application/xaml+xml, image/gif, image/pjpeg, application/x-ms-xbap, */*\n");
            buf.append("Referer: http://ocr.shouji.sogou.com/v2/ocr/json" + "\n");
            buf.append("Accept-Encoding: gzip,deflate" + "\n");
            buf.append("Accept-Language: zh-CN" + "\n");
            buf.append("Expect: 100-continue" + "\n");
            buf.append("Connection: Keep-Alive" + "\n");
            buf.append("Content-Length: ").append(inputLen); 
        }

        XURLConnectionTool.post post = 
            new XURLConnectionTool.post("https://ocr.shouji.sogou.com/v2/ocr/json") 
            .ua(buf.toString()) 
            .connectTimeout(60000).readTimeout(60000); 

        {
            post.write(XStream.wrapInputStream(headData));
            post.write(inputstream, length);
            post.write(XStream.wrapInputStream(foot));
        }

        // Buffers the full reply in out; the returned connection is used only to close it later.
        post.read2(out);
        return post.getURLConnection();
    }
}
