/*
 * Supplies a 256 by 256 bit grid for a tile. It comes from the MMKV cache when present; otherwise
 * the tile image is fetched with Glide, reduced to bits, cached and uploaded to Firebase Storage.
 * The result arrives through the done callback along with x and y. On a download, that callback
 * runs only after the image has loaded.
 */
package se.bellelix.runbit.engine

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.util.Log
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.google.firebase.storage.FirebaseStorage
import com.tencent.mmkv.MMKV
import se.bellelix.runbit.Constants
import java.util.BitSet

object RouteDownloadTask {
    fun loadTile(context: Context, x: Long, y: Long, done: (x: Long, y: Long, routeBitSet: BitSet) -> Unit) {
        // The same key names the cache entry and the Firebase object, so a downloaded tile is
        // served from MMKV afterward.
        val key = "14x${x}x${y}"
        if (MMKV.defaultMMKV().contains(key)) {
            val value = MMKV.defaultMMKV().decodeBytes(key)
            // BitSet.toByteArray gives an empty array when no bit is set, so a tile with no
            // non-black pixel is stored as zero bytes; that case and a null read both yield an
            // empty grid.
            if (value == null || value.isEmpty()) {
                done(x, y, BitSet(256 * 256))
            } else {
                done(x, y, BitSet.valueOf(value))
            }
        } else {
            Log.d("tiles", "get: $key")
            loadFromSource(context, x, y, done)
        }
    }

    private fun loadFromSource(context: Context, x: Long, y: Long, done: (x: Long, y: Long, routeBitSet: BitSet) -> Unit) {
        Log.d("tiles", "get from source: $x$y")
        Glide.with(context)
                .asBitmap()
                .load("${Constants.tileUrl}/512/tms/1.0.0/1/14/$x/$y.png")
                .into(object : SimpleTarget<Bitmap>(512, 512) {
                    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                        Log.d("tiles", "get from source result: $x$y")
                        val routeBitSet = BitSet(256 * 256)
                        for (imgX in 0 until resource.width) {
                            for (imgY in 0 until resource.height) {
                                val pixel: Int = resource.getPixel(imgX, imgY)
                                // Each 2 by 2 pixel block maps to one bit, and a single non-black
                                // pixel marks it. For example, pixel (5, 9) sets bit 2 + 4 × 256 =
                                // 1026.
                                if (Color.BLACK != pixel) {
                                    routeBitSet.set(imgX / 2 + (imgY / 2) * 256, true)
                                }
                            }
                        }
                        val byteArray = routeBitSet.toByteArray()
                        Log.d("tiles", "Internet ByteSize, 14x${x}x${y}: ${byteArray.size}")
                        // Because the tile is cached before done runs, the next loadTile for it
                        // takes the MMKV path.
                        MMKV.defaultMMKV().encode("14x${x}x${y}", byteArray)

                        // The upload is not awaited and its listener does nothing, so done runs
                        // whatever the upload's outcome.
                        FirebaseStorage.getInstance().getReference("map").child("v1").child("14x${x}x${y}").putBytes(byteArray)
                                .addOnCompleteListener {}
                        done(x, y, routeBitSet)
                    }

                    override fun onLoadFailed(errorDrawable: Drawable?) {
                        Log.d("tiles", "get from failed")
                    }

                    override fun onLoadStarted(placeholder: Drawable?) {
                        Log.d("tiles", "get from start")
                    }
                })
    }
}
