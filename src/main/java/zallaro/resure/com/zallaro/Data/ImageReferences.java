/*
 * Maps device image file names to drawable resource IDs so code holding a name like
 * "door_open.png" can find the bundled drawable. A single instance is created lazily by
 * getInstance, and its constructor fills deviceImages once; the context argument is not used.
 */
package zallaro.resure.com.zallaro.Data;

import android.content.Context;

import java.util.HashMap;

import zallaro.resure.com.zallaro.R;

public class ImageReferences {

    private static ImageReferences mInstance;

    /**
     * Keys are full file names including ".png"; any other name gives null from get.
     */
    public HashMap<String,Integer> deviceImages = new HashMap<String, Integer>();
    /**
     * Starts empty and is not filled anywhere in this class.
     */
    public HashMap<String,Integer> icons = new HashMap<>();

    public static synchronized ImageReferences getInstance(Context context) {

        //If the object is not initialized, then it will initialize the object
        if (mInstance == null) {
            mInstance = new ImageReferences(context);
        }

        //Returning the instance
        return mInstance;
    }

    public ImageReferences(Context context){

        this.deviceImages.put("default_closed_colour.png", R.drawable.default_closed_colour);
        this.deviceImages.put("default_closed_nocolour.png", R.drawable.default_closed_nocolour);
        this.deviceImages.put("default_nocolour.png", R.drawable.default_nocolour);
        this.deviceImages.put("door_closed_colour.png", R.drawable.door_closed_colour);
        this.deviceImages.put("door_closed_nocolour.png", R.drawable.door_closed_nocolour);
        this.deviceImages.put("door_open.png", R.drawable.door_open);
        this.deviceImages.put("door_open_colour.png", R.drawable.door_open_colour);
        this.deviceImages.put("door_open_nocolour.png", R.drawable.door_open_nocolour);
        // The generic "default.png" name maps to the default_1 drawable.
        this.deviceImages.put("default.png", R.drawable.default_1);

    }

}
