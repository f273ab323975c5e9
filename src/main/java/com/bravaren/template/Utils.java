/*
 * Static helpers: Flurry event logging, asset bitmap loading, an in-place byte swap routine and
 * letter lookup by index in a Latin or Cyrillic string.
 */
package com.bravaren.template;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.flurry.android.FlurryAgent;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class Utils {

    public static void logEvent(String name, String key, String value) {
        Map<String, String> map = new HashMap<String, String>();
        map.put(key, value);
        FlurryAgent.logEvent(name, map);
    }

    public static void logEvents(String name, String[] keys, String[] values) {
        // Mismatched array lengths log nothing and report no error.
        if (keys.length == values.length) {
            Map<String, String> map = new HashMap<String, String>();
            for (int index = 0; index < keys.length; ++index) {
                map.put(keys[index], values[index]);
            }
            FlurryAgent.logEvent(name, map);
        }
    }

    public static Bitmap loadAssetBitmap(Context context, String fileName) {
        InputStream is = null;
        try {
            is = context.getAssets().open(fileName);
        } catch (IOException e) {
            // An open failure is only printed; decoding then goes ahead with a null stream.
            e.printStackTrace();
        }
        Bitmap bitmap = BitmapFactory.decodeStream(is);
        try {
            if (is != null) is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    // Swaps bytes in place over several passes, the stride growing by one each pass
    public static void permuteBytes(byte[] data, int seed, int code) {
        int mod = seed - code;
        // The pass count is mod / 2 clamped to 1..9, and the first stride is seed minus (passes -
        // 1). Seed 10, code 2, 25 bytes: 4 passes, strides 7 to 10; stride 7 swaps 2 with 7, 9
        // with 14, 16 with 21.
        int max = Math.max(1, Math.min(9, mod / 2));
        int seed2 = seed - (max - 1);
        for (int i = 0; i < max; i++) {
            // Needs a stride above 0 and 0 ≤ code ≤ first stride; otherwise an index can leave the
            // array, or at stride 0 the loop never ends.
            for (int j = 1; seed2 * j <= data.length - 1; j++) {
                int left = code + (j - 1) * seed2;
                int right = seed2 * j;

                byte b = data[left];
                data[left] = data[right];
                data[right] = b;
            }
            seed2++;
        }
    }

    public static String getLetter(int index, boolean latin) {
        // Index must be 0..25 here and 0..32 for the Cyrillic string, else charAt throws.
        if (latin) {
            return "" + "QWERTYUIOPASDFGHJKLZXCVBNM".charAt(index);
        } else {
            return "" + "ЙЦУКЕНГШЩЗХЪФЫВАПРОЛДЖЭЯЧСМИТЬБЮЁ".charAt(index);
        }
    }

}
