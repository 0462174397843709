/*
 * The native half of com.calravio.pickit.common.Utils.preparePrint: the picture is decoded and the
 * JPEG written through android.graphics; here its pixels are turned by the EXIF orientation,
 * scaled to cover the print size and cropped around the centre, and sharpened.
 */
#include <jni.h>
#include <stdlib.h>

static int clamp(int v) { return v < 0 ? 0 : v > 255 ? 255 : v; }

/* The pixels of src (w x h) turned by EXIF orientation o into dst; returns whether sides swap. */
static int orient(const jint *src, jint *dst, int w, int h, int o)
{
    int turned = o >= 5 && o <= 8, dw = turned ? h : w, dh = turned ? w : h;
    for (int y = 0; y < dh; y++)
        for (int x = 0; x < dw; x++) {
            int sx, sy;
            switch (o) {
            case 2: sx = w - 1 - x; sy = y; break;
            case 3: sx = w - 1 - x; sy = h - 1 - y; break;
            case 4: sx = x; sy = h - 1 - y; break;
            case 5: sx = y; sy = x; break;
            case 6: sx = y; sy = h - 1 - x; break;
            case 7: sx = w - 1 - y; sy = h - 1 - x; break;
            case 8: sx = w - 1 - y; sy = x; break;
            default: sx = x; sy = y;
            }
            dst[y * dw + x] = src[sy * w + sx];
        }
    return turned;
}

/*
 * src (w x h) scaled by s, its centre cut to dst (dw x dh). Each output pixel averages the source
 * pixels it covers, or the nearest one when enlarging.
 */
static void scale(const jint *src, int w, int h, jint *dst, int dw, int dh, double s)
{
    double x0 = (w - dw / s) / 2, y0 = (h - dh / s) / 2;
    for (int y = 0; y < dh; y++) {
        int top = (int)(y0 + y / s), bottom = (int)(y0 + (y + 1) / s);
        if (bottom <= top) bottom = top + 1;
        if (bottom > h) bottom = h;
        for (int x = 0; x < dw; x++) {
            int left = (int)(x0 + x / s), right = (int)(x0 + (x + 1) / s);
            if (right <= left) right = left + 1;
            if (right > w) right = w;
            long r = 0, g = 0, b = 0, n = 0;
            for (int sy = top; sy < bottom; sy++)
                for (int sx = left; sx < right; sx++) {
                    jint p = src[sy * w + sx];
                    r += (p >> 16) & 0xff; g += (p >> 8) & 0xff; b += p & 0xff; n++;
                }
            dst[y * dw + x] = (jint)(0xff000000u | (r / n) << 16 | (g / n) << 8 | (b / n));
        }
    }
}

/* Sharpens with the kernel centre 1 + type, four neighbours -type/4 each; type 0 leaves it. */
static void sharpen(const jint *src, jint *dst, int w, int h, int type)
{
    for (int y = 0; y < h; y++)
        for (int x = 0; x < w; x++) {
            jint p = src[y * w + x];
            jint n[4] = { src[(y > 0 ? y - 1 : y) * w + x], src[(y < h - 1 ? y + 1 : y) * w + x],
                          src[y * w + (x > 0 ? x - 1 : x)], src[y * w + (x < w - 1 ? x + 1 : x)] };
            jint out = (jint)0xff000000u;
            for (int shift = 0; shift <= 16; shift += 8) {
                int c = (p >> shift) & 0xff, around = 0;
                for (int i = 0; i < 4; i++)
                    around += (n[i] >> shift) & 0xff;
                out |= clamp(c + type * (4 * c - around) / 4) << shift;
            }
            dst[y * w + x] = out;
        }
}

/*
 * Decodes the JPEG or PNG at jfilename, turns it by the EXIF orientation, scales
 * it to cover width x height (turned to the picture's shape when one is landscape and the other
 * portrait) and crops the centre, sharpens it by type and writes it as a JPEG to outfilename, which
 * may be jfilename. Returns 0, or -1 when the input cannot be decoded; a Java exception thrown on
 * the way (say the output cannot be written) is left to the caller.
 */
