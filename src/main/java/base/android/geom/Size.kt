package base.android.geom

/** A width and a height. */
data class Size(val width: Float, val height: Float)
