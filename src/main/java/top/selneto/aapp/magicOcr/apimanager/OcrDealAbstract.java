/*
 * Defines the base for OCR services, which turn an image file into a result, and the types they
 * share. result is the record of one recognition: the service, YES or NO, any error message, the
 * formatted and raw text, the time and both image paths. It is saved and read back with Java
 * serialization through the random-access file streams, and its save folder is kept apart from
 * what is written. api_type maps each service between the value stored in config.txt and the name
 * shown in the settings.
 */
package top.selneto.aapp.magicOcr.apimanager;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import top.selneto.box.io.os.XRandomAccessFileInputStream;
import top.selneto.box.io.os.XRandomAccessFileOutputStream;

/**
 * One OCR service: it recognizes an image and wraps the reply in a result.
 */
public abstract class OcrDealAbstract {

    /**
     * Recognizes dealFile when given, origin otherwise.
     */
    public abstract result dealImage(File origin, File dealFile) throws IOException;

    /**
     * What a service gives back when it has no file to recognize.
     */
    public static final result nullResult = new resultA();
    static {
        // The static block runs when the class loads, so nullResult has state NO before any use;
        // its other fields stay null or 0, and every service shares this one instance.
        nullResult.state = result_type.NO;
    }

    public static enum api_type {
        QQ("qq", "QQ"),
        SoGou("sogou", "SoGou");

        /**
         * What config.txt stores.
         */
        public final String value;
        /**
         * What the settings list shows.
         */
        public final String name;

        /**
         * The fallback that forValue uses.
         */
        public static final api_type defaultApi = QQ;

        api_type(String value, String name) {
            this.value = value;
            this.name = name;
        }

        /**
         * An unknown or missing value gives defaultApi.
         */
        public static api_type forValue(String value) {
            // "sogou" gives SoGou, while null or an unknown value gives QQ; equals is called on
            // the constant's value, so a null argument does not throw.
            for (api_type type : values()) {
                if (type.value.equals(value)) {
                    return type;
                }
            }
            return defaultApi;
        }

        /**
         * An unknown name gives null.
         */
        public static api_type forName(String name) {
            // The match is case-sensitive: "SoGou" gives SoGou and "sogou" gives null, so callers
            // must check for null.
            for (api_type type : values()) {
                if (type.name.equals(name)) {
                    return type;
                }
            }
            return null;
        }
    }

    public static enum result_type {
        YES, NO
    }

    public static class result implements Serializable {
        /**
         * A fixed id lets files saved earlier be read back after compatible changes to the class.
         */
        private static final long serialVersionUID = 1L;

        /**
         * Package-private, so services in this package fill the fields directly and other code
         * reads them only through the getters.
         */
        OcrDealAbstract.api_type api_type;
        result_type state;
        String exceptionMessage;
        String resultDealFormatString;
        String resultOrigin;
        long time;
        String imageOriginFile;
        String imageDealFile;

        /**
         * The folder the result is saved in; not written with it.
         */
        public transient File transient_saveDir;

        public OcrDealAbstract.api_type getApiType() {
            return api_type;
        }

        public result_type getState() {
            return state;
        }

        public long getTime() {
            return time;
        }

        public String getExceptionMessage() {
            return exceptionMessage;
        }

        public String getResultFormatString() {
            return resultDealFormatString;
        }

        public String getImageOriginFilePath() {
            return imageOriginFile;
        }

        public String getImageDealFilePath() {
            return imageDealFile;
        }

        public void serializableWrite(File file) throws IOException {
            // The output stream empties the file first, so an earlier result is replaced; a write
            // that fails partway leaves a partial file. close in finally releases the file either
            // way.
            ObjectOutputStream out = new ObjectOutputStream(new XRandomAccessFileOutputStream(file));
            try {
                out.writeObject(this);
            } finally {
                out.close();
            }
        }

        public static result serializableRead(File file) throws IOException, ClassNotFoundException {
            ObjectInputStream in = new ObjectInputStream(new XRandomAccessFileInputStream(file));
            try {
                // A file holding some other object fails with ClassCastException;
                // transient_saveDir is null after the read, so the caller must set it.
                return (result) in.readObject();
            } finally {
                in.close();
            }
        }
    }

    /**
     * A concrete subclass with its own serial id; nullResult is one.
     */
    public static class resultA extends result {
        private static final long serialVersionUID = 1L;
    }
}
