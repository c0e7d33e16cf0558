package yo.host.ui.landscape.card

import android.graphics.Bitmap

/** A card that CardViewModel made: its image, and whether it should fade in. */
class LoadedCard(val bitmap: Bitmap?, val isAnimated: Boolean)
