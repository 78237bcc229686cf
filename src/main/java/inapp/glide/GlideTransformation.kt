/*
 * Glide bitmap transformation that rounds an image's corners. Glide caches its output under the
 * disk cache key and compares instances with equals and hashCode, so all three are built from the
 * same two radius values.
 */
package inapp.glide

import android.graphics.Bitmap
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import com.bumptech.glide.load.resource.bitmap.TransformationUtils
import inapp.model.BorderRadius
import java.security.MessageDigest

/** Rounds an image's corners: each by [borderRadius] when given, else all by [borderRadiusValue]. */
internal class GlideTransformation(
    private val borderRadius: BorderRadius?,
    private val borderRadiusValue: Float
) : BitmapTransformation() {

    /**
     * Per-corner radii win over the single value. The single radius is truncated to an Int, so
     * 12.7 rounds with 12. A value of zero or less returns the bitmap untouched.
     */
    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap = when {
        borderRadius != null -> TransformationUtils.roundedCorners(
            pool, toTransform, borderRadius.topLeft, borderRadius.topRight, borderRadius.bottomRight, borderRadius.bottomLeft
        )
        borderRadiusValue > 0 -> TransformationUtils.roundedCorners(pool, toTransform, borderRadiusValue.toInt())
        else -> toTransform
    }

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        // The key text carries both radii, so images rounded differently are cached apart.
        messageDigest.update("inapp.glide.GlideTransformation$borderRadius$borderRadiusValue".toByteArray(CHARSET))
    }

    override fun equals(other: Any?): Boolean =
        other is GlideTransformation && other.borderRadius == borderRadius && other.borderRadiusValue == borderRadiusValue

    /**
     * A null per-corner radius hashes as 0, which leaves only the float's hash.
     */
    override fun hashCode(): Int = 31 * (borderRadius?.hashCode() ?: 0) + borderRadiusValue.hashCode()
}
