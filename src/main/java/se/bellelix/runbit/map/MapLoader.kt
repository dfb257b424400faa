/*
 * Sets up a Mapbox map view for the game and registers the images that its map symbols draw with.
 * prepareMap turns off the scale bar, the compass, and the rotate and pitch gestures. It can also
 * raise the logo and attribution, and it returns the MapboxMap that the caller then styles.
 * addImages needs a Style that has finished loading, such as the one MapHelper.applyDayNightStyle
 * passes to its listener. It decodes each drawable, scales it to one shared square size and adds
 * it to that style under a string key.
 */
package se.bellelix.runbit.map

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.mapbox.maps.MapView
import com.mapbox.maps.MapboxMap
import com.mapbox.maps.Style
import com.mapbox.maps.plugin.attribution.attribution
import com.mapbox.maps.plugin.compass.compass
import com.mapbox.maps.plugin.gestures.gestures
import com.mapbox.maps.plugin.logo.logo
import com.mapbox.maps.plugin.scalebar.scalebar
import se.bellelix.runbit.R

object MapLoader {
    /**
     * Every image goes through the same three steps. The drawable resource is decoded to a bitmap,
     * scaled to an icon_size square, and added to the style under a key spelled like its resource
     * name. A symbol can then refer to it by that string. Adding an icon means a new drawable plus
     * a matching block here, and the key string, not the resource id, is what the style holds.
     */
    fun addImages(resources: Resources, style: Style) {
        val displayMetrics = resources.displayMetrics
        // icon_size is 64 density-independent pixels converted to physical pixels and truncated
        // toward zero. For example, density 2.625 gives 168.0, so 168 px, and density 1.75 gives
        // 112 px. Every icon gets this size whatever its source dimensions, so a source that is
        // not square is stretched to a square.
        val icon_size = (displayMetrics.density * 64).toInt()

        // Each of these resources must decode to a raster bitmap. decodeResource returns null when
        // it cannot decode one, and a null here would make createScaledBitmap fail.
        val animal_1 = BitmapFactory.decodeResource(resources, R.drawable.animal_1)
        // The false filter flag turns off bilinear filtering, so scaled icons keep hard pixel
        // edges instead of being smoothed. Every image below uses the same flag.
        val animal_1_bitmap = Bitmap.createScaledBitmap(animal_1, icon_size, icon_size, false)
        style.addImage("animal_1", animal_1_bitmap)

        val animal_2 = BitmapFactory.decodeResource(resources, R.drawable.animal_2)
        val animal_2_bitmap = Bitmap.createScaledBitmap(animal_2, icon_size, icon_size, false)
        style.addImage("animal_2", animal_2_bitmap)

        val animal_3 = BitmapFactory.decodeResource(resources, R.drawable.animal_3)
        val animal_3_bitmap = Bitmap.createScaledBitmap(animal_3, icon_size, icon_size, false)
        style.addImage("animal_3", animal_3_bitmap)

        val animal_4 = BitmapFactory.decodeResource(resources, R.drawable.animal_4)
        val animal_4_bitmap = Bitmap.createScaledBitmap(animal_4, icon_size, icon_size, false)
        style.addImage("animal_4", animal_4_bitmap)

        val animal_5 = BitmapFactory.decodeResource(resources, R.drawable.animal_5)
        val animal_5_bitmap = Bitmap.createScaledBitmap(animal_5, icon_size, icon_size, false)
        style.addImage("animal_5", animal_5_bitmap)

        val animal_6 = BitmapFactory.decodeResource(resources, R.drawable.animal_6)
        val animal_6_bitmap = Bitmap.createScaledBitmap(animal_6, icon_size, icon_size, false)
        style.addImage("animal_6", animal_6_bitmap)

        val animal_7 = BitmapFactory.decodeResource(resources, R.drawable.animal_7)
        val animal_7_bitmap = Bitmap.createScaledBitmap(animal_7, icon_size, icon_size, false)
        style.addImage("animal_7", animal_7_bitmap)

        val star_1 = BitmapFactory.decodeResource(resources, R.drawable.star_1)
        val star_1_bitmap = Bitmap.createScaledBitmap(star_1, icon_size, icon_size, false)
        style.addImage("star_1", star_1_bitmap)

        val star_2 = BitmapFactory.decodeResource(resources, R.drawable.star_2)
        val star_2_bitmap = Bitmap.createScaledBitmap(star_2, icon_size, icon_size, false)
        style.addImage("star_2", star_2_bitmap)

        val star_3 = BitmapFactory.decodeResource(resources, R.drawable.star_3)
        val star_3_bitmap = Bitmap.createScaledBitmap(star_3, icon_size, icon_size, false)
        style.addImage("star_3", star_3_bitmap)

        val star_4 = BitmapFactory.decodeResource(resources, R.drawable.star_4)
        val star_4_bitmap = Bitmap.createScaledBitmap(star_4, icon_size, icon_size, false)
        style.addImage("star_4", star_4_bitmap)

        val star_5 = BitmapFactory.decodeResource(resources, R.drawable.star_5)
        val star_5_bitmap = Bitmap.createScaledBitmap(star_5, icon_size, icon_size, false)
        style.addImage("star_5", star_5_bitmap)

        val star_6 = BitmapFactory.decodeResource(resources, R.drawable.star_6)
        val star_6_bitmap = Bitmap.createScaledBitmap(star_6, icon_size, icon_size, false)
        style.addImage("star_6", star_6_bitmap)

        val star_7 = BitmapFactory.decodeResource(resources, R.drawable.star_7)
        val star_7_bitmap = Bitmap.createScaledBitmap(star_7, icon_size, icon_size, false)
        style.addImage("star_7", star_7_bitmap)

        val star_8 = BitmapFactory.decodeResource(resources, R.drawable.star_8)
        val star_8_bitmap = Bitmap.createScaledBitmap(star_8, icon_size, icon_size, false)
        style.addImage("star_8", star_8_bitmap)

        val monster_1 = BitmapFactory.decodeResource(resources, R.drawable.monster_1)
        val monster_1_bitmap = Bitmap.createScaledBitmap(monster_1, icon_size, icon_size, false)
        style.addImage("monster_1", monster_1_bitmap)

        val monster_2 = BitmapFactory.decodeResource(resources, R.drawable.monster_2)
        val monster_2_bitmap = Bitmap.createScaledBitmap(monster_2, icon_size, icon_size, false)
        style.addImage("monster_2", monster_2_bitmap)

        val monster_3 = BitmapFactory.decodeResource(resources, R.drawable.monster_3)
        val monster_3_bitmap = Bitmap.createScaledBitmap(monster_3, icon_size, icon_size, false)
        style.addImage("monster_3", monster_3_bitmap)

        val monster_4 = BitmapFactory.decodeResource(resources, R.drawable.monster_4)
        val monster_4_bitmap = Bitmap.createScaledBitmap(monster_4, icon_size, icon_size, false)
        style.addImage("monster_4", monster_4_bitmap)

        val monster_5 = BitmapFactory.decodeResource(resources, R.drawable.monster_5)
        val monster_5_bitmap = Bitmap.createScaledBitmap(monster_5, icon_size, icon_size, false)
        style.addImage("monster_5", monster_5_bitmap)

        val path_1 = BitmapFactory.decodeResource(resources, R.drawable.path_1)
        val path_1_bitmap = Bitmap.createScaledBitmap(path_1, icon_size, icon_size, false)
        style.addImage("path_1", path_1_bitmap)

        val path_2 = BitmapFactory.decodeResource(resources, R.drawable.path_2)
        val path_2_bitmap = Bitmap.createScaledBitmap(path_2, icon_size, icon_size, false)
        style.addImage("path_2", path_2_bitmap)

        val path_3 = BitmapFactory.decodeResource(resources, R.drawable.path_3)
        val path_3_bitmap = Bitmap.createScaledBitmap(path_3, icon_size, icon_size, false)
        style.addImage("path_3", path_3_bitmap)

        val animal_sleep = BitmapFactory.decodeResource(resources, R.drawable.animal_sleep)
        val animal_sleep_bitmap = Bitmap.createScaledBitmap(animal_sleep, icon_size, icon_size, false)
        style.addImage("animal_sleep", animal_sleep_bitmap)

        val monster_sleep = BitmapFactory.decodeResource(resources, R.drawable.monster_sleep)
        val monster_sleep_bitmap = Bitmap.createScaledBitmap(monster_sleep, icon_size, icon_size, false)
        style.addImage("monster_sleep", monster_sleep_bitmap)

        val star_taken = BitmapFactory.decodeResource(resources, R.drawable.star_taken)
        val star_taken_bitmap = Bitmap.createScaledBitmap(star_taken, icon_size, icon_size, false)
        style.addImage("star_taken", star_taken_bitmap)

        val start_taken = BitmapFactory.decodeResource(resources, R.drawable.start_taken)
        val start_taken_bitmap = Bitmap.createScaledBitmap(start_taken, icon_size, icon_size, false)
        style.addImage("start_taken", start_taken_bitmap)

        //Player mark
        val player_mark = BitmapFactory.decodeResource(resources, R.drawable.player_mark)
        val player_mark_bitmap = Bitmap.createScaledBitmap(player_mark, icon_size, icon_size, false)
        style.addImage("player_mark", player_mark_bitmap)

        val player_normal = BitmapFactory.decodeResource(resources, R.drawable.player_normal)
        val player_normal_bitmap = Bitmap.createScaledBitmap(player_normal, icon_size, icon_size, false)
        style.addImage("player_normal", player_normal_bitmap)

        val dot = BitmapFactory.decodeResource(resources, R.drawable.dot)
        // The dot is half the icon size, using integer division. For example, 168 px icons give an
        // 84 px dot, and an odd icon size rounds down.
        val dot_bitmap = Bitmap.createScaledBitmap(dot, icon_size/2, icon_size/2, false)
        style.addImage("dot", dot_bitmap)
    }

    /**
     * scaleLogo only controls whether the logo and attribution are raised. The scale bar, compass
     * and gesture settings are applied on every call, so the user cannot rotate or tilt the camera
     * by touch.
     */
    fun prepareMap(mapView: MapView, scaleLogo: Boolean = false): MapboxMap {
        mapView.scalebar.enabled = false
        mapView.compass.enabled = false
        mapView.gestures.rotateEnabled = false
        mapView.gestures.pitchEnabled = false

        if (scaleLogo) {
            // The 55 dp margin is converted with the system-wide display metrics, not the view's
            // own resources. For example, density 3.0 gives 165 px. The same value goes to both
            // the logo and the attribution, so both sit at the same height above the bottom edge.
            val bottomMargin = 55 * Resources.getSystem().displayMetrics.density
            mapView.logo.updateSettings {
                marginBottom = bottomMargin
            }
            mapView.attribution.updateSettings {
                marginBottom = bottomMargin
            }
        }

        // Returns the map of this same view, so the caller can load a style on it and then pass
        // the loaded style to addImages.
        return mapView.mapboxMap
    }
}
