// Stand-in for the Mapbox Maps SDK (a renderer): the annotation plugin. Each manager keeps the
// annotations it shows in its list `annotations`.
package com.mapbox.maps.plugin.annotation

import com.mapbox.maps.MapView
import com.mapbox.maps.pluginOf

class AnnotationPlugin {
    /** Every manager made on this map, in order. */
    val managers = ArrayList<AnnotationManager<*>>()
}

val MapView.annotations: AnnotationPlugin
    get() = pluginOf { AnnotationPlugin() }

open class AnnotationManager<A> {
    /** What is drawn: the annotations created and not deleted, in creation order. */
    val annotations = ArrayList<A>()

    protected fun add(annotation: A): A {
        annotations.add(annotation)
        return annotation
    }

    /** The annotation's own fields are what is drawn, so there is nothing more to do. */
    fun update(annotation: A) {}

    fun delete(annotation: A) {
        annotations.remove(annotation)
    }
}
