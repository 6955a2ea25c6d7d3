/*
 * Runs OCR by posting an image as a multipart form to a remote web endpoint and turning the JSON
 * reply into a resultA. dealImage picks the file, the File overload of upload opens a stream and
 * supplies its length, the stream overload builds and sends the body, and the reply bytes buffered
 * in memory go to wrapResult, which parses them and closes the connection's streams. Failures
 * while parsing the reply become a result with state NO; errors during the upload propagate from
 * dealImage.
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

import top.selneto.box.io.XStream;
import top.selneto.box.io.base.ByteArrayOutputStreamUtils;
import top.selneto.box.io.os.XRandomAccessFileInputStream;
import top.selneto.box.net.XURLConnectionTool;
import top.selneto.box.util.XEncodingDetect;
import top.selneto.box.util.XExceptionTool;

public class OcrTool_QQ extends OcrDealAbstract {

    /**
     * The charset is detected from the reply bytes, falling back to the platform default when
     * detection throws.
     */
    private static resultA wrapResult(File origin, File currentDealFile, URLConnection urlc, byte[] b) {
        Charset charset;
        try {
            charset = XEncodingDetect.getJavaEncode2Charset(b);
        } catch (Exception e) {
            charset = Charset.defaultCharset();
        }
        /*
         {
             "ret": 0,
             "msg": "ok",
             "data": {
                 "employee_list": [],
                 "item_list": [{
                     "words": [{
                         "itemstring": "websites",
                         "itemcoord": { 
                             "y": "1",
                             "x": "86"
                         },
                         "character": []
                     }, {
                         "itemstring": "/",
                         "itemcoord": {
                             "y": "1",
                             "x": "283"
                         },
                         "character": []
                     }, {
                         "itemstring": "blog",
                         "itemcoord": {
                             "y": "1",
                             "x": "521"
                         },
                         "character": []
                     }],
                     "itemstring": "websites / blog",
                     "itemcoord": { "y": "1","h": "15","x": "86","w": "220" },
                     "confidence": "77.000000",
                     "pos": [],
                     "ratio": [],  
                     "angle": []
                 }],
                 "date_list": [], 
                 "time":[] 
             }
         }
         */
        resultA re = new resultA();
        re.api_type = api_type.QQ;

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
            System.out.println(content);
            JSONObject json = new JSONObject(content);
            // getString throws when msg is absent, which lands in the catch below with state NO.
            String msg = json.getString("msg");
            // A non-ok msg becomes the error message; the raw reply is dropped and the text set to
            // empty rather than null.
            if (!msg.equals("ok")) {

                re.state = result_type.NO;
                re.exceptionMessage = (msg);
                re.resultOrigin = null; 
                re.resultDealFormatString = "";

            } else {
                // Only each entry's line-level itemstring is used; the per-word array and
                // coordinates are ignored. Entries "websites / blog" and "x" give "websites /
                // blog\nx\n", and an empty item_list gives an empty string.
                JSONArray wordArr = json.getJSONObject("data").getJSONArray("item_list");
                int len = wordArr.length();

                StringBuilder strbuilder = new StringBuilder();

                for (int index = 0; index < len; index++) { 

                    //获取整个字符串
                    String itemstring = wordArr.getJSONObject(index).getString("itemstring");

                    strbuilder.append(itemstring).append('\n');
                }
                re.state = result_type.YES;
                re.exceptionMessage = null;
                re.resultDealFormatString = strbuilder.toString();
            }
        } catch (Exception e) {
            // Parse errors leave both texts null, unlike a non-ok reply, whose text is empty.
            re.state = result_type.NO;
            re.exceptionMessage = XExceptionTool.StackTraceToString(e);
            re.resultOrigin = null; 
            re.resultDealFormatString = null;
        }

        // The reply is already fully buffered, so the streams are only closed here; IOExceptions
        // are dropped so the parsed result is still returned.
        try {
            urlc.getInputStream().close();
        } catch (IOException e) {}
        try {
            urlc.getOutputStream().close();
        } catch (IOException e) {}
        return re;
    } 

    @Override
    public result dealImage(File origin, File dealFile) throws IOException { 
        // With both files null the shared nullResult is returned and no request is made; otherwise
        // the processed file is uploaded in preference to the original, and both paths are
        // recorded.
        if (origin == null && dealFile == null) {
            return nullResult;
        }

        ByteArrayOutputStreamUtils b = new  ByteArrayOutputStreamUtils();
        URLConnection urlc = OcrTool_QQ.upload(dealFile == null ? origin : dealFile, b);
        return  wrapResult(origin, dealFile, urlc, b.toByteArray());
    }


    /**
     * The file's length is taken before reading and feeds Content-Length, so the file must not
     * change during the upload.
     */
    private static URLConnection upload(File file, OutputStream out) throws IOException {
        InputStream inputstream = new XRandomAccessFileInputStream(file);
        try {
            return upload(inputstream, file.length(), out);
        } finally {
            // Closed only after the whole reply has been read into out, or the upload failed.
            inputstream.close();
        }
    }
    /**
     * The body is a head part, the raw image bytes and a closing boundary, written in that order.
     * Content-Length sums the three; the foot is 44 bytes (CRLF, two dashes, the 38-character
     * boundary, two dashes), so a 50,000-byte image gives the head length plus 50,044. The stream
     * must supply exactly length bytes for this to match.
     */
    private static URLConnection upload(InputStream inputstream, long length, OutputStream out) throws IOException {
        String BOUNDARY = "----WebKitFormBoundaryRDEqU0w702X9cWPJ";

        final byte[] headData;
        final byte[] foot; 
        {
            StringBuffer strBuf = new StringBuffer(); 
            String fileName = "test.jpg";

            strBuf.append("--" + BOUNDARY).append("\r\n");
            strBuf.append("Content-Disposition: form-data; name=\"image_file\"; filename=\"" + fileName + "\"").append("\r\n"); 
            strBuf.append("Content-Type: " + "image/pjpeg" + "\r\n\r\n"); 
            // The head and foot are ASCII, so their byte counts equal their character counts under
            // getBytes().
            headData = strBuf.toString().getBytes();
            strBuf.delete(0, strBuf.length());
            strBuf.append("\r\n--" + BOUNDARY).append("--");
            foot = strBuf.toString().getBytes();
        }

        long inputLen = headData.length + length + foot.length;
        // Header lines are joined with newlines and passed to ua(); the total length is computed
        // first because the last line is Content-Length.
        final StringBuffer buf = new StringBuffer();
        {

            buf.append("Content-Type: multipart/form-data; boundary=" + BOUNDARY + "\n");
            buf.append("Accept: application/x-ms-application, image/jpeg, application/xaml+xml, image/gif, image/pjpeg, application/x-ms-xbap, */*\n"); 
            buf.append("Referer: http://ai.qq.com/product/ocr.shtml" + "\n");
            buf.append("Connection: Keep-Alive" + "\n");
            buf.append("Content-Length: ").append(inputLen); 		
        }
        // Connect and read timeouts are 60,000 ms each.
        XURLConnectionTool.post post = 
            new XURLConnectionTool.post("http://ai.qq.com/cgi-bin/appdemo_generalocr") 
            .ua(buf.toString()) 
            .connectTimeout(60000).readTimeout(60000); 

        {
            post.write(XStream.wrapInputStream(headData));
            post.write(inputstream, length);
            post.write(XStream.wrapInputStream(foot));
        }

        // Reads the whole reply into out before returning, so wrapResult gets complete bytes and
        // the connection is needed only for closing.
        post.read2(out);
        return post.getURLConnection();
    }
}
