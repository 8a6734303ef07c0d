package host;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The platform's decoder, as Robolectric's legacy graphics lack it: files and byte arrays decode
 * through the stream path, which also reports the image's MIME type (robolectric.properties
 * installs it for the tests and the host example).
 */
@Implements(BitmapFactory.class)
public class MimeTypeBitmapFactory extends ShadowBitmapFactory {

    @Implementation
    protected static Bitmap decodeFile(String pathName, BitmapFactory.Options options) {
        try (InputStream in = new FileInputStream(pathName)) {
            return decodeStream(in, null, options);
        } catch (IOException e) {
            return null;
        }
    }

    @Implementation
    protected static Bitmap decodeByteArray(byte[] data, int offset, int length, BitmapFactory.Options options) {
        return decodeStream(new ByteArrayInputStream(data, offset, length), null, options);
    }
}
