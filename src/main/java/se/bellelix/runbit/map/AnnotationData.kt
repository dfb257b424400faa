/*
 * Pairs an identifier string with its AnnotationType as a value-equal record.
 */
package se.bellelix.runbit.map

data class AnnotationData(val id: String, val type: AnnotationType)
