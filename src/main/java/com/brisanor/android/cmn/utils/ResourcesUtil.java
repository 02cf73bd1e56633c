/*
 * Finds resources by name instead of by generated constant, so shared code can read values the
 * hosting app defines. Type maps each kind to the resource type string that getIdentifier expects.
 * getResId turns a name into an ID in the context's package, and getResource loads the value for
 * that ID. Styleable attribute arrays are found a different way, by reflection on the app's
 * generated R class.
 */
package com.brisanor.android.cmn.utils;

import android.content.Context;
import android.content.res.Resources;

import java.lang.reflect.Field;

public class ResourcesUtil {

    public enum Type {
        DRAWABLE,
        COLOR,
        INTEGER,
        LAYOUT,
        ID,
        STYLE,
        DIMENSION,
        BOOLEAN,
        STRING;

        /**
         * Each constant maps to Android's resource type name, not its own enum name; for example,
         * DIMENSION becomes dimen and BOOLEAN becomes bool.
         */
        @Override
        public String toString() {
            String result = null;
            switch (this) {
                case DRAWABLE:
                    result = "drawable";
                    break;
                case COLOR:
                    result = "color";
                    break;
                case INTEGER:
                    result = "integer";
                    break;
                case LAYOUT:
                    result = "layout";
                    break;
                case ID:
                    result = "id";
                    break;
                case STYLE:
                    result = "style";
                    break;
                case DIMENSION:
                    result = "dimen";
                    break;
                case BOOLEAN:
                    result = "bool";
                    break;
                case STRING:
                    result = "string";
                    break;
                default:
                    break;
            }

            return result;
        }
    }

    /**
     * Returns null for a null context, an undefined name, or the ID and STYLE types, which have no
     * branch below. Values come back boxed; for example, a color comes back as an Integer.
     */
    public static Object getResource(Context context, String resName, Type type) {

        Object resource = null;

        if (context != null) {

            Resources res = context.getResources();

            int resID = getResId(context, resName, type);

            if (resID > 0) {

                switch (type) {
                    case DRAWABLE:
                        resource = res.getDrawable(resID);
                        break;

                    case COLOR:
                        resource = res.getColor(resID);
                        break;

                    case INTEGER:
                        resource = res.getInteger(resID);
                        break;

                    case LAYOUT:
                        resource = res.getLayout(resID);
                        break;

                    case DIMENSION:
                        // Converts the dimension to whole pixels for the current display, so 10dp
                        // at density 2 yields 20.
                        resource = res.getDimensionPixelSize(resID);
                        break;

                    case BOOLEAN:
                        resource = res.getBoolean(resID);
                        break;

                    case STRING:
                        resource = res.getString(resID);
                        break;

                    default:
                        break;
                }
            }
        }

        return resource;
    }

    public static int getResId(Context context, String resName, Type type) {
        return getResId(context, resName, type.toString());
    }

    public static int getResId(Context context, String resName, String type) {
        // Returns 0 for a null context or a name the package does not define, and getResource
        // treats 0 as not found.
        return context != null ? context.getResources().getIdentifier(resName, type, context.getPackageName()) : 0;
    }

    /**
     * Reads the named static int array from the styleable class nested in the package's R class.
     * Returns null if the class or field is missing, because every failure is caught and printed.
     */
    public final static int[] getResDeclareStyleableIntArray(String packageName, String resName) {

        int[] result = null;

        try {

            Class<?> styleable = Class.forName(packageName + ".R$styleable");

            Field[] fields = styleable.getFields();

            for (Field f : fields) {
                if (f.getName().equals(resName)) {
                    result = (int[]) f.get(null);
                    break;
                }
            }

        } catch (Throwable t) {
            t.printStackTrace();
        }

        return result;
    }
}