JNIEXPORT jint JNICALL Java_com_calravio_pickit_common_Utils_preparePrint(JNIEnv *env, jclass cls,
        jstring jfilename, jstring outfilename, jint width, jint height, jint orientation, jint type)
{
    jclass factory = (*env)->FindClass(env, "android/graphics/BitmapFactory");
    jclass bitmapClass = (*env)->FindClass(env, "android/graphics/Bitmap");
    jclass configClass = (*env)->FindClass(env, "android/graphics/Bitmap$Config");
    jclass formatClass = (*env)->FindClass(env, "android/graphics/Bitmap$CompressFormat");
    jclass streamClass = (*env)->FindClass(env, "java/io/FileOutputStream");
    if ((*env)->ExceptionCheck(env))
        return -1;

    jobject bitmap = (*env)->CallStaticObjectMethod(env, factory,
            (*env)->GetStaticMethodID(env, factory, "decodeFile", "(Ljava/lang/String;)Landroid/graphics/Bitmap;"), jfilename);
    if (bitmap == NULL || (*env)->ExceptionCheck(env))
        return -1;
    int w = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, bitmapClass, "getWidth", "()I"));
    int h = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, bitmapClass, "getHeight", "()I"));
    jintArray array = (*env)->NewIntArray(env, w * h);
    if (array == NULL)
        return -1;
    (*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, bitmapClass, "getPixels", "([IIIIIII)V"),
            array, 0, w, 0, 0, w, h);
    if ((*env)->ExceptionCheck(env))
        return -1;
    (*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, bitmapClass, "recycle", "()V"));
    if ((*env)->ExceptionCheck(env))
        return -1;

    jint *pixels = malloc(sizeof(jint) * w * h);
    jint *turned = malloc(sizeof(jint) * w * h);
    if (width < 1) width = 1;
    if (height < 1) height = 1;
    jint *out = malloc(sizeof(jint) * width * height * 2);
    if (pixels == NULL || turned == NULL || out == NULL) {
        free(pixels); free(turned); free(out);
        return -1;
    }
    (*env)->GetIntArrayRegion(env, array, 0, w * h, pixels);
    if (orient(pixels, turned, w, h, orientation)) {
        int t = w; w = h; h = t;
    }
    if (width != height && w != h && (w > h) != (width > height)) {
        int t = width; width = height; height = t;
    }
    double sx = (double)width / w, sy = (double)height / h;
    jint *print = out;
    scale(turned, w, h, out, width, height, sx > sy ? sx : sy);
    if (type != 0) {
        print = out + width * height;
        sharpen(out, print, width, height, type);
    }

    jintArray result = (*env)->NewIntArray(env, width * height);
    if (result != NULL)
        (*env)->SetIntArrayRegion(env, result, 0, width * height, print);
    free(pixels); free(turned); free(out);
    if (result == NULL)
        return -1;

    jobject argb = (*env)->GetStaticObjectField(env, configClass,
            (*env)->GetStaticFieldID(env, configClass, "ARGB_8888", "Landroid/graphics/Bitmap$Config;"));
    jobject printBitmap = (*env)->CallStaticObjectMethod(env, bitmapClass,
            (*env)->GetStaticMethodID(env, bitmapClass, "createBitmap", "([IIILandroid/graphics/Bitmap$Config;)Landroid/graphics/Bitmap;"),
            result, width, height, argb);
    if (printBitmap == NULL || (*env)->ExceptionCheck(env))
        return -1;
    jobject jpeg = (*env)->GetStaticObjectField(env, formatClass,
            (*env)->GetStaticFieldID(env, formatClass, "JPEG", "Landroid/graphics/Bitmap$CompressFormat;"));
    jobject stream = (*env)->NewObject(env, streamClass,
            (*env)->GetMethodID(env, streamClass, "<init>", "(Ljava/lang/String;)V"), outfilename);
    if (stream == NULL || (*env)->ExceptionCheck(env))
        return -1;
    (*env)->CallBooleanMethod(env, printBitmap, (*env)->GetMethodID(env, bitmapClass, "compress",
            "(Landroid/graphics/Bitmap$CompressFormat;ILjava/io/OutputStream;)Z"), jpeg, 90, stream);
    if ((*env)->ExceptionCheck(env))
        return -1;
    (*env)->CallVoidMethod(env, stream, (*env)->GetMethodID(env, streamClass, "close", "()V"));
    if ((*env)->ExceptionCheck(env))
        return -1;
    (*env)->CallVoidMethod(env, printBitmap, (*env)->GetMethodID(env, bitmapClass, "recycle", "()V"));
    return (*env)->ExceptionCheck(env) ? -1 : 0;
}
